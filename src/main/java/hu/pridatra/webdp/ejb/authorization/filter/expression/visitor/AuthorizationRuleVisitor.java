/*
 * Extends the MVEL translation so that parameters are written by their value from getParameter
 * instead of their name. Every rule ID found on an authorization node is collected while that
 * node's inner expression is still translated.
 */
package hu.pridatra.webdp.ejb.authorization.filter.expression.visitor;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.authorization.filter.expression.AuthorizationExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ParameterExpression;

import java.util.List;

public class AuthorizationRuleVisitor extends MvelExpressionVisitor {

	/**
	 * List of authorization rule IDs occurred in the visited expression hierarchy
	 */
	private final List<String> authorizationRuleIds = Lists.newArrayList();
	
	@Override
	public void visit(ParameterExpression expression) {
		mvelBuilder.append(expression.getParameter());
	}

	@Override
	public void visit(final AuthorizationExpression expression) {
		String authorizationRuleId = expression.getAuthorizationRuleId();
		// Nodes without a rule ID add nothing to the list, and duplicate IDs are kept.
		if (authorizationRuleId != null) {
			authorizationRuleIds.add(authorizationRuleId);
		}
		
		expression.getExpression().accept(this);
	}

	/**
	 * @return the authorizationRuleIds
	 */
	public List<String> getAuthorizationRuleIds() {
		return authorizationRuleIds;
	}
	
}
