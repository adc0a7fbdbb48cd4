/*
 * Supplies the save and delete operations for WSRuleMapping entities as WebdpOperationMethod
 * objects, each tied to the method key in its BusinessMethodDescriptor. Each operation looks up
 * the WebdpWebServiceManager EJB when it runs and passes it the input entity together with the
 * operation's execution context.
 */
package hu.pridatra.webdp.ejb.webservice;

import hu.pridatra.webdp.api.webservice.WebdpWebServiceManager;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.annotation.UIRuleContainer;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.rule.WSRuleMapping;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;

/**
 * Publikus webservice mappinghez tartozó metódusokat tartalmazó osztály.
 */
@BusinessMethodContainer(businessEntityClass = WSRuleMapping.class)
@UIRuleContainer(businessEntityClass = WSRuleMapping.class)
public class WSRuleMappingBusinessMethods implements Serializable {

    /**
     * Input and output are both WSRuleMapping because save hands back the stored mapping.
     */
    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<WSRuleMapping, WSRuleMapping> saveWSRuleMapping() {
        return new WebdpOperationMethod<WSRuleMapping, WSRuleMapping>("saveBusinessEntityMethod") {
            @Override
            protected WSRuleMapping doProcess(WSRuleMapping input) {
                // Fetched anew on every call, so this Serializable class keeps no manager
                // reference in its state.
                WebdpWebServiceManager webServiceManager = (WebdpWebServiceManager) EJBHelper.getInstance().getEjb(
                        WebdpWebServiceManager.class);
                // The mapping returned by the manager becomes the operation's output.
                return webServiceManager.saveWsRuleMapping(input, getExecutionContext());
            }
        };
    }

    @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/80", confirmationRequired = true, confirmationMessageUniv = "wdp/areYouSureDelete")
    WebdpOperationMethod<Void, WSRuleMapping> deleteBusinessEntity() {
        // Void output: delete yields no entity, only its effect through the manager.
        return new WebdpOperationMethod<Void, WSRuleMapping>("deleteBusinessEntityMethod") {
            @Override
            protected Void doProcess(WSRuleMapping wSRuleMapping) {
                // A null input makes the delete a no-op that still returns null normally.
                if (wSRuleMapping != null) {
                    WebdpWebServiceManager webServiceManager = (WebdpWebServiceManager) EJBHelper.getInstance().getEjb(
                            WebdpWebServiceManager.class);
                    webServiceManager.deleteWsRuleMapping(wSRuleMapping, getExecutionContext());
                }
                return null;
            }
        };
    }

}
