/*
 * Supplies the behaviour a field type provider needs for one fixed FieldType: the Java type of a
 * descriptor item's values, the validator, whether ordering is disabled, and column alignment.
 * Every method branches on the FieldType given to the constructor. Three abstract accessors let
 * subclasses supply the code list, business entity and state machine managers that these methods
 * consult. Static items are resolved by reflection through BasicDescriptorItemUtil.
 */
package hu.pridatra.webdp.api.fieldtypeprovider.impl;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentity.fieldvalidator.Validator;
import hu.pridatra.webdp.api.businessentity.fieldvalidator.impl.CalculatedFieldValidator;
import hu.pridatra.webdp.api.businessentity.fieldvalidator.impl.DateFieldValidator;
import hu.pridatra.webdp.api.businessentity.fieldvalidator.impl.EmailFieldValidator;
import hu.pridatra.webdp.api.businessentity.fieldvalidator.impl.HungarianBankAccountValidator;
import hu.pridatra.webdp.api.businessentity.fieldvalidator.impl.HungarianTaxIdentificationNumberValidator;
import hu.pridatra.webdp.api.businessentity.fieldvalidator.impl.HungarianTaxNumberValidator;
import hu.pridatra.webdp.api.businessentity.fieldvalidator.impl.IbanFieldValidator;
import hu.pridatra.webdp.api.businessentity.fieldvalidator.impl.IntegerFieldValidator;
import hu.pridatra.webdp.api.businessentity.fieldvalidator.impl.KeyFieldValidator;
import hu.pridatra.webdp.api.businessentity.fieldvalidator.impl.NumberFieldValidator;
import hu.pridatra.webdp.api.businessentity.fieldvalidator.impl.PercentageFieldValidator;
import hu.pridatra.webdp.api.businessentity.fieldvalidator.impl.StringFieldValidator;
import hu.pridatra.webdp.api.businessentity.fieldvalidator.impl.TimeFieldValidator;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProvider;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderBasics;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.math.BigDecimal;

import javax.persistence.Lob;

public abstract class AbstractBasicFieldTypeProvider implements FieldTypeProviderBasics {

    /**
     * Set once in the constructor and compared against in every branch below, so the null check
     * there keeps later equals calls and the switch from failing.
     */
    private final FieldType fieldType;

    public AbstractBasicFieldTypeProvider(FieldType fieldType) {
        Assert.notNull(fieldType, "fieldType must be not null!");
        this.fieldType = fieldType;
    }

    protected final FieldType getFieldType() {
        return this.fieldType;
    }

    @Override
    public String getUniversalLanguageId() {
        return this.fieldType.getUniversalLanguageId();
    }

    @Override
    public String getKey() {
        // The key is the enum constant's name, for example "NumberField" for
        // FieldType.NumberField.
        return this.fieldType.name();
    }

    @Override
    public Class<?> getFieldJavaType(BusinessEntityDescriptorItem item) {
        // Dynamic items take their type from the field type, or from the code base for
        // CodeBaseField. All other items, not only static ones, go through reflection on the
        // entity class.
        if (BusinessEntityDescriptorItem.BusinessEntityItemType.DYNAMIC.equals(item.getType())) {

            // A code base field's value type follows the code base's own field type: String,
            // Integer or BigDecimal. A missing code base, or any other code base field type, falls
            // through to the field type's default Java type.
            if (FieldType.CodeBaseField.equals(this.getFieldType())) {
                CodeBase codeBase = this.getCodeListManager().getCodeBaseByDescriptorItem(item);

                if (codeBase != null) {
                    if (CodeBase.CodeBaseFieldType.StringField.equals(codeBase.getFieldType())) {
                        return String.class;
                    }
                    else if (CodeBase.CodeBaseFieldType.IntegerNumberField.equals(codeBase.getFieldType())) {
                        return Integer.class;
                    }
                    else if (CodeBase.CodeBaseFieldType.NumberField.equals(codeBase.getFieldType())) {
                        return BigDecimal.class;
                    }
                }
            }

            return this.getFieldType().getJavaType();
        }
        else {
            // This returns null for any item type other than STATIC, and also when no matching
            // reflected field is found.
            return BasicDescriptorItemUtil.getStaticFieldJavaType(item, this.getBusinessEntityManager());
        }
    }

    @Override
    public Validator getValidator() {
        // A new validator instance is created on each call. Field types not listed, such as
        // CodeBaseField or StateField, get null, meaning no validator.
        Validator validator = null;

        switch (this.getFieldType()) {
            case KeyField:
                validator = new KeyFieldValidator();
                break;

            case NumberField:
                validator = new NumberFieldValidator();
                break;

            case PercentageField:
                validator = new PercentageFieldValidator();
                break;

            case IntegerNumberField:
                validator = new IntegerFieldValidator();
                break;

            case CalculatedField:
                validator = new CalculatedFieldValidator();
                break;

            case DateField:
                validator = new DateFieldValidator();
                break;

            case TimeField:
                validator = new TimeFieldValidator();
                break;

            // These five text-like field types all share the string validator.
            case StringField:
            case TextAreaField:
            case LinkField:
            case PasswordField:
            case UsernameField:
                validator = new StringFieldValidator();
                break;

            case EmailField:
                validator = new EmailFieldValidator();
                break;

            case HungarianBankAccountNumberField:
                validator = new HungarianBankAccountValidator();
                break;

            case HungarianTaxNumberField:
                validator = new HungarianTaxNumberValidator();
                break;

            case HungarianTaxIdentificationNumberField:
                validator = new HungarianTaxIdentificationNumberValidator();
                break;

            case IbanField:
                validator = new IbanFieldValidator();
                break;

            default:
                validator = null;
                break;
        }

        return validator;
    }

    @Override
    public boolean isOrderingDisabled(BusinessEntityDescriptorItem item, FieldTypeProvider.OrderingType orderingType) {
        // Each type-specific rule is checked first. If none returns true, the Lob check below
        // still runs. An enum-based code base blocks only QUERY ordering, multiselect and password
        // fields block every ordering type, and a state field blocks QUERY ordering only when the
        // entity's state machine is coded.
        if (FieldType.CodeBaseField.equals(this.getFieldType())) {
            CodeBase codeBase = this.getCodeListManager().getCodeBaseByDescriptorItem(item);
            // Boolean.TRUE.equals treats a null enum-based flag as false.
            if (codeBase != null && Boolean.TRUE.equals(codeBase.isEnumBased())) {
                if (FieldTypeProvider.OrderingType.QUERY.equals(orderingType)) {
                    return true;
                }
            }
        }
        else if (FieldType.MultiselectCodeBaseField.equals(this.getFieldType()) || FieldType.PasswordField.equals(this.getFieldType())) {
            return true;
        }
        else if (FieldType.StateField.equals(this.getFieldType()) && FieldTypeProvider.OrderingType.QUERY.equals(orderingType)) {
            // Query ordering by state is disabled when the entity uses a coded state machine
            if (this.getStateMachineManager().useCodedStateMachine(item.getBusinessEntityDescriptor().getId())) {
                return true;
            }
        }

        // The Lob rule applies to every field type. When no field with the reference name is
        // found, as for items without a Java field, ordering stays enabled.
        Field field = ReflectionUtils.getField(item.getBusinessEntityDescriptor().getJavaClass(), item.getReferenceName());

        if (field != null) {
            if (field.isAnnotationPresent(Lob.class)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public ALIGNMENT getColumnAlignment() {
        // Numeric field types are right-aligned. Every other type returns null, so no alignment is
        // set here.
        if (FieldType.NumberField.equals(this.getFieldType())
                || FieldType.PercentageField.equals(this.getFieldType())
                || FieldType.IntegerNumberField.equals(this.getFieldType())) {
            return ALIGNMENT.RIGHT;
        }

        return null;
    }

    /**
     * These managers are fetched on each use and only in the branches that need them. For example,
     * the state machine manager is used only for StateField with QUERY ordering.
     */
    protected abstract CodeListManager getCodeListManager();

    protected abstract BusinessEntityManager getBusinessEntityManager();

    protected abstract StateMachineManager getStateMachineManager();
}
