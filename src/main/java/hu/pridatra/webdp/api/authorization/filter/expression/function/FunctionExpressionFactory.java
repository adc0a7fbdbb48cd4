/*
 * Builds the function expression for a name: "date", "addDay" and "subquery" are matched
 * case-insensitively, any other name is tried as an exact GeometryRelationFunctionName constant,
 * and null comes back when nothing matches or the name is null.
 */
package hu.pridatra.webdp.api.authorization.filter.expression.function;

import hu.pridatra.webdp.model.filter.GeometryRelationFunctionName;

public final class FunctionExpressionFactory {

    private FunctionExpressionFactory() {
    }


    public static FunctionExpression create(String functionName, String functionParameters) {
        if (DateFunctionExpression.FUNCTION_NAME.equalsIgnoreCase(functionName)) {
            return new DateFunctionExpression(functionParameters);
        } else if (AddDayFunctionExpression.FUNCTION_NAME.equalsIgnoreCase(functionName)) {
            return new AddDayFunctionExpression(functionParameters);
        } else if ("subquery".equalsIgnoreCase(functionName)) {
            return new SubQueryExpression(functionParameters);
        }else if (functionName != null) {
            try {
                // valueOf is case-sensitive and throws IllegalArgumentException for unknown names,
                // which falls through to the null return.
                GeometryRelationFunctionName geomFuncName = GeometryRelationFunctionName.valueOf(functionName);
                return new GeometryRelationFunctionExpression(geomFuncName, functionParameters);
            } catch (IllegalArgumentException ex) {
                // ignore...
            }
        }
        return null;
    }

}
