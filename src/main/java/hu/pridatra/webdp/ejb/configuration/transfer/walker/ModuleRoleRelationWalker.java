/*
 * Gathers the rights, role assignments, user roles, menu assignments and role conditions belonging
 * to one module role. It uses the base helpers, so rule searches also get context items naming the
 * module role. Role assignments are fetched once, added as a list, and then iterated for their
 * dependents. Change detection checks six authorization tables and returns no further classes.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.walker;

import hu.pridatra.webdp.api.repository.Repository;
import hu.pridatra.webdp.ejb.configuration.transfer.CallType;
import hu.pridatra.webdp.model.authorization.ModuleRole;
import hu.pridatra.webdp.model.authorization.Right;
import hu.pridatra.webdp.model.authorization.RoleAssignment;
import hu.pridatra.webdp.model.authorization.RoleCondition;
import hu.pridatra.webdp.model.authorization.UserRole;
import hu.pridatra.webdp.model.authorization.UserRoleMenuAssignment;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class ModuleRoleRelationWalker extends EntityRelationWalker<ModuleRole> {

    public ModuleRoleRelationWalker(Repository r) {
        super(r);
    }

    public ModuleRoleRelationWalker(Repository r, CallType callType) {
        super(r, callType);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public Collection<Object> getRelatedEntities(ModuleRole moduleRole) {
        Collection<Object> relatedEntites = super.getRelatedEntities(moduleRole);

        // The raw casts let typed repository results pass as Collection<Object>. The module role
        // is the main entity for every item, including those reached through an assignment.
        addAllToResult(relatedEntites, (List) getRepository().getAllRightsForModuleRole(moduleRole), moduleRole);

        Collection<RoleAssignment> roleAssignments = getRepository().getRoleAssignmentsByModuleRole(moduleRole);
        addAllToResult(relatedEntites, (List) roleAssignments, moduleRole);
        // A user role shared by several assignments is added once per assignment. The base HashSet
        // keeps a single copy of equal objects.
        for (RoleAssignment ra : roleAssignments) {
            addToResult(relatedEntites, ra.getUserRole(), moduleRole);
            // Menu assignments are read from the user role itself, while role conditions come from
            // a repository query per assignment.
            addAllToResult(relatedEntites, (Collection) ra.getUserRole().getUserRoleMenuAssignment(), moduleRole);

            addAllToResult(
                    relatedEntites,
                    (List) getRepository().getRoleConditionsByRoleAssignment(ra), moduleRole);
        }

        return relatedEntites;
    }

    @Override
    protected Set<Class<?>> searchForModifiedEntity(Date activationTime,
                                                    Long configVersionRevNumber) throws EntityModifiedException {
        ConfigModifiedSearchHelper.moduleSpecificEntityModified(ModuleRole.class, activationTime, configVersionRevNumber);
        ConfigModifiedSearchHelper.nonVersionedBaseEntityModified(Right.class, activationTime, configVersionRevNumber);
        ConfigModifiedSearchHelper.nonVersionedBaseEntityModified(RoleAssignment.class, activationTime, configVersionRevNumber);
        ConfigModifiedSearchHelper.nonVersionedBaseEntityModified(UserRole.class, activationTime, configVersionRevNumber);
        ConfigModifiedSearchHelper.nonVersionedBaseEntityModified(UserRoleMenuAssignment.class, activationTime, configVersionRevNumber);
        // RoleCondition goes through the BaseEntity variant. Like every variant, it checks the
        // lastTime field and any newer audit revision.
        ConfigModifiedSearchHelper.baseEntityModified(RoleCondition.class, activationTime, configVersionRevNumber);
        return null;
    }
}
