/*
 * Binds a decision table variable to a business entity field: the constructors keep the descriptor
 * id and pass name, title and operator to the inherited setters.
 */
package hu.pridatra.webdp.model.rule.decisiontable.model;

/**
 * A decision table variable bound to a field (name, possibly a dotted path) of a business entity.
 */
public class BusinessEntityDescriptorItemVariable extends AbstractVariable {

    /**
     * Left out of equals and hashCode, which compare names only.
     */
    private String businessEntityDescriptorId;

    public BusinessEntityDescriptorItemVariable(String businessEntityDescriptorId) {
        // Leaves name, title and operator null; set the operator before calling getConditionMVEL.
        this(businessEntityDescriptorId, null, null);
    }

    public BusinessEntityDescriptorItemVariable(String businessEntityDescriptorId, String variableName, Operator operator) {
        this(businessEntityDescriptorId, variableName, null, operator);
    }

    public BusinessEntityDescriptorItemVariable(String businessEntityDescriptorId, String variableName, String titleUniv,
            Operator operator) {
        this.businessEntityDescriptorId = businessEntityDescriptorId;
        setName(variableName);
        setTitleUniv(titleUniv);
        setOperator(operator);
    }

    public String getBusinessEntityDescriptorId() {
        return businessEntityDescriptorId;
    }
}
