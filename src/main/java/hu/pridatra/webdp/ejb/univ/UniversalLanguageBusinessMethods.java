/*
 * Exposes save and delete on UniversalLanguage as business methods. Each annotated factory returns
 * an anonymous WebdpOperationMethod whose doProcess looks up the UniversalLanguageManager EJB and
 * forwards the input together with the operation's execution context. The methodKey in each
 * descriptor matches the key passed to the operation's constructor.
 */
package hu.pridatra.webdp.ejb.univ;

import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;

/**
 * Az UniversalLanguage objektumhoz kotheto uzleti muveletek implementacioja
 */
@BusinessMethodContainer(businessEntityClass = UniversalLanguage.class)
public class UniversalLanguageBusinessMethods implements Serializable {

    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod",
            type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<UniversalLanguage, UniversalLanguage> saveUniversalLanguage() {
        // The result is whatever the manager's save returns for the input.
        return new WebdpOperationMethod<UniversalLanguage, UniversalLanguage>("saveBusinessEntityMethod") {
            @Override
            protected UniversalLanguage doProcess(UniversalLanguage input) {
                // The manager is looked up on every call, so the returned operation object keeps
                // no EJB reference.
                return ((UniversalLanguageManager) EJBHelper.getInstance().getEjb(UniversalLanguageManager.class)).save(input, getExecutionContext());
            }
        };
    }

    /**
     * Delete must be confirmed by the user before it runs, using the message under the given key.
     */
    @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod",
            type = BusinessMethodType.OPERATION, nameUniv = "wdp/80", //Torles
            confirmationRequired = true,confirmationMessageUniv="wdp/areYouSureDelete")
    WebdpOperationMethod<Void, UniversalLanguage> deleteUniversalLanguage() {
        return new WebdpOperationMethod<Void, UniversalLanguage>("deleteBusinessEntityMethod") {
            @Override
            protected Void doProcess(UniversalLanguage input) {
                ((UniversalLanguageManager) EJBHelper.getInstance().getEjb(UniversalLanguageManager.class)).delete(input, getExecutionContext());
                // The Void result type leaves null as the only possible return value.
                return null;
            }
        };
    }

}
