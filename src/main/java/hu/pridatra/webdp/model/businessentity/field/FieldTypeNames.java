/*
 * Plain string constants that spell out each field type name, in the same order and with the same
 * spelling as the constants of the FieldType enum. Because they are compile-time String constants,
 * they can be used as annotation attribute values and String switch labels, where an enum value
 * does not fit. Nothing in the code ties the two lists together, so a new or renamed FieldType
 * constant has no counterpart here until one is added by hand.
 */
package hu.pridatra.webdp.model.businessentity.field;

public class FieldTypeNames {

    /**
     * These two are not field type names: FieldType.fromName returns null for both, because the
     * enum has no constant named FieldType or AllFieldTypes.
     */
    public static final String DEFAULT_FIELDTYPE_CODEBASE_NAME = "FieldType";
    public static final String ALL_FIELDTYPE_CODEBASE_NAME = "AllFieldTypes";
    
    /**
     * Each value equals its constant's own name. For example, FieldType.fromName(StringField)
     * resolves to FieldType.StringField, and a misspelt value would give null rather than an
     * exception.
     */
    public static final String IdentityField = "IdentityField";
    public static final String StringIdentityField = "StringIdentityField";
    public static final String KeyField = "KeyField";
    public static final String UnivField = "UnivField";
    public static final String UnivLongField = "UnivLongField";
    public static final String BusinessEntityField = "BusinessEntityField";
    public static final String BooleanField = "BooleanField";
    public static final String NumberField = "NumberField";
    public static final String IntegerNumberField = "IntegerNumberField";
    public static final String PercentageField = "PercentageField";
    public static final String CalculatedField = "CalculatedField";
    public static final String DateField = "DateField";
    public static final String TimeField = "TimeField";
    public static final String LinkField = "LinkField";
    public static final String StringField = "StringField";
    public static final String TextAreaField = "TextAreaField";
    public static final String ExpandingTextAreaField = "ExpandingTextAreaField";
    public static final String PasswordField = "PasswordField";
    public static final String EmailField = "EmailField";
    public static final String CodeBaseField = "CodeBaseField";
    public static final String MultiselectCodeBaseField = "MultiselectCodeBaseField";
    public static final String StateField = "StateField";
    public static final String TransitionField = "TransitionField";
    public static final String MaskedField = "MaskedField";
    public static final String HungarianBankAccountNumberField = "HungarianBankAccountNumberField";
    public static final String HungarianTaxNumberField = "HungarianTaxNumberField";
    public static final String HungarianTaxIdentificationNumberField = "HungarianTaxIdentificationNumberField";
    public static final String IbanField = "IbanField";
    public static final String RelationField = "RelationField";
    public static final String CoordinateField = "CoordinateField";
    /**
     * The last of 31 names, matching the 31 FieldType constants one to one.
     */
    public static final String UsernameField = "UsernameField";

    // Utility osztály => privát konstruktor
    private FieldTypeNames(){
    }
}
