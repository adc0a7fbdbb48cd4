/*
 * Describes one field of a business entity descriptor: which descriptor it belongs to, whether it
 * is STATIC or DYNAMIC, its field type, default value and hint text key, a set of flags for
 * editability, mandatoriness, database mandatoriness, system and virtual status, and a nested
 * ItemDescriptorDTO. The item refers to its owner only through businessEntityDescriptorId, a
 * string, so there is no object cycle with BusinessEntityDescriptorDTO, which holds the items in a
 * list.
 */
package hu.pridatra.webdp.mobile.api.model;

import hu.pridatra.webdp.mobile.api.model.descriptor.ItemDescriptorDTO;

public class BusinessEntityDescriptorItemDTO extends BaseDTO {

    /**
     * There are only two values; a null type field means neither was set.
     */
    public enum BusinessEntityItemType {
        STATIC, DYNAMIC
    }

    private String businessEntityDescriptorId;
    private Boolean overridden;
    private String hintUniv;
    private String defaultValue;
    private String fieldType;
    /**
     * All six flags are Boolean wrappers with no default, so each may be null, true or false;
     * mandatory and dbMandatory are separate fields, and no code here keeps them consistent.
     */
    private Boolean dbMandatory;
    private Boolean editable;
    private Boolean mandatory;
    private Boolean systemField;
    private Boolean virtual;

    private BusinessEntityItemType type;
    /**
     * Holds the nested descriptor object, which stays null until setDescriptor is called.
     */
    private ItemDescriptorDTO descriptor;

    public String getBusinessEntityDescriptorId() {
        return businessEntityDescriptorId;
    }

    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
        this.businessEntityDescriptorId = businessEntityDescriptorId;
    }

    public Boolean getOverridden() {
        return overridden;
    }

    public void setOverridden(Boolean overridden) {
        this.overridden = overridden;
    }

    public String getHintUniv() {
        return hintUniv;
    }

    public void setHintUniv(String hintUniv) {
        this.hintUniv = hintUniv;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public Boolean getDbMandatory() {
        return dbMandatory;
    }

    public void setDbMandatory(Boolean dbMandatory) {
        this.dbMandatory = dbMandatory;
    }

    public Boolean getSystemField() {
        return systemField;
    }

    public void setSystemField(Boolean systemField) {
        this.systemField = systemField;
    }

    public Boolean getVirtual() {
        return virtual;
    }

    public void setVirtual(Boolean virtual) {
        this.virtual = virtual;
    }

    public BusinessEntityItemType getType() {
        return type;
    }

    public void setType(BusinessEntityItemType type) {
        this.type = type;
    }

    public ItemDescriptorDTO getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(ItemDescriptorDTO descriptor) {
        this.descriptor = descriptor;
    }

    public Boolean getEditable() {
        return editable;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    public Boolean getMandatory() {
        return mandatory;
    }

    public void setMandatory(Boolean mandatory) {
        this.mandatory = mandatory;
    }
}
