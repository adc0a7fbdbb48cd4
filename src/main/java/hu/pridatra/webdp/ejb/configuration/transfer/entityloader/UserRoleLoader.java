/*
 * Imports user roles and reports user links that the imported roles no longer cover. Before
 * saving, it reads every existing user-to-role row with a native query into a multimap from role
 * id to user ids. It empties each imported role's role and menu assignments and then saves the
 * batch. Afterwards, any role id that has users in the database but is not among the saved roles
 * is listed in one import message, together with its user count.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.api.univ.UnivParameter;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.BaseEntityLoader;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.EntityLoaderUtil;
import hu.pridatra.webdp.model.authorization.ModuleRole;
import hu.pridatra.webdp.model.authorization.RoleAssignment;
import hu.pridatra.webdp.model.authorization.UserRole;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;

public class UserRoleLoader extends BaseEntityLoader<UserRole> {

  @EJB
  UserManager userManager;

  private final Map<String, ModuleRole> moduleRoleMap = new HashMap<String, ModuleRole>();

  @Override
  public void doLoadEntities(Collection<UserRole> entities, MethodExecutionContext mec, ConfigurationLoadContext loadContext, ConfigImportResult importResult) {
    // store the already mapped user roles
    moduleRoleMap.clear();
    // Keyed by role id so that users per role can be counted later; HashMultimap keeps each
    // user/role pair only once.
    Multimap<Long, Long> usersByUserRole = HashMultimap.create();
    for (Object[] row : crudManager.runSQLQuery("select users_id, userroles_id from {h-schema}wdp_user_userrole")) {
      // Values are converted through toString before parsing, so the numeric type the driver
      // returns for the columns does not matter.
      Long userId = Long.valueOf(row[0].toString());
      Long roleId = Long.valueOf(row[1].toString());
      usersByUserRole.put(roleId, userId);
    }

    for (UserRole userRole : entities) {
      // manually clearing the role and menu assignments of the imported roles
      userRole.getRoleAssignments().clear();
      userRole.getUserRoleMenuAssignment().clear();

      for (RoleAssignment roleAssignment : userRole.getRoleAssignments()) {
        if (roleAssignment.getModuleRole() != null) {
          roleAssignment.setModuleRole(EntityLoaderUtil.getAuditedEntity(ModuleRole.class, roleAssignment.getModuleRole().getId(), moduleRoleMap, crudManager));
        }
      }
    }
    saveEntities(entities, mec, loadContext);

    // Ids are collected after saveEntities, so they are the ids of the roles as saved.
    Set<Long> savedUserRoles = new HashSet<>();
    for (UserRole userRole : entities) {
      savedUserRoles.add(userRole.getId());
    }

    Set<Long> mappedUserRoles = usersByUserRole.keySet();
    // Sets.difference yields role ids that are linked to users but absent from this import.
    Set<Long> invalidUserRoles = Sets.difference(mappedUserRoles, savedUserRoles);
    if (!invalidUserRoles.isEmpty()) {
      StringBuilder messageAttr = new StringBuilder();
      // The first flag keeps a comma from being written before the first entry.
      boolean first = true;
      for (Long invalidUserRole : invalidUserRoles) {
        int noOfUsers = usersByUserRole.get(invalidUserRole).size();
        if (!first) {
          messageAttr.append(",");
        } else {
          first = false;
        }
        // For example, role 7 with 3 users and role 9 with 1 user produce "7(3),9(1)"; the entry
        // order follows the HashMultimap key set and is not fixed.
        messageAttr.append(invalidUserRole).append("(").append(noOfUsers).append(")");
      }
      importResult.getMessages().add(new UnivParameter("wdp/invalidUserUserRoleAssignment", new Object[] { messageAttr.toString() }));
    }
  }

  @Override
  public Class<UserRole> getEntityClass() {
    return UserRole.class;
  }

  @Override
  public int getPriority() {
    return 0;
  }
}
