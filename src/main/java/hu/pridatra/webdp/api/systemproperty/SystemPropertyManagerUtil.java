/*
 * Static helpers that turn a system property's stored string value into typed values (Integer,
 * BigDecimal, Date, Boolean, code element) and back into strings, and that format a value for
 * display according to the property's field type. The entity-based converters read the value and
 * wrap parse failures in SystemPropertyValueConversionException, carrying the module reference
 * name, section and key. The string overloads either wrap the string in a throwaway entity so they
 * reuse that logic, or try each date resolution in turn. Dates are parsed and written with the
 * resolution's default format, falling back to DAY. Code lookups go through a CodeListManager
 * obtained from EJBHelper, and formatSystemPropertyValue combines all of these by first reloading
 * the descriptor from the field type XML and then dispatching on the property type.
 */
package hu.pridatra.webdp.api.systemproperty;

import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.data.valueconverter.NumberValueConverter;
import hu.pridatra.webdp.api.data.valueconverter.ValueConversionException;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CodeBaseCodeSettable;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CodeBaseFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateResolution;
import hu.pridatra.webdp.model.businessentity.field.descriptor.ItemDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.MultiSelectCodeBaseFieldDescriptor;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.EntityUtils;
import hu.pridatra.webdp.util.StringUtils;
import hu.pridatra.webdp.util.context.WebdpConversionContext;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds only static members.
 */
public class SystemPropertyManagerUtil {

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private SystemPropertyManagerUtil() {

    }

    /**
     * Converts the value of the provided system property to an {@link Integer} value
     */
    public static Integer getSystemPropertyValueAsInteger(SystemPropertyEntity systemProperty)
            throws SystemPropertyValueConversionException {
        // A null stored value yields null instead of an exception, so an unset property reads as
        // absent.
        if (systemProperty.getValue() == null) {
            return null;
        }
        try {
            // Integer.valueOf rejects surrounding whitespace, decimals and values outside the int
            // range, so "2147483648" or "1.0" lands in the catch block.
            return Integer.valueOf(systemProperty.getValue());
        } catch (Exception e) {
            // When the property has no business module, the module name is null and the message
            // shows "business module name = null".
            throw new SystemPropertyValueConversionException(
                    systemProperty.getBusinessModule() != null ? systemProperty.getBusinessModule().getReferenceName() : null,
                    systemProperty.getSection(),
                    systemProperty.getReferenceName(),
                    "Cannot parse value \"" + systemProperty.getValue() + "\" to Integer!",
                    e);
        }
    }

    /**
     * Converts the string value of a system property to an {@link Integer} value
     */
    public static Integer getSystemPropertyValueAsInteger(String integerValue) throws SystemPropertyValueConversionException {
        // The throwaway entity has no module, section or key, so a failure raised through this
        // overload reports all three as null.
        SystemPropertyEntity dummyEntity = new SystemPropertyEntity();
        dummyEntity.setValue(integerValue);
        return getSystemPropertyValueAsInteger(dummyEntity);
    }

    /**
     * Converts the value of the provided system property to a {@link BigDecimal} value
     */
    public static BigDecimal getSystemPropertyValueAsBigDecimal(SystemPropertyEntity systemProperty)
            throws SystemPropertyValueConversionException {
        if (systemProperty.getValue() == null) {
            return null;
        }
        try {
            // The BigDecimal constructor accepts forms such as "1.5" or "1E3" and keeps the scale
            // given in the text, so "1.50" keeps scale 2.
            return new BigDecimal(systemProperty.getValue());
        } catch (Exception e) {
            throw new SystemPropertyValueConversionException(
                    systemProperty.getBusinessModule() != null ? systemProperty.getBusinessModule().getReferenceName() : null,
                    systemProperty.getSection(),
                    systemProperty.getReferenceName(),
                    "Cannot parse value \"" + systemProperty.getValue() + "\" to BigDecimal!",
                    e);
        }
    }

    /**
     * Converts the string value of a system property to a {@link BigDecimal} value
     */
    public static BigDecimal getSystemPropertyValueAsBigDecimal(String bigDecimalValue) throws SystemPropertyValueConversionException {
        // As with the Integer overload, module, section and key are null in any resulting
        // exception.
        SystemPropertyEntity dummyEntity = new SystemPropertyEntity();
        dummyEntity.setValue(bigDecimalValue);
        return getSystemPropertyValueAsBigDecimal(dummyEntity);
    }

    /**
     * Converts the value of the provided system property to a {@link Date} value
     */
    public static Date getSystemPropertyValueAsDate(SystemPropertyEntity systemProperty) throws SystemPropertyValueConversionException {
        try {
            // The resolution comes from the property's own descriptor, and a null value passes
            // through as null.
            return parseSystemPropertyValueToDate(systemProperty.getValue(), getDateResolution(systemProperty));
        } catch (ParseException e) {
            // Only ParseException is wrapped here; any other runtime exception from parsing
            // propagates unchanged.
            throw new SystemPropertyValueConversionException(
                    systemProperty.getBusinessModule() != null ? systemProperty.getBusinessModule().getReferenceName() : null,
                    systemProperty.getSection(),
                    systemProperty.getReferenceName(),
                    "Cannot parse value \"" + systemProperty.getValue() + "\" to Date!",
                    e);
        }
    }

    /**
     * Helper method to get the date resolution of the provided system property
     */
    private static DateResolution getDateResolution(SystemPropertyEntity systemProperty) {
        DateResolution res = null;
        // instanceof is also false for a null descriptor, so properties without a date descriptor,
        // or with a date descriptor that has no resolution, are parsed at DAY resolution.
        if (systemProperty.getDescriptor() instanceof DateFieldDescriptor) {
            res = ((DateFieldDescriptor) systemProperty.getDescriptor()).getResolution();
        }
        if (res == null) {
            res = DateResolution.DAY;
        }
        return res;
    }

    /**
     * Converts the string value of a system property to a {@link Date} value
     */
    public static Date getSystemPropertyValueAsDate(String dateValue) throws SystemPropertyValueConversionException {
        Date date = null;
        ParseException parseException = null;
        // Tries each resolution in enum declaration order and keeps the first that parses.
        // DateFormat.parse(String) may succeed on a leading part of the text, so the order of the
        // constants decides which resolution wins.
        for (DateResolution res : DateResolution.values()) {
            try {
                date = parseSystemPropertyValueToDate(dateValue, res);
                // Clears the error left by earlier failed attempts, so a later success is not
                // reported as a failure.
                parseException = null;
                break;
            } catch (ParseException e) {
                parseException = e;
            }
        }
        // Non-null only when every resolution failed, and it then holds the last failure. A null
        // input returns null on the first attempt without throwing.
        if (parseException != null) {
            throw new SystemPropertyValueConversionException(
                    null,
                    null,
                    null,
                    "Cannot parse value \"" + dateValue + "\" to Date!",
                    parseException);
        }
        return date;
    }

    /**
     * Converts the value of the provided system property to a {@link CodeElement} value
     */
    public static CodeElement getSystemPropertyValueAsCodeElement(String codeElementValue, String codeBaseCode, String moduleId, boolean enumBased)
            throws SystemPropertyValueConversionException {
        // The EJB is looked up on every call; this class keeps no reference to it.
        CodeListManager codeListManager = EJBHelper.getInstance().getEjb(CodeListManager.class);
        // In the enum-based lookup, codeBaseCode is passed as the code base id and moduleId is not
        // used. Otherwise the code base is resolved by code within the given module.
        if (enumBased) {
            return codeListManager.getCodeElementByCodeBaseIdAndCodeElementCode(codeBaseCode, codeElementValue);
        } else {
            return codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode(codeBaseCode, codeElementValue, moduleId);
        }
    }

    /**
     * Converts the value of the provided system property to a {@link CodeElement} value
     */
    public static CodeElement getSystemPropertyValueAsCodeElementById(String codeElementId, String codeBaseCode, String moduleId, boolean enumBased)
            throws SystemPropertyValueConversionException {
        // Same branching as getSystemPropertyValueAsCodeElement, but the element is matched by its
        // id rather than its code.
        CodeListManager codeListManager = EJBHelper.getInstance().getEjb(CodeListManager.class);
        if (enumBased) {
            return codeListManager.getCodeElementByCodeBaseIdAndCodeElementId(codeBaseCode, codeElementId);
        } else {
            return codeListManager.getCodeElementByCodeBaseCodeAndCodeElementId(codeBaseCode, codeElementId, moduleId);
        }
    }

    /**
     * Returns the {@link CodeBase} of the specified codebase based system property
     */
    public static CodeBase getCodeBase(SystemPropertyEntity entity) {
        // Returns null for a null entity, and for any descriptor that is not CodeBaseCodeSettable,
        // including a null one.
        if (entity == null || !(entity.getDescriptor() instanceof CodeBaseCodeSettable)) {
            return null;
        }
        CodeBaseCodeSettable descr = (CodeBaseCodeSettable) entity.getDescriptor();
        CodeListManager codeListManager = EJBHelper.getInstance().getEjb(CodeListManager.class);
        if (descr.isEnumBased()) {
            return codeListManager.getCodeBaseById(descr.getCodeBaseCode());
        } else {
            // The non-enum branch requires the entity to have a business module, because its id
            // scopes the code lookup.
            return codeListManager.getCodeBaseByCode(descr.getCodeBaseCode(), entity.getBusinessModule().getId());
        }
    }

    /**
     * Utility method to parse the string value of a system property with the
     * provided date resolution to a {@link Date} value
     * @return The value of the system property converted to a date object
     */
    private static Date parseSystemPropertyValueToDate(String dateValue, DateResolution dateResolution) throws ParseException {
        // Null is returned before the resolution is checked, so a null value never reaches the
        // assertion.
        if (dateValue == null) {
            return null;
        }
        Assert.notNull(dateResolution, "dateResolution must be not null!");
        // Creating a formatter on every call means no SimpleDateFormat, which is not thread-safe,
        // is shared between threads. Parsing uses the JVM default locale and time zone.
        return new SimpleDateFormat(dateResolution.getDefaultDateFormat()).parse(dateValue);
    }

    /**
     * Returns the provided system property value as a boolean value
     * @return The boolean value of the system property
     */
    public static Boolean getSystemPropertyValueAsBoolean(SystemPropertyEntity systemProperty) {
        // The entity itself must be non-null; its value may be null.
        return getSystemPropertyValueAsBoolean(systemProperty.getValue());
    }

    /**
     * Returns the provided system property value as a boolean value
     * @return The boolean value of the system property
     */
    public static Boolean getSystemPropertyValueAsBoolean(String booleanValue) {
        if (booleanValue == null) {
            return null;
        }
        // Boolean.valueOf gives true only for "true" in any letter case; any other text, such as
        // "yes" or "1", gives false rather than an error.
        return Boolean.valueOf(booleanValue);
    }

    /**
     * Converts a boolean object to string
     * @param value The value to be converted
     * @return The value as string
     */
    public static String convertBooleanValueToString(Boolean value) {
        if (value == null) {
            return null;
        }
        // Produces "true" or "false", which getSystemPropertyValueAsBoolean reads back to the same
        // value.
        return Boolean.toString(value.booleanValue());
    }

    /**
     * Converts the provided {@link Date} value to {@link String} based on the
     * provided {@link DateResolution}
     * @param value Value to be converted to string
     * @param dateResolution Resolution of the date
     * @return The date value in {@link String} representation
     */
    public static String convertDateValueToString(Date value, DateResolution dateResolution) {
        if (value == null) {
            return null;
        }

        // The DAY default matches the fallback in getDateResolution, so a value written here
        // without a resolution parses back for a property without a date descriptor.
        if (dateResolution == null) {
            dateResolution = DateResolution.DAY;
        }

        // Uses the same default format that parseSystemPropertyValueToDate reads, making the two
        // methods inverses for a given resolution, up to the format's precision.
        return new SimpleDateFormat(dateResolution.getDefaultDateFormat()).format(value);
    }

    /**
     * Returns the string value of a system property based on the descriptor
     *
     * @param systemProperty The system property entity
     * @param systemPropertyValue The value of the system property
     * @return The string value
     */
    public static String formatSystemPropertyValue(SystemPropertyEntity systemProperty,
                                                   Object systemPropertyValue,
                                                   UniversalLanguageManager universalLanguageManager,
                                                   String language) {
        // A null value returns null before the descriptor is touched or the type is inspected.
        if (systemPropertyValue == null) {
            return null;
        }
        // When field type XML is present, it replaces the passed entity's descriptor, mutating the
        // caller's object. Otherwise the existing descriptor is used.
        if (StringUtils.isNotEmpty(systemProperty.getFieldTypeXml())) {
            systemProperty.setDescriptor((ItemDescriptor) EntityUtils.fromXml(systemProperty.getFieldTypeXml()));
        }
        String systemPropertyValueAsString = null;
        // Every branch except default casts the value to String, so other value types raise
        // ClassCastException in those branches.
        switch (systemProperty.getType()) {
            case BooleanField:
                Boolean systemPropertyValueAsBoolean = getSystemPropertyValueAsBoolean((String) systemPropertyValue);
                // A null Boolean cannot occur here, because the value was checked for null above.
                // True and false each select their own universal-language key, which is resolved
                // in the requested language.
                systemPropertyValueAsString = universalLanguageManager.getValue(systemPropertyValueAsBoolean ? "wdp/980" : "wdp/990", language);
                break;
            case NumberField:
                // A parse failure here comes from the string overload, so its exception carries
                // null module, section and key.
                BigDecimal systemPropertyValueAsBigDecimal = getSystemPropertyValueAsBigDecimal((String) systemPropertyValue);
                try {
                    systemPropertyValueAsString = systemPropertyValueAsBigDecimal == null ? null : (String) new NumberValueConverter().convert(systemPropertyValueAsBigDecimal, BigDecimal.class, String.class, systemProperty.getDescriptor(), new WebdpConversionContext(language));
                } catch (ValueConversionException e) {
                    // Unlike a parse failure, a formatting failure is reported with the property's
                    // module, section and key.
                    throw new SystemPropertyValueConversionException(
                            systemProperty.getBusinessModule() != null ? systemProperty.getBusinessModule().getReferenceName() : null,
                            systemProperty.getSection(),
                            systemProperty.getReferenceName(),
                            "Cannot convert BigDecimal to String!",
                            e);
                }
                break;
            case IntegerNumberField:
                // Same two-stage flow as NumberField, using Integer parsing and Integer as the
                // converter's source type.
                Integer systemPropertyValueAsInteger = getSystemPropertyValueAsInteger((String) systemPropertyValue);
                try {
                    systemPropertyValueAsString = systemPropertyValueAsInteger == null ? null : (String) new NumberValueConverter().convert(systemPropertyValueAsInteger, Integer.class, String.class, systemProperty.getDescriptor(), new WebdpConversionContext(language));
                } catch (ValueConversionException e) {
                    throw new SystemPropertyValueConversionException(
                            systemProperty.getBusinessModule() != null ? systemProperty.getBusinessModule().getReferenceName() : null,
                            systemProperty.getSection(),
                            systemProperty.getReferenceName(),
                            "Cannot convert Integer to String!",
                            e);
                }
                break;
            case PercentageField:
                // The stored value is a fraction: "0.125" times 100 becomes 12.500, since the
                // scales 3 and 0 add up to 3. That number is then formatted with the descriptor
                // and gets the " %" suffix.
                BigDecimal systemPropertyValueAsPercentage = getSystemPropertyValueAsBigDecimal((String) systemPropertyValue);

                if (systemPropertyValueAsPercentage != null) {
                    systemPropertyValueAsPercentage = systemPropertyValueAsPercentage.multiply(new BigDecimal(100));

                    try {
                        systemPropertyValueAsString = (String) new NumberValueConverter().convert(systemPropertyValueAsPercentage, BigDecimal.class, String.class, systemProperty.getDescriptor(), new WebdpConversionContext(language));
                        // The suffix is appended only after a successful conversion, so a failure
                        // never yields a partial string.
                        systemPropertyValueAsString += " %";
                    } catch (ValueConversionException e) {
                        throw new SystemPropertyValueConversionException(
                                systemProperty.getBusinessModule() != null ? systemProperty.getBusinessModule().getReferenceName() : null,
                                systemProperty.getSection(),
                                systemProperty.getReferenceName(),
                                "Cannot convert BigDecimal to String!",
                                e);
                    }
                }
                break;
            case DateField:
                // The string overload tries every resolution, so the value need not match the
                // descriptor's resolution to parse.
                Date systemPropertyValueAsDate = getSystemPropertyValueAsDate((String) systemPropertyValue);
                // Display uses the resolution's getDateFormat, not the default format used for
                // storage, so the shown text can differ from the stored text.
                systemPropertyValueAsString = new SimpleDateFormat(getDateResolution(systemProperty).getDateFormat()).format(systemPropertyValueAsDate);
                break;
            case CodeBaseField:
                // The descriptor must be a CodeBaseFieldDescriptor or null; any other descriptor
                // type throws ClassCastException.
                CodeBaseFieldDescriptor descriptor = (CodeBaseFieldDescriptor) systemProperty.getDescriptor();
                if (descriptor != null) {
                    // The raw value is looked up as a code element code, and the property must
                    // have a business module because its id is passed along.
                    CodeElement systemPropertyValueAsCodeBase = SystemPropertyManagerUtil.getSystemPropertyValueAsCodeElement(
                            (String) systemPropertyValue,
                            descriptor.getCodeBaseCode(),
                            systemProperty.getBusinessModule().getId(),
                            descriptor.isEnumBased());
                    // Shows the element's display name translated into the requested language,
                    // instead of the stored code.
                    String value = universalLanguageManager.getValue(systemPropertyValueAsCodeBase.getDisplayNameUniv(), language);
                    systemPropertyValueAsString = value;
                    break;
                } else {
                    // Without a descriptor there is no code base to look in, so the raw stored
                    // value is shown.
                    systemPropertyValueAsString = systemPropertyValue.toString();
                    break;
                }

            case MultiselectCodeBaseField:
                MultiSelectCodeBaseFieldDescriptor multiSelectDescriptor = (MultiSelectCodeBaseFieldDescriptor) systemProperty.getDescriptor();
                if (multiSelectDescriptor != null) {
                    // Expects comma-separated items, each wrapped in one character on each side.
                    // For example "\"A\",\"B\"" splits into "\"A\"" and "\"B\"", then stripping
                    // gives A and B. Items shorter than two characters throw
                    // StringIndexOutOfBoundsException.
                    String[] values = ((String) systemPropertyValue).split(",");
                    List<String> items = new ArrayList<>();
                    for (String value : values) {
                        String codeElementId = value.subSequence(1, value.length() - 1).toString();
                        // Each inner text is looked up by code, just as in the single-select case.
                        CodeElement codeElementValue = SystemPropertyManagerUtil.getSystemPropertyValueAsCodeElement(
                                codeElementId,
                                multiSelectDescriptor.getCodeBaseCode(),
                                systemProperty.getBusinessModule().getId(),
                                multiSelectDescriptor.isEnumBased()
                        );
                        // Display names keep the stored order and are joined with ", " once the
                        // loop ends.
                        items.add(universalLanguageManager.getValue(codeElementValue.getDisplayNameUniv(), language));
                    }

                    systemPropertyValueAsString = StringUtils.collectionToDelimitedString(items, ", ");
                    break;
                } else {
                    // Without a descriptor, the raw comma-separated text is shown unchanged.
                    systemPropertyValueAsString = systemPropertyValue.toString();
                    break;
                }

            default:
                // Any other field type is shown through the value's toString.
                systemPropertyValueAsString = systemPropertyValue.toString();
                break;
        }
        return systemPropertyValueAsString;
    }
}
