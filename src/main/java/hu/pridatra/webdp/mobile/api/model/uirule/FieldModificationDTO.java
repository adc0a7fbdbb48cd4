/*
 * Field-level UI rule change adding required, change-listener and scale settings on top of
 * visibility and enablement. Both constructors set the FIELD element type, so subclasses inherit
 * it even through their empty constructors.
 */
package hu.pridatra.webdp.mobile.api.model.uirule;

public class FieldModificationDTO
        extends BaseUIModificationDTO
{
    /**
     * Boxed types, so each may be null when a constructor or setter receives null; callers that
     * unbox them must check first.
     */
    private Boolean registerChangeListener;
    private Boolean required;
    private Integer scale;

    public FieldModificationDTO() {
        setElementType(ElementType.FIELD);
    }

    /**
     * Note the parameter order: required comes before registerChangeListener, and subclasses must
     * pass them in that order.
     */
    public FieldModificationDTO(String id, String componentId, Boolean visible, Boolean enabled, Boolean required, Boolean registerChangeListener, Integer scale) {
        super(ElementType.FIELD, id, componentId, visible, enabled);
        this.required = required;
        this.registerChangeListener = registerChangeListener;
        this.scale = scale;
    }

    public Boolean getRegisterChangeListener() {
        return registerChangeListener;
    }

    public void setRegisterChangeListener(Boolean registerChangeListener) {
        this.registerChangeListener = registerChangeListener;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }
}
