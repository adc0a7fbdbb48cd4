/*
 * CustomAccess right for the config button, keyed to BusinessModuleEntity's "module/SimpleName"
 * id, with a fixed description id.
 */
package hu.pridatra.webdp.model.authorization;

import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.annotation.WebdpModule;

public class ConfigButtonAccessAuthorizable extends AbstractAuthorizable {

    @Override
    public RightType getRightType() {
        return RightType.CustomAccess;
    }

    @Override
    public String getAuthorizationElementId() {
        // Throws if BusinessModuleEntity lacks @WebdpModule, since getAnnotation then returns
        // null.
        String moduleName = BusinessModuleEntity.class.getAnnotation(WebdpModule.class).value();
        String moduleEntityId = moduleName + "/" + BusinessModuleEntity.class.getSimpleName();
        return moduleEntityId;
    }

    @Override
    public String getDescriptonUnivId() {
        return "wdp/configButtonAccess";
    }
}
