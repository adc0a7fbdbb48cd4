/*
 * Serves as a base for business-logic beans by forwarding every query, find, delete, batch and
 * merge call unchanged to the injected CrudManager, so subclasses get persistence through one
 * container-managed bean. The two save overloads add one step: before handing the entity over they
 * run validate and, if it reports a problem, call throwThis on the result. The built-in check
 * covers module-specific entities that have no id yet, measuring the id that generateId would
 * produce against the declared length of the id column.
 */
package hu.pridatra.webdp.ejb.core;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.api.exception.ValidationMessage;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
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
 */
public abstract class AbstractManager {

    /**
     * Set by the EJB container; outside a container that performs this injection it stays null,
     * and every delegating method would then fail with a NullPointerException.
     */
    @EJB
    private CrudManager crudManager;

    @SuppressWarnings("unchecked")
    public <E extends AuditedEntity<?>> List<E> runNativeQuery(String sql, Class<E> clazz, String... columns) {
        return crudManager.runNativeQuery(sql, clazz, columns);
    }

    public void executeNativeSql(String sql) {
        crudManager.executeNativeSql(sql);
    }

    public void clear() {
        crudManager.clear();
    }

    /**
     * Parameters are passed on positionally, and each result row comes back as an Object array
     * rather than a mapped entity.
     */
    public List<Object[]> runSQLQuery(String sql, Object... params) {
        return crudManager.runSQLQuery(sql, params);
    }

    @SuppressWarnings("unchecked")
    public <E extends AuditedEntity<?>> E runJPQLQueryWithSingleResult(String jpql, Class<E> clazz, Object... params) {
        return crudManager.runJPQLQueryWithSingleResult(jpql, clazz, params);
    }

    public <T> T runJPQLQueryWithSingleResult(String jpql, Object... params) {
        return crudManager.runJPQLQueryWithSingleResult(jpql, params);
    }

    @SuppressWarnings({ "unchecked" })
    public <E extends AuditedEntity<?>> List<E> runJPQLQuery(String jpql, Class<E> clazz, Object... params) {
        return crudManager.runJPQLQuery(jpql, clazz, params);
    }

    @SuppressWarnings({ "unchecked" })
    public <E extends AuditedEntity<?>> List<E> runJPQLQuery(String jpql, Class<E> clazz, Map<String, Object> params) {
        return crudManager.runJPQLQuery(jpql, clazz, params);
    }

    /**
     * startIndex and count are handed to CrudManager unchanged for paging; no range check is done
     * here, so negative or oversized values reach CrudManager as given.
     */
    public <E extends AuditedEntity<?>> List<E> runJPQLQuery(String jpql, Class<E> clazz, Map<String, Object> params,
            int startIndex, int count) {
        return crudManager.runJPQLQuery(jpql, clazz, params, startIndex, count);
    }

    @SuppressWarnings({ "unchecked" })
    public List<?> runJPQLQuery(String jpql, Object... params) {
        return crudManager.runJPQLQuery(jpql, params);
    }

    @SuppressWarnings({ "unchecked" })
    public List<?> runJPQLQuery(String jpql, Map<String, Object> params) {
        return crudManager.runJPQLQuery(jpql, params);
    }

    public <ID extends Serializable, E extends AuditedEntity<?>> E find(Class<E> clazz, ID id, boolean logRequired) {
        return crudManager.find(clazz, id);
    }

    public <E extends AuditedEntity<?>> void deleteAll(Class<E> clazz, MethodExecutionContext executionContext) {
        crudManager.deleteAll(clazz, executionContext);
    }

    public <E extends AuditedEntity<?>> List<E> findAll(Class<E> clazz) {
        return crudManager.findAll(clazz);
    }

    public <E extends AuditedEntity<?>> void delete(Iterable<E> entityList, MethodExecutionContext executionContext) {
        crudManager.delete(entityList, executionContext);
    }

    public <ID extends Serializable, E extends AuditedEntity<?>> E find(Class<E> clazz, ID id) {
        return crudManager.find(clazz, id);
    }

    public <E extends AuditedEntity<?>> void delete(Iterable<E> entityList, MethodExecutionContext executionContext,
            boolean logRequired) {
        crudManager.delete(entityList, executionContext, logRequired);
    }

    public <E extends AuditedEntity<?>> void delete(E entity, MethodExecutionContext executionContext,
            boolean logRequired) {
        crudManager.delete(entity, executionContext, logRequired);
    }

    public <E extends AuditedEntity<?>> void delete(E entity, MethodExecutionContext executionContext) {
        crudManager.delete(entity, executionContext);
    }

    /**
     * Logging defaults to off, and the entity is validated here and again inside the
     * three-argument save this calls, so an overridden validate runs twice for one save.
     */
    public <E extends AuditedEntity<?>> E save(E entity, MethodExecutionContext executionContext) {
        validateAndThrowException(entity);
        return save(entity, executionContext, false);
    }

    /**
     * Validation comes before persisting: when validate returns a ValidationException, its
     * throwThis is called before CrudManager.save is reached.
     */
    public <E extends AuditedEntity<?>> E save(E entity, MethodExecutionContext executionContext, boolean logRequired) {
        validateAndThrowException(entity);
        return crudManager.save(entity, executionContext, logRequired);
    }

    /**
     * Turns the nullable result of validate into a call to throwThis; a null result means the
     * entity passed and control simply returns to the calling save.
     */
    private void validateAndThrowException(AuditedEntity<?> entity) {
        ValidationException validationException = validate(entity);
        if (validationException != null) {
            validationException.throwThis();
        }
    }

    /**
     * Returns null when there is nothing to report, otherwise a ValidationException holding the
     * id-length message; subclasses can override it to add their own checks, and both save
     * overloads pick up the override. An object that is not a ModuleSpecificEntity always passes
     * here.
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
    protected final ValidationMessage validateModuleSpecificEntityId(ModuleSpecificEntity moduleSpecificEntity) {
        // Only an entity without an id is checked, since for it an id still has to be generated;
        // an entity that already has an id returns null at once.
        if (moduleSpecificEntity.getId() == null) {
            // The field and its Column annotation are read from ModuleSpecificEntity itself, not
            // from the entity's runtime class, so the limit is the length declared there; with no
            // field found or no Column annotation, no check is made.
            Field idField = ReflectionUtils.getField(ModuleSpecificEntity.class, "id");
            if (idField != null) {
                if (idField.isAnnotationPresent(Column.class)) {
                    Column column = idField.getAnnotation(Column.class);
                    String generatedId = null;
                    try {
                        // generateId is called only to measure its value; the result is cast to
                        // String, and if the call or the cast throws, generatedId stays null and
                        // the entity passes.
                        generatedId = (String) moduleSpecificEntity.generateId();
                    } catch (Exception e) {

                    }
                    if (generatedId != null) {
                        // Example: with a column length of 10, a generated id of 12 characters
                        // yields the idTooLongException message, while one of exactly 10 passes;
                        // if the annotation sets no length, the JPA default of 255 applies.
                        if (generatedId.length() > column.length()) {
                            return new ValidationMessage(null, null, "wdp/idTooLongException");
                        }
                    }
                }
            }

        }
        return null;
    }

    public <E extends AuditedEntity<?>> Iterable<E> saveBatch(Iterable<E> enties,
            MethodExecutionContext executionContext) {
        // Batch saving goes straight to CrudManager without calling validate, unlike the
        // single-entity save overloads.
        return crudManager.saveBatch(enties, executionContext);
    }

    public <E extends AuditedEntity<?>> Iterable<E> saveBatch(Iterable<E> enties,
            MethodExecutionContext executionContext, boolean logRequired) {
        return crudManager.saveBatch(enties, executionContext, logRequired);
    }

    public <E extends AuditedEntity<?>> void deleteBatch(Iterable<E> enties, MethodExecutionContext executionContext) {
        crudManager.deleteBatch(enties, executionContext);
    }

    public <E extends AuditedEntity<?>> void deleteBatch(Iterable<E> enties, MethodExecutionContext executionContext,
            boolean logRequired) {
        crudManager.deleteBatch(enties, executionContext, logRequired);
    }

    @SuppressWarnings("unchecked")
    public <E extends AuditedEntity<?>> E merge(E entity) {
        // The unchecked cast back to E relies on CrudManager.merge returning an object of the
        // argument's type; a mismatch only surfaces where the caller uses the result as E.
        return (E) crudManager.merge(entity);
    }

    public <E extends AuditedEntity<?>> void refresh(E entity) {
        // Calls the EntityManager directly rather than a CrudManager method, so the entity must be
        // managed in that persistence context or JPA's refresh throws IllegalArgumentException.
        crudManager.getEntityManager().refresh(entity);
    }

    public CrudManager getCrudManager() {
        return crudManager;
    }

    public EntityManager getEntityManager() {
        // Returns whatever CrudManager.getEntityManager returns, the same object refresh works
        // with.
        return crudManager.getEntityManager();
    }



}
