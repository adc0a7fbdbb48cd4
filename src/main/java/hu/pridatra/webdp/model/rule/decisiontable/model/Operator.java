/*
 * Condition operators, each carrying a display symbol, a universal language id and an MVEL
 * operator. toMvel(Variable, Object) builds the left side from the variable name, adjusted for
 * enum and code element values, adds null checks for dotted paths, renders the value, and passes
 * the three strings to the three-string toMvel. That method writes "left op value", and the
 * constants whose MVEL has another shape override it.
 */
package hu.pridatra.webdp.model.rule.decisiontable.model;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

import java.util.List;

/**
 * Condition operators.
 */
@CodeListBasedEnum(univId = "wdp/operator")
public enum Operator implements UniversalLanguageHolder {

    /**
     * EQUALS and NOT_EQUALS put the value on the left and the field on the right, as "value ==
     * field".
     */
    EQUALS("=", "wdp/equals", "==") {
    @Override
    public String toMvel(String nullCheck, String rightSide, String value) {
        if (nullCheck != null) {
            return nullCheck + " && " + value + " " + getMvelOperator() + " " + rightSide;
        } else {
            return value + " " + getMvelOperator() + " " + rightSide;
        }
    }
},
    NOT_EQUALS("!=", "wdp/notequals", "!=") {
@Override
public String toMvel(String nullCheck, String rightSide, String value) {
    if (nullCheck != null) {
        return nullCheck + " && " + value + " " + getMvelOperator() + " " + rightSide;
    } else {
        return value + " " + getMvelOperator() + " " + rightSide;
    }
}
},
    LESS_THEN("<", "wdp/lessthan", "<"),
    GREATER_THEN(">", "wdp/greaterthan", ">"),
    LESS_THEN_EQUALS("<=", "wdp/lessthanequal", "<="),
    GREATER_THEN_EQUALS(">=", "wdp/greaterthanequal", ">="),
    CONTAINS("CONTAINS", "wdp/contains", "contains"),
    /**
     * Having no MVEL operator, NOT_CONTAINS is never returned by getByMvelOperator; it renders as
     * a negated contains.
     */
    NOT_CONTAINS("NOTCONTAINS", "wdp/notcontains", null) {
@Override
public String toMvel(String nullCheck, String leftSide, String value) {
    if (nullCheck != null) {
        return nullCheck + " && " + "!(" + leftSide + " contains " + value + ")";
    } else {
        return "!(" + leftSide + " contains " + value + ")";
    }
}
},
    /**
     * The value string is ignored in the output, and convertValueToMvel is overridden to plain
     * toString instead of VariableToMvelUtil.
     */
    IS_NULL("ISNULL", "wdp/isnull", null) {
@Override
public String toMvel(String nullCheck, String leftSide, String value) {
    if (nullCheck != null) {
        return nullCheck + " && " + leftSide + " == null";
    } else {
        return leftSide + " == null";
    }
}
@Override
protected String convertValueToMvel(Variable variable, Object variableValue) {
    return variableValue == null ? null : variableValue.toString();
}
},
    IS_NOT_NULL("ISNOTNULL", "wdp/isnotnull", null) {
@Override
public String toMvel(String nullCheck, String leftSide, String value) {
    if (nullCheck != null) {
        return nullCheck + " && " + leftSide + " != null";
    } else {
        return leftSide + " != null";
    }
}

@Override
protected String convertValueToMvel(Variable variable, Object variableValue) {
    return variableValue == null ? null : variableValue.toString();
}
},
    STARTS_WITH("STARTS_WITH", "wdp/startsWith", "startsWith"),
    ENDS_WITH("ENDS_WITH", "wdp/endsWith", "endsWith");

    private String operator;

    private String universalLanguageId;

    private String mvelOperator;

    Operator(String operator, String universalLanguageId, String mvelOperator) {
        this.operator = operator;
        this.universalLanguageId = universalLanguageId;
        this.mvelOperator = mvelOperator;
    }

    @Override
    public String toString() {
        return operator;
    }

    public String getOperator() {
        return operator;
    }

    @Override
    public String getUniversalLanguageId() {
        return universalLanguageId;
    }

    public String getMvelOperator() {
        return mvelOperator;
    }

    public String toMvel(Variable variable, Object value) {
        String leftSide = variable.getName();
        // Enum values are compared by name() and code elements by reference name. Example:
        // variable "order.status" with an enum value gives the left side "order.status.name()" and
        // the null check "order != null".
        if (value instanceof Enum) {
            leftSide += ".name()";
        } else if (value instanceof CodeElement) {
            leftSide += ".getReferenceName()";
        }

        return toMvel(getNullCheckCondition(variable.getName()), leftSide,
                convertValueToMvel(variable, value));
    }

    protected String convertValueToMvel(Variable variable, Object variableValue) {
        return VariableToMvelUtil.convertValueToMvel(variable, variableValue);
    }

    public String toMvel(String nullCheck, String leftSide, String value) {
        if (nullCheck != null) {
            return nullCheck + " && " + leftSide + " " + getMvelOperator() + " " + value;
        } else {
            return leftSide + " " + getMvelOperator() + " " + value;
        }
    }

    /**
     * Linear search over all constants; an unknown or null operator matches nothing and ends in
     * IllegalStateException.
     */
    public static Operator getByMvelOperator(String operator) {
        for (Operator op : Operator.values()) {
            // some operators have no MVEL operator
            if (op.getMvelOperator() != null && op.getMvelOperator().equals(operator)) {
                return op;
            }
        }
        throw new IllegalStateException("Invalid operator" + operator);
    }


    /**
     * Builds a null check for every proper prefix of a dotted path, shortest first, so MVEL's
     * short-circuit && stops before dereferencing a null segment. Returns null for a name without
     * a dot.
     */
    public static String getNullCheckCondition(String variableName) {
        String result = null;
        if (variableName.contains(".")) {
            int idx = variableName.lastIndexOf(".");
            List<String> references = Lists.newArrayList();
            String reference = variableName;
            // Trace for "a.b.c": the first pass keeps "a.b", the second inserts "a" before it, and
            // the result is "a != null && a.b != null".
            while (idx > -1) {
                reference = reference.substring(0, idx);
                references.add(0, reference);
                idx = reference.lastIndexOf(".");
            }
            return Joiner.on(" != null && ").join(references) + " != null";
        }
        return result;
    }
}
