/*
 * Declares the authorization checks made for a user id: full decisions via authorize, yes/no right
 * checks, entity-level authorization under a rule firing context, filter expressions and URL
 * access. The methods marked @Cacheable are the boolean right checks and isAuthorizationEnabled.
 */
package hu.pridatra.webdp.api.authorization;

import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.model.authorization.Authorizable;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.util.ejb.Cacheable;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public interface UserAuthorizationManagerRemote {

	AuthorizationData authorize(Long userId, Authorizable target);

	@Cacheable
	boolean hasRight(Long userid, Authorizable authorizable);

	@Cacheable
	boolean hasRightToEntityAndInitialTransition(Long userId, String businessEntityTypeId);

    @Cacheable
    boolean hasAdminRight(Long userId);

	/**
	 * Two overloads: one starts from an AuthorizationData, the type authorize returns, plus a
	 * holder. The other starts from the raw authorizable, user id, type id and entity type id.
	 */
	void authorizeBusinessEntity(AuthorizationData data, BusinessEntityHolder holder, WebdpRule.RuleFiringContext ruleFiringContext);

	void authorizeBusinessEntity(Authorizable authorizable, Long userId, Serializable typeId, String businessEntityTypeId, WebdpRule.RuleFiringContext ruleFiringContext);

	@Cacheable
	boolean isAuthorizationEnabled();

	Expression getFilterExpression(Long userId, Authorizable authorizable, String typeId);

	/**
	 * Batch form of hasRight for one user; answers are keyed by the AuthParameters they were asked
	 * for.
	 */
	Map<AuthParameters, Boolean> hasRights(Set<AuthParameters> authParametersSet, Long userId);

	/**
	 * isWrite separates write access to the URL from read access.
	 */
	boolean accessURL(Long userId, String url, boolean isWrite);
}
