/*
 * Exercises the page template manager for PageEntity with the system user's context. The
 * page(name) helper builds EDIT pages, which tests save, look up by descriptor id and reference
 * name, list by descriptor and page type, and delete. Lookup through a child descriptor finds a
 * page stored on its parent. A second page with a name already in use fails validation, and a page
 * named by a menu item's view config cannot be deleted until the item is gone. Each test deletes
 * the pages it creates, most of them in finally blocks, so the names stay free.
 */
package hu.pridatra.webdp.ejb.pagetemplatemanagment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.api.menu.MenuManagerRemote;
import hu.pridatra.webdp.api.pagetemplatemanagement.PageTemplateDataManagerRemote;
import hu.pridatra.webdp.ejb.pagemanagment.PageManagerRemote;
import hu.pridatra.webdp.ejb.statemachine.StateMachineManagerTest;
import hu.pridatra.webdp.model.MenuItem;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.PageType;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.user.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class PageTemplateDataManagerTest {

    /**
     * Both fields are set once in setUp and shared by every test. wdp/CodeElement is the default
     * descriptor for new pages.
     */
    private static PageTemplateDataManagerRemote manager;
    private static BusinessEntityDescriptor descriptor;
    /**
     * Each test instance gets its own context for the system user.
     */
    private final MethodExecutionContext ctx = new MethodExecutionContext(User.SYSTEM_USER);

    @BeforeClass
    public static void setUp() throws Exception {
        WebdpContainer.initialized();
        manager = WebdpContainer.remote("PageTemplateDataManagerBean");
        descriptor = WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntityById("wdp/CodeElement");
    }

    /**
     * Returns an unsaved page whose display name is its reference name prefixed with "wdp/".
     */
    private static PageEntity page(String name) {
        PageEntity page = new PageEntity();
        page.setReferenceName(name);
        page.setDisplayNameUniv("wdp/" + name);
        page.setPageType(PageType.EDIT);
        page.setBusinessEntityDescriptor(descriptor);
        return page;
    }

    @Test
    public void savedPageIsFoundByNameUntilDeleted() throws Exception {
        PageEntity saved = manager.saveEntity(page("templatepage"), ctx);

        // The page id joins the descriptor id and the reference name: wdp/CodeElement and
        // templatepage give wdp/CodeElement/templatepage.
        assertEquals("wdp/CodeElement/templatepage", manager.getPageEntityByName("wdp/CodeElement", "templatepage").getId());
        // The plain page manager finds the same page by that id.
        assertEquals("templatepage", WebdpContainer.<PageManagerRemote> remote("PageManagerBean").getPageById(saved.getId()).getReferenceName());

        manager.deletePageEntity(saved, ctx);
        // After deletion, the lookup by name returns null rather than throwing.
        assertNull(manager.getPageEntityByName("wdp/CodeElement", "templatepage"));
    }

    @Test
    public void aDeletedPageOfAParentIsNoLongerFoundThroughItsChild() throws Exception {
        PageEntity page = page("templateinherited");
        page.setBusinessEntityDescriptor(WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntityById("wdp/DocumentEntity"));
        PageEntity saved = manager.saveEntity(page, ctx);
        // The page is stored on wdp/DocumentEntity but found through wdp/EmailDocumentEntity, its
        // child descriptor.
        assertEquals(saved.getId(), manager.getPageEntityByName("wdp/EmailDocumentEntity", "templateinherited").getId());

        manager.deletePageEntity(saved, ctx);
        // Once the parent's page is deleted, the lookup through the child finds nothing either.
        assertNull(manager.getPageEntityByName("wdp/EmailDocumentEntity", "templateinherited"));
    }

    @Test
    public void aNewPageCannotTakeAUsedName() {
        PageEntity saved = manager.saveEntity(page("templatetwice"), ctx);
        try {
            // This has the same descriptor and reference name as the saved page, so it must fail
            // with the name-exists message.
            manager.saveEntity(page("templatetwice"), ctx);
            fail();
        } catch (ValidationException e) {
            assertEquals("wdp/error_pagename_already_exists", e.getValidationMessages().get(0).getMessageUnivId());
        } finally {
            // The first page is deleted whether or not the check passed.
            manager.deletePageEntity(saved, ctx);
        }
    }

    @Test
    public void pagesOfAnEntityAreFilteredByType() throws Exception {
        // A separate descriptor keeps the lists below free of pages the other tests store on
        // wdp/CodeElement.
        BusinessEntityDescriptor other = WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntityById("wdp/UniversalLanguage");
        PageEntity edit = page("templateedit");
        edit.setBusinessEntityDescriptor(other);
        edit = manager.saveEntity(edit, ctx);
        PageEntity list = page("templatelist");
        list.setBusinessEntityDescriptor(other);
        list.setPageType(PageType.LIST);
        list = manager.saveEntity(list, ctx);
        try {
            // Filtering on LIST alone returns only the list page, as a one-element list.
            assertEquals(Collections.singletonList(list.getId()), ids(manager.getPagesByBusinessEntity(other, EnumSet.of(PageType.LIST))));
            // Compared as sets, so the order in which the two pages come back does not matter.
            assertEquals(new HashSet<>(Arrays.asList(edit.getId(), list.getId())),
                    new HashSet<>(ids(manager.getPagesByBusinessEntity(other, EnumSet.of(PageType.LIST, PageType.EDIT)))));
        } finally {
            manager.deletePageEntity(edit, ctx);
            manager.deletePageEntity(list, ctx);
        }
    }

    /**
     * Collects the page ids in the order the manager returned the pages.
     */
    private static List<String> ids(List<PageEntity> pages) {
        List<String> ids = new ArrayList<>();
        for (PageEntity page : pages) {
            ids.add(page.getId());
        }
        return ids;
    }

    @Test
    public void aPageOpenedByAMenuItemCannotBeDeleted() throws Exception {
        // pages of a system entity (coded machine) are deleted unchecked: this one is made non-system
        StateMachineManagerTest.storedStateMachine();
        // The descriptor named by StateMachineManagerTest.ENTITY is prepared by storedStateMachine
        // above, so deleting its pages goes through the menu check.
        BusinessEntityDescriptor checked = WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntityById(StateMachineManagerTest.ENTITY);
        PageEntity page = page("templatemenu");
        page.setBusinessEntityDescriptor(checked);
        PageEntity saved = manager.saveEntity(page, ctx);
        MenuItem item = new MenuItem();
        item.setText("wdp/templatemenuItem");
        item.setBusinessModuleName("wdp");
        item.setBusinessEntityKey(checked.getReferenceName());
        // The view config id equals the page's reference name, and that is what ties the menu item
        // to the page.
        item.setViewConfigId("templatemenu");
        item.setMobile(false);
        MenuManagerRemote menus = WebdpContainer.remote("MenuManagerBean");
        menus.saveMenuItems(Collections.singletonList(item), ctx);
        try {
            // Deletion must be refused while the menu item still points at the page.
            manager.deletePageEntity(saved, ctx);
            fail();
        } catch (ValidationException e) {
            assertEquals("wdp/PageEntityDeleteValidation", e.getValidationMessages().get(0).getMessageUnivId());
        } finally {
            // Items are matched by their text in the full menu structure and deleted, whether or
            // not the refusal occurred.
            for (MenuItem menuItem : menus.getAllMenuStructure()) {
                if ("wdp/templatemenuItem".equals(menuItem.getText())) {
                    menus.deleteMenuItem(menuItem, ctx);
                }
            }
        }
        // With the menu item gone, the same deletion now succeeds and the name lookup returns
        // null.
        manager.deletePageEntity(saved, ctx);
        assertNull(manager.getPageEntityByName(StateMachineManagerTest.ENTITY, "templatemenu"));
    }
}
