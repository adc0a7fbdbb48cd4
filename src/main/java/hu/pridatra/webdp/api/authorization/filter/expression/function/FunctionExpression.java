/*
 * Base for named function calls in filter expressions, holding the comma-separated argument text
 * as a positional String array. Arguments starting with "$systemproperty." are placeholders:
 * initSystemPropertyParameters indexes them by text, subclasses overwrite those positions in
 * resolveSystemPropertyParameters and then rebuild the index, and getReturnValue exposes the
 * computed result. accept treats the function as a leaf for visitors.
 */
package hu.pridatra.webdp.api.authorization.filter.expression.function;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.authorization.filter.expression.TerminalExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.visitor.ExpressionVisitor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateResolution;
import hu.pridatra.webdp.util.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class FunctionExpression extends TerminalExpression {

    public static final String DEFAULT_DATE_FORMAT_PATTERN = DateResolution.DAY.getDefaultDateFormat();
    public static final String SYSTEM_PROPERTY_PREFIX = "$systemproperty.";

    private final String functionName;
    /**
     * Null when the text has no non-blank entry; otherwise blank entries are kept as empty strings
     * so positions stay aligned with the placeholder index.
     */
    private final String[] functionParameters;
    /**
     * Maps each full placeholder text to every position it occupies, e.g. "$systemproperty.a, x,
     * $systemproperty.a" gives {"$systemproperty.a": [0, 2]}.
     */
    private Map<String, List<Integer>> systemPropertyParameters = Maps.newHashMap();


    public FunctionExpression(String functionName, String functionParameters) {
        this.functionName = functionName;
        this.functionParameters = stringToArray(functionParameters);
    }


    /**
     * A fügvény adott paraméterekel való lefutása után a visszaadott érték.
     *
     * @return a függvény visszatérési értéke
     */
    public abstract Object getReturnValue();


    public String getFunctionName() {
        return functionName;
    }

    /**
     * Bekoltja a megadott keyvalue-t a functionParameters-be az adott systemPropertyKey helyére.
     * @param systemPropertyValues a helyettesített kulcs-érték pár
     */
    public abstract void resolveSystemPropertyParameters(Map<String, Object> systemPropertyValues);

    /**
     * A függvény paraméterei sorrendben, ahogy a kifejezésbe megadtuk.
     *
     * @return a függvény paraméterei
     */
    public String[] getFunctionParameters() {
        // Returns the field itself, so subclasses write resolved values straight into it.
        return functionParameters;
    }


    protected Map<String, List<Integer>> getSystemPropertyParameters() {
        return systemPropertyParameters;
    }


    /**
     * Replaces the index map itself; getSystemPropertyKeys then reads from the new map.
     */
    protected void setSystemPropertyParameter(Map<String, List<Integer>> systemPropertyParameters) {
        this.systemPropertyParameters = systemPropertyParameters;
    }


    /**
     * Cleared before rescanning, so calling it after substitution drops placeholders that were
     * replaced.
     */
    protected void initSystemPropertyParameters() {
        systemPropertyParameters.clear();
        if (functionParameters == null) {
            return;
        }
        for (int i = 0; i < functionParameters.length; i++) {
            String systemPropertyKey = functionParameters[i];
            if (systemPropertyKey.startsWith(SYSTEM_PROPERTY_PREFIX)) {
                List<Integer> values = systemPropertyParameters.get(systemPropertyKey);
                if (values == null) {
                    values = Lists.newArrayList();
                    systemPropertyParameters.put(systemPropertyKey, values);
                }
                values.add(i);
            }
        }
    }


    /**
     * Blank entries before the first non-blank one still end up as "" because the array is
     * prefilled. Example: " a, ,b " becomes ["a", "", "b"]; since String.split drops trailing
     * empties, "a,b," gives ["a", "b"], and "" or ",," gives null.
     */
    protected static String[] stringToArray(String parameters) {
        String[] result = null;
        String[] originalParameters = parameters.split(",");
        if (originalParameters.length != 0) {
            for (int i = 0; i < originalParameters.length; i++) {
                if (StringUtils.isNotEmpty(originalParameters[i].trim())) {
                    if (result == null) {
                        result = new String[originalParameters.length];
                        Arrays.fill(result, "");
                    }
                    result[i] = originalParameters[i].trim();
                }
            }
        }
        return result;
    }


    /**
     * Joins trimmed entries with commas; null or empty input yields an empty string, so toString
     * prints "name()".
     */
    protected static String arrayToString(String[] array) {
        if (array == null || array.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            builder.append(array[i].trim());
            if (i < array.length - 1) {
                builder.append(",");
            }
        }
        return builder.toString();
    }


    /**
     * A key set view backed by the index map, so it reflects later rescans of that map.
     */
    public Set<String> getSystemPropertyKeys() {
        return systemPropertyParameters.keySet();
    }


    @Override
    public Expression accept(ExpressionVisitor expressionVisitor) {
        Expression transformedExpression = expressionVisitor.transform(this);
        if (equals(transformedExpression)) {
            expressionVisitor.visit(this);
        }
        else {
            transformedExpression.accept(expressionVisitor);
        }

        return transformedExpression;
    }


    @Override
    public String toString() {
        return functionName + "(" + arrayToString(functionParameters) + ")";
    }


    /**
     * Compares arguments element by element with Arrays.equals, plus the placeholder index.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FunctionExpression that = (FunctionExpression) o;
        return  Objects.equal(functionName, that.functionName) &&
                Arrays.equals(functionParameters, that.functionParameters) &&
                Objects.equal(systemPropertyParameters, that.systemPropertyParameters);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(functionName, Arrays.hashCode(functionParameters), systemPropertyParameters);
    }
}
