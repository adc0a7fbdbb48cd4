/*
 * Declares the contract for reading and changing stored authorization data: rights, module roles,
 * user roles, role assignments and their conditions. Every save or delete takes a
 * MethodExecutionContext, while lookups take only the role, user, authorizable, module or entity
 * descriptor to filter by. Single-entity saves return an entity of the same type. clearUserCache
 * and clearCaches let callers drop cached data. The interface also inherits the Suggester
 * contract.
 */
package hu.pridatra.webdp.api.authorization;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.suggestion.Suggester;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.authorization.Authorizable;
import hu.pridatra.webdp.model.authorization.GrantedRight;
import hu.pridatra.webdp.model.authorization.ModuleRole;
import hu.pridatra.webdp.model.authorization.Right;
import hu.pridatra.webdp.model.authorization.RightType;
import hu.pridatra.webdp.model.authorization.RoleAssignment;
import hu.pridatra.webdp.model.authorization.RoleCondition;
import hu.pridatra.webdp.model.authorization.UserRole;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.user.User;

import java.util.Collection;
import java.util.List;

public interface UserAuthorizationDataManagerRemote extends Suggester {

	Right saveRight(Right right, MethodExecutionContext context);

	/**
	 * Batch form of saveRight; unlike the single-entity save, it returns nothing.
	 */
	void saveRights(Collection<Right> rights, MethodExecutionContext context);

	void deleteRight(Right right, MethodExecutionContext context);

	void deleteModuleRole(ModuleRole mr, MethodExecutionContext context);

	Collection<ModuleRole> getModuleRoles();

	RoleAssignment saveRoleAssignment(RoleAssignment roleAassignment, MethodExecutionContext context);

	void deleteRoleAssignment(RoleAssignment roleAassignment, MethodExecutionContext context);

	Collection<RoleAssignment> getRoleAssignmentsByUserRole(UserRole entry);

	/**
	 * Returns GrantedRight values for one user and target, unlike the neighbouring lookups, which
	 * return stored Right entities.
	 */
	Collection<GrantedRight> getRights(User user, Authorizable authorizable);

	Collection<Right> getRightsForAuthorizable(Authorizable authorizable);

	Collection<Right> getRightsForModuleRole(ModuleRole mr);

	Collection<Authorizable> getAllAuthorizable();

	Collection<Authorizable> getAllAuthorizableForBusinessEntity(
			BusinessEntityDescriptor bd);

	Collection<Right> getRightsForBusinessEntity(BusinessEntityDescriptor bd);

	UserRole saveUserRole(UserRole userRole, MethodExecutionContext context);

	void deleteUserRole(UserRole userRole, MethodExecutionContext context);

	Collection<ModuleRole> getModuleRolesForUserRole(UserRole ur);

	UserRole getUserRoleWithRoleAssignments(UserRole role);

	Collection<UserRole> getUserRoles();

	UserRole findUserRole(String roleName);

	Collection<RoleAssignment> getRoleAssignmentsByModuleRole(ModuleRole role);

	Collection<ModuleRole> getModuleRolesForModule(BusinessModuleEntity module);

	Collection<RoleCondition> getRoleConditionsByRoleAssignment(RoleAssignment roleAssignment);

	ModuleRole saveModuleRole(ModuleRole entry, MethodExecutionContext context);

	/**
	 * Scoped to one user; clearCaches below takes no argument.
	 */
	void clearUserCache(User user);

    void clearCaches();

	/**
	 * Looks rights up by four plain values (element id, authorizable class name, role and right
	 * type) instead of by entity objects.
	 */
	List<Right> getRightsByElementId(String elementId, String authorizableClass, String role, RightType rightType);
}
