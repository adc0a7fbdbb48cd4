/*
 * Extends MVEL's caching map resolver factory so that every held resolver implementing
 * VariableResolverFactoryAware knows which factory owns it. Resolvers added one at a time are
 * bound to this factory. When the whole resolver map is replaced, the old resolvers are unbound
 * first and the new ones bound afterwards. Creating a variable whose value is a FunctionInstance
 * also registers a resolver for it when the backing map has no entry of that name.
 */
package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.api.ruleexecutor.VariableResolverFactoryAware;

import java.util.Map;

import org.mvel2.ast.FunctionInstance;
import org.mvel2.integration.VariableResolver;
import org.mvel2.integration.VariableResolverFactory;
import org.mvel2.integration.impl.CachingMapVariableResolverFactory;
import org.mvel2.integration.impl.SimpleSTValueResolver;

public class WebdpCachingMapVariableResolverFactory extends CachingMapVariableResolverFactory {

    public WebdpCachingMapVariableResolverFactory(Map variables) {
        super(variables);
    }

    @Override
    public VariableResolver createVariable(String name, Object value) {
        addMissingFunctionVariableResolver(name, value);
        return super.createVariable(name, value);
    }

    @Override
    public VariableResolver createVariable(String name, Object value, Class<?> type) {
        addMissingFunctionVariableResolver(name, value);
        return super.createVariable(name, value, type);
    }

    /**
     * The resolver is registered before super.createVariable runs, so a function absent from the
     * backing map still gets a resolver in this factory. A name already in the map is left
     * entirely to the superclass.
     */
    private void addMissingFunctionVariableResolver(String name, Object value) {
        if (value instanceof FunctionInstance && !variables.containsKey(name)) {
            // Holds the function value with no static type.
            SimpleSTValueResolver vr = new SimpleSTValueResolver(value, null, true);
            addResolver(name, vr);
        }
    }

    @Override
    protected VariableResolver addResolver(String name, VariableResolver vr) {
        VariableResolver resolver = super.addResolver(name, vr);
        // Binding is done on the instance the superclass returns, after it has been stored.
        setVariableResolverFactory(resolver, this);
        return resolver;
    }

    @Override
    public void setVariableResolvers(Map<String, VariableResolver> variableResolvers) {
        // Runs on the current resolvers before the replacement, which unbinds the outgoing ones
        // from this factory; the call after the replacement binds the incoming ones.
        setVariableResolverFactory(null);
        super.setVariableResolvers(variableResolvers);
        setVariableResolverFactory(this);
    }

    protected void setVariableResolverFactory(VariableResolverFactory factory) {
        // Does nothing while no resolver map has been set.
        if (getVariableResolvers() != null) {
            for (VariableResolver resolver : getVariableResolvers().values()) {
                setVariableResolverFactory(resolver, factory);
            }
        }
    }

    protected void setVariableResolverFactory(VariableResolver resolver, VariableResolverFactory factory) {
        // Resolvers that do not implement the interface are skipped without error.
        if (resolver instanceof VariableResolverFactoryAware) {
            ((VariableResolverFactoryAware) resolver).setVariableResolverFactory(factory);
        }
    }
}
