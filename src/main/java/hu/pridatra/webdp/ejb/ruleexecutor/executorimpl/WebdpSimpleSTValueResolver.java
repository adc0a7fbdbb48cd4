/*
 * Holds a single variable value with a declared type. Both the value given at construction and
 * each later assignment go through the inherited handleTypeCoercion with the current type. The
 * read-only flag is handed to the superclass.
 */
package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

public class WebdpSimpleSTValueResolver extends AbstractWebdpVariableResolver {

    private static final long serialVersionUID = -2379734596298563651L;
    private Object value;
    private Class<?> type;

    public WebdpSimpleSTValueResolver(Class<?> type) {
        // Type-only constructors start with a null value, and that null still goes through the
        // coercion.
        this(type, false);
    }

    public WebdpSimpleSTValueResolver(Class<?> type, boolean isReadOnly) {
        this(null, type, isReadOnly);
    }

    public WebdpSimpleSTValueResolver(Object value, Class<?> type) {
        this(value, type, false);
    }

    public WebdpSimpleSTValueResolver(Object value, Class<?> type, boolean isReadOnly) {
        super(isReadOnly);
        // Coerces with the constructor's type argument, because the type field is assigned only on
        // the next line.
        this.value = handleTypeCoercion(type, value, null);
        this.type = type;
    }

    @Override
    public Class<?> getType() {
        return type;
    }

    /**
     * Changing the static type leaves the stored value as it is; only later assignments are
     * coerced to the new type.
     */
    @Override
    public void setStaticType(Class type) {
        this.type = type;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    protected void setValueToVariable(Object value) {
        this.value = handleTypeCoercion(getType(), value, null);
    }
}
