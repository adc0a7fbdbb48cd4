/*
 * Exposes one operation for mapped code elements: deleting one. When run, it looks up
 * MappedCodeBaseManager through EJBHelper and passes it the element with the execution context.
 * That manager unlinks the element from its mapped code base and its code element before removing
 * it.
 */
package hu.pridatra.webdp.ejb.codelist;

import hu.pridatra.webdp.api.codelist.MappedCodeBaseManager;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.MappedCodeElement;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.annotation.UIRuleContainer;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;

@BusinessMethodContainer(businessEntityClass = MappedCodeElement.class)
@UIRuleContainer(businessEntityClass = MappedCodeElement.class)
public class MappedCodeElementBusinessMethods implements Serializable {

    @BusinessMethodDescriptor(
            methodKey = "deleteBusinessEntityMethod",
            type = BusinessMethodType.OPERATION,
            nameUniv = "wdp/80",
            confirmationRequired = true,
            confirmationMessageUniv = "wdp/areYouSureDelete")
    WebdpOperationMethod<Void, MappedCodeElement> deleteMappedCodeElement() {
        // Each call to this factory creates a new operation object.
        return new WebdpOperationMethod<Void, MappedCodeElement>("deleteBusinessEntityMethod") {
            @Override
            protected Void doProcess(final MappedCodeElement input) {
                ((MappedCodeBaseManager) EJBHelper.getInstance().getEjb(MappedCodeBaseManager.class)).deleteMappedCodeElement(input, getExecutionContext());
                // A delete yields nothing, so the Void result is always null.
                return null;
            }
        };
    }
}
