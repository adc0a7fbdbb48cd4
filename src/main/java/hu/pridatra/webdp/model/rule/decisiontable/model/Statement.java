/*
 * Output action of a decision-table row or of the default. convertToMvel writes descriptor item
 * variables as "name = value", and for any other variable it uses that variable's getConditionMVEL
 * with the output value. Custom variables such as ValidationResultVariable thereby decide their
 * own action text. toString returns the same MVEL, which DecisionTableModel relies on when
 * appending statements.
 */
package hu.pridatra.webdp.model.rule.decisiontable.model;

import java.io.Serializable;

public class Statement implements Serializable {
    private Object outputValue;

    private Variable outputVariable;

    public Statement(Variable outputVariable, Object outputValue) {
        this.outputValue = outputValue;
        this.outputVariable = outputVariable;
    }

    public Object getOutputValue() {
        return outputValue;
    }

    public void setOutputValue(Object outputValue) {
        this.outputValue = outputValue;
    }

    public Variable getOutputVariable() {
        return outputVariable;
    }

    public void setOutputVariable(Variable outputVariable) {
        this.outputVariable = outputVariable;
    }

    @Override
    public String toString() {
        return convertToMvel();
    }

    public String convertToMvel() {

        StringBuilder builder = new StringBuilder();
        if (getOutputVariable() instanceof BusinessEntityDescriptorItemVariable) {
            builder.append(getOutputVariable().getName())
                    .append(" = ")
                    .append(VariableToMvelUtil.convertValueToMvel(getOutputVariable(), getOutputValue()));
        } else {
            builder.append(getOutputVariable().getConditionMVEL(getOutputValue()));
        }
        return builder.toString();
    }
}
