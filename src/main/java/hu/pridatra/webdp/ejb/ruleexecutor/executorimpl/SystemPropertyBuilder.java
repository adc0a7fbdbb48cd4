/*
 * Collects the three parts of a lookup through chained setters that each return the builder: a
 * business module name, a section and a key. The first getSystemProperty call loads the matching
 * SystemPropertyEntity from the SystemPropertyManager bean and keeps it in a field for later
 * calls. All three parts must be set before that call.
 */
package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.EJBHelper;

public class SystemPropertyBuilder {

    /**
     * Holds the entity loaded by the first successful getSystemProperty call, and is null until
     * then.
     */
    private SystemPropertyEntity systemProperty;
    private String businessModuleName;
    private String section;
    private String key;

    public String getBusinessModuleName() {
        return businessModuleName;
    }

    public SystemPropertyBuilder setBusinessModuleName(String businessModuleName) {
        this.businessModuleName = businessModuleName;
        return this;
    }

    public String getSection() {
        return section;
    }

    public SystemPropertyBuilder setSection(String section) {
        this.section = section;
        return this;
    }

    public String getKey() {
        return key;
    }

    public SystemPropertyBuilder setKey(String key) {
        this.key = key;
        return this;
    }

    /**
     * The three Assert.hasText checks run on every call, before the stored entity is checked, so a
     * builder with a missing part fails even after an earlier load.
     */
    public SystemPropertyEntity getSystemProperty() {
        Assert.hasText(businessModuleName, "Cannot get system property: parameter 'business module name' is missing!");
        Assert.hasText(section, "Cannot get system property: parameter 'section' is missing!");
        Assert.hasText(key, "Cannot get system property: parameter 'key' is missing!");

        // Only the first call reaches the manager; later calls return the stored entity.
        if (systemProperty == null) {
            systemProperty = lookupSystemPropertyManager().getSystemProperty(businessModuleName, section, key);
        }

        return systemProperty;
    }

    /**
     * Resolves the manager through EJBHelper on each call instead of keeping a reference in a
     * field.
     */
    public SystemPropertyManager lookupSystemPropertyManager() {
        return (SystemPropertyManager) EJBHelper.getInstance().getEjb(SystemPropertyManager.class);
    }
}
