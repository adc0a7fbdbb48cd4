/*
 * Describes the relation that a simple edit page or a tab shows. It holds the relation name, a
 * descriptor id, a composite flag, the name and descriptor id of a refresher component, and a
 * relation descriptor id. Each field is a plain property with a getter and setter, and no field is
 * checked or derived.
 */
package hu.pridatra.webdp.mobile.api.model.page;

import java.io.Serializable;

public class RelationInfo implements Serializable {

    private String relationName;
    private String descriptorId;

    /**
     * These two values are a pair naming one component; the full constructor sets both together.
     */
    private String refresherComponentName;
    private String refresherComponentDescriptorId;

    /**
     * A primitive, so it defaults to false when the no-argument constructor or JSON leaves it
     * unset.
     */
    private boolean composite;

    private String relationDescriptorId;

    /**
     * Leaves every string null and composite false; Jackson uses this constructor.
     */
    public RelationInfo() {
    }

    /**
     * The parameter order differs from the field order, and five of the six parameters are
     * Strings, so swapping two of them still compiles. For example, RelationInfo("rel", true, "d",
     * "comp", "cd", "rd") sets descriptorId to "d" and relationDescriptorId to "rd".
     */
    public RelationInfo(String relationName, boolean composite, String descriptorId, String refresherComponentName, String refresherComponentDescriptorId, String relationDescriptorId) {
        this.relationName = relationName;
        this.composite = composite;
        this.descriptorId = descriptorId;
        this.refresherComponentName = refresherComponentName;
        this.refresherComponentDescriptorId = refresherComponentDescriptorId;
        this.relationDescriptorId = relationDescriptorId;
    }

    public String getRelationName() {
        return relationName;
    }

    public void setRelationName(String relationName) {
        this.relationName = relationName;
    }

    public boolean isComposite() {
        return composite;
    }

    public void setComposite(boolean composite) {
        this.composite = composite;
    }

    public String getDescriptorId() {
        return descriptorId;
    }

    public void setDescriptorId(String descriptorId) {
        this.descriptorId = descriptorId;
    }

    public String getRefresherComponentName() {
        return refresherComponentName;
    }

    public void setRefresherComponentName(String refresherComponentName) {
        this.refresherComponentName = refresherComponentName;
    }

    public String getRefresherComponentDescriptorId() {
        return refresherComponentDescriptorId;
    }

    public void setRefresherComponentDescriptorId(String refresherComponentDescriptorId) {
        this.refresherComponentDescriptorId = refresherComponentDescriptorId;
    }

    public String getRelationDescriptorId() {
        return relationDescriptorId;
    }

    public void setRelationDescriptorId(String relationDescriptorId) {
        this.relationDescriptorId = relationDescriptorId;
    }
}
