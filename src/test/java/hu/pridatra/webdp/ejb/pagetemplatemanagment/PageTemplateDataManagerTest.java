package hu.pridatra.webdp.ejb.pagetemplatemanagment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.pagetemplatemanagement.PageTemplateDataManagerRemote;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.PageType;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.user.User;

import org.junit.BeforeClass;
import org.junit.Test;

public class PageTemplateDataManagerTest {

    private static PageTemplateDataManagerRemote manager;
    private static BusinessEntityDescriptor descriptor;
    private final MethodExecutionContext ctx = new MethodExecutionContext(User.SYSTEM_USER);

    @BeforeClass
    public static void setUp() throws Exception {
        WebdpContainer.initialized();
        manager = WebdpContainer.remote("PageTemplateDataManagerBean");
        descriptor = WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntityById("wdp/CodeElement");
    }

    @Test
    public void savedPageIsFoundByNameUntilDeleted() {
        PageEntity page = new PageEntity();
        page.setReferenceName("j18page");
        page.setDisplayNameUniv("wdp/j18page");
        page.setPageType(PageType.EDIT);
        page.setBusinessEntityDescriptor(descriptor);
        PageEntity saved = manager.saveEntity(page, ctx);

        assertEquals("wdp/CodeElement/j18page", manager.getPageEntityByName("wdp/CodeElement", "j18page").getId());

        manager.deletePageEntity(saved, ctx);
        assertNull(manager.getPageEntityByName("wdp/CodeElement", "j18page"));
    }
}
