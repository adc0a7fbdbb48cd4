/*
 * Maps a business entity field type to the VariableType that decision tables use. Numeric kinds
 * become NUMBER, dates DATE, booleans BOOLEAN and relations REFERENCE. Every other type becomes
 * TEXT. Code base fields are the one case that needs the descriptor item: the CodeListManager EJB
 * looks up the item's code base, and that code base's own field type chooses between NUMBER and
 * TEXT. The class has a single static method and a private constructor, so it holds no state.
 */
package hu.pridatra.webdp.ejb.fieldtypeprovider.basicprovider;

import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.rule.decisiontable.model.VariableType;
import hu.pridatra.webdp.util.EJBHelper;

/**
 * Basic Decision table util
 */
public class BasicDecisionTableUtil {

    /**
     * Private so the class is reached only through its static method.
     */
    private BasicDecisionTableUtil() {
        // Do nothing
    }

    /**
     * Returns the default variable type for the field type
     */
    static VariableType getDefaultVariableTypeForFieldType(FieldType fieldType, BusinessEntityDescriptorItem item) {
        VariableType type;

        // Switching on a null fieldType throws NullPointerException, so callers must pass a field
        // type.
        switch (fieldType) {
            case IdentityField:
            case NumberField:
            case PercentageField:
            case IntegerNumberField:
            case TimeField:
                type = VariableType.NUMBER;
                break;
            case DateField:
                type = VariableType.DATE;
                break;
            case BooleanField:
                type = VariableType.BOOLEAN;
                break;
            case CodeBaseField:
                // The code base is looked up again on every call for a code base field; the item
                // is only used here.
                final CodeBase codeBase = EJBHelper.getInstance().getEjb(CodeListManager.class).getCodeBaseByDescriptorItem(item);
                // A missing code base falls back to TEXT. For example, a code base typed
                // IntegerNumberField or NumberField gives NUMBER, while one typed StringField
                // gives TEXT.
                if (codeBase != null
                        && (CodeBase.CodeBaseFieldType.IntegerNumberField.equals(codeBase.getFieldType())
                        || CodeBase.CodeBaseFieldType.NumberField.equals(codeBase.getFieldType()))) {
                    type = VariableType.NUMBER;
                } else {
                    type = VariableType.TEXT;
                }
                break;
            case RelationField:
                type = VariableType.REFERENCE;
                break;
            // These cases fall through to default, so any field type not named earlier, listed
            // here or not, yields TEXT.
            case StringIdentityField:
            case BusinessEntityField:
            case StringField:
            case TextAreaField:
            case EmailField:
            case MaskedField:
            case UnivField:
            case UnivLongField:
            case HungarianBankAccountNumberField:
            case HungarianTaxNumberField:
            case HungarianTaxIdentificationNumberField:
            case PasswordField:
            case UsernameField:
            default:
                type = VariableType.TEXT;
        }

        return type;
    }
}
