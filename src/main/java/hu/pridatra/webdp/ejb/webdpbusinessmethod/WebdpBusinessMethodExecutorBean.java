/*
 * Executes a WebdpBusinessMethod synchronously. executeMethod checks its arguments, then
 * executeSyncMethod gives the method its execution context and authorization manager, runs the
 * before listeners, calls execute, and finally runs the after listeners. Each listener phase is a
 * separate REQUIRES_NEW business method of this bean, reached through the local interface from
 * EJBHelper, while execute itself runs in the caller's transaction.
 */
package hu.pridatra.webdp.ejb.webdpbusinessmethod;

import hu.pridatra.webdp.api.authorization.UserAuthorizationManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethod;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethodExecutor;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethodExecutorRemote;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The session bean for business method execution.
 */
@Stateless
@Local(WebdpBusinessMethodExecutor.class)
@Remote(WebdpBusinessMethodExecutorRemote.class)
public class WebdpBusinessMethodExecutorBean extends AbstractManager implements WebdpBusinessMethodExecutor {

    /**
     * Passed into every business method by executeSyncMethod before it runs.
     */
    @EJB
    private UserAuthorizationManager userAuthorizationManager;

    private static final Logger logger = LoggerFactory.getLogger(WebdpBusinessMethodExecutorBean.class);

    @Override
    public <R extends Serializable, P extends Serializable> R executeMethod(P input,
            MethodExecutionContext executionContext, WebdpBusinessMethod<R, P> webdpBusinessMethod) {
        // Only the context and the method are checked; a null input is passed through unchanged.
        Assert.notNull(executionContext, "executionContext must be not null!");
        Assert.notNull(webdpBusinessMethod, "webdpBusinessMethod must be not null!");

        return executeSyncMethod(input, executionContext, webdpBusinessMethod);
    }

    /**
     * The cast of execute's result to R is unchecked, so a mismatched return type surfaces as
     * ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    public <R extends Serializable, P extends Serializable> R executeSyncMethod(P input,
            MethodExecutionContext executionContext, WebdpBusinessMethod<R, P> webdpBusinessMethod) {

        // Set before any listener runs so both listener phases and execute see the context.
        webdpBusinessMethod.setExecutionContext(executionContext);
        webdpBusinessMethod.setUserAuthorizationManager(userAuthorizationManager);
        R output = null;

        // listeners run through the EJB proxy so that they get their own transaction
        if (webdpBusinessMethod.hasBeforeListener()) {
            ((WebdpBusinessMethodExecutor) EJBHelper.getInstance().getEjb(WebdpBusinessMethodExecutor.class))
                    .executeMethodPreProcess(input, executionContext, webdpBusinessMethod);
        }

        // Runs in the caller's transaction; the before listeners' transaction has already
        // committed by this point.
        output = (R) webdpBusinessMethod.execute(input);

        // After listeners run only when execute returns normally; an exception from execute skips
        // them.
        if (webdpBusinessMethod.hasAfterListener()) {
            ((WebdpBusinessMethodExecutor) EJBHelper.getInstance().getEjb(WebdpBusinessMethodExecutor.class))
                    .executeMethodPostProcess(input, executionContext, webdpBusinessMethod);
        }

        // The value returned by the post-process call is discarded; only execute's output is
        // returned.
        return output;
    }

    /**
     * REQUIRES_NEW suspends the caller's transaction, so listener work commits when this method
     * returns, whatever later happens to the outer transaction.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public <R extends Serializable, P extends Serializable> R executeMethodPreProcess(P input,
            MethodExecutionContext executionContext, WebdpBusinessMethod<R, P> webdpBusinessMethod) {

        webdpBusinessMethod.executeBeforeListeners(input);

        // Returns null; executeSyncMethod ignores this value.
        return null;
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public <R extends Serializable, P extends Serializable> R executeMethodPostProcess(P input,
            MethodExecutionContext executionContext, WebdpBusinessMethod<R, P> webdpBusinessMethod) {

        // Runs in its own new transaction, so a failure here rolls back only listener work, not
        // the committed before-listener work.
        webdpBusinessMethod.executeAfterListeners(input);

        return null;
    }
}
