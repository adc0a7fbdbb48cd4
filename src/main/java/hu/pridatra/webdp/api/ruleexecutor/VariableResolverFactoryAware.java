package hu.pridatra.webdp.api.ruleexecutor;

import org.mvel2.integration.VariableResolverFactory;

/**
 * Olyan objektumok jelölésére, amelyek megkaphatják a {@link VariableResolverFactory}-t.
 */
public interface VariableResolverFactoryAware {

    /**
     * Gives implementations the MVEL factory that resolves rule variables by name, such as the
     * ones VariableResolverFactoryAwareUtil reads.
     */
    void setVariableResolverFactory(VariableResolverFactory variableResolverFactory);
}
