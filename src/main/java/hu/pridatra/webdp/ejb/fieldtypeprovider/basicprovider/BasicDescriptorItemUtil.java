/*
 * Builds the ItemDescriptor that carries the type-specific settings of one business entity field.
 * createItemDescriptorDescriptor first resolves the reflection Field behind the item on the
 * entity's Java class. It then switches on the field type to build the matching descriptor,
 * filling it from the column's length and scale and from the BooleanField, Temporal, DateField and
 * CodeBaseField annotations. Code base and multi-select code base descriptors are completed by
 * setCodeBaseCodeForCodeBaseField, which finds the code base through the CodeListManager EJB and
 * checks that its value type fits the Java field type. Relation fields and types with no case
 * yield null.
 */
package hu.pridatra.webdp.ejb.fieldtypeprovider.basicprovider;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.ejb.businessentity.BusinessEntityBuilderUtil;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.annotation.BooleanField;
import hu.pridatra.webdp.model.annotation.CodeBaseField;
import hu.pridatra.webdp.model.annotation.DateField;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.BooleanFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CodeBaseCodeSettable;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CodeBaseFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CoordinateFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateResolution;
import hu.pridatra.webdp.model.businessentity.field.descriptor.IntegerFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.ItemDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.LinkFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.MaskedFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.MultiSelectCodeBaseFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.NumberFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.PercentageFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.StringFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.TimeFieldDescriptor;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.EJBHelper;

import java.lang.reflect.Field;
import java.math.BigDecimal;

import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic descriptor item util
 */
public final class BasicDescriptorItemUtil {

    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(BasicDescriptorItemUtil.class);

    /**
     * Constructor
     */
    private BasicDescriptorItemUtil() {
        // Do nothing
    }

    /**
     * Sets codeBase code and enumbased property for ItemDescriptor
     *
     * @param entityDescriptor business entity descriptor
     * @param item             business entity descriptor item
     * @param field            field
     * @param itemDescriptor   ItemDescriptor
     */
    private static void setCodeBaseCodeForCodeBaseField(
            BusinessEntityDescriptor entityDescriptor,
            BusinessEntityDescriptorItem item,
            Field field,
            CodeBaseCodeSettable itemDescriptor
    ) {
        // Fetched once, because both the annotation branch and the enum branch below use it.
        final CodeListManager codeListManager = EJBHelper.getInstance().getEjb(CodeListManager.class);

        // An explicit CodeBaseField annotation takes priority; the enum registry is consulted only
        // when the annotation is absent.
        if (field.isAnnotationPresent(CodeBaseField.class)) {
            String codebaseId = field.getAnnotation(CodeBaseField.class).value();
            // The annotation value is tried first exactly as written.
            CodeBase codeBase = codeListManager.getCodeBaseById(codebaseId);
            // Annotation value could contain full id
            if (codeBase == null) {
                // But most probably without id prefix
                codebaseId = entityDescriptor.getBusinessModuleEntity().getId() + "/" + codebaseId;
                // Second attempt with the business module entity id and a slash prepended. For
                // example, a value "color" in module "shop" is looked up as "shop/color".
                codeBase = codeListManager.getCodeBaseById(codebaseId);
            }

            if (codeBase != null) {
                // The type check is skipped for multi-select descriptors. For single code bases, a
                // StringField code base requires a String field, an IntegerNumberField code base
                // an Integer field, and a NumberField code base a BigDecimal or subclass. For
                // example, an integer code base on a Long field throws. Code bases of any other
                // type pass unchecked.
                if (
                        // Not a MultiSelectCodeBase
                        !(itemDescriptor instanceof MultiSelectCodeBaseFieldDescriptor)
                                // Field type does not match with the codebase type
                                && ((CodeBase.CodeBaseFieldType.StringField.equals(codeBase.getFieldType())
                                && String.class != field.getType())
                                || (CodeBase.CodeBaseFieldType.IntegerNumberField.equals(codeBase.getFieldType())
                                && Integer.class != field.getType())
                                || (CodeBase.CodeBaseFieldType.NumberField.equals(codeBase.getFieldType())
                                && !BigDecimal.class.isAssignableFrom(field.getType())))
                ) {
                    // The BaseException propagates out of createItemDescriptorDescriptor, so no
                    // descriptor is returned for a mismatched field.
                    throw new BaseException("Cannot assign " + codeBase.getFieldType() + " typed codebase '"
                            + codeBase.getId() + "' to the " + field.getType().getSimpleName() + " field " + item.generateId());
                }
                // The descriptor stores the code base's reference name, not its id. It is marked
                // enum-based exactly when the code base has an enum class.
                itemDescriptor.setCodeBaseCode(codeBase.getReferenceName());
                itemDescriptor.setEnumBased(codeBase.getEnumClass() != null);
            } else {
                // A code base not found under either id is only logged. The descriptor is still
                // returned with its code left unset.
                logger.warn("Cannot find associated codeBase entity '" + field.getAnnotation(CodeBaseField.class).value() + "'"
                        + " for item descriptor " + item.generateId());
            }
        } else if (codeListManager.getEnumBasedElements().contains(field.getType())) {
            // For an enum-typed field registered as enum-based, the code base id comes from the
            // enum class via the api-level helper of the same simple name, and the descriptor is
            // always marked enum-based.
            String codeBaseId = hu.pridatra.webdp.api.fieldtypeprovider.impl.BasicDescriptorItemUtil.getEnumCodeBaseId(field.getType());
            itemDescriptor.setCodeBaseCode(codeBaseId);
            itemDescriptor.setEnumBased(true);
        }
    }

    /**
     * Creates and returns the correct ItemDescriptor class for the given BusinessEntityDescriptorItem
     *
     * @param entityDescriptor   business entity descriptor
     * @param businessEntityItem businessEntityItem
     * @param fieldType          field type
     * @return ItemDescriptor for BusinessEntityDescriptorItem
     */
    @SuppressWarnings({"CyclomaticComplexity", "JavaNCSS"})
    static ItemDescriptor createItemDescriptorDescriptor(
            BusinessEntityDescriptor entityDescriptor,
            BusinessEntityDescriptorItem businessEntityItem,
            FieldType fieldType
    ) {
        // Only the first element of the lookup result is used. The reflection Field is found by
        // the item's reference name on the entity's Java class.
        Field field = BusinessEntityBuilderUtil.getField(entityDescriptor.getJavaClass(), businessEntityItem.getReferenceName()).getFirst();

        // Declared as Object so every branch can assign its own descriptor type. It stays null for
        // relation fields and the default case.
        Object toReturn = null;

        switch (fieldType) {

            case HungarianTaxNumberField:
                // The three Hungarian number kinds each get one fixed mask string and take no
                // length from the column.
                toReturn = new MaskedFieldDescriptor("########-#-##");
                break;

            case HungarianTaxIdentificationNumberField:
                toReturn = new MaskedFieldDescriptor("##########");
                break;

            case HungarianBankAccountNumberField:
                toReturn = new MaskedFieldDescriptor("########-########-########");
                break;

            case IntegerNumberField:
                // Integer fields carry only the column length, with no scale.
                Integer integerMaxLength = BusinessEntityBuilderUtil.getDbLengthValue(field);

                IntegerFieldDescriptor integerFieldDescriptor = new IntegerFieldDescriptor();
                integerFieldDescriptor.setDbLength(integerMaxLength);

                toReturn = integerFieldDescriptor;
                break;

            case NumberField:
                // For plain numbers the display scale equals the stored scale.
                Integer scale = BusinessEntityBuilderUtil.getDbScaleValue(field);
                Integer length = BusinessEntityBuilderUtil.getDbLengthValue(field);

                NumberFieldDescriptor numberFieldDescriptor = new NumberFieldDescriptor();
                numberFieldDescriptor.setDbScale(scale);
                numberFieldDescriptor.setDisplayScale(scale);
                numberFieldDescriptor.setDbLength(length);

                toReturn = numberFieldDescriptor;
                break;

            case PercentageField:
                Integer percentageScale = BusinessEntityBuilderUtil.getDbScaleValue(field);
                Integer percentageLength = BusinessEntityBuilderUtil.getDbLengthValue(field);

                PercentageFieldDescriptor percentageFieldDescriptor = new PercentageFieldDescriptor();
                // Example: a stored scale of 4 gives a display scale of 2, so a stored 0.1234 can
                // be shown as 12.34.
                percentageFieldDescriptor.setDbScale(percentageScale);
                // Percentages are stored as fractions, so two of the stored digits are shown before the decimal point
                percentageFieldDescriptor.setDisplayScale(percentageScale - 2);
                percentageFieldDescriptor.setDbLength(percentageLength);

                toReturn = percentageFieldDescriptor;
                break;

            case TimeField:
                TimeFieldDescriptor timeFieldDescriptor = new TimeFieldDescriptor();
                // Time precision is always fixed to minutes; length and scale are copied from the
                // column.
                timeFieldDescriptor.setPrecision(TimeFieldDescriptor.TimePrecision.MINUTE);
                timeFieldDescriptor.setDbLength(BusinessEntityBuilderUtil.getDbLengthValue(field));
                timeFieldDescriptor.setDbScale(BusinessEntityBuilderUtil.getDbScaleValue(field));
                toReturn = timeFieldDescriptor;
                break;

            case DateField:
                DateFieldDescriptor dateFieldDescriptor = new DateFieldDescriptor();
                // The item id is passed only so that the resolution warning can name the item.
                dateFieldDescriptor.setResolution(getResolutionValue(field, businessEntityItem.generateId()));
                toReturn = dateFieldDescriptor;
                break;

            case StringField:
            case TextAreaField:
            case EmailField:
            case KeyField:
            case PasswordField:
            case UsernameField:
                // All these text-like types share one descriptor shape with dynamic size off. Only
                // ExpandingTextAreaField below turns it on.
                toReturn = getStringFieldDescriptor(field, false);
                break;

            case ExpandingTextAreaField:
                toReturn = getStringFieldDescriptor(field, true);
                break;

            case LinkField:
                Integer linkMaxLength = BusinessEntityBuilderUtil.getDbLengthValue(field);

                LinkFieldDescriptor linkFieldDescriptor = new LinkFieldDescriptor();
                linkFieldDescriptor.setDbLength(linkMaxLength);
                // As with string fields, the displayed length is the same value as the column
                // length.
                linkFieldDescriptor.setLength(linkMaxLength);

                toReturn = linkFieldDescriptor;
                break;
            case BooleanField:

                BooleanFieldDescriptor booleanFieldDescriptor = new BooleanFieldDescriptor();

                // Without the annotation, the descriptor keeps its own default combo-box setting.
                if (field.isAnnotationPresent(BooleanField.class)) {
                    BooleanField annotation = field.getAnnotation(BooleanField.class);
                    booleanFieldDescriptor.setUseComboBox(annotation.useComboBox());
                }

                toReturn = booleanFieldDescriptor;

                break;

            case CodeBaseField:
                CodeBaseFieldDescriptor codeBaseFieldDescriptor = new CodeBaseFieldDescriptor();
                toReturn = codeBaseFieldDescriptor;
                // The helper fills the descriptor in place; a type mismatch makes it throw before
                // the break is reached.
                setCodeBaseCodeForCodeBaseField(entityDescriptor, businessEntityItem, field, codeBaseFieldDescriptor);
                break;

            case MultiselectCodeBaseField:
                MultiSelectCodeBaseFieldDescriptor multiSelectCodeBaseFieldDescriptor = new MultiSelectCodeBaseFieldDescriptor();
                toReturn = multiSelectCodeBaseFieldDescriptor;
                setCodeBaseCodeForCodeBaseField(entityDescriptor, businessEntityItem, field, multiSelectCodeBaseFieldDescriptor);
                break;

            case CoordinateField:
                // The coordinate type is chosen from the field's Java type, which getFieldJavaType
                // resolves through the BusinessEntityManager EJB.
                toReturn = new CoordinateFieldDescriptor();
                ((CoordinateFieldDescriptor) toReturn).setType(CoordinateFieldDescriptor.Type.getType(getFieldJavaType(businessEntityItem)));
                break;

            case RelationField:
                // no item descriptor
                logger.warn("Creating ItemDescriptor for field type " + FieldType.RelationField + " is not supported!");
                // Relation fields return null after the warning; the default case also returns
                // null, but without a warning.
                break;

            default:
                break;
        }

        // Casting null is allowed, so callers must expect a null descriptor.
        return (ItemDescriptor) toReturn;
    }

    /**
     * Returns a string field descriptor
     *
     * @param field        field
     * @param forceDynamic forceDynamic
     * @return string field descriptor
     */
    private static StringFieldDescriptor getStringFieldDescriptor(Field field, boolean forceDynamic) {
        // One column length feeds both the stored length and the displayed length.
        Integer maxLength = BusinessEntityBuilderUtil.getDbLengthValue(field);

        StringFieldDescriptor stringFieldDescriptor = new StringFieldDescriptor();
        stringFieldDescriptor.setDbLength(maxLength);
        stringFieldDescriptor.setLength(maxLength);
        stringFieldDescriptor.setDynamicSize(forceDynamic);

        return stringFieldDescriptor;
    }

    /**
     * Returns the resolution for a DateFieldDescriptor object
     *
     * @param field  field
     * @param itemId businessEntityDescriptorItemId
     * @return DateResolution
     */
    private static DateResolution getResolutionValue(Field field, String itemId) {
        // Starts at second resolution; a Temporal annotation of type DATE lowers it to DAY.
        DateResolution resolution = DateResolution.SEC;

        // By default, the resolution is determined by the temporal type (if such info is present)
        if (field.isAnnotationPresent(Temporal.class) && TemporalType.DATE.equals(field.getAnnotation(Temporal.class).value())) {
            resolution = DateResolution.DAY;
        }

        // If specified, it can be increased to a greater resolution, but never lowered to a lesser resolution
        if (field.isAnnotationPresent(DateField.class)) {
            DateResolution defaultResolution = field.getAnnotation(DateField.class).resolution();
            // The annotation wins only when its calendar field value is below the current one. An
            // equal resolution is kept silently. Any other differing value is ignored with a
            // warning, so an annotation can never undo what Temporal DATE set.
            if (defaultResolution.getCalendarField() < resolution.getCalendarField()) {
                resolution = defaultResolution;
            } else if (resolution != defaultResolution) {
                logger.warn("Cannot set date resolution '{}' for item descriptor {} because it is more punctual than the"
                        + " most punctual resolution ('{}') allowed!", defaultResolution, itemId, resolution);
            }
        }

        return resolution;
    }

    /**
     * Returns the field java type
     *
     * @param businessEntityItem businessEntityItem
     * @return field java type
     */
    public static Class<?> getFieldJavaType(BusinessEntityDescriptorItem businessEntityItem) {
        // Public, unlike the rest of the class; it delegates to the api-level helper of the same
        // simple name and passes the BusinessEntityManager EJB.
        return hu.pridatra.webdp.api.fieldtypeprovider.impl.BasicDescriptorItemUtil.getStaticFieldJavaType(businessEntityItem,
                EJBHelper.getInstance().getEjb(BusinessEntityManager.class));
    }

}
