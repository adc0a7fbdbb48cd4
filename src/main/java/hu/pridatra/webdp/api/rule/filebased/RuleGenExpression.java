/*
 * One parsed template section, with its content always set and a condition only for "<## condition
 * ##>content<##>" sections. A null condition marks unconditional text, and both hasCondition and
 * toString depend on it.
 */
package hu.pridatra.webdp.api.rule.filebased;

public class RuleGenExpression {
    String condition;
    String content;

    /**
     * The arguments come in the order content, then condition, which is the reverse of the field
     * order; the parser depends on this order.
     */
    public RuleGenExpression(String content, String condition) {
        this.condition = condition;
        this.content = content;
    }

    public String getCondition() {
        return condition;
    }

    public boolean hasCondition() {
        return condition != null;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        if (condition == null)
        {
            return "content without condition:\n" + content;
        }
        return "condition:\n" + condition + "\ncontent:\n" + content;
    }
}
