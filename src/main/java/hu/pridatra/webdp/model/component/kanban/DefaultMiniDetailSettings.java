/*
 * Default mini-detail settings: an ordered list of field names, the name of a category picker rule
 * table, how many fields to show (4 unless set) and whether field names are shown. getPropertyIds
 * exposes the fields as a set for the MiniDetailSettings contract.
 */
package hu.pridatra.webdp.model.component.kanban;

import hu.pridatra.webdp.util.Assert;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Alapértelmezett minidetail komponens beállítások.
 */
public class DefaultMiniDetailSettings implements MiniDetailSettings, CategoryPickerRuleHolder {

    private List<String> fields;
    private String categoryPickerRuleName;
    private Integer numberOfFieldsToDisplay = 4;
    private boolean showFieldNames = false;

    public DefaultMiniDetailSettings() {
    }

    public DefaultMiniDetailSettings(List<String> fields) {
        setFields(fields);
    }

    public List<String> getFields() {
        return fields;
    }

    @Override
    public Set<String> getPropertyIds() {
        // Returns a fresh HashSet copy, so order and duplicates are lost: fields [a, b, a] give
        // {a, b}. A null list gives null rather than an empty set.
        return fields == null ? null : new HashSet<String>(fields);
    }

    public void setFields(List<String> fields) {
        // The list must itself implement Serializable because this object is Serializable: an
        // ArrayList passes, but a view such as the result of ArrayList.subList does not.
        if (fields != null && !(fields instanceof Serializable)) {
            throw new IllegalArgumentException("fields must be serializable!");
        }
        this.fields = fields;
    }

    @Override
    public String getCategoryPickerRuleName() {
        return categoryPickerRuleName;
    }

    public void setCategoryPickerRuleName(String categoryPickerRuleName) {
        this.categoryPickerRuleName = categoryPickerRuleName;
    }

    public Integer getNumberOfFieldsToDisplay() {
        // A null value, which the setter's checks do not allow, is replaced by 4 here and stored
        // back.
        if (numberOfFieldsToDisplay == null) {
            numberOfFieldsToDisplay = 4;
        }
        return numberOfFieldsToDisplay;
    }

    public void setNumberOfFieldsToDisplay(Integer numberOfFieldsToDisplay) {
        Assert.notNull(numberOfFieldsToDisplay, "numberOfFieldsToDisplay must be not null!");
        Assert.isTrue(numberOfFieldsToDisplay >= 0,
                "numberOfFieldsToDisplay must be greater than or equal to zero!");

        this.numberOfFieldsToDisplay = numberOfFieldsToDisplay;
    }

    public boolean isShowFieldNames() {
        return showFieldNames;
    }

    public void setShowFieldNames(boolean showFieldNames) {
        this.showFieldNames = showFieldNames;
    }
}
