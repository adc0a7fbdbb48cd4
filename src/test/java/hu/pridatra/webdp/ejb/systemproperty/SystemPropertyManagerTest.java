package hu.pridatra.webdp.ejb.systemproperty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManagerRemote;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManagerRemote;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyNotFoundException;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyValueConversionException;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.model.user.User;

import org.junit.Test;

public class SystemPropertyManagerTest {

    private static SystemPropertyManagerRemote properties() throws Exception {
        WebdpContainer.initialized();
        return WebdpContainer.remote("SystemPropertyManagerBean");
    }

    private static SystemPropertyEntity save(String section, FieldType type, String key, String value) throws Exception {
        BusinessModuleEntity wdp = WebdpContainer.<BusinessModuleManagerRemote> remote("BusinessModuleManagerBean").getByName("wdp");
        SystemPropertyEntity property = new SystemPropertyEntity(wdp, "wdp/x", section, null, type, key, value);
        return properties().saveSystemProperty(property, new MethodExecutionContext(User.SYSTEM_USER));
    }

    @Test
    public void savedPropertyIsReadByModuleSectionAndKey() throws Exception {
        String section = "s" + System.nanoTime();
        SystemPropertyEntity saved = save(section, FieldType.IntegerNumberField, "days", "30");

        assertEquals(Integer.valueOf(30), properties().getPropertyValueAsInteger("wdp", section, "days"));
        assertEquals("wdp/" + section + "/days", saved.getId());
        assertEquals(saved.getId(), properties().getSystemProperty(saved.getId()).getId());
    }

    @Test
    public void unknownKeyAndWrongTypeAreRefused() throws Exception {
        String section = "s" + System.nanoTime();
        save(section, FieldType.StringField, "name", "x");
        try {
            properties().getPropertyValueAsInteger("wdp", section, "missing");
            fail();
        } catch (SystemPropertyNotFoundException expected) {
        }
        try {
            properties().getPropertyValueAsInteger("wdp", section, "name");
            fail();
        } catch (SystemPropertyValueConversionException expected) {
        }
    }

    @Test
    public void updateMovesTheCachedKeyAndDeleteDropsIt() throws Exception {
        String section = "s" + System.nanoTime();
        SystemPropertyEntity saved = save(section, FieldType.StringField, "name", "a");
        saved.setValue("b");
        properties().updateSystemProperty(saved, new MethodExecutionContext(User.SYSTEM_USER));
        assertEquals("b", properties().getPropertyValueAsString("wdp", section, "name"));

        properties().deleteSystemProperty(properties().getSystemProperty(saved.getId()), new MethodExecutionContext(User.SYSTEM_USER));
        try {
            properties().getSystemProperty(saved.getId());
            fail();
        } catch (SystemPropertyNotFoundException expected) {
        }
    }
}
