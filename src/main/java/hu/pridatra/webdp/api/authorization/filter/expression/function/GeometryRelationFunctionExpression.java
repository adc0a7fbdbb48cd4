/*
 * Renders a geometry relation call as text in two forms, built from the enum constant's name and
 * the stored arguments. Arguments starting with "$" become named parameters: the "$" is dropped
 * and dots turn into underscores, with a ":" prefix in the plain form, while the
 * getMvelReturnValue form leaves off the colon and prefixes the call with "geom.".
 */
package hu.pridatra.webdp.api.authorization.filter.expression.function;

import hu.pridatra.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.pridatra.webdp.model.filter.GeometryRelationFunctionName;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GeometryRelationFunctionExpression extends FunctionExpression {

    public GeometryRelationFunctionExpression(GeometryRelationFunctionName functionName, String functionParameters) {
        super(functionName.name(), functionParameters);
    }

    @Override
    public Object getReturnValue() {
        return getReturnValue(false);
    }

    public String getMvelReturnValue() {
        return getReturnValue(true);
    }

    /**
     * Example: for a constant F with arguments "$a.b, 5", the plain form is "F(:a_b,5)" and the
     * other "geom.F(a_b,5)".
     */
    protected String getReturnValue(boolean isMvel) {
        StringBuilder sb = new StringBuilder();
        if (isMvel) {
            sb.append("geom").append(".");
        }
        sb.append(getFunctionName()).append("(");
        boolean first = true;
        for (String param : getFunctionParameters()) {
            if (isParameter(param)) {
                param = new ParameterExpression(param.substring(1)).getParameterName();
                if (!isMvel) {
                    param = ":" + param;
                }
            }
            if (first) {
                first = false;
            } else {
                sb.append(",");
            }
            sb.append(param);
        }
        sb.append(")");
        return sb.toString();
    }

    protected boolean isParameter(String value) {
        return value != null && value.startsWith("$");
    }

    /**
     * Names come back with only the "$" removed and dots kept, e.g. "a.b"; duplicates collapse in
     * the set.
     */
    public Set<String> getParameters() {
        Set<String> result = new HashSet<>();
        for (String param : getFunctionParameters()) {
            if (isParameter(param)) {
                result.add(param.substring(1));
            }
        }
        return result;
    }

    /**
     * No substitution happens here: arguments keep whatever text was parsed.
     */
    @Override
    public void resolveSystemPropertyParameters(Map<String, Object> systemPropertyValues) {
        // nothing to do here
    }
}
