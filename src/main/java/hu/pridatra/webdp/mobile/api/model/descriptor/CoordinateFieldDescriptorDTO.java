/*
 * Describes a coordinate field by its value kind (string, point or polygon) and the identifiers of
 * rules for getting and setting an address.
 */
package hu.pridatra.webdp.mobile.api.model.descriptor;

public class CoordinateFieldDescriptorDTO extends ItemDescriptorDTO {

    public enum Type { STRING, POINT, POLYGON }

    private String addressGetterRuleId;

    private String addressSetterRuleId;

    /**
     * Null until set; no default Type is chosen.
     */
    private Type javaType;

    /**
     * Unlike most descriptors here, this class has setters, so an object can be built empty and
     * filled in afterwards; until then all three fields are null.
     */
    public CoordinateFieldDescriptorDTO() {
        super();
    }

    public CoordinateFieldDescriptorDTO(final String addressGetterRuleId,
            final String addressSetterRuleId, final Type javaType) {
        this.addressGetterRuleId = addressGetterRuleId;
        this.addressSetterRuleId = addressSetterRuleId;
        this.javaType = javaType;
    }

    public String getAddressGetterRuleId() {
        return addressGetterRuleId;
    }

    public void setAddressGetterRuleId(String addressGetterRuleId) {
        this.addressGetterRuleId = addressGetterRuleId;
    }

    public String getAddressSetterRuleId() {
        return addressSetterRuleId;
    }

    public void setAddressSetterRuleId(String addressSetterRuleId) {
        this.addressSetterRuleId = addressSetterRuleId;
    }

    public Type getJavaType() {
        return javaType;
    }

    public void setJavaType(Type javaType) {
        this.javaType = javaType;
    }
}
