/*
 * Represents a "subquery" function whose return value joins its parameters with ", " and which
 * leaves system property values unresolved.
 */
package hu.pridatra.webdp.api.authorization.filter.expression.function;

import hu.pridatra.webdp.util.Assert;

import java.util.Map;

/**
 * <p>Subquery expressions.</p>
 *
 * The return value is the comma separated list of the function parameters.
 */
public class SubQueryExpression extends FunctionExpression {

    public static final String FUNCTION_NAME = "subquery";

    public SubQueryExpression(String functionParameters) {
        super(FUNCTION_NAME, functionParameters);
        // Checked only after the superclass constructor has already received the parameters, so a
        // null argument fails here.
        Assert.notNull(functionParameters, "functionParameters must be not null!");
    }

    @Override
    public Object getReturnValue() {
        final String[] functionParameters = getFunctionParameters();
        if (functionParameters != null) {
            StringBuilder sb = new StringBuilder();
            for (String functionParameter : functionParameters) {
                // A separator is added once the builder holds text, so {"a", "b"} yields "a, b".
                if (sb.length() > 0) sb.append(", ");
                sb.append(functionParameter);
            }
            return sb.toString();
        }
        return functionParameters;
    }

    @Override
    public void resolveSystemPropertyParameters(Map<String, Object> systemPropertyValues) {
        // Do nothing.
    }
}
