/*
 * One decision-table row: its conditions are joined with && to guard the output assignment
 * inherited from Statement. convertToMvel skips conditions that carry no value and wraps the rest
 * in an if block. When no condition remains, it emits the bare assignment, which
 * DecisionTableModel then appends without an else.
 */
package hu.pridatra.webdp.model.rule.decisiontable.model;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.util.StringUtils;

import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class IfStatement extends Statement {
    private List<Condition> conditions = Lists.newArrayList();

    public IfStatement(List<Condition> conditions, Variable outputVariable, Object outputValue) {
        super(outputVariable, outputValue);
        this.conditions = conditions;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    /**
     * Returns the {@link Condition} element for the specified variable.
     *
     * @param variable The condition for this variable will be returned
     * @return The condition for the variable, or null if there is none
     */
    public Condition getCondition(Variable variable) {
        // Linear search with null-safe equality; the first condition whose variable matches wins.
        Condition conditionForVariable = null;
        if (conditions != null) {
            for (Condition condition : conditions) {
                if (ObjectUtils.equals(condition.getVariable(), variable)) {
                    conditionForVariable = condition;
                    break;
                }
            }
        }
        return conditionForVariable;
    }

    @Override
    public String convertToMvel() {
        StringBuilder conditionString = new StringBuilder("");
        // With a null condition list the result is an empty string, and not even the assignment is
        // emitted.
        if (conditions != null) {
            boolean first = true;
            for (Condition condition : conditions) {
                // Skipped conditions leave the first flag untouched, so && appears only between
                // emitted conditions.
                if (!hasValue(condition)) {
                    continue;
                }
                if (!first) {
                    conditionString.append(" && ");
                }
                conditionString.append(condition.convertToMvel());
                first = false;
            }

            boolean hasCondition = !conditionString.toString().isEmpty();
            if (hasCondition) {
                // Example: filled conditions "a == 1" and "b == 2" become "if (a == 1 && b == 2)
                // {\n\t" followed by the assignment and "\n}".
                conditionString = new StringBuilder("if (").append(conditionString).append(") {\n\t");
            }
            conditionString.append(super.convertToMvel());
            if (hasCondition) {
                conditionString.append("\n}");
            } else {
                // With no condition the assignment ends in a newline instead of a closing brace.
                conditionString.append("\n");
            }
        }
        return conditionString.toString();
    }

    /**
     * Strings count only when non-empty. For IS_NULL and IS_NOT_NULL the value acts as an on/off
     * switch, and only Boolean.TRUE counts. For any other value, non-null is enough.
     */
    private boolean hasValue(Condition condition) {
        if (condition.getValue() instanceof String) {
            return StringUtils.isNotEmpty((String) condition.getValue());
        } else if (Operator.IS_NULL.equals(condition.getVariable().getOperator())
                || Operator.IS_NOT_NULL.equals(condition.getVariable().getOperator())) {
            return Boolean.TRUE.equals(condition.getValue());
        } else {
            return condition.getValue() != null;
        }
    }
}
