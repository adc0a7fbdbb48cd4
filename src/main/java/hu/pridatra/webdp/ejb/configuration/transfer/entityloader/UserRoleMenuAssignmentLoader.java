/*
 * Imports menu assignments of user roles. Each assignment's menu item and user role, when present,
 * are replaced with entity-manager references built from their ids. The assignments are then
 * passed to the inherited saveEntities.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.BaseEntityLoader;
import hu.pridatra.webdp.model.MenuItem;
import hu.pridatra.webdp.model.authorization.ModuleRole;
import hu.pridatra.webdp.model.authorization.UserRole;
import hu.pridatra.webdp.model.authorization.UserRoleMenuAssignment;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJB;

public class UserRoleMenuAssignmentLoader extends BaseEntityLoader<UserRoleMenuAssignment> {

  @EJB
  UserManager userManager;

  private final Map<String, ModuleRole> moduleRoleMap = new HashMap<String, ModuleRole>();

  @Override
  public void doLoadEntities(Collection<UserRoleMenuAssignment> entities, MethodExecutionContext mec, ConfigurationLoadContext loadContext, ConfigImportResult importResult) {
    for (UserRoleMenuAssignment roleMenuAssignment : entities) {
      if (roleMenuAssignment.getMenuItem() != null) {
        // JPA getReference can return a proxy without reading the row, so a missing menu item or
        // role may only surface when the reference is used or flushed.
        roleMenuAssignment.setMenuItem(crudManager.getEntityManager().getReference(MenuItem.class, roleMenuAssignment.getMenuItem().getId()));
      }
      if (roleMenuAssignment.getUserRole() != null) {
        // Only the imported role's id is used; the replacement is a reference to the UserRole with
        // that id.
        roleMenuAssignment.setUserRole(crudManager.getEntityManager().getReference(UserRole.class, roleMenuAssignment.getUserRole().getId()));
      }
    }
    saveEntities(entities, mec, loadContext);
  }

  @Override
  public Class<UserRoleMenuAssignment> getEntityClass() {
    return UserRoleMenuAssignment.class;
  }

  @Override
  public int getPriority() {
    return 0;
  }

}
