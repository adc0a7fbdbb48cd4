package hu.pridatra.webdp.api.authorization.filter.expression;

/**
 * Operators of the filter language. The text is what the parser matches (case-insensitively),
 * what toString writes back, and what the visitors write unless they map the constant themselves.
 */
public enum Operator {

    AND("AND"),
    OR("OR"),
    EQUAL("=="),
    NOT_EQUAL("!="),
    LESS_THAN("<"),
    LESS_EQUAL("<="),
    GREATER_THAN(">"),
    GREATER_EQUAL(">="),
    LIKE("LIKE"),
    NOT_LIKE("NOT LIKE"),
    CONTAINS("CONTAINS"),
    NOT_CONTAINS("NOT CONTAINS"),
    ADDITION("+"),
    SUBTRACTION("-"),
    MULTIPLICATION("*"),
    DIVISION("/");

    private final String operator;

    Operator(String operator) {
        this.operator = operator;
    }

    public String getOperator() {
        return operator;
    }

    /**
     * Looks up the operator by its text, e.g. "<=" gives LESS_EQUAL and "not like" gives NOT_LIKE.
     * Unknown text throws IllegalArgumentException.
     */
    public static Operator of(String operator) {
        for (Operator op : values()) {
            if (op.operator.equalsIgnoreCase(operator)) {
                return op;
            }
        }
        throw new IllegalArgumentException("Unknown operator: " + operator);
    }
}
