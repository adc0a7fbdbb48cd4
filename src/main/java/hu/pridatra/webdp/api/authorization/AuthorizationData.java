package hu.pridatra.webdp.api.authorization;

import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.authorization.filter.FilterExpressionParser;
import hu.pridatra.webdp.api.authorization.filter.expression.AndOperation;
import hu.pridatra.webdp.api.authorization.filter.expression.AuthorizationExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.authorization.filter.expression.ExpressionUtils;
import hu.pridatra.webdp.api.authorization.filter.expression.OrOperation;
import hu.pridatra.webdp.api.authorization.filter.expression.ParenthesisExpression;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.model.authorization.Authorizable;
import hu.pridatra.webdp.model.authorization.GrantedRight;
import hu.pridatra.webdp.model.authorization.RightType;
import hu.pridatra.webdp.model.authorization.RoleAssignment;
import hu.pridatra.webdp.model.authorization.RoleCondition;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores the information required by entity filter and query generation: the user, the authorized object and the
 * rights granted to the user.
 */
public class AuthorizationData implements Serializable {

	private static final Logger logger = LoggerFactory.getLogger(AuthorizationData.class);

	/** User's id. */
	private final Long userId;

	/** Granted rights */
	private final Collection<GrantedRight> grantedRights;

	/** The authorized object */
	private final Authorizable authorizable;

	/**
	 * Constructor.
	 */
	public AuthorizationData(Long userId, Authorizable authorizable, Collection<GrantedRight> grantedRights) {
		this.userId = userId;
		this.authorizable = authorizable;
		this.grantedRights = grantedRights;
	}

	/**
	 * Generates and returns a logical expression which conjunct the authorization rules of all matched role assignments and
	 * plus the condition of business entity data access right.
	 * 
	 * @param businessEntityDescriptor The entity descriptor for which the rule need to generate.
	 * @return the logical expression which conjunct the authorization rules of all matched role assignments.
	 */
	public Expression getFilter(BusinessEntityDescriptor businessEntityDescriptor) {

		// Stays null when nothing applies, and also when an unconditioned data access right clears
		// every collected filter.
		Expression finalExpression = null;

		logger.trace("Evaluating conditions for ?????: {} ...", "FIXME");

		// Stores all fired rules as a filterExpression, including non MVEL-able (optional) fired rules
		Set<Expression> filterExpressions = Sets.newHashSet();
		
		// If there is a BusinessEntityDataAccess right without authorization rule and role condition, there is no
		// condition, so the result expression of the filter creation should be empty.
		boolean existsNullAuthorizationRule = false;


		// Per right, the conditions in one assignment are ANDed, the assignments are ORed, and the
		// right's data access rule is ANDed on top. Example: A has c1 and c2, B has c3, rule r
		// gives r AND ((c1 AND c2) OR (c3)).
		for (GrantedRight grantedRight : grantedRights) {
			Expression roleAssignmentsFilterExpression = null;

			for (RoleAssignment assignment : grantedRight.getRoleAssignments()) {
				Expression roleAssignmentFilterExpression = null;

				for (RoleCondition roleCondition : assignment.getRoleConditions()) {
					// A condition whose entity is not related to this descriptor is skipped; an
					// assignment left with no conditions adds nothing.
					if (hasConditionProperty(roleCondition, businessEntityDescriptor)) {

						Expression expr =
								new AuthorizationExpression(roleCondition.getConditionRule().getId(),
										FilterExpressionParser.parse(roleCondition.getConditionRule().getRuleContent(),
												businessEntityDescriptor));

						roleAssignmentFilterExpression = ExpressionUtils.and(roleAssignmentFilterExpression, expr);
					}
				}

				logger.trace("\tRoleAssignment({}): {}", assignment.getId(), roleAssignmentFilterExpression);

				if (roleAssignmentFilterExpression != null) {
					// Create new filter expression, related to the existing grantedRight role assignment Conditions
					roleAssignmentsFilterExpression =
							ExpressionUtils.or(roleAssignmentsFilterExpression, new ParenthesisExpression(roleAssignmentFilterExpression));
				}
			}

			if (grantedRight.getRight().getRightType() == RightType.BusinessEntityDataAccess && grantedRight.getRight().getAuthorizationRule() != null) {
				// If it's a BusinessEntityDataAccess right and has authorization rule, add it to the
				// expression
				Expression entityAccessFilterExpr =
						new AuthorizationExpression(grantedRight.getRight().getAuthorizationRule().getId(),
								FilterExpressionParser.parse(grantedRight.getRight().getAuthorizationRule().getRuleContent(), businessEntityDescriptor));

				if (entityAccessFilterExpr != null) {
					if (roleAssignmentsFilterExpression != null) {
						// Create new filter expression, related to the existing grantedRight role assignment Conditions
						roleAssignmentsFilterExpression = new AndOperation(entityAccessFilterExpr, roleAssignmentsFilterExpression);
					} else {
						// No role assignment condition, only the entity access rule applies
						roleAssignmentsFilterExpression = entityAccessFilterExpr;
					}
				}

			} else {
				// Reached only when the right has no data access rule. A data access right that
				// also has no applicable condition grants unconditional access.
				if (roleAssignmentsFilterExpression == null) {
					if (grantedRight.getRight().getRightType() == RightType.BusinessEntityDataAccess) {
						if (grantedRight.getRight().getAuthorizationRule() == null) {
							existsNullAuthorizationRule = true;
						}
					}
				}
			}

			if (roleAssignmentsFilterExpression != null) {
				// Kept in a HashSet, so expressions that are equal by equals() appear only once.
				filterExpressions.add(roleAssignmentsFilterExpression);
			}
		}
		
		// One unconditioned right overrides every other right: all filters are dropped and null is
		// returned.
		if (existsNullAuthorizationRule) {
			filterExpressions.clear();
		}

		// HashSet order is unspecified, so the OR order can vary between runs. Example: F1, F2 and
		// F3 become ((F1) OR (F2)) OR (F3).
		for (Expression filterExpression : filterExpressions) {
			if (finalExpression == null) {
				finalExpression = filterExpression;
			} else {
				finalExpression =
						new OrOperation(new ParenthesisExpression(finalExpression), new ParenthesisExpression(filterExpression));
			}
		}

		if (finalExpression != null) {
			// Wraps the whole result so callers can combine it with other conditions without
			// changing its meaning.
			finalExpression = new ParenthesisExpression(finalExpression);
		}

		logger.trace("The condition of business method({}) running for user {} : {}", "FIXME", userId,
				finalExpression);

		return finalExpression;
	}

	/**
	 * Collects only MVEL rules from rights other than data access rights; data access rules are
	 * handled by getFilter instead.
	 */
	public Set<RuleEntity> getBusinessMethodRules(BusinessEntityDescriptor businessEntityDescriptor) {
		Set<RuleEntity> rules = Sets.newHashSet();
		for (GrantedRight grantedRight : grantedRights) {
			RuleEntity ruleEntity = grantedRight.getRight().getAuthorizationRule();

			if (ruleEntity != null && ruleEntity.getMvel() && grantedRight.getRight().getRightType() != RightType.BusinessEntityDataAccess) {
				rules.add(ruleEntity);
			}
		}
		return rules;
	}

	/**
	 * Checks that the processed business entity belongs to role condition.
	 * 
	 * @param roleCondition The role condition which to adds as condition of filter
	 * @param businessEntityDescriptor The business entity which checks has role condition or not
	 * @return roleCondition has node NodeProperty type of businessEntityDescriptor or not.
	 */
	private boolean hasConditionProperty(RoleCondition roleCondition, BusinessEntityDescriptor businessEntityDescriptor) {

		// Relations are fetched through the BusinessEntityManager EJB on every call, which is once
		// per role condition.
		BusinessEntityDescriptor roleConditionBusinessEntityDescriptor = roleCondition.getBusinessEntityDescriptor();

		Set<BusinessEntityDescriptorItem> relationItems =
		/* Gets relations of the entityDescriptor */ ((BusinessEntityManager) EJBHelper.getInstance().getEjb(BusinessEntityManager.class))
				.getRelationItems(businessEntityDescriptor.getId());

		for (BusinessEntityDescriptorItem relationItem : relationItems) {
			// Every relation item must carry a RelationFieldDescriptor; any other descriptor type
			// throws ClassCastException here.
			RelationFieldDescriptor relationDescriptor = (RelationFieldDescriptor) relationItem.getDescriptor();

			// Only add the rule if the condition can be applied
			if (relationDescriptor.getTargetBusinessEntityId().equals(roleConditionBusinessEntityDescriptor.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return Returns true, if the subject has at least one right otherwise false.
	 */
	public boolean hasRight() {
		// Counts rights only: a right whose conditions all get skipped in getFilter still makes
		// this true.
		return CollectionUtils.isNotEmpty(grantedRights);
	}

	/**
	 * @return the userId
	 */
	public Long getUserId() {
		return userId;
	}

	/**
	 * @return the grantedRights
	 */
	public Collection<GrantedRight> getGrantedRights() {
		return grantedRights;
	}

	/**
	 * @return the authorizable
	 */
	public Authorizable getAuthorizable() {
		return authorizable;
	}
	
	/**
	 * @return Returns the authorization rule id-s of the granted BusinessEntityDataAccess rights.
	 */
	public Set<String> getAuthorizationRuleIds() {
		// Uses the same selection as getFilter: data access rights that carry an authorization
		// rule.
		Set<String> authorizationRuleIds = Sets.newHashSet(); 
		for (GrantedRight gr : grantedRights) {
			if (gr.getRight().getRightType() == RightType.BusinessEntityDataAccess && gr.getRight().getAuthorizationRule() != null) {
				authorizationRuleIds.add(gr.getRight().getAuthorizationRule().getId());
			}
		}
		return authorizationRuleIds;
	}
}
