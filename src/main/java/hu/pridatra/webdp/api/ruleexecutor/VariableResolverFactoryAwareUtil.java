package hu.pridatra.webdp.api.ruleexecutor;

import hu.pridatra.webdp.api.rule.BusinessEntityWrapper;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.Pair;

import org.mvel2.integration.VariableResolver;
import org.mvel2.integration.VariableResolverFactory;

/**
 * Hasznos osztály a {@link VariableResolverFactoryAware} interfészt implementáló osztályokhoz, valamint a szabály
 * környezetében használt {@link VariableResolverFactory} változóihoz.
 *
 */
public final class VariableResolverFactoryAwareUtil {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private VariableResolverFactoryAwareUtil() {
        // Util class
    }

    /**
     * Fails through Assert when the factory or the 'user' variable is missing, or when the user
     * has no id or no login name. A returned pair therefore always holds both values.
     */
    public static Pair<Long, String> getUserIdAndLoginName(VariableResolverFactory variableResolverFactory) {
        Assert.notNull(variableResolverFactory, "factory must be not null!");
        User user = getUserVariableValue(variableResolverFactory);
        Assert.notNull(user.getId(), "User id must be not null!");
        Assert.hasText(user.getLoginName(), "User login name is missing!");

        return new Pair<Long, String>(user.getId(), user.getLoginName());
    }

    /**
     * Visszaadja a {@link VariableResolverFactory} változói közül a 'user' változó értékét.
     *
     * @param variableResolverFactory {@link VariableResolverFactory}
     * @return a 'user' {@link VariableResolverFactory} változó értéke
     */
    public static User getUserVariableValue(VariableResolverFactory variableResolverFactory) {
        Assert.notNull(variableResolverFactory, "factory must be not null!");
        // The variable is looked up by the fixed name 'user', so the rule context has to register
        // the user under exactly that name.
        final VariableResolver userResolver = variableResolverFactory.getVariableResolver("user");
        Assert.notNull(userResolver, "Cannot find variable 'user'!");
        final Object user = userResolver.getValue();
        // instanceof is false for null, so a 'user' variable with no value also fails here.
        Assert.isTrue(user instanceof User, "The variable 'user' must be an instance of " + User.class.getName());
        return (User) user;
    }

    /**
     * Visszaadja a mainEntity-nek átadott Wrapper objektumban található EntityInfot
     *
     * @param factory {@link VariableResolverFactory}
     * @return EntityInfo A mainEntity objektumból kinyert EntityInfo
     */
    public static EntityInfo getEntityInfo(VariableResolverFactory factory) {
        Assert.notNull(factory, "factory must be not null!");
        VariableResolver mainEntityResolver = factory.getVariableResolver("mainEntity");
        Assert.notNull(mainEntityResolver, "mainEntityResolver must be not null!");
        Object mainEntity = mainEntityResolver.getValue();

        // Any other value, including null, gives null instead of failing, unlike the user lookup.
        if (mainEntity instanceof BusinessEntityWrapper) {
            BusinessEntityWrapper mainEntitywrapper = (BusinessEntityWrapper) mainEntity;
            return mainEntitywrapper.getEntityInfo();
        }

        return null;
    }
}
