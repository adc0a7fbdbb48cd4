/*
 * An entity whose value type and field descriptor are decided at runtime, with a string value
 * setter.
 */
package hu.pridatra.webdp.model.common;

import hu.pridatra.webdp.model.businessentity.field.descriptor.ItemDescriptor;

public interface DynamicTypedEntity {

    String getFieldType();

    ItemDescriptor getDescriptor();

    String getValueFieldUniv();

    String getValueField();

    void setValue(String value);

}
