/*
 * Holds a decision table as an ordered if/else-if chain of rows plus an optional default
 * statement, with the config supplying the input and output variables. getMvelRule concatenates
 * the MVEL of every row and of the default into one rule, optionally joined with else. toString
 * gives a readable dump, while getUsedVariables and hasEmptyIfStatement inspect the conditions of
 * every row.
 */
package hu.pridatra.webdp.model.rule.decisiontable.model;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

public class DecisionTableModel implements Serializable {

    private DecisionTableConfig config;

    /**
     * Associated `if ... else if...` sequence.
     */
    private List<IfStatement> ifStatements = Lists.newArrayList();

    private Statement defaultStatement;

    public DecisionTableModel(DecisionTableConfig config, List<IfStatement> ifStatements) {
        this.config = config;
        // The list is stored as given, not copied, so later changes by the caller show up here.
        this.ifStatements = ifStatements;
    }

    public List<IfStatement> getIfStatements() {
        return ifStatements;
    }

    public void setIfStatements(List<IfStatement> ifStatements) {
        this.ifStatements = ifStatements;
    }

    public Statement getDefaultStatement() {
        return defaultStatement;
    }

    public void setDefaultStatement(Statement defaultStatement) {
        this.defaultStatement = defaultStatement;
    }

    @Override
    public String toString() {
        // Needs a non-null config and at least one row, since get(0) fails on an empty list.
        StringBuilder sb = new StringBuilder("Input variables:");
        if (config.getInputVariables() != null) {
            sb.append("\n\t").append(Joiner.on("\n\t").join(config.getInputVariables())).append("\n");
        } else {
            sb.append("\n");
        }
        sb.append("Output variable:").append(config.getOutputVariable()).append("\n");
        sb.append(ifStatements.get(0)); // ifs
        for (int i = 1; i < ifStatements.size(); i++) // elses
        {
            sb.append("\nelse ").append(ifStatements.get(i));
        }
        return sb.toString();
    }

    /**
     * Collected in a hash set, so a variable used in several rows appears once.
     */
    public Set<Variable> getUsedVariables() {
        Set<Variable> usedVariables = Sets.newHashSet();
        for (IfStatement ifStatement : ifStatements) {
            for (Condition condition : ifStatement.getConditions()) {
                usedVariables.add(condition.getVariable());
            }
        }
        return usedVariables;
    }

    /**
     * A row counts as empty when every condition value is null, and a row with no conditions
     * counts as empty too. Unlike IfStatement's own filter, an empty string counts as a value
     * here. Returns true at the first empty row.
     */
    public boolean hasEmptyIfStatement() {
        boolean hasEmptyIfStatement = false;
        for (IfStatement ifStatement : ifStatements) {
            boolean isEmpty = true;
            for (Condition condition : ifStatement.getConditions()) {
                if (condition.getValue() != null) {
                    isEmpty = false;
                    break;
                }
            }
            if (isEmpty){
                hasEmptyIfStatement = true;
                return hasEmptyIfStatement;
            }
        }
        return hasEmptyIfStatement;
    }

    public String getMvelRule(boolean ifelseMode) {
        StringBuilder mvelRule = new StringBuilder("");
        String elseString = "";
        if (ifStatements != null && !ifStatements.isEmpty()) {
            if (ifelseMode) {
                elseString = "else";
            }

            // Appending the statement uses its toString, which is its MVEL form.
            mvelRule.append(ifStatements.get(0)); // if
            for (int i = 1; i < ifStatements.size(); i++) {
                // add else
                String ifStatementToMvel = ifStatements.get(i).convertToMvel();
                // Only rows that produced an if block get the else joiner; a row with no filled
                // condition is a bare assignment and is appended directly. Example in if-else
                // mode: two filled rows give "if (...) {\n\t...\n} else if (...) {\n\t...\n}".
                if (ifStatementToMvel.startsWith("if")) {
                    mvelRule.append(" " + elseString + " ");
                }
                mvelRule.append(ifStatementToMvel);
            }
        }

        if (defaultStatement != null) {
            // In if-else mode the default becomes a final else block; otherwise it goes on its own
            // line after earlier output, or stands alone when there are no rows.
            if (elseString.length() > 0) {
                mvelRule.append(elseString).append(" {\n\t");
            } else if (mvelRule.length() > 0) {
                mvelRule.append("\n");
            }
            mvelRule.append(defaultStatement.convertToMvel());
            if (elseString.length() > 0) {
                mvelRule.append("\n}");
            }
        }
        return mvelRule.toString();
    }

    public DecisionTableConfig getConfig() {
        return config;
    }

    public void setConfig(DecisionTableConfig config) {
        this.config = config;
    }

}
