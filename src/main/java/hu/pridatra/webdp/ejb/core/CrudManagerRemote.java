/*
 * Declares the persistence contract offered to remote clients for AuditedEntity and
 * BusinessEntityHolder types. It covers native SQL and JPQL queries with parameters passed by
 * position or by name from a map, plus lookups by id. It also has create, save and delete in
 * single, collection and batch forms, a filtered search built from an Expression with joins and
 * orderings, and direct access to the JPA EntityManager and its factory. Every write takes a
 * MethodExecutionContext. Most entity methods come in overload families that add validate and
 * changeHistory flags or paging arguments.
 */
package hu.pridatra.webdp.ejb.core;

import hu.pridatra.webdp.api.authorization.AuthorizationData;
import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.filter.Join;
import hu.pridatra.webdp.model.filter.OrderBy;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

/**
 * Entity-typed methods bound E by AuditedEntity and holder-typed methods bound it by
 * BusinessEntityHolder. The shorter write overloads leave out the validate and changeHistory flags
 * that the longer ones take.
 */
public interface CrudManagerRemote {

   <E extends AuditedEntity<?>>  List<E> runNativeQuery(String sql, Class<E> resultClass, String... pathsFetch);

   /**
    * Takes only the SQL text and returns nothing. executeUpdate below takes parameters as well and
    * returns an int.
    */
   void executeNativeSql(String sql);

   /**
    * Has the same name and shape as EntityManager.clear, with no arguments and no result.
    */
   void clear();

   /**
    * Result rows are typed as Object arrays and parameters are passed by position. runNativeQuery,
    * by contrast, binds rows to an AuditedEntity class and names paths to fetch.
    */
   List<Object[]> runSQLQuery(String sql, Object... params);

   <E extends AuditedEntity<?>>  E runJPQLQueryWithSingleResult(String sql, Class<E> resultClass, Object... params);

   <E extends BusinessEntityHolder<?>> E runJPQLQueryOnBusinessEntityHolderWithSingleResult(String sql,
                                                                                            Class<E> resultClass,
                                                                                            Object... params);

   <T extends Serializable> T runJPQLQueryWithSingleResult(String sql, Object... params);

   <E extends AuditedEntity<?>> List<E> runJPQLQuery(String sql, Class<E> resultClass, Object... params);

   /**
    * Unlike the other lookups, T is bounded by the raw BusinessEntityHolder type, and the id is
    * any Serializable rather than a separate type parameter.
    */
   @SuppressWarnings("unused")
   <T extends BusinessEntityHolder> T findByInterface(Class<T> clazz, Serializable id);

   <E extends AuditedEntity<?>> List<E> runJPQLQuery(String sql, Class<E> resultClass, Map<String, Object> params);

   <E extends AuditedEntity<?>> List<E> runJPQLQuery(String sql, Class<E> resultClass, Map<String, Object> params, int offset, int size);

   <E extends BusinessEntityHolder<?>> List<E> runJPQLQueryOnBusinessEntityHolder(String sql,
                                                                                  Class<E> resultClass,
                                                                                  Object... params);

   /**
    * The untyped JPQL overloads return List<?>, so callers must cast the elements themselves. This
    * one binds parameters by position from the varargs.
    */
   List<?> runJPQLQuery(String sql, Object... params);

   /**
    * Same untyped query, with parameters supplied as a map keyed by name.
    */
   List<?> runJPQLQuery(String sql, Map<String, Object> params);

   /**
    * Adds offset and size to the named-parameter form, in the same way as the typed paged overload
    * above.
    */
   List<?> runJPQLQuery(String sql, Map<String, Object> params, int offset, int size);

  <ID extends Serializable, E extends AuditedEntity<?>> E find(Class<E> entityClass, ID id, boolean lock);

  <E extends AuditedEntity<?>> List<E> findAll(Class<E> entityClass);

  <E extends BusinessEntityHolder<?>>  void deleteBusinessEntityHolders(Iterable<E> entities,
                                                                        MethodExecutionContext methodExecutionContext);

  <ID extends Serializable, E extends AuditedEntity<?>> E find(Class<E> entityClass, ID id);

  <E extends AuditedEntity<?>> void delete(Iterable<E> entities,
                                           MethodExecutionContext methodExecutionContext);

  <E extends AuditedEntity<?>> void delete(Iterable<E> entities,
                                           MethodExecutionContext methodExecutionContext,
                                           boolean validate);

  <E extends BusinessEntityHolder<?>> void deleteBusinessEntityHolder(E entity,
                                                                      MethodExecutionContext methodExecutionContext);

  <E extends AuditedEntity<?>> void delete(E entity,
                                           MethodExecutionContext methodExecutionContext,
                                           boolean validate,
                                           boolean changeHistory);

  <E extends AuditedEntity<?>> void delete(E entity,
                                           MethodExecutionContext methodExecutionContext,
                                           boolean validate);

  <E extends AuditedEntity<?>> E create(E entity,
                                        MethodExecutionContext methodExecutionContext,
                                        boolean validate);

  <E extends AuditedEntity<?>> void delete(E entity,
                                           MethodExecutionContext methodExecutionContext);

  <E extends AuditedEntity<?>> void deleteAll(@SuppressWarnings("unused") Class<E> entityClass,
                                              MethodExecutionContext methodExecutionContext);

  <E extends AuditedEntity<?>> E save(E entity,
                                      MethodExecutionContext methodExecutionContext,
                                      boolean validate);

  <E extends AuditedEntity<?>> E save(E entity,
                                      MethodExecutionContext methodExecutionContext,
                                      boolean validate,
                                      boolean changeHistory);

  <E extends AuditedEntity<?>> E save(E entity,
                                      MethodExecutionContext methodExecutionContext);

  <T extends BusinessEntityHolder> T saveBusinessEntityHolder(T value,
                                                              MethodExecutionContext methodExecutionContext);

  <E extends BusinessEntityHolder<?>> Iterable<E> saveBusinessEntityHolders(Iterable<E> values,
                                                                            MethodExecutionContext methodExecutionContext);

  <E extends AuditedEntity<?>> Iterable<E> save(Iterable<E> values,
                                                MethodExecutionContext methodExecutionContext);

  <E extends AuditedEntity<?>> Iterable<E> saveBatch(Iterable<E> values,
                                                     MethodExecutionContext methodExecutionContext);

  <E extends AuditedEntity<?>> Iterable<E> saveBatch(Iterable<E> values,
                                                     MethodExecutionContext methodExecutionContext,
                                                     boolean validate);

  <E extends AuditedEntity<?>> void deleteBatch(Iterable<E> entities,
                                                MethodExecutionContext methodExecutionContext);

  <E extends AuditedEntity<?>> void deleteBatch(Iterable<E> entities,
                                                MethodExecutionContext methodExecutionContext,
                                                boolean validate);

  <E extends BusinessEntityHolder> List<E> findByExpression(Class<E> entityClass,
                                                            Expression expression,
                                                            AuthorizationData quickFilter,
                                                            Map<String,Object> parameters,
                                                            List<Join> joins,
                                                            List<OrderBy> orderBys,
                                                            String selectAlias,
                                                            Boolean distinct);

  /**
   * Exposes the JPA EntityManager itself, so callers can work with JPA directly alongside the
   * wrapper methods.
   */
  EntityManager getEntityManager();

  <E extends AuditedEntity<?>> Iterable<E> runJPQLQueryWithBatch(String sql,
                                                                 Class<E> resultClass,
                                                                 Map<String, Object> params,
                                                                 int batchSize);

  <E extends AuditedEntity<?>> E runJPQLQueryWithSingleResult(String sql,
                                                              Class<E> resultClass,
                                                              Map<String, Object> params);

  /**
   * Statement execution with positional parameters that returns an int. The overload below takes
   * named parameters from a map instead.
   */
  int executeUpdate(String sql, Object... params);

  int executeUpdate(String sql, Map<String, Object> params);

   /**
    * Exposes the JPA factory, from which callers can create EntityManager instances of their own.
    */
   EntityManagerFactory getEntityManagerFactory();

   <E extends Serializable> E merge(E entity);

   /**
    * Takes a plain Object rather than a bounded entity type, the same shape as
    * EntityManager.contains.
    */
   boolean contains(Object e);
}
