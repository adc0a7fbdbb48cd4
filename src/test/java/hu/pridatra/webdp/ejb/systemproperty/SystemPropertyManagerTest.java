/*
 * Exercises the system property manager through the running container. Properties are stored under
 * module "wdp", read back by module, section and key through typed getters, updated and deleted,
 * and the module's business date is moved forward by the setNextDate operation. Most tests build
 * their section from System.nanoTime(), so rows left by earlier runs or other tests don't collide
 * with theirs. The sysdate test changes a property other tests share and restores it in a finally
 * block, so later tests see a business date that follows today again.
 */
package hu.pridatra.webdp.ejb.systemproperty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManagerRemote;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManagerRemote;
import hu.pridatra.webdp.api.systemproperty.SysDateUtil;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManagerRemote;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyNotFoundException;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyValueConversionException;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethod;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethodExecutor;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethodManager;
import hu.pridatra.webdp.ejb.codelist.CodeListManagerTest;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CodeBaseFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateResolution;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.context.WebdpConversionContext;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class SystemPropertyManagerTest {

    /**
     * Called before every step, so the container is ready before each remote lookup; the tests
     * call properties() again each time instead of holding the reference.
     */
    private static SystemPropertyManagerRemote properties() throws Exception {
        WebdpContainer.initialized();
        return WebdpContainer.remote("SystemPropertyManagerBean");
    }

    /**
     * Saves, as the system user, a property of module "wdp" with the given section, field type,
     * key and value text. The entity the manager returns is what the tests read ids from.
     */
    private static SystemPropertyEntity save(String section, FieldType type, String key, String value) throws Exception {
        WebdpContainer.initialized();
        BusinessModuleEntity wdp = WebdpContainer.<BusinessModuleManagerRemote> remote("BusinessModuleManagerBean").getByName("wdp");
        SystemPropertyEntity property = new SystemPropertyEntity(wdp, "wdp/x", section, null, type, key, value);
        return properties().saveSystemProperty(property, new MethodExecutionContext(User.SYSTEM_USER));
    }

    @Test
    public void savedPropertyIsReadByModuleSectionAndKey() throws Exception {
        // A section such as "s123456789" is fresh on every run, so the id asserted below can't
        // already exist.
        String section = "s" + System.nanoTime();
        SystemPropertyEntity saved = save(section, FieldType.IntegerNumberField, "days", "30");

        assertEquals(Integer.valueOf(30), properties().getPropertyValueAsInteger("wdp", section, "days"));
        // The id joins module, section and key with "/", for example "wdp/s123/days".
        assertEquals("wdp/" + section + "/days", saved.getId());
        assertEquals(saved.getId(), properties().getSystemProperty(saved.getId()).getId());
        // The boxed 30 is compared through assertEquals(Object, Object), so getValueByType must
        // return an Integer 30, converted by the field type, rather than the text "30".
        assertEquals(30, properties().getValueByType("wdp", section, "days", "en"));
    }

    @Test
    public void setNextDateMovesTheBusinessDateToTheNextDay() throws Exception {
        SystemPropertyManager local = WebdpContainer.local("SystemPropertyManagerBean", SystemPropertyManager.class);
        // The date is put into the stored text form at DAY resolution. The last day of the year is
        // chosen so that the next day crosses into the following year.
        String lastDay = properties().convertDateValueToString(new GregorianCalendar(2025, Calendar.DECEMBER, 31).getTime(), DateResolution.DAY);
        // the business date of module wdp, as its system property CSV brings it: following today
        SystemPropertyEntity sysdate = local.getSystemProperty(SysDateUtil.SYSDATE_SYSPROP_ID);
        sysdate.setValue(lastDay);
        // With actualDate off, the test relies on the stored value above being the business date.
        // The finally block sets the value back to null and actualDate back to true.
        sysdate.setActualDate(false);
        // The returned entity is kept because it is the input handed to setNextDate below.
        sysdate = local.updateSystemProperty(sysdate, new MethodExecutionContext(User.SYSTEM_USER));
        try {
            WebdpBusinessMethodManager methods = WebdpContainer.local("WebdpBusinessMethodManagerBean", WebdpBusinessMethodManager.class);
            // Methods are looked up by their full url, which is module, entity and method name.
            WebdpBusinessMethod<Serializable, Serializable> nextDate = methods.getBusinessMethodByFullUrl("wdp/SystemPropertyEntity/setNextDate");
            WebdpContainer.local("WebdpBusinessMethodExecutorBean", WebdpBusinessMethodExecutor.class)
                    .executeMethod(sysdate, new MethodExecutionContext(User.SYSTEM_USER), nextDate);

            // 31 December 2025 plus one day gives 1 January 2026, read back from section
            // "sysdate", key "sysdate".
            assertEquals(new GregorianCalendar(2026, Calendar.JANUARY, 1).getTime(), properties().getPropertyValueAsDate("wdp", "sysdate", "sysdate"));

            // a date field defaulting to the business date
            BusinessEntityDescriptorItem due = new BusinessEntityDescriptorItem();
            due.setFieldType("DateField");
            due.setType(BusinessEntityDescriptorItem.BusinessEntityItemType.DYNAMIC);
            due.setDescriptor(new DateFieldDescriptor(null, DateResolution.DAY, null, null, true, null));
            // The expected default is the moved business date, not the real current date, so the
            // field's default must come from the system property.
            assertEquals(new GregorianCalendar(2026, Calendar.JANUARY, 1).getTime(), WebdpContainer.<FieldTypeProviderManagerRemote> remote("FieldTypeProviderManagerBean")
                    .getDefaultValue(due, new WebdpConversionContext("en")));
        } finally {
            // The property is loaded again instead of reusing the local variable, so the restoring
            // update starts from the state stored after setNextDate. It runs even when an
            // assertion above has failed.
            sysdate = local.getSystemProperty(SysDateUtil.SYSDATE_SYSPROP_ID);
            sysdate.setValue(null);
            sysdate.setActualDate(true);
            local.updateSystemProperty(sysdate, new MethodExecutionContext(User.SYSTEM_USER));
        }
    }

    @Test
    public void codeElementPropertyIsResolvedThroughItsCodeBase() throws Exception {
        String code = "prio" + System.nanoTime();
        // Creates, through the code list test helper, a code base with elements HIGH and LOW.
        CodeListManagerTest.codeBase(code, "HIGH", "LOW");
        BusinessModuleEntity wdp = WebdpContainer.<BusinessModuleManagerRemote> remote("BusinessModuleManagerBean").getByName("wdp");
        SystemPropertyEntity property = new SystemPropertyEntity(wdp, "wdp/x", code, null, FieldType.CodeBaseField, "prio", "HIGH");
        // The descriptor names the code base, and the section uses the same name. The value "HIGH"
        // is expected to resolve to the element id "wdp/<code>/HIGH".
        property.setDescriptor(new CodeBaseFieldDescriptor(code));
        properties().saveSystemProperty(property, new MethodExecutionContext(User.SYSTEM_USER));

        assertEquals("wdp/" + code + "/HIGH", properties().getPropertyValueAsCodeElement("wdp", code, "prio").getId());
    }

    @Test
    public void unknownKeyAndWrongTypeAreRefused() throws Exception {
        String section = "s" + System.nanoTime();
        save(section, FieldType.StringField, "name", "x");
        try {
            // A key that was never saved in the section throws SystemPropertyNotFoundException
            // rather than returning null. fail() raises an AssertionError, which these catch
            // blocks don't catch.
            properties().getPropertyValueAsInteger("wdp", section, "missing");
            fail();
        } catch (SystemPropertyNotFoundException expected) {
        }
        try {
            // The StringField value "x" can't be read as an integer, so the typed getter throws a
            // conversion exception.
            properties().getPropertyValueAsInteger("wdp", section, "name");
            fail();
        } catch (SystemPropertyValueConversionException expected) {
        }
    }

    @Test
    public void updateMovesTheCachedKeyAndDeleteDropsIt() throws Exception {
        String section = "s" + System.nanoTime();
        SystemPropertyEntity saved = save(section, FieldType.StringField, "name", "a");
        // After the update, the getter returns "b" instead of "a" for the same module, section and
        // key.
        saved.setValue("b");
        properties().updateSystemProperty(saved, new MethodExecutionContext(User.SYSTEM_USER));
        assertEquals("b", properties().getPropertyValueAsString("wdp", section, "name"));

        // The delete takes a freshly loaded entity. Afterwards, a lookup by the same id throws
        // instead of returning null.
        properties().deleteSystemProperty(properties().getSystemProperty(saved.getId()), new MethodExecutionContext(User.SYSTEM_USER));
        try {
            properties().getSystemProperty(saved.getId());
            fail();
        } catch (SystemPropertyNotFoundException expected) {
        }
    }
}
