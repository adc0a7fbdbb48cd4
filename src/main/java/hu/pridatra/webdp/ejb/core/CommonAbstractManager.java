/*
 * Serves as a base for business-logic beans that work with model types extending
 * BusinessEntityHolder rather than with AuditedEntity types. Every call that takes a Class first
 * maps it through EntityUtils.getModelImplementation and passes the mapped class to the injected
 * CrudManager. Entity arguments are cast to AuditedEntity or to a raw Iterable on the way in, and
 * results are cast back to the caller's type on the way out. Save calls run validate first, with a
 * generated-id length check for module-specific entities, and a second injected UserManager serves
 * user lookups.
 */
package hu.pridatra.webdp.ejb.core;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.api.exception.ValidationMessage;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.EntityUtils;
import hu.pridatra.webdp.util.ReflectionUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.persistence.Column;
import javax.persistence.EntityManager;

/**
 * Ősosztály az üzleti logikát megvalósítókhoz.
 * 
 */
public class CommonAbstractManager {

	/**
	 * Target of every persistence call here, including refresh and getEntityManager; it is null
	 * unless the container performs the injection.
	 */
	@EJB
	private CrudManager crudManager;
	/**
	 * Used only by getUser.
	 */
	@EJB
	private UserManager userManager;

	@SuppressWarnings("unchecked")
	public <E extends BusinessEntityHolder> List<E> runNativeQuery(String sql, Class<E> clazz, String... columns) {
		// CrudManager receives the class returned by getModelImplementation, not the requested
		// type, so query mapping follows that class while the list is handed back typed as E.
		return crudManager.runNativeQuery(sql, EntityUtils.getModelImplementation(clazz), columns);
	}

	public void executeNativeSql(String sql) {
		crudManager.executeNativeSql(sql);
	}

	public void clear() {
		crudManager.clear();
	}

	public List<Object[]> runSQLQuery(String sql, Object... params) {
		return crudManager.runSQLQuery(sql, params);
	}

	@SuppressWarnings("unchecked")
	public <T extends BusinessEntityHolder> T runJPQLQueryWithSingleResult(String jpql, Class<T> clazz, Object... params) {
		// The cast to T is unchecked: a result of another type does not fail here but only where
		// the caller first uses it as T.
		return (T) crudManager.runJPQLQueryWithSingleResult(jpql, EntityUtils.getModelImplementation(clazz), params);
	}

	public <T> T runJPQLQueryWithSingleResult(String jpql, Object... params) {
		return crudManager.runJPQLQueryWithSingleResult(jpql, params);
	}

	@SuppressWarnings({ "unchecked"})
	public <E extends BusinessEntityHolder> List<E> runJPQLQuery(String jpql, Class<E> clazz, Object... params) {
		return crudManager.runJPQLQuery(jpql, EntityUtils.getModelImplementation(clazz), params);
	}

	@SuppressWarnings({ "unchecked"})
	public <E extends BusinessEntityHolder<?>> List<E> runJPQLQuery(String jpql, Class<E> clazz, Map<String, Object> params) {
		return crudManager.runJPQLQuery(jpql, EntityUtils.getModelImplementation(clazz), params);
	}

	public <E extends BusinessEntityHolder<?>> List<E> runJPQLQuery(String jpql, Class<E> clazz, Map<String, Object> params, int startIndex,
			int count) {
		// Paging values go to CrudManager unchanged together with the mapped class; nothing here
		// checks their range.
		return crudManager.runJPQLQuery(jpql, EntityUtils.getModelImplementation(clazz), params, startIndex, count);
	}

	@SuppressWarnings({ "unchecked"})
	public List<?> runJPQLQuery(String jpql, Object... params) {
		return crudManager.runJPQLQuery(jpql, params);
	}

	@SuppressWarnings({ "unchecked"})
	public List<?> runJPQLQuery(String jpql, Map<String, Object> params) {
		return crudManager.runJPQLQuery(jpql, params);
	}

	public <ID extends Serializable, E extends BusinessEntityHolder<?>> E find(Class<E> clazz, ID id, boolean logRequired) {
		return (E) crudManager.find(EntityUtils.getModelImplementation(clazz), id);
	}

	public <E extends BusinessEntityHolder<?>> void deleteAll(Class<E> clazz, MethodExecutionContext executionContext) {
		crudManager.deleteAll(EntityUtils.getModelImplementation(clazz), executionContext);
	}

	public <E extends BusinessEntityHolder<?>> List<E> findAll(Class<E> clazz) {
		return crudManager.findAll(EntityUtils.getModelImplementation(clazz));
	}

	public <ID extends Serializable, E extends BusinessEntityHolder<?>> E find(Class<E> clazz, ID id) {
		// The lookup uses the mapped implementation class and the given id, and the result is cast
		// to E without a check.
		return (E) crudManager.find(EntityUtils.getModelImplementation(clazz), id);
	}

	public <E extends BusinessEntityHolder> void delete(Iterable<E> entityList, MethodExecutionContext executionContext) {
		// The raw Iterable cast lets a collection of BusinessEntityHolder reach CrudManager's
		// AuditedEntity signature; each element must really be an AuditedEntity at runtime, which
		// the compiler no longer checks.
		crudManager.delete((Iterable) entityList, executionContext);
	}

	public <E extends BusinessEntityHolder> void delete(Iterable<E> entityList, MethodExecutionContext executionContext, boolean logRequired) {
		crudManager.delete((Iterable) entityList, executionContext, logRequired);
	}

	/**
	 * Törli az entitást; a BusinessEntityHolder AuditedEntity-ként kerül átadásra.
	 * 
	 * @param <E>
	 * @param entity
	 * @param executionContext
	 * @param logRequired
	 */
	@SuppressWarnings({ "unchecked"})
	public <E extends BusinessEntityHolder> void delete(E entity, MethodExecutionContext executionContext, boolean logRequired) {
		// The cast requires the holder to be an AuditedEntity at runtime; otherwise
		// ClassCastException is thrown before CrudManager is called.
		crudManager.delete((AuditedEntity<?>) entity, executionContext, logRequired);
	}

	@SuppressWarnings({ "unchecked"})
	public <E extends BusinessEntityHolder> void delete(E entity, MethodExecutionContext executionContext) {
		// Same runtime requirement as the three-argument delete: a holder that is not an
		// AuditedEntity fails with ClassCastException here.
		crudManager.delete((AuditedEntity<?>) entity, executionContext);
	}

	@SuppressWarnings({ "unchecked"})
	public <E extends BusinessEntityHolder<?>> E save(E entity, MethodExecutionContext executionContext) {
		validateAndThrowException(entity);
		// Hands over to the three-argument save with logging off, so validation runs once here and
		// again inside that overload.
		return (E) save((AuditedEntity<?>) entity, executionContext, false);
	}

	@SuppressWarnings({ "unchecked"})
	public <E extends BusinessEntityHolder<?>> E save(E entity, MethodExecutionContext executionContext, boolean logRequired) {
		validateAndThrowException(entity);
		// The entity is cast to AuditedEntity for CrudManager, and the saved result is cast back
		// to E without a check.
		return (E) crudManager.save((AuditedEntity<?>) entity, executionContext, logRequired);
	}

	private void validateAndThrowException(BusinessEntityHolder<?> entity) {
		// A null result means the entity passed; otherwise throwThis is called on the returned
		// exception before any save reaches CrudManager.
		ValidationException validationException = validate(entity);
		if (validationException != null) {
			validationException.throwThis();
		}
	}

	/**
	 * Override point for subclass checks; it returns null when nothing is wrong, and any object
	 * that is not a ModuleSpecificEntity passes here.
	 */
	protected ValidationException validate(Object entity) {
		if (entity instanceof ModuleSpecificEntity) {
			ModuleSpecificEntity moduleSpecificEntity = (ModuleSpecificEntity) entity;
			ValidationMessage validationMessage = validateModuleSpecificEntityId(moduleSpecificEntity);
			if (validationMessage != null) {
				ValidationException validationException = new ValidationException();
				validationException.addValidationMessage(validationMessage);
				return validationException;
			}
		}
		return null;
	}

	/**
	 * Ellenőrzi, hogy a modulspecifikus entitás id-ja az adatbázisban tárolható-e
	 * 
	 * @param moduleSpecificEntity
	 *            entitás
	 * @return ha hibás az id, azt leíró üzenet, ha rendben van, akkor {@code null}
	 */
	protected ValidationMessage validateModuleSpecificEntityId(ModuleSpecificEntity moduleSpecificEntity) {
		// This method is not final, so a subclass may replace the id check itself; the check
		// applies only while the entity has no id.
		if (moduleSpecificEntity.getId() == null) {
			// The length limit comes from the Column annotation on the id field looked up on
			// ModuleSpecificEntity, whatever the entity's runtime class is.
			Field idField = ReflectionUtils.getField(ModuleSpecificEntity.class, "id");
			if (idField != null && idField.isAnnotationPresent(Column.class)) {
				Column column = idField.getAnnotation(Column.class);
				String generatedId = null;
				try {
					// If generateId throws or returns a non-String, the exception is caught,
					// generatedId stays null and no message is produced.
					generatedId = (String) moduleSpecificEntity.generateId();
				} catch (Exception e) {
				}
				// Example: with a column length of 32, a generated id of 40 characters returns the
				// idTooLongException message, while one of 32 or fewer passes.
				if (generatedId != null && generatedId.length() > column.length()) {
					return new ValidationMessage(null, null, "wdp/idTooLongException");
				}
			}
		}
		return null;
	}

	public <E extends BusinessEntityHolder> Iterable<E> saveBatch(Iterable<E> enties, MethodExecutionContext executionContext) {
		// Unlike the single-entity save overloads, batch saving skips validate and passes the
		// elements on through a raw Iterable cast.
		return crudManager.saveBatch((Iterable) enties, executionContext);
	}

	public <E extends BusinessEntityHolder> Iterable<E> saveBatch(Iterable<E> enties, MethodExecutionContext executionContext, boolean logRequired) {
		return crudManager.saveBatch((Iterable) enties, executionContext, logRequired);
	}

	public <E extends BusinessEntityHolder> void deleteBatch(Iterable<E> enties, MethodExecutionContext executionContext) {
		crudManager.deleteBatch((Iterable) enties, executionContext);
	}

	public <E extends BusinessEntityHolder> void deleteBatch(Iterable<E> enties, MethodExecutionContext executionContext, boolean logRequired) {
		crudManager.deleteBatch((Iterable) enties, executionContext, logRequired);
	}

	@SuppressWarnings("unchecked")
	public <E extends BusinessEntityHolder> E merge(E entity) {
		// The unchecked cast assumes CrudManager.merge returns an object of the argument's type.
		return (E) crudManager.merge(entity);
	}

	public <E extends BusinessEntityHolder> void refresh(E entity) {
		// Goes directly to the EntityManager, so the entity must be managed in its persistence
		// context or JPA's refresh throws IllegalArgumentException.
		crudManager.getEntityManager().refresh(entity);
	}

	public CrudManager getCrudManager() {
		return crudManager;
	}

	public EntityManager getEntityManager() {
		return crudManager.getEntityManager();
	}

	public User getUser(Long userId) {
		// Delegates to UserManager.findUserById; what an unknown or null id yields is decided
		// there.
		return userManager.findUserById(userId);
	}

}
