/*
 * Variable for a multiselect descriptor item. It builds the MVEL for EQUALS, NOT_EQUALS, CONTAINS
 * and NOT_CONTAINS itself and leaves every other operator to the parent. Each built form starts
 * with the null checks for the parent path segments from Operator.getNullCheckCondition. Each form
 * also guards the variable itself against null.
 */
package hu.pridatra.webdp.model.rule.decisiontable.model;

import java.util.Iterator;
import java.util.List;

public class MultiselectBusinessEntityDescriptorItemVariable extends BusinessEntityDescriptorItemVariable {

    public MultiselectBusinessEntityDescriptorItemVariable(String businessEntityDescriptorId) {
        super(businessEntityDescriptorId, null, null);
    }

    public MultiselectBusinessEntityDescriptorItemVariable(String businessEntityDescriptorId, String variableName,
            Operator operator) {
        super(businessEntityDescriptorId, variableName, operator);
    }

    public MultiselectBusinessEntityDescriptorItemVariable(String businessEntityDescriptorId, String variableName,
            String titleUniv, Operator operator) {
        super(businessEntityDescriptorId, variableName, titleUniv, operator);
    }

    @Override
    public String getConditionMVEL(Object value) {
        if (Operator.EQUALS.equals(getOperator())) {
            String nullCheck = Operator.getNullCheckCondition(getName());
            // Example for EQUALS with name "a.b" and value v: the null check becomes "a != null &&
            // a.b != null", and the operator gives that check followed by "&& <v> ==
            // a.b.toString()".
            nullCheck = (nullCheck != null ? (nullCheck + " && ") : "") + getName() + " != null";
            return getOperator().toMvel(nullCheck, getName() + ".toString()",
                    VariableToMvelUtil.convertValueToMvel(this, value));
        } else if (Operator.NOT_EQUALS.equals(getOperator())) {
            String nullCheck = Operator.getNullCheckCondition(getName());
            nullCheck = nullCheck != null ? (nullCheck + " && ") : "";
            // A null variable counts as not equal. Example with name "x": "(x == null || <v> !=
            // x.toString())".
            return (nullCheck == null ? "" : nullCheck) + "(" + getName() + " == null"
                    + " || " + VariableToMvelUtil.convertValueToMvel(this, value) + " "
                    + getOperator().getMvelOperator() + " " + getName() + ".toString()" + ")";
        } else if (Operator.CONTAINS.equals(getOperator())) {
            // The value is a stored string of quoted reference names; the condition holds only
            // when the variable contains all of them.
            String nullCheck = Operator.getNullCheckCondition(getName());
            StringBuilder sb = new StringBuilder();
            if (nullCheck != null) {
                sb.append(nullCheck).append(" && ");
            }
            sb.append(getName()).append(" != null && ").append(getName()).append(".containsAll(")
                    .append(getCodeElementReferenceNameListInMvel((String) value)).append(")");
            return sb.toString();
        } else if (Operator.NOT_CONTAINS.equals(getOperator())) {
            String nullCheck = Operator.getNullCheckCondition(getName());
            StringBuilder sb = new StringBuilder();
            if (nullCheck != null) {
                sb.append(nullCheck).append(" && ");
            }
            // Holds when the variable is null or lacks at least one of the listed names.
            sb.append("(").append(getName()).append(" == null || !").append(getName()).append(".containsAll(")
                    .append(getCodeElementReferenceNameListInMvel((String) value)).append(")").append(")");
            return sb.toString();
        } else {
            return super.getConditionMVEL(value);
        }
    }

    /**
     * Parses the value with decorators on and writes an MVEL inline list of single-quoted names,
     * so "\"A\",\"B\"" becomes "['A','B']" and a null or empty value becomes "[]".
     */
    private String getCodeElementReferenceNameListInMvel(String value) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        List<String> refNames = CodeElementUtil.getCodeElementReferenceNames(value, true);
        for (Iterator<String> iter = refNames.iterator(); iter.hasNext();) {
            sb.append("'").append(iter.next()).append("'");
            if (iter.hasNext()) {
                sb.append(",");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
