/*
 * Abstract base for the components a page is built from. It holds an id, a reference name, a
 * display-name key, an entity descriptor id and a title flag. Each concrete subclass presets the
 * protected type in its constructor, as EditComponentDTO does with EDIT and FilterComponentDTO
 * with FILTER. Jackson's "@class" property lets a field declared with this base type be read back
 * as the concrete component.
 */
package hu.pridatra.webdp.mobile.api.model.page;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(
    use = JsonTypeInfo.Id.MINIMAL_CLASS,
    include = JsonTypeInfo.As.PROPERTY,
    property = "@class")
public abstract class MobilePageComponentDTO implements Serializable {

    public enum PageComponentType {
        LIST, EDIT, FILTER, CHART, CUSTOM
    }

    /**
     * Has no setter, so the subclass's constructor decides it.
     */
    protected PageComponentType type;

    private String id;

    private String referenceName;

    private String displayNameUniv;

    private String businessEntityDescriptorId;

    /**
     * A Boolean object, so null ("not given") is distinct from false.
     */
    private Boolean displayTitle;

    public PageComponentType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    public String getDisplayNameUniv() {
        return displayNameUniv;
    }

    public void setDisplayNameUniv(String displayNameUniv) {
        this.displayNameUniv = displayNameUniv;
    }

    public String getBusinessEntityDescriptorId() {
        return businessEntityDescriptorId;
    }

    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
        this.businessEntityDescriptorId = businessEntityDescriptorId;
    }

    public Boolean getDisplayTitle() {
        return displayTitle;
    }

    public void setDisplayTitle(Boolean displayTitle) {
        this.displayTitle = displayTitle;
    }
}
