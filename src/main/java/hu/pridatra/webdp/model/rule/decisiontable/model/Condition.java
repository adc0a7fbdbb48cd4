package hu.pridatra.webdp.model.rule.decisiontable.model;

import java.io.Serializable;

/**
 * One cell of a decision table row: the variable (with its operator) and the value it is checked
 * against.
 */
public class Condition implements Serializable {

    private final Variable variable;

    private Object value;

    public Condition(Variable variable, Object value) {
        this.variable = variable;
        this.value = value;
    }

    public Variable getVariable() {
        return variable;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String convertToMvel() {
        return variable.getConditionMVEL(value);
    }
}
