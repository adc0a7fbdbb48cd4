/*
 * Stores and queries the authorization model: module roles that hold rights on elements, user
 * roles linked to module roles through role assignments, and the menu assignments of user roles.
 * Writes that change what a user may do end with clearCaches, which reloads the user caches and
 * clears the menu item cache under one shared lock. Permission checks go through getRights, which
 * walks the user's roles down to the rights that match an authorizable and groups them by right,
 * each with the assignments granting it. getAllAuthorizable builds the catalogue of authorizable
 * elements for each business entity from its state machines, the document state machines and the
 * workflow mode.
 */
package hu.pridatra.webdp.ejb.authorization;

import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import hu.pridatra.webdp.api.authorization.UserAuthorizationDataManager;
import hu.pridatra.webdp.api.authorization.UserAuthorizationDataManagerRemote;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.document.DocumentManager;
import hu.pridatra.webdp.api.humantask.HumanTaskManager;
import hu.pridatra.webdp.api.menu.MenuManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.suggestion.SearchInfo;
import hu.pridatra.webdp.api.suggestion.SearchUtils;
import hu.pridatra.webdp.api.suggestion.Suggestion;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.api.workflow.WorkflowUtils;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.authorization.AdditionalTransitionAccessAuthorizable;
import hu.pridatra.webdp.model.authorization.AuditLogCleanerAccessAuthorizable;
import hu.pridatra.webdp.model.authorization.Authorizable;
import hu.pridatra.webdp.model.authorization.BusinessEntityAccessAuthorizable;
import hu.pridatra.webdp.model.authorization.ConfigButtonAccessAuthorizable;
import hu.pridatra.webdp.model.authorization.EventStateMachineTransitionAccessAuthorizable;
import hu.pridatra.webdp.model.authorization.ExportAccessAuthorizable;
import hu.pridatra.webdp.model.authorization.GrantedRight;
import hu.pridatra.webdp.model.authorization.HistoryViewAccessAuthorizable;
import hu.pridatra.webdp.model.authorization.ModuleRole;
import hu.pridatra.webdp.model.authorization.OpenedTaskManagementAccessAuthorizable;
import hu.pridatra.webdp.model.authorization.Right;
import hu.pridatra.webdp.model.authorization.RightType;
import hu.pridatra.webdp.model.authorization.RoleAssignment;
import hu.pridatra.webdp.model.authorization.RoleCondition;
import hu.pridatra.webdp.model.authorization.TaskManagementAccessAuthorizable;
import hu.pridatra.webdp.model.authorization.TransitionAccessAuthorizable;
import hu.pridatra.webdp.model.authorization.UserRole;
import hu.pridatra.webdp.model.authorization.UserRoleMenuAssignment;
import hu.pridatra.webdp.model.authorization.UserTaskDueDateModificationAccessAuthorizable;
import hu.pridatra.webdp.model.authorization.UserTaskOwnerModificationAccessAuthorizable;
import hu.pridatra.webdp.model.authorization.UserTaskPriorityModificationAccessAuthorizable;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AbstractBaseEntity;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetTemplate;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineDecisionNode;
import hu.pridatra.webdp.model.statemachine.StateMachineInitialNode;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.StringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.persistence.Query;

/**
 * User authorization data manager implementation.
 */
@Stateless
@Local(UserAuthorizationDataManager.class)
@Remote(UserAuthorizationDataManagerRemote.class)
public class UserAuthorizationDataManagerBean extends AbstractManager implements UserAuthorizationDataManager {
    /**
     * Collaborating beans injected by the container; userManager supplies the user roles and the
     * user cache, and menuManager owns the menu item cache.
     */
    @EJB
    private BusinessEntityManager businessEntityManager;
    @EJB
    private StateMachineManager stateMachineManager;
    @EJB
    private MenuManager menuManager;
    @EJB
    private UserManager userManager;
    @EJB
    private HumanTaskManager humanTaskManag;
    @EJB
    private DocumentManager documentManager;

    /**
     * Static, so every pooled instance of this stateless bean shares it; it keeps cache reloads
     * and menu cache clearing from interleaving.
     */
    private static final Object MUTEX = new Object();

    /**
     * Each single save rebuilds the caches; saveRights stores many rights as one batch and
     * rebuilds the caches only once.
     */
    public Right saveRight(Right right, MethodExecutionContext executionContext) {
        right = save(right, executionContext);
        clearCaches();
        return right;
    }

    public void saveRights(Collection<Right> rights, MethodExecutionContext executionContext) {
        saveBatch(rights, executionContext);
        clearCaches();
    }

    public void deleteRight(Right right, MethodExecutionContext executionContext) {
        // The module role cascades to its rights: the right leaves its set too, else the flush
        // would persist it again.
        find(ModuleRole.class, right.getModuleRole().getId()).getRights().remove(right);
        delete(right, executionContext);
        clearCaches();
    }

    @Override
    public void clearCaches() {
        // The user cache reload and the menu cache clearing run together under the lock, so one
        // caller's clear cannot fall in the middle of another caller's reload.
        synchronized (MUTEX) {
            userManager.loadCaches();
            menuManager.clearMenuItemCache();
        }
    }

    @Override
    public void deleteModuleRole(final ModuleRole moduleRole, final MethodExecutionContext executionContext) {
        // Rights are fetched by query rather than from the role's collection, and each is deleted
        // before the role itself.
        final Collection<Right> rightsForModuleRole = getRightsForModuleRole(moduleRole);
        for (Right right : rightsForModuleRole) {
            delete(right, executionContext);
        }
        delete(moduleRole, executionContext);
        // Flushing writes the pending deletes before the cache reload that follows.
        getEntityManager().flush();
        clearCaches();
    }

    @Override
    public UserRole saveUserRole(UserRole userRole, MethodExecutionContext executionContext) {
        // The first save makes the role persistent before the assignments and menu assignments
        // that point at it are saved.
        userRole = save(userRole, executionContext);

        for (RoleAssignment roleAssignment : userRole.getRoleAssignments()) {
            // An assignment without an id is new; assignments that already have an id are not
            // saved here.
            if (roleAssignment.getId() == null) {
                saveRoleAssignment(roleAssignment, executionContext);
            }
        }

        // Stored menu assignments missing from the role's current set are deleted, so the
        // in-memory set replaces the stored one; contains relies on the assignments' equals.
        if (userRole.getId() != null) {
            final List<UserRoleMenuAssignment> registeredAssignments = runJPQLQuery("select userRoleMenu from UserRoleMenuAssignment userRoleMenu where userRoleMenu.userRole.id = ?1", UserRoleMenuAssignment.class, new Object[]{userRole.getId()});
            for (UserRoleMenuAssignment menuAssignment : registeredAssignments) {
                if (!userRole.getUserRoleMenuAssignment().contains(menuAssignment)) {
                    delete(menuAssignment, executionContext);
                }
            }
        }
        for (UserRoleMenuAssignment menuAssignment : userRole.getUserRoleMenuAssignment()) {
            if (menuAssignment.getId() == null) {
                save(menuAssignment, executionContext);
            }
        }
        // A user lists its roles by reference name; every cached user whose list contains this
        // role's reference name is added to the role's users, and the second save stores those
        // links.
        for (User user : userManager.getAllUsersFromCache()) {
            if (user.getUserRoles() != null && user.getUserRoles().contains(userRole.getReferenceName())) {
                userRole.getUsers().add(user);
            }
        }
        userRole = save(userRole, executionContext);
        clearCaches();
        return userRole;
    }

    @Override
    public void deleteUserRole(UserRole userRole, MethodExecutionContext executionContext) {
        delete(userRole, executionContext);
        // Removes this role's rows from the user to user role join table with native SQL after the
        // entity delete.
        getCrudManager().executeNativeSql("delete from {h-schema}wdp_user_userrole where userroles_id = " + userRole.getId());
        clearCaches();
    }

    /**
     * Does not clear the caches; saveUserRole calls it for new assignments and clears the caches
     * itself at the end.
     */
    public RoleAssignment saveRoleAssignment(RoleAssignment roleAssignment, MethodExecutionContext executionContext) {
        roleAssignment = save(roleAssignment, executionContext);
        return roleAssignment;
    }

    @Override
    public Collection<GrantedRight> getRights(User user, final Authorizable authorizable) {
        // Export access uses its own filter, which also requires the right to be marked
        // exportable; every other type matches on right type and element id alone.
        if (authorizable.getRightType() == RightType.ExportAccess) {
            return getRightsForExport(user, authorizable);
        } else {
            return getRightsForAuthorizable(user, authorizable);
        }
    }

    private Collection<GrantedRight> getRightsForExport(User user, final Authorizable authorizable) {
        return getRightsWithPredicate(user, new Predicate<Right>() {
            @Override
            public boolean apply(Right right) {
                return right.getRightType().equals(authorizable.getRightType())
                        && right.getExportable() && right.getElementId().equals(authorizable.getAuthorizationElementId());
            }
        });
    }

    private Collection<GrantedRight> getRightsForAuthorizable(User user, final Authorizable authorizable) {
        return getRightsWithPredicate(user, new Predicate<Right>() {
            @Override
            public boolean apply(Right right) {
                return right.getRightType().equals(authorizable.getRightType())
                        && right.getElementId().equals(authorizable.getAuthorizationElementId());
            }
        });
    }

    private Collection<GrantedRight> getRightsWithPredicate(User user, Predicate<Right> predicate) {
        // Keys are rights and values are the role assignments through which the user holds them; a
        // HashMultimap stores each pair once. Example: one right reached through assignments A and
        // B yields a single GrantedRight that lists A and B.
        Multimap<Right, RoleAssignment> rightsMap = HashMultimap.create();

        for (UserRole role : userManager.getUserRoles(user.getId())) {
            for (RoleAssignment assignment : role.getRoleAssignments()) {
                for (Right right : assignment.getModuleRole().getRights()) {
                    if (predicate.apply(right)) {
                        rightsMap.put(right, assignment);
                    }
                }
            }
        }

        Collection<GrantedRight> ret = Lists.newArrayList();
        for (Right right : rightsMap.keySet()) {
            ret.add(new GrantedRight(right, Lists.newArrayList(rightsMap.get(right))));
        }

        return ret;
    }

    /**
     * Queries the database directly, unlike getRights, which works from the user roles that
     * userManager returns.
     */
    public Collection<Right> getRightsForAuthorizable(Authorizable authorizable) {
        return runJPQLQuery("select r from Right r where r.elementId = ?1 and r.rightType=?2", Right.class, new Object[]{authorizable.getAuthorizationElementId(), authorizable.getRightType()});
    }

    @Override
    public Collection<Right> getRightsForModuleRole(ModuleRole moduleRole) {
        return runJPQLQuery("select r from Right r where r.moduleRole = ?1", Right.class, new Object[]{moduleRole});
    }

    public Collection<Authorizable> getAllAuthorizable() {
        Collection<Authorizable> authorizables = Lists.newArrayList();
        for (BusinessEntityDescriptor businessEntityDescriptor : businessEntityManager.getAllBusinessEntity()) {
            authorizables.addAll(getAllAuthorizableForBusinessEntity(businessEntityDescriptor));
        }
        // Per entity, ConfigButtonAccessAuthorizable is added only for wdp/BusinessModuleEntity;
        // if no descriptor produced one, one is appended here, so the catalogue always contains
        // one.
        if (authorizables.stream().noneMatch(a -> a instanceof ConfigButtonAccessAuthorizable)) {
            authorizables.add(new ConfigButtonAccessAuthorizable());
        }
        return authorizables;
    }

    public Collection<Authorizable> getAllAuthorizableForBusinessEntity(BusinessEntityDescriptor businessEntityDescriptor) {
        Assert.notNull(businessEntityDescriptor);

        Collection<Authorizable> authorizables = Lists.newArrayList();
        // The main state machine is looked up with a null second argument; without it the entity
        // gets no access, export, history, transition or event transition rights.
        final StateMachine mainStateMachine = stateMachineManager.getStateMachine(businessEntityDescriptor, null);
        if (mainStateMachine != null) {
            authorizables.add(new BusinessEntityAccessAuthorizable(businessEntityDescriptor.getId()));
            authorizables.add(new ExportAccessAuthorizable(businessEntityDescriptor.getId()));
            authorizables.add(new HistoryViewAccessAuthorizable(businessEntityDescriptor.getId()));
            for (StateMachineTransition transition : mainStateMachine.getAllTransitions()) {
                if (!isTechnicalTransition(transition)) {
                    // Transition rights are keyed as descriptor id, a slash and the transition id;
                    // for example, transition t1 of entity m/Order gives m/Order/t1.
                    TransitionAccessAuthorizable ta = new TransitionAccessAuthorizable(
                            businessEntityDescriptor.getId() + "/" + transition.getId());
                    authorizables.add(ta);
                }
            }

            // Each non-main state machine of the entity adds one event right per transition, keyed
            // by that machine's entity id, the descriptor id and the transition id.
            Set<StateMachine> allStateMachine = stateMachineManager.getStateMachines(businessEntityDescriptor.getId());
            for (StateMachine stateMachine : allStateMachine) {
                if (!stateMachine.isMain()) {
                    for (StateMachineTransition transition : stateMachine.getAllTransitions()) {
                        if (!stateMachine.isMain()) {
                            EventStateMachineTransitionAccessAuthorizable ta = new EventStateMachineTransitionAccessAuthorizable(
                                    stateMachine.getStatMachineEntityId(),
                                    businessEntityDescriptor.getId(), transition.getId());
                            authorizables.add(ta);
                        }
                    }
                }
            }
        }

        // Each document descriptor that has a state machine adds one right per document transition
        // for this entity; for example, three document types with four transitions each add twelve
        // authorizables.
        if (canHaveAdditionalRights(businessEntityDescriptor)) {
            for (String documentDescriptorId : documentManager.getAllDocumentEntityDescriptorIds()) {
                final StateMachine documentStateMachine = stateMachineManager.getStateMachine(documentDescriptorId,
                        null);
                if (documentStateMachine != null) {
                    for (StateMachineTransition documentTransition : documentStateMachine.getAllTransitions()) {
                        AdditionalTransitionAccessAuthorizable accessAuthorizable = new AdditionalTransitionAccessAuthorizable(
                                businessEntityDescriptor.getId(), documentDescriptorId,
                                documentTransition.getId());
                        authorizables.add(accessAuthorizable);
                    }
                }
            }
        }

        if ("wdp/BusinessModuleEntity".equals(businessEntityDescriptor.getId())) {
            ConfigButtonAccessAuthorizable configButtonAccessAuthorizable = new ConfigButtonAccessAuthorizable();
            authorizables.add(configButtonAccessAuthorizable);
        }

        // The right carries the workflow type reported by the human task manager. The opened-task
        // variant needs wdp/WebDPUserTask, which qualifies only under an external workflow, so
        // that variant appears only in that mode.
        if (hasTaskManagementAuthorizable(businessEntityDescriptor)) {
            TaskManagementAccessAuthorizable taskManagementAccess = new TaskManagementAccessAuthorizable(
                    humanTaskManag.getWorkflowType());
            authorizables.add(taskManagementAccess);
            if ("wdp/WebDPUserTask".equals(businessEntityDescriptor.getId())) {
                OpenedTaskManagementAccessAuthorizable openedTaskManagementAccess = new OpenedTaskManagementAccessAuthorizable();
                authorizables.add(openedTaskManagementAccess);
            }
        }

        if (WorkflowUtils.isExternalWorkflow()) {
            // Under an external workflow, every entity outside the wdp module gets owner, due date
            // and priority modification rights for its user tasks.
            if (!"wdp".equals(businessEntityDescriptor.getBusinessModuleEntity().getId())) {
                authorizables.add(new UserTaskOwnerModificationAccessAuthorizable(businessEntityDescriptor.getId()));
                authorizables.add(new UserTaskDueDateModificationAccessAuthorizable(businessEntityDescriptor.getId()));
                authorizables.add(new UserTaskPriorityModificationAccessAuthorizable(businessEntityDescriptor.getId()));
            }
        }

        if ("wdp/AuditLog".equals(businessEntityDescriptor.getId())) {
            AuditLogCleanerAccessAuthorizable auditLogCleanerAccessAuthorizable = new AuditLogCleanerAccessAuthorizable();
            authorizables.add(auditLogCleanerAccessAuthorizable);
        }

        return authorizables;
    }

    /**
     * Modules wdpreport and wdprate never qualify, and any other module except wdp does. A wdp
     * entity qualifies only when its root parent descriptor is the SpreadsheetTemplate descriptor.
     * Example: an entity of module sales gives true, and a wdp entity under any other root gives
     * false.
     */
    private boolean canHaveAdditionalRights(BusinessEntityDescriptor businessEntityDescriptor) {
        boolean canHaveAdditionalRights = false;
        String moduleId = businessEntityDescriptor.getBusinessModuleEntity().getId();
        // report modulon sose kell jogot adni!
        if (!"wdpreport".equals(moduleId) && !"wdprate".equals(moduleId)) {
            canHaveAdditionalRights = !"wdp".equals(moduleId);
            if (canHaveAdditionalRights == false) {
                BusinessEntityDescriptor rootParentEntityDescr = businessEntityManager
                        .getRootParent(businessEntityDescriptor);
                final BusinessEntityDescriptor spreadsheetTemplateEntityDescr = businessEntityManager
                        .getBusinessEntity(SpreadsheetTemplate.class);
                canHaveAdditionalRights = spreadsheetTemplateEntityDescr.getId()
                        .equals(rootParentEntityDescr.getId());
            }
        }
        return canHaveAdditionalRights;
    }

    /**
     * Transitions that start at a decision node, or at an initial node nested in a parent state,
     * are left out of the transition rights catalogue.
     */
    private boolean isTechnicalTransition(StateMachineTransition tr) {
        boolean fromDecisionNode = tr.getStartNode() instanceof StateMachineDecisionNode;
        boolean toDecisionNode = tr.getFinalNode() instanceof StateMachineDecisionNode;
        boolean compositeInitial = tr.getStartNode() instanceof StateMachineInitialNode
                && tr.getStartNode().getParentState() != null;

        return fromDecisionNode || fromDecisionNode && toDecisionNode || compositeInitial;
    }

    /**
     * The entity that carries the task management right depends on the workflow mode:
     * wdp/WebDPUserTask under an external workflow, wdp/HumanTaskInstance under the other mode
     * checked, and none otherwise.
     */
    private boolean hasTaskManagementAuthorizable(BusinessEntityDescriptor businessEntityDescriptor) {
        if (WorkflowUtils.isExternalWorkflow()) {
            return "wdp/WebDPUserTask".equals(businessEntityDescriptor.getId());
        } else if (WorkflowUtils.isPridatraWorkflow()) {
            return "wdp/HumanTaskInstance".equals(businessEntityDescriptor.getId());
        }
        return false;
    }

    public Collection<Right> getRightsForBusinessEntity(BusinessEntityDescriptor businessEntityDescriptor) {
        Assert.notNull(businessEntityDescriptor);
        // Matches on parentEntityDescriptorId, so it returns every right attached to the entity
        // rather than the rights of a single element.
        return runJPQLQuery("select r from Right r where r.parentEntityDescriptorId = ?1", Right.class, new Object[]{businessEntityDescriptor.getId()});
    }

    public Collection<ModuleRole> getModuleRoles() {
        return findAll(ModuleRole.class);
    }
    private Collection<ModuleRole> getAllModuleRoles() {
        // The inner fetch join drops module roles that have no rights, and a role can come back
        // once per right.
        return runJPQLQuery("select r from ModuleRole r join fetch r.rights mr ", ModuleRole.class, new Object[0]);
    }

    @Override
    public Collection<ModuleRole> getModuleRolesForModule(BusinessModuleEntity businessModuleEntity) {
        // The left fetch join keeps roles that have no rights and loads the rights in the same
        // query; a role can appear once per right.
        return runJPQLQuery("select r from ModuleRole r left join fetch r.rights mr where r.module = ?1", ModuleRole.class, new Object[]{businessModuleEntity});
    }

    public void deleteRoleAssignment(RoleAssignment roleAssignment, MethodExecutionContext executionContext) {
        // The user role cascades to its assignments: the assignment leaves its set too, else the
        // flush would persist it again.
        find(UserRole.class, roleAssignment.getUserRole().getId()).getRoleAssignments().remove(roleAssignment);
        delete(roleAssignment, executionContext);
    }

    public Collection<RoleAssignment> getRoleAssignmentsByUserRole(UserRole userRole) {
        // The left fetch join loads each assignment's conditions in the same query, and it keeps
        // assignments that have no conditions.
        return runJPQLQuery("select ra from RoleAssignment ra left join fetch ra.roleConditions where ra.userRole = ?1", RoleAssignment.class, new Object[]{userRole});
    }

    @Override
    public Collection<RoleAssignment> getRoleAssignmentsByModuleRole(ModuleRole moduleRole) {
        return runJPQLQuery("select ra from RoleAssignment ra where ra.moduleRole = ?1", RoleAssignment.class, new Object[]{moduleRole});
    }

    @Override
    public Collection<RoleCondition> getRoleConditionsByRoleAssignment(RoleAssignment roleAssignment) {
        return runJPQLQuery("select rc from RoleCondition rc where rc.roleAssignment = ?1", RoleCondition.class, new Object[]{roleAssignment});
    }

    public UserRole getUserRoleWithRoleAssignments(UserRole userRole) {
        // Loads the assignments and their conditions in one query; rows repeat per assignment and
        // condition, and get(0) takes the first. An id with no stored role makes get(0) throw
        // instead of returning null.
        return runJPQLQuery("select ur from UserRole ur left join fetch ur.roleAssignments ra left join fetch ra.roleConditions where ur.id = ?1",
                    UserRole.class, new Object[]{userRole.getId()}
            ).get(0);

    }


    public Collection<ModuleRole> getModuleRolesForUserRole(UserRole userRole) {
        Collection<ModuleRole> moduleRoles = Lists.newArrayList();
        // A null role gives an empty list; otherwise module roles follow the assignment order, and
        // a module role reached by two assignments appears twice.
        if (userRole == null) {
            return moduleRoles;
        }
        for (RoleAssignment roleAssignment : userRole.getRoleAssignments()) {
            moduleRoles.add(roleAssignment.getModuleRole());
        }
        return moduleRoles;
    }

    /**
     * Getter
     *
     * @return All user roles
     */
    public Collection<UserRole> getUserRoles() {
        // Fetch-joins the users, so a role appears once per user it has.
        return runJPQLQuery("select ur from UserRole ur left join fetch ur.users u ", UserRole.class, new Object[0]);
    }

    @Override
    public UserRole findUserRole(String referenceName) {
        // Looks up one user role by its unique reference name.
        return runJPQLQueryWithSingleResult("select ur from UserRole ur where ur.referenceName = ?1", UserRole.class, new Object[]{referenceName});
    }

    @Override
    public ModuleRole saveModuleRole(ModuleRole moduleRole, MethodExecutionContext executionContext) {
        Assert.notNull(moduleRole, "moduleRole must be not null!");

        // Saves through the crud manager directly, then reconciles the stored rights with the
        // in-memory rights set.
        getCrudManager().save(moduleRole, executionContext);

        List<Right> rights = getCrudManager().runJPQLQuery("select r from Right r where r.moduleRole = ?1", Right.class, new Object[]{moduleRole});
        // Ids of stored rights no longer in the role's rights set, compared by equals.
        List<Long> rightIdsToDelete = rights.stream().filter(r -> !moduleRole.getRights().contains(r)).map(AbstractBaseEntity::getId).collect(Collectors.toList());

        // Ids are deleted in chunks of at most 900 per native statement. Example: 2000 ids give
        // the ranges 0 to 900, 900 to 1800 and 1800 to 2000; at i = 2700 the start passes the last
        // index and the loop stops. With no ids, start 0 already exceeds -1, so no statement runs.
        final int offset = 900;
        for (int i = 0; i < rightIdsToDelete.size() + offset; i+=offset) {
            int start = i;
            int end = i + offset;

            if (start > rightIdsToDelete.size() - 1) {
                break;
            }
            if (end > rightIdsToDelete.size()) {
                end = rightIdsToDelete.size();
            }

            final Query deleteQuery = getEntityManager().createNativeQuery("delete from {h-schema}WDP_RIGHT where id in ?1");
            // The sublist is bound as one collection parameter, so a single statement covers the
            // whole chunk.
            deleteQuery.setParameter(1, rightIdsToDelete.subList(start, end));
            deleteQuery.executeUpdate();
        }

        clearCaches();
        return moduleRole;
    }

    public List<Right> getRightsByElementId(String loginName, String elementId, String businessEntityDescriptorId, RightType rightType) {
        Assert.hasText(loginName, "loginName is null or has zero length!");
        // The join chain from right through module role, role assignment and user role to user
        // ties each right to the login names that hold it. Each filter below is added only for a
        // non-empty id or a non-null type, so a login name alone returns all of that user's
        // rights.
        StringBuilder jpql = new StringBuilder("select r from Right r left join r.moduleRole mr left join mr.roleAssignments ra left join ra.userRole ur left join ur.users u where u.loginName = :loginName" );
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("loginName", loginName);
        if (StringUtils.isNotEmpty(elementId)) {
            jpql.append(" and r.elementId = :elementId");
            parameters.put("elementId", elementId);
        }

        if (StringUtils.isNotEmpty(businessEntityDescriptorId)) {
            jpql.append(" and r.parentEntityDescriptorId = :descriptorId");
            parameters.put("descriptorId", businessEntityDescriptorId);
        }

        if (rightType != null) {
            jpql.append(" and r.rightType = :rightType");
            parameters.put("rightType", rightType);
        }
        return runJPQLQuery(jpql.toString(), Right.class, parameters);
    }

    @Override
    public void clearUserCache(User user) {
        // Clears only this login's menu item cache; unlike clearCaches, it does not reload the
        // user caches.
        menuManager.clearMenuItemCache(user.getLoginName());
    }

    @Override
    public Iterable<Suggestion> suggest(SearchInfo info) {
        Iterable<Suggestion> moduleRoles = SearchUtils.convertBusinessEntitiesToSuggestions(getModuleRoles(), info);
        Iterable<Suggestion> userRoles = SearchUtils.convertBusinessEntitiesToSuggestions(getUserRoles(), info);
        // Module role suggestions come before user role suggestions; concat joins the two as a
        // view without copying them.
        return Iterables.concat(moduleRoles, userRoles);
    }
}
