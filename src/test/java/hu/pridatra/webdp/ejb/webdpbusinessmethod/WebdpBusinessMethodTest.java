/*
 * Drives business methods through their manager and executor. A method is looked up by its full
 * url, "module/entity/method", and handed with its input and an execution context to the executor,
 * which returns the output. Listeners attached to a method run around the operation and receive
 * the input object. The last test lists the functions the manager offers for one entity
 * descriptor.
 */
package hu.pridatra.webdp.ejb.webdpbusinessmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethod;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethodExecutor;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethodListener;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethodManager;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethodManagerRemote;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.statemachine.config.Function;
import hu.pridatra.webdp.model.user.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class WebdpBusinessMethodTest {

    @Test
    public void operationFoundByUrlRunsThroughTheExecutor() throws Exception {
        WebdpContainer.initialized();
        WebdpBusinessMethodManager methods = WebdpContainer.local("WebdpBusinessMethodManagerBean", WebdpBusinessMethodManager.class);
        // Input and output are both User.
        WebdpBusinessMethod<User, User> activate = methods.getBusinessMethodByFullUrl("wdp/User/activateUser");
        User admin = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin");
        // The loaded user is set inactive, so the result of activateUser can be told apart from
        // its input.
        admin.setActive(false);

        User result = WebdpContainer.local("WebdpBusinessMethodExecutorBean", WebdpBusinessMethodExecutor.class)
                .executeMethod(admin, new MethodExecutionContext(admin.getId()), activate);

        assertEquals(Boolean.TRUE, result.getActive());
        // An unknown url gives null rather than an exception.
        assertNull(methods.getBusinessMethodByFullUrl("wdp/User/noSuchMethod"));
    }

    @Test
    public void listenersRunBeforeAndAfterTheOperation() throws Exception {
        WebdpContainer.initialized();
        WebdpBusinessMethodManager methods = WebdpContainer.local("WebdpBusinessMethodManagerBean", WebdpBusinessMethodManager.class);
        WebdpBusinessMethod<User, User> activate = methods.getBusinessMethodByFullUrl("wdp/User/activateUser");
        // Declared final so the anonymous listeners can add to it.
        final List<String> calls = new ArrayList<>();
        // Each with...Listener call returns the method, so the after listener is attached in the
        // same chain.
        activate.withBusinessMethodBeforeListener(new WebdpBusinessMethodListener<User>() {
            @Override
            public void onBusinessMethod(User input) {
                calls.add("before " + input.getActive());
            }
        }).withBusinessMethodAfterListener(new WebdpBusinessMethodListener<User>() {
            @Override
            public void onBusinessMethod(User input) {
                calls.add("after " + input.getActive());
            }
        });
        User admin = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin");
        admin.setActive(false);

        WebdpContainer.local("WebdpBusinessMethodExecutorBean", WebdpBusinessMethodExecutor.class)
                .executeMethod(admin, new MethodExecutionContext(admin.getId()), activate);

        // The before listener saw active false and the after listener saw true, so the after
        // listener receives the object as the operation changed it. Each listener ran exactly
        // once.
        assertEquals(Arrays.asList("before false", "after true"), calls);
    }

    @Test
    public void functionsOfAnEntityAreItsOperationsButDelete() throws Exception {
        WebdpContainer.initialized();
        WebdpBusinessMethodManagerRemote methods = WebdpContainer.remote("WebdpBusinessMethodManagerBean");
        BusinessEntityDescriptor comment = WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntityById("wdp/CommentEntity");

        List<String> functions = new ArrayList<>();
        // The method name is used as it stands. The reference id of each function is collected for
        // the checks below.
        for (Function function : methods.getFunctionsByByBusinessEntityDescriptor(comment)) {
            functions.add(function.getReferenceId());
        }

        assertTrue(functions.toString(), functions.contains("wdp/CommentEntity/saveBusinessEntityMethod"));
        // The save operation is offered as a function for CommentEntity, but the delete operation
        // is not.
        assertFalse(functions.toString(), functions.contains("wdp/CommentEntity/deleteBusinessEntityMethod"));
    }
}
