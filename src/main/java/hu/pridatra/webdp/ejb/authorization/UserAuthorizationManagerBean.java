/*
 * Decides whether a user may work with entity types, single entity instances and state machine
 * transitions, all gated by the "authorization_enabled" application property; when that property
 * is off, every check grants access. authorize loads the user's granted rights for an Authorizable
 * into AuthorizationData, and the other methods build on it: hasRight tests it,
 * getFilterExpression takes the per-entity filter from it, and authorizeBusinessEntity checks one
 * instance first against that filter and then against logical business-method rules. The filter is
 * turned into an MVEL rule, and if that fails, rules with the "_mvel" suffix are used as a
 * fallback. hasRights runs many checks in one call and reuses AuthorizationData per entity
 * descriptor.
 */
package hu.pridatra.webdp.ejb.authorization;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.authorization.AuthParameters;
import hu.pridatra.webdp.api.authorization.AuthorizationData;
import hu.pridatra.webdp.api.authorization.UserAuthorizationDataManager;
import hu.pridatra.webdp.api.authorization.UserAuthorizationManager;
import hu.pridatra.webdp.api.authorization.UserAuthorizationManagerRemote;
import hu.pridatra.webdp.api.authorization.exception.IncompatibleAuthorizationRuleException;
import hu.pridatra.webdp.api.authorization.exception.UnauthorizedAccessException;
import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.authorization.filter.expression.ExpressionUtils;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.ruledata.RuleDataManager;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethodManager;
import hu.pridatra.webdp.ejb.authorization.filter.expression.visitor.AuthorizationRuleVisitor;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.authorization.Authorizable;
import hu.pridatra.webdp.model.authorization.BusinessEntityAccessAuthorizable;
import hu.pridatra.webdp.model.authorization.EventStateMachineTransitionAccessAuthorizable;
import hu.pridatra.webdp.model.authorization.GrantedRight;
import hu.pridatra.webdp.model.authorization.Right;
import hu.pridatra.webdp.model.authorization.RightType;
import hu.pridatra.webdp.model.authorization.TransitionAccessAuthorizable;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.RuleType;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authorizes users, provides
 * <ul>
 * <li> filtering to CRUD operations
 * <li> authorization for different activities via rules executor
 * </ul>
 *
 */
@Stateless
@Local(UserAuthorizationManager.class)
@Remote(UserAuthorizationManagerRemote.class)
public class UserAuthorizationManagerBean extends AbstractManager implements UserAuthorizationManager {

    private static final Logger logger = LoggerFactory.getLogger(UserAuthorizationManagerBean.class);

    /**
     * Container-injected collaborators; the bean is stateless, so these references are the only
     * per-instance fields declared here.
     */
    @EJB
    UserAuthorizationDataManager userAuthorizationDataManager;
    @EJB
    WebdpBusinessMethodManager businessMethodManager;
    @EJB
    RuleExecutor ruleExecutor;
    @EJB
    RuleDataManager ruleDataManager;
    @EJB
    BusinessEntityManager businessEntityManager;
    @EJB
    UserManager userManager;
    @EJB
    StateMachineManager stateMachineManager;


    /**
     * {@inheritDoc}
     */
    @Override
    public AuthorizationData authorize(final Long userId, final Authorizable authorizable) {

        // userId is required even when authorization is disabled, so a null id fails here before
        // the property is read.
        Assert.notNull(userId, "userId must be not null");

        final User user = userManager.findUserById(userId);

        final AuthorizationData ret;
        if (isAuthorizationEnabled()) {
            // Inactive users shall always receive this error
            if (isInactiveUser(user)) {
                // A user id that finds no user also counts as inactive, so unknown ids get this
                // error instead of a null result.
                throw new BaseException("Inactive user", "wdp/inactiveUserError");
            }

            // The authorizable is only required when authorization is enabled; the disabled branch
            // accepts null.
            Assert.notNull(authorizable);

            final Collection<GrantedRight> userRights = userAuthorizationDataManager.getRights(user, authorizable);
            if (userRights.isEmpty()) {
                // Returning null rather than empty data is how callers learn that no rights exist;
                // hasRight, getFilterExpression and both authorizeBusinessEntity paths treat null
                // as denial or as "nothing to filter".
                return null;
            }
            ret = new AuthorizationData(userId, authorizable, userRights);
        } else {
            // With authorization disabled, the data carries no rights, but callers check the
            // property themselves before relying on it.
            ret = new AuthorizationData(userId, authorizable, Collections.<GrantedRight>emptyList());
        }

        return ret;
    }

    /**
     * A missing user is treated as inactive, and a null active flag is treated as active.
     */
    private boolean isInactiveUser(User user) {
        return user == null || user.getActive() == Boolean.FALSE; // must check false, because null means true!!!
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void authorizeBusinessEntity(final AuthorizationData authorizationData, final BusinessEntityHolder businessEntity, WebdpRule.RuleFiringContext ruleFiringContext) {

        // Access is only ever refused by throwing UnauthorizedAccessException; when authorization
        // is off, the data is null or without rights, or there is no entity, the method returns
        // without any check.
        if (isAuthorizationEnabled() && authorizationData != null && authorizationData.hasRight() && businessEntity != null) {

            // The filter is chosen by the instance's entity descriptor; a null filter skips the
            // filter stage and goes straight to the business-method rules.
            final Expression filter = authorizationData.getFilter(businessEntityManager.getBusinessEntity(businessEntity));

            final User user = userManager.findUserById(authorizationData.getUserId());

            if (filter != null) {
                Object result = null;
                try {
                    result = evaluateFilterExpression(filter, businessEntity, user, ruleFiringContext);
                } catch (Exception e) {
                    try {
                        // If the translated filter cannot be evaluated for any reason, the
                        // authorization rules behind the granted rights are retried through their
                        // "_mvel" fallback rules.
                        result = evaluateFallbackRuleExpressions(authorizationData.getAuthorizationRuleIds(), businessEntity, ruleFiringContext);
                    } catch (IncompatibleAuthorizationRuleException ruleException) {
                        // An incompatible-rule error from the fallback is passed on unchanged; any
                        // other fallback failure is wrapped, with the first failure attached as
                        // suppressed.
                        throw ruleException;
                    } catch (Exception exception) {
                        exception.addSuppressed(e);
                        logger.error("Could not evaluate the expression: " + filter, exception);
                        throw new BaseException("Could not evaluate the expression: " + filter, exception);
                    }
                }
                // A non-Boolean result, including null, is a configuration error rather than a
                // denial, so it raises BaseException.
                if (!(result instanceof Boolean)) {
                    throw new BaseException("The following expression must return a Boolean value: " + filter);
                }

                if (!((Boolean)result)) {
                    throw new UnauthorizedAccessException(user, new BusinessEntityAccessAuthorizable(businessEntity.getBusinessEntityDescriptorId()));
                }
            }

            // Second stage: the logical rules attached to the business methods of the granted
            // rights for this entity.
            final Set<RuleEntity> businessMethodRules = authorizationData.getBusinessMethodRules(businessEntityManager.getBusinessEntity(businessEntity));

            // With no business-method rules there is nothing further to check, and the method ends
            // after the filter stage.
            boolean existsRightWithoutAuthorizationRule = CollectionUtils.isEmpty(businessMethodRules);
            if (!existsRightWithoutAuthorizationRule) {
                for (GrantedRight grantedRight : authorizationData.getGrantedRights()) {
                    final Right right = grantedRight.getRight();
                    // A right skips the loop only if it is a data-access right or carries its own
                    // authorization rule; any other right grants access unconditionally. For
                    // example, rights {data access, plain right without rule} set the flag to
                    // true, and no rule is fired.
                    if (right.getRightType() == RightType.BusinessEntityDataAccess ||
                            right.getAuthorizationRule() != null) {
                        //for later rule execution, we continue (looking for findAll right...)
                    } else {
                        existsRightWithoutAuthorizationRule = true;
                        break;

                    }
                }
            }

            // The rules are OR-ed: the first LOGICAL rule that returns true grants access. Rules
            // of any other type are skipped, so a set with no LOGICAL rule ends in denial.
            if (!existsRightWithoutAuthorizationRule && CollectionUtils.isNotEmpty(businessMethodRules)) {
                boolean stateMachineTransitionIsEnabled = false;
                for (RuleEntity businessMethodRuleEntity : businessMethodRules) {
                    if (RuleType.LOGICAL.equals(businessMethodRuleEntity.getType())) {
                        Object result = null;
                        try {
                            // When the caller gave no firing context, one is built from the user's
                            // id.
                            result = ruleExecutor.fireRule(businessMethodRuleEntity.getReferenceName(), businessEntity, ruleFiringContext == null ? new RuleFiringContextImpl(user.getId()) : ruleFiringContext);
                        } catch (Exception e) {
                            // The failure is only logged; result stays null, so the check below
                            // raises BaseException instead of denying access.
                            logger.error("Could not evaluate the rule: " + businessMethodRuleEntity.getId(), e);
                        }
                        if (!(result instanceof Boolean)) {
                            throw new BaseException("The following rule must return a Boolean value: " + businessMethodRuleEntity.getId());
                        }

                        stateMachineTransitionIsEnabled = (Boolean)result;
                        if (stateMachineTransitionIsEnabled) {
                            return; //at least one rule returned true
                        }
                    }
                }
                // Reached only when no LOGICAL rule returned true.
                if (!stateMachineTransitionIsEnabled) {
                    throw new UnauthorizedAccessException(user, new BusinessEntityAccessAuthorizable(businessEntity.getBusinessEntityDescriptorId()));
                }
            }
        }
    }

    /**
     * Loads the instance through the JPA EntityManager using the descriptor's Java class, then
     * authorizes the user for the given authorizable. When authorize yields null, access is
     * refused before any rule runs; otherwise checking goes on in the overload above.
     */
    @Override
    public void authorizeBusinessEntity(Authorizable authorizable, Long userId, Serializable entityId, String businessEntityDescriptorId, WebdpRule.RuleFiringContext ruleFiringContext) {
        BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
        BusinessEntityHolder businessEntity = (BusinessEntityHolder)getCrudManager().getEntityManager().find(businessEntityDescriptor.getJavaClass(), entityId);
        AuthorizationData authorizationData = authorize(userId, authorizable);
        if (authorizationData == null) {
            User user = userManager.findUserById(userId);
            throw new UnauthorizedAccessException(user, authorizable);
        }
        authorizeBusinessEntity(authorizationData, businessEntity, ruleFiringContext);
    }

    /**
     * The visitor turns the filter tree into MVEL text and gathers the ids of the authorization
     * rules it came from. Those ids, joined with commas, become the id of a temporary rule that is
     * not saved.
     */
    private Object evaluateFilterExpression(Expression filter, BusinessEntityHolder businessEntity, User user, WebdpRule.RuleFiringContext ruleFiringContext) {
        AuthorizationRuleVisitor authorizationRuleVisitor = new AuthorizationRuleVisitor();
        filter.accept(authorizationRuleVisitor);
        String mvelExpression = authorizationRuleVisitor.getMvelExpression();

        RuleEntity ruleEntity = new RuleEntity();
        ruleEntity.setId(Joiner.on(",").join(authorizationRuleVisitor.getAuthorizationRuleIds()));
        ruleEntity.setRuleContent(mvelExpression);
        ruleEntity.setMvel(true);
        ruleEntity.setType(RuleType.AUTHORIZATION);
        // An empty or blank expression marks the rule as not runnable.
        ruleEntity.setRunnable(ruleEntity.getRuleContent() != null && !ruleEntity.getRuleContent().trim().isEmpty());
        // The parent entity is taken from the instance's own descriptor, not from the filter.
        ruleEntity.setParentBusinessEntity(businessEntityManager.getBusinessEntityById(businessEntity.getBusinessEntityDescriptorId()));

        // The user's attributes are passed to the rule as parameters through ExpressionUtils.
        return ruleExecutor.fireAuthorizationRule(ruleEntity, businessEntity, ExpressionUtils.getUserAuthorizationEntityParameters(user), ruleFiringContext);
    }


    /**
     * Looks up the rule with id + "_mvel" for each id. The first LOGICAL one that returns TRUE
     * grants access at once. Ids whose fallback is missing or not LOGICAL are collected, and if
     * none granted access they are reported together. Example: {a, b} where a_mvel returns false
     * and b_mvel is missing ends in an exception naming "b". An empty id set returns false.
     */
    private boolean evaluateFallbackRuleExpressions(Set<String> authorizationRuleIds, BusinessEntityHolder businessEntity, WebdpRule.RuleFiringContext ruleFiringContext) {
        Set<String> notRunnableRuleIds = Sets.newHashSet();
        for (String authorizationRuleId : authorizationRuleIds) {
            RuleEntity fallbackAuthorizationRule = ruleDataManager.findById(authorizationRuleId + "_mvel");
            if (fallbackAuthorizationRule != null && fallbackAuthorizationRule.getType() == RuleType.LOGICAL) {
                Boolean result = (Boolean) ruleExecutor.fireDynamicRule(fallbackAuthorizationRule, businessEntity, null, ruleFiringContext);

                if (Boolean.TRUE.equals(result)) {
                    return result;
                }
            } else {
                notRunnableRuleIds.add(authorizationRuleId);
            }
        }
        if (notRunnableRuleIds.size() > 0) {
            // This exception only comes up when no fallback rule returned true.
            throw new IncompatibleAuthorizationRuleException(Joiner.on(",").join(notRunnableRuleIds));
        }
        return false;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAuthorizationEnabled() {
        // The property is read on every call, so a change takes effect without a restart of this
        // bean. A missing property counts as "false", and Boolean.valueOf is true only for "true"
        // in any letter case.
        return Boolean.valueOf(ApplicationProperties.getProperty("authorization_enabled", "false"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasRight(final Long userId, final Authorizable authorizable) {
        // If authorization is disabled, then we return true
        if (isAuthorizationEnabled()) {
            final AuthorizationData authorizationData = authorize(userId, authorizable);
            // Requires both granted data and at least one right within it.
            return authorizationData != null && authorizationData.hasRight();
        } else {
            return true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasRightToEntityAndInitialTransition(final Long userId, final String businessEntityDescriptorId) {
        // Grants access only when the user can access the entity type and also its state machine's
        // initial transition, which is the right needed to create an instance.
        if (isAuthorizationEnabled()) {
            if (hasRight(userId, new BusinessEntityAccessAuthorizable(businessEntityDescriptorId))) {
                // check the access right of the initial transition,
                // separately for main and non-main state machines
                StateMachine stateMachine = stateMachineManager.getStateMachine(businessEntityDescriptorId, null);

                Authorizable transitionAuthorizable = null;
                // Main state machines name the transition as descriptor id + "/" + transition id,
                // for example "d/t". Other state machines use a separate authorizable that holds
                // the state machine entity id as well.
                if (stateMachine.isMain()) {
                    // Both branches fail with an assertion when the initial node has no outgoing
                    // transitions.
                    Assert.isTrue(!stateMachine.getInitialNode().getTransitions().isEmpty(), "Initial transition is missing in main state machine of entity " + businessEntityDescriptorId);
                    transitionAuthorizable =
                        new TransitionAccessAuthorizable(businessEntityDescriptorId + "/" + stateMachine.getInitialTransition().getId());
                } else {
                    Assert.isTrue(!stateMachine.getInitialNode().getTransitions().isEmpty(), "Initial transition is missing in state machine " + stateMachine.getStatMachineEntityId());
                    transitionAuthorizable = new EventStateMachineTransitionAccessAuthorizable(stateMachine.getStatMachineEntityId(), businessEntityDescriptorId, stateMachine.getInitialTransition().getId());
                }
                if (hasRight(userId, transitionAuthorizable)) {
                    return true;
                }
            }
        } else {
            // Ha az authorizálás nincs bekapcsolva, akkor true-val térünk vissza
            return true;
        }
        // Reached when either the entity right or the initial transition right is missing.
        return false;
    }

    /**
     * Admin rights mean access to the "wdp/BusinessModuleEntity" descriptor.
     */
    public boolean hasAdminRight(final Long userId) {
        // If authorization is disabled, then we return true
        if (isAuthorizationEnabled()) {
            return hasRight(userId, new BusinessEntityAccessAuthorizable("wdp/BusinessModuleEntity"));
        } else {
            return true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Expression getFilterExpression(final Long userId, final Authorizable authorizable, final String businessEntityDescriptorId) {

        final AuthorizationData authorizationData = authorize(userId, authorizable);

        if (authorizationData == null) {
            // No rights mean no filter; the caller cannot tell this null apart from "rights
            // without a filter".
            return null;
        }

        BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);

        return authorizationData.getFilter(businessEntityDescriptor);
    }

    /**
     * Returns one entry per parameter set. Each is checked in stages: entity-type right, then the
     * instance if an entity id is given, then a transition if a transition id is given. Each stage
     * runs only while the previous stages allowed access.
     */
    public Map<AuthParameters, Boolean> hasRights(final Set<AuthParameters> authParams, final Long userId) {
        Assert.notNull(authParams, "authParams must be not null!");
        Assert.notNull(userId, "userId must be not null!");
        Map<AuthParameters, Boolean> result = Maps.newHashMapWithExpectedSize(authParams.size());
        // Caches authorize results per descriptor for this call only; null results are cached too,
        // and containsKey keeps them from being looked up again.
        Map<String, AuthorizationData> entityAccessAuthDatas = Maps.newHashMapWithExpectedSize(authParams.size());
        if (!authParams.isEmpty()) {
            boolean isAuthorizationNotEnabled = !isAuthorizationEnabled();
            for (AuthParameters parameters : authParams) {
                // With authorization disabled, every entry is true and no lookup is made.
                boolean allowed = isAuthorizationNotEnabled;
                if (!allowed) {
                    String entityDescrId = parameters.getEntityDescriptorId();
                    AuthorizationData authorizationData;
                    if (entityAccessAuthDatas.containsKey(entityDescrId)) {
                        authorizationData = entityAccessAuthDatas.get(entityDescrId);
                    } else {
                        authorizationData = authorize(userId, new BusinessEntityAccessAuthorizable(entityDescrId));
                        entityAccessAuthDatas.put(entityDescrId, authorizationData);
                    }
                    allowed = authorizationData != null && authorizationData.hasRight();
                    if (allowed && parameters.getEntityId() != null) {
                        BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(entityDescrId);
                        Assert.notNull(businessEntityDescriptor, "entity descriptor " + entityDescrId + " not found!");
                        // A missing descriptor or entity fails the assertion instead of producing
                        // false for that entry.
                        BusinessEntityHolder<?> entity = (BusinessEntityHolder<?>) getCrudManager().getEntityManager().find(businessEntityDescriptor.getJavaClass(), parameters.getEntityId());
                        Assert.notNull(entity, "entity not found!");
                        try {
                            authorizeBusinessEntity(authorizationData, entity, new RuleFiringContextImpl(userId));
                        } catch (UnauthorizedAccessException e) {
                            // Only a denial becomes false; rule or configuration errors propagate
                            // and abort the whole batch.
                            allowed = false;
                        }
                    }
                    if (allowed && parameters.getTransitionId() != null) {
                        // Without an entity id, only the initial transition may be asked for, and
                        // it is checked as a create transition.
                        if (parameters.getEntityId() == null) {
                            StateMachine stateMachine = stateMachineManager.getStateMachine(entityDescrId);
                            Assert.notNull(stateMachine, "stateMachine not found for entity descriptor " + entityDescrId);
                            Assert.isTrue(stateMachine.getInitialTransition() != null &&
                                            parameters.getTransitionId().equals(stateMachine.getInitialTransition().getId()),
                                          "Initial transition expected!");
                            allowed = stateMachineManager.isCreateTransitionEnabled(entityDescrId, null, null, null, new RuleFiringContextImpl(userId));
                        } else {
                            allowed = stateMachineManager.isTransitionEnabledOnEntity(
                                    parameters.getTransitionId(), entityDescrId, parameters.getEntityId(), null, new RuleFiringContextImpl(userId));
                        }
                    }
                }
                result.put(parameters, allowed);
            } // for parameters
        } // if !authParams.isEmpty()

        // An empty input set yields an empty map.
        return result;
    }

    /**
     * The entity-type right is always required; the admin right is added only when checkAdminRight
     * is true.
     */
    public boolean accessURL(final Long userId, final String descriptorId, final boolean checkAdminRight) {
        boolean hasEntityRight = hasRight(userId, new BusinessEntityAccessAuthorizable(descriptorId));
        if (hasEntityRight && checkAdminRight) {
            return hasAdminRight(userId);
        } else {
            return hasEntityRight;
        }
    }

}
