/*
 * Tests authorization checks and the data behind them. setUp switches authorization on through a
 * system property before each test, and tearDown clears it. readerRole builds a chain of module
 * role, data-access right and user role with one assignment. TestUsers.create gives a new user
 * that role by name. The tests then ask hasRight, hasAdminRight or getFilterExpression, or delete
 * links in the chain and ask again.
 */
package hu.pridatra.webdp.ejb.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.authorization.UserAuthorizationDataManagerRemote;
import hu.pridatra.webdp.api.authorization.UserAuthorizationManagerRemote;
import hu.pridatra.webdp.api.authorization.filter.expression.AuthorizationExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.authorization.filter.expression.ParenthesisExpression;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManagerRemote;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.ejb.core.CrudManagerRemote;
import hu.pridatra.webdp.ejb.ruledata.RuleDataManagerTest;
import hu.pridatra.webdp.ejb.user.TestUsers;
import hu.pridatra.webdp.model.authorization.BusinessEntityAccessAuthorizable;
import hu.pridatra.webdp.model.authorization.ModuleRole;
import hu.pridatra.webdp.model.authorization.Right;
import hu.pridatra.webdp.model.authorization.RightType;
import hu.pridatra.webdp.model.authorization.RoleAssignment;
import hu.pridatra.webdp.model.authorization.RoleCondition;
import hu.pridatra.webdp.model.authorization.UserRole;
import hu.pridatra.webdp.model.common.RuleType;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.user.User;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Authorization checks and administration of the data they rest on. */
public class UserAuthorizationTest {

    /**
     * The system property that switches authorization checks on.
     */
    private static final String ENABLED = "application_authorization_enabled";

    /**
     * Saves and deletes are made as the system user.
     */
    private final MethodExecutionContext context = new MethodExecutionContext(User.SYSTEM_USER);
    private UserAuthorizationManagerRemote authorization;
    private UserAuthorizationDataManagerRemote data;

    @Before
    public void setUp() throws Exception {
        WebdpContainer.initialized();
        authorization = WebdpContainer.remote("UserAuthorizationManagerBean");
        data = WebdpContainer.remote("UserAuthorizationDataManagerBean");
        // Set before each test; withAuthorizationOffEverythingIsAllowed clears it itself.
        System.setProperty(ENABLED, "true");
    }

    @After
    public void tearDown() {
        // Cleared so that other test classes run with the configured default.
        System.clearProperty(ENABLED);
    }

    /** A user role whose module role reads the given descriptor. */
    public static UserRole readerRole(String name, String descriptorId) throws Exception {
        MethodExecutionContext context = new MethodExecutionContext(User.SYSTEM_USER);
        UserAuthorizationDataManagerRemote data = WebdpContainer.remote("UserAuthorizationDataManagerBean");
        BusinessModuleManagerRemote modules = WebdpContainer.remote("BusinessModuleManagerBean");
        ModuleRole moduleRole = new ModuleRole();
        moduleRole.setModule(modules.getBusinessModuleById("wdp"));
        moduleRole.setReferenceName(name);
        moduleRole.setDisplayNameUniv(name);
        data.saveModuleRole(moduleRole, context);
        // saveModuleRole's return value is not used; the loop takes the stored role with this
        // reference name, keeping the last match, so the right and assignment refer to that stored
        // role.
        for (ModuleRole saved : data.getModuleRoles()) {
            if (name.equals(saved.getReferenceName())) {
                moduleRole = saved;
            }
        }
        data.saveRight(new Right(RightType.BusinessEntityDataAccess, descriptorId, moduleRole, descriptorId, null, false), context);

        UserRole userRole = new UserRole();
        userRole.setReferenceName(name);
        userRole.setDisplayNameUniv(name);
        RoleAssignment assignment = new RoleAssignment();
        assignment.setModuleRole(moduleRole);
        // Both ends of the assignment are set, and it is added to the user role's collection,
        // before the single save.
        assignment.setUserRole(userRole);
        userRole.getRoleAssignments().add(assignment);
        return data.saveUserRole(userRole, context);
    }

    @Test
    public void roleGivesReadRightOnlyToItsEntity() throws Exception {
        readerRole("authz-reader", "wdp/UserRole");
        // The fourth argument names the user role the new user receives.
        User user = TestUsers.create("authz-reader", "Pw-12345", true, "authz-reader");

        // The right covers only wdp/UserRole; another descriptor is denied, and a data-access
        // right grants no admin right.
        assertTrue(authorization.hasRight(user.getId(), new BusinessEntityAccessAuthorizable("wdp/UserRole")));
        assertFalse(authorization.hasRight(user.getId(), new BusinessEntityAccessAuthorizable("wdp/ModuleRole")));
        assertFalse(authorization.hasAdminRight(user.getId()));
    }

    @Test
    public void withAuthorizationOffEverythingIsAllowed() throws Exception {
        User user = TestUsers.create("authz-off", "Pw-12345", true);
        // With the property cleared, even a descriptor the user has no right on is allowed.
        System.clearProperty(ENABLED);
        assertTrue(authorization.hasRight(user.getId(), new BusinessEntityAccessAuthorizable("wdp/ModuleRole")));
    }

    @Test
    public void deletedUserRoleTakesItsRightsFromItsUsers() throws Exception {
        UserRole role = readerRole("authz-deleted", "wdp/UserRole");
        User user = TestUsers.create("authz-deleted", "Pw-12345", true, "authz-deleted");
        UserManagerRemote users = WebdpContainer.remote("UserManagerBean");
        // The user starts with exactly the one role readerRole made.
        assertEquals(1, users.getUserRoles(user.getId()).size());

        data.deleteUserRole(role, context);

        // Deleting the user role removes it from its user, leaving an empty set and no read right.
        assertEquals(Collections.emptySet(), users.getUserRoles(user.getId()));
        assertFalse(authorization.hasRight(user.getId(), new BusinessEntityAccessAuthorizable("wdp/UserRole")));
    }

    @Test
    public void deletedRightAndAssignmentAreGone() throws Exception {
        UserRole role = readerRole("authz-revoked", "wdp/UserRole");
        User user = TestUsers.create("authz-revoked", "Pw-12345", true, "authz-revoked");
        ModuleRole moduleRole = role.getRoleAssignments().iterator().next().getModuleRole();

        // readerRole created a single right, so deleting the first one leaves the user without
        // read access.
        data.deleteRight(data.getRightsForModuleRole(moduleRole).iterator().next(), context);
        assertFalse(authorization.hasRight(user.getId(), new BusinessEntityAccessAuthorizable("wdp/UserRole")));

        // The role's only assignment is deleted next, leaving none for the role.
        data.deleteRoleAssignment(data.getRoleAssignmentsByUserRole(role).iterator().next(), context);
        assertEquals(0, data.getRoleAssignmentsByUserRole(role).size());
    }

    @Test
    public void roleConditionOnARelatedEntityRestrictsTheFilter() throws Exception {
        // The role reads RoleAssignment. The AUTHORIZATION rule limits it to assignments whose
        // user role has this reference name.
        UserRole role = readerRole("authz-cond", "wdp/RoleAssignment");
        RuleEntity rule = RuleDataManagerTest.save(RuleDataManagerTest.newRule("wdp/RoleAssignment", RuleType.AUTHORIZATION,
                "userRole.referenceName == 'authz-cond'"));
        RoleAssignment assignment = data.getRoleAssignmentsByUserRole(role).iterator().next();
        BusinessEntityManagerRemote entities = WebdpContainer.remote("BusinessEntityManagerBean");
        // The condition ties the assignment to the related UserRole entity and to the rule.
        WebdpContainer.<CrudManagerRemote> remote("CrudManagerBean").save(
                new RoleCondition(assignment, entities.getBusinessEntityById("wdp/UserRole"), rule), context);
        // Caches are cleared so the next authorization check reads the new condition.
        data.clearCaches();
        User user = TestUsers.create("authz-cond", "Pw-12345", true, "authz-cond");

        Expression filter = authorization.getFilterExpression(user.getId(), new BusinessEntityAccessAuthorizable("wdp/RoleAssignment"),
                "wdp/RoleAssignment");
        assertNotNull(filter);
        // Parentheses around the filter are unwrapped until the inner expression, which must be
        // the authorization expression for the rule.
        while (filter instanceof ParenthesisExpression) {
            filter = ((ParenthesisExpression) filter).getExpression();
        }
        assertEquals(rule.getId(), ((AuthorizationExpression) filter).getAuthorizationRuleId());
    }
}
