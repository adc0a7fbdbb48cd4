package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.StringUtils;

import org.mvel2.DataConversion;
import org.mvel2.integration.VariableResolver;

/**
 * An abstract variable resolver class for the rule executor.
 */
public abstract class AbstractWebdpVariableResolver implements VariableResolver {

    /**
     * isReadOnly attibute
     */
    private final boolean isReadOnly;

    /**
     * It creates a new Abstract Variable Resolver with the given attibute. If the isReadOnly is
     * true then the created VariableResolver will be readonly.
     *
     * @param isReadOnly isReadOnly attibute
     */
    public AbstractWebdpVariableResolver(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }

    /**
     * Returns null.
     * @return null
     */
    @Override
    public String getName() {
        return null;
    }

    /**
     * Returns 0.
     * @return 0
     */
    @Override
    public final int getFlags() {
        return 0;
    }

    /**
     * Set a new value for the created VariableResolver. If the variable is readonly, it throws
     * a BaseException with a message:<br><b>Cannot set new value to a readonly
     * variable!</b><br>Otherwise calls his abstract 'setValueToVariable' method.
     *
     * @param value new value
     */
    @Override
    public final void setValue(Object value) {
        // The read-only check runs before the subclass hook, so setValueToVariable is never
        // reached for a read-only resolver.
        if (isReadOnly) {
            throw new BaseException("Cannot set new value to a readonly variable!");
        }
        setValueToVariable(value);
    }

    /**
     * Abstract method for setting new value for the object.
     * @param value new value od object
     */
    protected abstract void setValueToVariable(Object value);
    
    /**
     * Coerces and returns a value with a given type.
     *
     * @param type target type
     * @param value value to coerce
     * @param variableName variable name
     * @return coerced value
     */
    protected final Object handleTypeCoercion(Class<?> type, Object value, String variableName) {
        // Only an exact class match skips conversion, so a subclass of the target type is still
        // run through DataConversion. A null type or a null value is returned unchanged.
        if (type != null && value != null && value.getClass() != type) {
            // The variable name is added to the error text only when it is not empty.
            String variableInfo = (StringUtils.isNotEmpty(variableName)? " (variable: " + variableName + ")" : "");
            // Values MVEL cannot convert fail below with "cannot assign". Values it can convert
            // but that fail during conversion are wrapped with their cause.
            if (DataConversion.canConvert(type, value.getClass())) {
                try {
                    return DataConversion.convert(value, type);
                } catch (Exception e) {
                    throw new RuntimeException(
                            "cannot convert value of " + value.getClass().getName() + " to " + type.getName() + variableInfo,
                            e);
                }
            }

            throw new RuntimeException(
                    "cannot assign " + value.getClass().getName() + " to type " + type.getName() + variableInfo);
        } else {
            return value;
        }
    }

    /**
     * Returns attribute which tells if the VariableResolver is readonly.
     * @return <code>true</code> if the VariableResolver is readonly, otherwise <code>false</code>
     */
    public boolean isReadOnly() {
        return isReadOnly;
    }

    
}
