/*
 * Registers the START_CONFIG_CHECK operation for config-check entities. The annotations expose the
 * method, and the operation it returns hands the actual check to the ConfigCheckManager EJB.
 */
package hu.pridatra.webdp.ejb.configcheck;

import hu.pridatra.webdp.api.configCheck.ConfigCheckManager;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.configCheck.ConfigCheckEntity;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;

@BusinessMethodContainer(businessEntityClass = ConfigCheckEntity.class)
public class ConfigCheckBusinessMethods implements Serializable {

    @BusinessMethodDescriptor(methodKey = "START_CONFIG_CHECK", type = BusinessMethodType.OPERATION, nameUniv = "wdp/configCheckStartTransition")
    WebdpOperationMethod<ConfigCheckEntity, ConfigCheckEntity> executeConfigCheck() {
        // Each call builds a new anonymous operation that overrides only doProcess, so all other
        // behaviour comes from WebdpOperationMethod.
        return new WebdpOperationMethod<ConfigCheckEntity, ConfigCheckEntity>("START_CONFIG_CHECK") {

            @Override
            protected ConfigCheckEntity doProcess(ConfigCheckEntity input) {
                // The manager is looked up through EJBHelper on each invocation. It receives the
                // operation's execution context, under which it saves the checked entity.
                ConfigCheckManager configCheckManager = EJBHelper.getInstance().getEjb(ConfigCheckManager.class);
                return configCheckManager.execute(input, getExecutionContext());
            }
        };

    }
}
