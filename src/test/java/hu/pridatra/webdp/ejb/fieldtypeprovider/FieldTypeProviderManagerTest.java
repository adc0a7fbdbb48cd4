/*
 * Tests the field type provider manager against the container. A dynamic IntegerNumberField item
 * converts the string "12" to Integer 12, reports Integer as its Java type, and validates values
 * against a maximum. A static item takes its Java type from the entity class. Key fields of a
 * CodeElement are validated through their descriptor items, and a univ id is converted into its
 * text in the requested language.
 */
package hu.pridatra.webdp.ejb.fieldtypeprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManagerRemote;
import hu.pridatra.webdp.api.univ.UniversalLanguageManagerRemote;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.VisualFieldConfiguration;
import hu.pridatra.webdp.model.businessentity.field.descriptor.IntegerFieldDescriptor;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.context.WebdpConversionContext;
import hu.pridatra.webdp.util.context.WebdpValidationContext;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FieldTypeProviderManagerTest {

    /**
     * Builds a dynamic "amount" item whose descriptor gets the given max as its second constructor
     * argument. In these tests, 10 there rejects 12 and accepts 7.
     */
    private static BusinessEntityDescriptorItem integerItem(Integer max) {
        BusinessEntityDescriptorItem item = new BusinessEntityDescriptorItem();
        item.setReferenceName("amount");
        item.setFieldType("IntegerNumberField");
        item.setType(BusinessEntityDescriptorItem.BusinessEntityItemType.DYNAMIC);
        item.setDescriptor(new IntegerFieldDescriptor(null, max, 9, false, null));
        return item;
    }

    @Test
    public void integerFieldConvertsItsStringAndValidatesItsValue() throws Exception {
        WebdpContainer.initialized();
        FieldTypeProviderManagerRemote fields = WebdpContainer.remote("FieldTypeProviderManagerBean");

        // The result is compared as an Integer, so the string is converted to a number, not left
        // as text.
        assertEquals(12, fields.fieldValueFromString("12", integerItem(null)));
        assertEquals(Integer.class, fields.getFieldJavaType(integerItem(null)));

        VisualFieldConfiguration config = new VisualFieldConfiguration(integerItem(10), "amount");
        WebdpValidationContext context = new WebdpValidationContext("en");
        // "abc" is not a number and gives wdp/badvalue. 12 is above the maximum of 10 and gives
        // wdp/maxValueError. A valid 7 gives null instead of a result.
        assertEquals("wdp/badvalue", fields.validateValue("abc", config, context).getValidationMessageUnivId());
        assertEquals("wdp/maxValueError", fields.validateValue(12, config, context).getValidationMessageUnivId());
        assertNull(fields.validateValue(7, config, context));
        assertTrue(fields.getFieldTypes().contains("IntegerNumberField"));
    }

    @Test
    public void staticItemTakesItsJavaTypeFromTheEntityClass() throws Exception {
        WebdpContainer.initialized();
        FieldTypeProviderManagerRemote fields = WebdpContainer.remote("FieldTypeProviderManagerBean");
        // The CodeElement descriptor id is looked up from the entity class.
        String codeElement = WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntity(CodeElement.class).getId();

        // sortOrder is a static item, so its type comes from the CodeElement class, which gives
        // Integer.
        assertEquals(Integer.class, fields.getFieldJavaType(codeElement, "sortOrder"));
    }

    @Test
    public void entityFieldsAreValidatedByTheirItems() throws Exception {
        WebdpContainer.initialized();
        FieldTypeProviderManagerRemote fields = WebdpContainer.remote("FieldTypeProviderManagerBean");
        BusinessEntityManagerRemote entities = WebdpContainer.remote("BusinessEntityManagerBean");
        String codeElement = entities.getBusinessEntity(CodeElement.class).getId();
        // Only the referenceName item is configured, so only that field is validated.
        List<VisualFieldConfiguration> key = Arrays.asList(
                new VisualFieldConfiguration(entities.getBusinessEntityItemByPath(codeElement, "referenceName"), "referenceName"));
        CodeElement element = new CodeElement();

        // "bad key!" contains a space and '!', and it fails the key check. "GOOD_KEY-1", made of
        // letters, an underscore, a hyphen and a digit, passes with an empty result list.
        element.setReferenceName("bad key!");
        List<ValidationResult> results = fields.validateFields(element, key, new WebdpValidationContext("en"));
        assertEquals("wdp/keyFieldValidationError", results.get(0).getValidationMessageUnivId());

        element.setReferenceName("GOOD_KEY-1");
        assertTrue(fields.validateFields(element, key, new WebdpValidationContext("en")).isEmpty());
    }

    @Test
    public void univValueIsShownInTheAskedLanguage() throws Exception {
        WebdpContainer.initialized();
        FieldTypeProviderManagerRemote fields = WebdpContainer.remote("FieldTypeProviderManagerBean");
        String codeElement = WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntity(CodeElement.class).getId();
        String text = "Shown " + System.nanoTime();
        // createUniv stores the text for module wdp in language en and returns the new univ id.
        // The nanoTime suffix makes the text unique.
        String univId = WebdpContainer.<UniversalLanguageManagerRemote> remote("UniversalLanguageManagerBean").createUniv(text, "wdp", "en");

        // The property path is the descriptor id followed by "/displayNameUniv". Converting the
        // univ id in en must give back the stored text.
        assertEquals(text, fields.convertPropertyValueToString(univId, codeElement + "/displayNameUniv", codeElement, new WebdpConversionContext("en")));
    }
}
