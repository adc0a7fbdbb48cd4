package hu.pridatra.webdp.model.rule.decisiontable.model;

import java.io.Serializable;
import java.util.List;

/**
 * The columns of a decision table: its input variables and the single output variable.
 */
public class DecisionTableConfig implements Serializable {

    private List<Variable> inputVariables;

    private Variable outputVariable;

    public List<Variable> getInputVariables() {
        return inputVariables;
    }

    public void setInputVariables(List<Variable> inputVariables) {
        this.inputVariables = inputVariables;
    }

    public Variable getOutputVariable() {
        return outputVariable;
    }

    public void setOutputVariable(Variable outputVariable) {
        this.outputVariable = outputVariable;
    }
}
