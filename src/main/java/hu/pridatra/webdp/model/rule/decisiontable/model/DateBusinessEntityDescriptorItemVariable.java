/*
 * Business entity descriptor item variable that also carries a date resolution, defaulting to
 * seconds. Every constructor passes its arguments straight to the parent, and the resolution
 * changes only through its setter.
 */
package hu.pridatra.webdp.model.rule.decisiontable.model;

import hu.pridatra.webdp.model.businessentity.field.descriptor.DateResolution;

public class DateBusinessEntityDescriptorItemVariable extends BusinessEntityDescriptorItemVariable {

    private DateResolution resolution = DateResolution.SEC;

    /**
     * Name and operator are left null here and must be set before the variable can render MVEL by
     * name.
     */
    public DateBusinessEntityDescriptorItemVariable(String businessEntityDescriptorId) {
        super(businessEntityDescriptorId, null, null);
    }

    public DateBusinessEntityDescriptorItemVariable(String businessEntityDescriptorId, String variableName,
            Operator operator) {
        super(businessEntityDescriptorId, variableName, operator);
    }

    public DateBusinessEntityDescriptorItemVariable(String businessEntityDescriptorId, String variableName,
            String titleUniv, Operator operator) {
        super(businessEntityDescriptorId, variableName, titleUniv, operator);
    }

    public DateResolution getResolution() {
        return resolution;
    }

    public void setResolution(DateResolution resolution) {
        this.resolution = resolution;
    }
}
