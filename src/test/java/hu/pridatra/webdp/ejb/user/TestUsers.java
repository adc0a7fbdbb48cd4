/*
 * Shared helpers for the user tests. context() builds a system-user execution context carrying a
 * transition id, and create() fills a User and saves it through UserManagerBean under the "create"
 * transition.
 */
package hu.pridatra.webdp.ejb.user;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.statemachine.TransitionExecutionContext;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.model.user.User;

import java.util.Arrays;
import java.util.HashSet;

/** Creates users for tests the way the start creates user admin: through the "create" transition. */
public final class TestUsers {

    private TestUsers() {
    }

    public static MethodExecutionContext context(String transitionId) {
        MethodExecutionContext context = new MethodExecutionContext(User.SYSTEM_USER);
        // The transition id is carried on this nested context. The settings tests pass null for
        // it.
        context.setTransitionExecutionContext(new TransitionExecutionContext(User.SYSTEM_USER));
        context.getTransitionExecutionContext().setTransitionId(transitionId);
        return context;
    }

    public static User create(String loginName, String password, boolean active, String... roles) throws Exception {
        WebdpContainer.initialized();
        User user = new User();
        user.setName(loginName);
        user.setLoginName(loginName);
        user.setPassword(password);
        // Both password fields get the same text, so the pair matches.
        user.setPassword2(password);
        user.setActive(active);
        // Roles go into a set, so a repeated role name is kept once; with no roles the set is
        // empty.
        user.setUserRoles(new HashSet<>(Arrays.asList(roles)));
        UserManagerRemote users = WebdpContainer.remote("UserManagerBean");
        return users.saveUser(user, context("create"));
    }
}
