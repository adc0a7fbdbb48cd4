/*
 * Minimal field-type contract used by AbstractFieldTypeProviderBasicsHelper. It gives a unique
 * key, a language id inherited from UniversalLanguageHolder, the Java type, one optional
 * validator, ordering rules and column alignment.
 */
package hu.pridatra.webdp.api.fieldtypeprovider;

import hu.pridatra.webdp.api.businessentity.fieldvalidator.Validator;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

public interface FieldTypeProviderBasics extends UniversalLanguageHolder {

    /**
     * A mezotipus egyedi kodja
     *
     * @return String
     */
    String getKey();

    Class<?> getFieldJavaType(BusinessEntityDescriptorItem item);

    /**
     * May return null, in which case the helper builds an empty validator list.
     */
    Validator getValidator();

    boolean isOrderingDisabled(BusinessEntityDescriptorItem item, FieldTypeProvider.OrderingType orderingType);

    ALIGNMENT getColumnAlignment();

    enum ALIGNMENT {LEFT, RIGHT, CENTER}

}
