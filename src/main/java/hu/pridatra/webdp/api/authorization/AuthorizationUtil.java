package hu.pridatra.webdp.api.authorization;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.authorization.exception.UnauthorizedAccessException;
import hu.pridatra.webdp.model.authorization.BusinessEntityAccessAuthorizable;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Contains static utility methods for {@link UserAuthorizationManagerRemote} operations.
 */
public final class AuthorizationUtil {

	/** Private constructor for util class. */
	private AuthorizationUtil() {
	}

	/**
	 * Authorize a list of entities.
	 * 
	 * @param userId User's id to authorize.
	 * @param entityDescriptorId Id of entity descriptor.
	 * @param entityProvider Entity provider to get the entities to authorize.
	 * @param userAuthorizationManager User authorization manager.
	 * @return Filtered list of entities that authorized.
	 * @param <T> Entity class.
	 */
	public static <T extends BusinessEntityHolder<?>> List<T> authorizeEntities(final Long userId, String entityDescriptorId,
			EntityProvider<T> entityProvider, final UserAuthorizationManager userAuthorizationManager) {

		Assert.notNull(userId, "userId must be not null!");
		Assert.hasText(entityDescriptorId, "entityDescriptorId is null or has zero length!");
		Assert.notNull(entityProvider, "entityProvider must be not null!");
		Assert.notNull(userAuthorizationManager, "userAuthorizationManager must be not null!");

		// With authorization disabled, every entity is returned unchecked.
		if (userAuthorizationManager.isAuthorizationEnabled()) {
			final AuthorizationData entityAccessAuthData =
					userAuthorizationManager.authorize(userId, new BusinessEntityAccessAuthorizable(entityDescriptorId));

			// Missing data or no rights gives an empty list, and the provider is never queried.
			if (entityAccessAuthData != null && entityAccessAuthData.hasRight()) {
				Collection<T> allEntities = entityProvider.getEntities();

				if (CollectionUtils.isNotEmpty(allEntities)) {
					// Lists.newArrayList forces the lazy filter at once, so each entity is checked
					// exactly once, here.
					return Lists.newArrayList(Iterables.filter(allEntities, new Predicate<T>() {
						@Override
						public boolean apply(T entity) {
							// Denial is signalled by an exception. Only
							// UnauthorizedAccessException excludes the entity; any other exception
							// propagates.
							try {
								userAuthorizationManager.authorizeBusinessEntity(entityAccessAuthData, entity, new RuleFiringContextImpl(userId));
								return true;
							} catch (UnauthorizedAccessException e) {
								return false;
							}
						}
					}));
				}
			}

			return Lists.newArrayList();
		} else {
			Collection<T> allEntities = entityProvider.getEntities();
			// Always returns a new list, even when the provider returns null.
			return allEntities == null ? new ArrayList<T>() : Lists.newArrayList(allEntities);
		}
	}

	/**
	 * Interface to get entities for authorization.
	 */
	public interface EntityProvider<T extends BusinessEntityHolder<?>> {

		/**
		 * May return null; both branches of authorizeEntities treat null as no entities.
		 */
		Collection<T> getEntities();
	}
}
