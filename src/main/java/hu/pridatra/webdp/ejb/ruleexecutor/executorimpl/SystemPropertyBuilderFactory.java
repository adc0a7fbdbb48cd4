/*
 * Lets an MVEL expression read a system property as a three-step dotted path. Reading a property
 * on this handler's own instance starts a new SystemPropertyBuilder that holds the module name.
 * The next read on that builder fills the section, and the third fills the key and returns the
 * typed value from SystemPropertyManager. That lookup uses the language of the "user" variable
 * when there is one. Any write through the handler is refused.
 */
package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.EJBHelper;

import org.mvel2.integration.PropertyHandler;
import org.mvel2.integration.VariableResolver;
import org.mvel2.integration.VariableResolverFactory;

public class SystemPropertyBuilderFactory implements PropertyHandler {

    /**
     * For a chain a.b.c read from this handler, "a" returns a fresh builder with module "a" and
     * "b" sets section "b" on that same builder. "c" then sets key "c" and returns the looked-up
     * value instead of the builder.
     */
    @Override
    public Object getProperty(String name, Object contextObj, VariableResolverFactory variableFactory) {
        if (this == contextObj) {
            SystemPropertyBuilder builder = createSystemPropertyBuilder();
            builder.setBusinessModuleName(name);
            return builder;
        }
        else if (contextObj instanceof SystemPropertyBuilder) {
            SystemPropertyBuilder builder = (SystemPropertyBuilder) contextObj;
            // Parts are filled in the order module, section, key, so a builder whose module is
            // still null takes the name as its module.
            if (builder.getBusinessModuleName() == null) {
                builder.setBusinessModuleName(name);
            }
            else if (builder.getSection() == null) {
                builder.setSection(name);
            }
            else if (builder.getKey() == null) {
                builder.setKey(name);
                // The value comes straight from getValueByType; the builder's own
                // getSystemProperty is not used on this path.
                return lookupSystemPropertyManager().getValueByType(builder.getBusinessModuleName(), builder.getSection(), builder.getKey(), getLanguage(variableFactory));
            }
            else {
                // A fourth step on a builder that already has all three parts stops the expression
                // with an error.
                throw new BaseException("The SystemPropertyBuilder instance is fully set!");
            }
            return builder;
        }
        else {
            // A null context object also reaches this branch, and there getClass throws
            // NullPointerException before the BaseException is built.
            throw new BaseException("PropertyHandler SystemPropertyBuilderFactory cannot support context objects with class '" + contextObj.getClass().getSimpleName() + "'!");
        }
    }

    @Override
    public Object setProperty(String name, Object contextObj, VariableResolverFactory variableFactory, Object value) {
        throw new BaseException("Cannot modify the properties with PropertyHandler SystemPropertyBuilderFactory!");
    }

    public SystemPropertyBuilder createSystemPropertyBuilder() {
        return new SystemPropertyBuilder();
    }

    /**
     * Returns null in three cases: there is no "user" resolver, its type is not User or a subtype
     * of it, or the user value is null. The null language is then passed on to getValueByType as
     * it is.
     */
    private String getLanguage(VariableResolverFactory variableFactory) {
        String language = null;
        VariableResolver variableResolver = variableFactory.getVariableResolver("user");
        if (variableResolver != null && User.class.isAssignableFrom(variableResolver.getType())) {
            User user = (User) variableResolver.getValue();
            if (user != null) {
                language = user.getLanguageCode();
            }
        }
        return language;
    }

    public SystemPropertyManager lookupSystemPropertyManager() {
        return (SystemPropertyManager) EJBHelper.getInstance().getEjb(SystemPropertyManager.class);
    }
}
