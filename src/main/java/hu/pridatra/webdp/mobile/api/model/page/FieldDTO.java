/*
 * Describes one field shown in a form container or filter component: its field name, the entity
 * descriptor id and a univ id, optional flags and a free-form settings map. The flags are Boolean
 * objects, so null means "not given". Only isDocument turns null into false; the other flag
 * getters return the raw object. Parent container names and component id are marked JsonIgnore, so
 * they never leave or enter through JSON.
 */
package hu.pridatra.webdp.mobile.api.model.page;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class FieldDTO implements Serializable {
    private String fieldName;
    private String businessEntityDescriptorId;
    private String univId;
    /**
     * These five flags start null; a getter result used directly in a boolean condition throws
     * NullPointerException when the flag is unset.
     */
    private Boolean sortable;
    private Boolean filterable;
    private Boolean document;
    private Boolean comment;
    private Boolean link;
    private Map<String, Object> settings;

    /**
     * Ignored by Jackson, so a deserialized FieldDTO always has null here until code sets it.
     */
    @JsonIgnore
    private List<String> parentContainerNames;

    @JsonIgnore
    private String componentId;

    /**
     * The no-argument constructor is what Jackson uses when it reads JSON.
     */
    public FieldDTO() {
    }

    /**
     * Leaves every flag null; note that the descriptor id comes before the field name.
     */
    public FieldDTO(String businessEntityDescriptorId, String fieldName, String univId) {
        this.businessEntityDescriptorId = businessEntityDescriptorId;
        this.fieldName = fieldName;
        this.univId = univId;
    }

    /**
     * The primitive arguments are boxed into the Boolean fields; document, comment and link stay
     * null.
     */
    public FieldDTO(String businessEntityDescriptorId, String fieldName, String univId, boolean sortable, boolean filterable) {
        this.businessEntityDescriptorId = businessEntityDescriptorId;
        this.fieldName = fieldName;
        this.univId = univId;
        this.sortable = sortable;
        this.filterable = filterable;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getBusinessEntityDescriptorId() {
        return businessEntityDescriptorId;
    }

    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
        this.businessEntityDescriptorId = businessEntityDescriptorId;
    }

    public String getUnivId() {
        return univId;
    }

    public void setUnivId(String univId) {
        this.univId = univId;
    }

    public Boolean getSortable() {
        return sortable;
    }

    public void setSortable(Boolean sortable) {
        this.sortable = sortable;
    }

    public Boolean getFilterable() {
        return filterable;
    }

    public void setFilterable(Boolean filterable) {
        this.filterable = filterable;
    }

    /**
     * Compares by reference against the cached Boolean.TRUE, which autoboxing and Boolean.valueOf
     * return; null or Boolean.FALSE gives false.
     */
    public boolean isDocument() {
        return document == Boolean.TRUE;
    }

    public void setDocument(Boolean document) {
        this.document = document;
    }

    /**
     * Returns the Boolean object, so the result can be null, unlike isDocument.
     */
    public Boolean isComment() {
        return comment;
    }

    public void setComment(Boolean comment) {
        this.comment = comment;
    }

    /**
     * Can be null when no settings were given; the map is not copied, so a caller's changes affect
     * this object.
     */
    public Map<String, Object> getSettings() {
        return settings;
    }

    public void setSettings(Map<String, Object> settings) {
        this.settings = settings;
    }

    public List<String> getParentContainerNames() {
        return parentContainerNames;
    }

    public void setParentContainerNames(List<String> parentContainerNames) {
        this.parentContainerNames = parentContainerNames;
    }

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public Boolean getLink() {
        return link;
    }

    public void setLink(Boolean link) {
        this.link = link;
    }

    /**
     * Prints only the first six fields; comment, link, settings and the ignored fields are left
     * out. For example, new FieldDTO("d", "f", "u") prints FieldDTO{fieldName='f',
     * businessEntityDescriptorId='d', univId='u', sortable=null, filterable=null, document=null}.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FieldDTO{");
        sb.append("fieldName='").append(fieldName).append('\'');
        sb.append(", businessEntityDescriptorId='").append(businessEntityDescriptorId).append('\'');
        sb.append(", univId='").append(univId).append('\'');
        sb.append(", sortable=").append(sortable);
        sb.append(", filterable=").append(filterable);
        sb.append(", document=").append(document);
        sb.append('}');
        return sb.toString();
    }
}
