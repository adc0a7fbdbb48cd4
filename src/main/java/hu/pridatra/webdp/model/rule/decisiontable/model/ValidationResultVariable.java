/*
 * As an output, renders its value as the call addError(value, null) instead of an assignment.
 */
package hu.pridatra.webdp.model.rule.decisiontable.model;

public class ValidationResultVariable extends CustomVariable {

    @Override
    public String getConditionMVEL(Object value) {
        return "addError(" + VariableToMvelUtil.convertValueToMvel(this, value) + ", null)";
    }
}
