/*
 * Stateless EJB that wraps a container-managed JPA EntityManager to persist, update, delete and
 * query audited entities. save chooses between create (persist) and update (merge when detached)
 * by whether the id is null, and stamps creator and last-user login names resolved from the
 * execution context's user id. delete stamps the last user, marks the entity deleted and then
 * removes it. The query methods bind positional (1-based) or named parameters, log the JPQL and
 * its parameters on failure and rethrow, and their single-result forms turn "no result" into null.
 * Batch save and delete flush and clear the persistence context at a configured interval,
 * findByExpression builds JPQL from a filter combined with an authorization filter, and
 * runJPQLQueryWithBatch pages through results lazily.
 */
package hu.pridatra.webdp.ejb.core;

import com.google.common.base.Joiner;

import hu.pridatra.webdp.api.authorization.AuthorizationData;
import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.authorization.filter.expression.ExpressionUtils;
import hu.pridatra.webdp.api.authorization.filter.expression.ParenthesisExpression;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityUtils;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.entityFilter.EntityFilterDataManager;
import hu.pridatra.webdp.api.exception.NonUniqueResultBaseException;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.ejb.authorization.filter.expression.visitor.JpqlExpressionVisitor;
import hu.pridatra.webdp.model.ModelUtils;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.common.ModuleSpecificEntityWithGenId;
import hu.pridatra.webdp.model.filter.Join;
import hu.pridatra.webdp.model.filter.OrderBy;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.EntityUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceUnit;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session Bean implementation class CrudManagerBean.
 */
@Stateless
@Local(CrudManager.class)
@Remote(CrudManagerRemote.class)
public class CrudManagerBean implements CrudManager {

    /** The logger associated with this class. */
    private static final Logger LOG = LoggerFactory.getLogger(CrudManagerBean.class);

    /**
     * Logging flag for the overloads that take no logRequired argument (delete of one entity or an
     * iterable, deleteBusinessEntityHolder); it starts false and nothing in this class assigns it.
     */
    private boolean defaultLogRequired = false;

    /** The entity manager. */
    @PersistenceContext(unitName = "webdp-ejb")
    private EntityManager em;

    /** The entity manager factory. */
    @PersistenceUnit(unitName = "webdp-ejb")
    private EntityManagerFactory emf;

    /**
     * Used only by findByExpression, to get the descriptor that drives JPQL generation.
     */
    @EJB
    private BusinessEntityManager businessEntityManager;

    /**
     * Turns user ids from execution contexts and authorization data into User objects, whose login
     * names go into the audit fields.
     */
    @EJB
    private UserManager userManager;

    /**
     * Resolves the static variables that appear in findByExpression filters into query parameters.
     */
    @EJB
    private EntityFilterDataManager entityFilterDataManager;

    /**
     * Default constructor.
     */
    public CrudManagerBean() {
    }

    @Override
    public <E extends AuditedEntity<?>> E create(E entity, MethodExecutionContext executionContext, boolean logRequired) {

        if (logRequired) {
            LOG.info("Entity creating" + entity.toString());
        }

        // A holder with no descriptor id whose class carries WebdpModule gets the id module value
        // + "/" + simple class name. For example, class Invoice with module value "billing" gets
        // "billing/Invoice". An id that is already set is kept.
        if (entity instanceof BusinessEntityHolder<?> && entity.getBusinessEntityDescriptorId() == null && entity.getClass().isAnnotationPresent(WebdpModule.class)) {
            entity.setBusinessEntityDescriptorId(entity.getClass().getAnnotation(WebdpModule.class).value() + "/" + entity.getClass().getSimpleName());
        }

        // The argument itself becomes managed and is the instance returned, unlike update, which
        // may return a different copy.
        em.persist(entity);
        if (logRequired) {
            LOG.info("Entity created." + entity.toString());
        }

        return entity;
    }

    /**
     * Returns the argument when it is already managed. Otherwise it returns the copy produced by
     * this class's merge, which also carries transient fields. Callers must go on with the
     * returned instance, because later changes to a detached argument are not tracked.
     */
    private <ID extends java.io.Serializable, E extends AuditedEntity<?>> E update(E entity, MethodExecutionContext executionContext, boolean logRequired) {
        if (logRequired) {
            LOG.info("Entity updating" + entity.toString());
        }
        // Ha um. detached állapotú az entitás, akkor meg kell merge-re.
        // Nem az a jó ötlet, hogy csak attachált entitásokat fogadunk el!
        entity = em.contains(entity) ? entity : (E) merge(entity);
        if (logRequired) {
            LOG.info("Entity updated." + entity.toString());
        }
        return entity;
    }

    @Override
    public <E extends AuditedEntity<?>> void delete(E entity, MethodExecutionContext executionContext) {
        delete(entity, executionContext, defaultLogRequired);
    }

    @Override
    public <E extends BusinessEntityHolder<?>> void deleteBusinessEntityHolder(E entity, MethodExecutionContext executionContext) {
        // Goes through the audited delete with the default logging flag and no flush.
        delete((AuditedEntity) entity, executionContext, defaultLogRequired);
    }

    @Override
    public <E extends AuditedEntity<?>> void delete(E entity, MethodExecutionContext executionContext, boolean logRequired) {
        delete(entity, executionContext, logRequired, false);
    }

    /**
     * Performs every delete overload's work: stamp the last user, attach the entity, set the
     * deleted flag, optionally flush, then remove.
     */
    @Override
    public <E extends AuditedEntity<?>> void delete(E entity, MethodExecutionContext executionContext, boolean logRequired, boolean withFlush) {
        if (logRequired) {
            LOG.info("Entity deleting." + entity.toString());
        }

        // The user is looked up only when a context is given. Without one, the last-user field
        // keeps whatever value it had.
        User currentUser = executionContext != null ? userManager.findUserById(executionContext.getUserId()) : null;

        if (currentUser != null) {
            // This is set on the possibly detached argument before merging, so the merge copies it
            // onto the managed instance.
            entity.setLastUser(currentUser.getLoginName());
        }

        // Ha uj. detached állapotú az entitás, akkor meg kell merge-lni.
        // Nem az a jó ötlet, hogy csak attachált entitásokat fogadunk el!
        entity = em.contains(entity) ? entity : (E) em.merge(entity);
        // The flag is set on the managed instance, so it is part of the state that can be flushed
        // before removal.
        entity.setDeleted(true);
        // With withFlush, the last user and deleted flag are written as a pending update before
        // the removal is queued. Without it, these changes may never reach the database separately
        // from the delete.
        if (withFlush) {
            em.flush();
        }

        em.remove(entity);

        if (logRequired) {
            LOG.info("Entity deleted." + entity.toString());
        }

    }

    @Override
    public <E extends AuditedEntity<?>> void delete(Iterable<E> entityList, MethodExecutionContext executionContext, boolean logRequired) {
        // A null iterable does nothing. Each element is deleted on its own, without a flush.
        if (entityList != null) {
            for (E entity : entityList) {
                delete(entity, executionContext, logRequired);
            }
        }
    }

    @Override
    public <E extends AuditedEntity<?>> void delete(Iterable<E> entityList, MethodExecutionContext executionContext) {
        delete(entityList, executionContext, defaultLogRequired);
    }

    @Override
    public <E extends BusinessEntityHolder<?>> void deleteBusinessEntityHolders(Iterable<E> entityList, MethodExecutionContext executionContext) {
        // Each element goes through deleteBusinessEntityHolder, so it uses the default logging
        // flag.
        for (E e : entityList) {
            deleteBusinessEntityHolder(e, executionContext);
        }
    }

    @Override
    public <ID extends Serializable, E extends AuditedEntity<?>> E find(Class<E> clazz, ID id) {
        return find(clazz, id, false);
    }

    @Override
    public <E extends AuditedEntity<?>> List<E> findAll(Class<E> clazz) {
        // The query is built from the fully qualified class name and has no filter, so every row
        // of that entity type is loaded at once.
        TypedQuery<E> query = em.createQuery("from " + clazz.getName(), clazz);
        return query.getResultList();
    }

    @Override
    public <E extends AuditedEntity<?>> void deleteAll(Class<E> clazz, MethodExecutionContext executionContext) {
        // Every entity is loaded first and then deleted one by one, so each gets the last-user
        // stamp and deleted flag. Nothing is flushed or cleared in between.
        List<E> entityList = findAll(clazz);

        for (E entity : entityList) {
            delete(entity, executionContext);

        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public <ID extends java.io.Serializable, E extends AuditedEntity<?>> E find(Class<E> clazz, //
            ID id, //
            boolean logRequired) {
        E entity = null;

        if (logRequired) {
            LOG.info("Find element (" + clazz.getName() + ") by id : " + id);
        }
        // EntityManager.find returns null when no row has this id, and the null is passed straight
        // back.
        entity = em.find(clazz, id);

        if (logRequired) {
            LOG.info("Element found (" + clazz.getName() + ") by id : " + id + "Entity : " + entity);
        }
        return entity;
    }

    @Override
    public <T extends BusinessEntityHolder> T findByInterface(final Class<T> clazz, final Serializable id) {
        // Maps the interface to its model implementation class, then looks up the id through the
        // find method above.
        return (T) find((Class) ModelUtils.getModelImplementation(clazz), id);
    }

    private void logJPQLQueryError(String jpql, Map<String, Object> params) {

        // Prints named parameters as key=value pairs separated by commas, with null values written
        // as "null". For example, {id=5, name=null} prints as "id=5,name=null".
        Joiner.MapJoiner mapJoiner = Joiner.on(",").withKeyValueSeparator("=").useForNull("null");

        StringBuilder sb = new StringBuilder();
        sb.append("Error while executing query: ").append(jpql).append("\n");
        sb.append("Parameters: ").append(mapJoiner.join(params));
        LOG.error(sb.toString());

    }

    private void logJPQLQueryError(String jpql, Object... params) {

        StringBuilder sb = new StringBuilder();
        sb.append("Error while executing query: ").append(jpql).append("\n");
        // Positional parameters print in array form, for example [5, abc].
        sb.append("Parameters: ").append(Arrays.toString(params));
        LOG.error(sb.toString());

    }

    @Override
    public <E extends AuditedEntity<?>> List<E> runJPQLQuery(String jpql, Class<E> clazz, Map<String, Object> params) {
        // This check runs outside the try, so a null map is not reported as a query error.
        Assert.notNull(params, "Params must be non null!");
        try {

            TypedQuery<E> query = em.createQuery(jpql, clazz);
            for (Map.Entry<String, Object> param : params.entrySet()) {
                query.setParameter(param.getKey(), param.getValue());
            }

            return query.getResultList();
        } catch (Exception exception) {
            // Any failure while creating the query, binding parameters or running it is logged
            // with the JPQL and parameters, then rethrown unchanged. Catching Exception and
            // rethrowing compiles because only unchecked exceptions can come from this try.
            logJPQLQueryError(jpql, params);
            throw exception;
        }
    }

    @Override
    public <E extends AuditedEntity<?>> List<E> runJPQLQuery(String jpql, Class<E> clazz, Map<String, Object> params, int startIndex, int count) {
        Assert.notNull(params, "Params must be non null!");
        try {

            TypedQuery<E> query = em.createQuery(jpql, clazz);
            // The first result is a 0-based offset. For example, startIndex 200 with count 100
            // returns rows 200 to 299 of the query's order.
            query.setFirstResult(startIndex);
            query.setMaxResults(count);
            for (Map.Entry<String, Object> param : params.entrySet()) {
                query.setParameter(param.getKey(), param.getValue());
            }

            return query.getResultList();
        } catch (Exception exception) {
            logJPQLQueryError(jpql, params);
            throw exception;
        }
    }

    @Override
    public <E extends AuditedEntity<?>> List<E> runJPQLQuery(String jpql, Class<E> clazz, Object... params) {
        Assert.notNull(params, "Params must be non null!");
        try {
            TypedQuery<E> query = em.createQuery(jpql, clazz);

            if (params != null) {
                for (int pos = 0; pos < params.length; pos++) {
                    // JPQL positional parameters start at 1, so params[0] binds ?1 and params[1]
                    // binds ?2.
                    query.setParameter(pos + 1, params[pos]);
                }
            }

            return query.getResultList();
        } catch (Exception exception) {
            logJPQLQueryError(jpql, params);
            throw exception;
        }
    }

    @Override
    public <E extends BusinessEntityHolder<?>> List<E> runJPQLQueryOnBusinessEntityHolder(String jpql, Class<E> clazz, Object... params) {
        // The raw cast is needed because the implementation class is not statically a Class of E.
        return runJPQLQuery(jpql, (Class) ModelUtils.getModelImplementation(clazz), params);
    }

    @Override
    public List<?> runJPQLQuery(String jpql, Object... params) {
        Assert.notNull(params, "Params must be non null!");
        try {
            // This query is untyped, so each element is whatever the select clause yields, for
            // example Object[] for a multi-column select.
            Query query = em.createQuery(jpql);

            if (params != null) {
                for (int pos = 0; pos < params.length; pos++) {
                    query.setParameter(pos + 1, params[pos]);
                }
            }

            return query.getResultList();
        } catch (Exception exception) {
            logJPQLQueryError(jpql, params);
            throw exception;
        }
    }

    @Override
    public List<?> runJPQLQuery(String jpql, Map<String, Object> params) {
        Assert.notNull(params, "Params must be non null!");
        try {
            Query query = em.createQuery(jpql);

            for (Map.Entry<String, Object> param : params.entrySet()) {
                query.setParameter(param.getKey(), param.getValue());
            }
            return query.getResultList();
        } catch (Exception exception) {
            logJPQLQueryError(jpql, params);
            throw exception;
        }
    }

    @Override
    public List<?> runJPQLQuery(String jpql, Map<String, Object> params, int startIndex, int count) {
        Assert.notNull(params, "Params must be non null!");
        try {
            Query query = em.createQuery(jpql);
            query.setFirstResult(startIndex);
            query.setMaxResults(count);
            for (Map.Entry<String, Object> param : params.entrySet()) {
                query.setParameter(param.getKey(), param.getValue());
            }
            return query.getResultList();
        } catch (Exception exception) {
            logJPQLQueryError(jpql, params);
            throw exception;
        }
    }

    @Override
    public <E extends AuditedEntity<?>> E runJPQLQueryWithSingleResult(String jpql, Class<E> clazz, Map<String, Object> params) {
        Assert.notNull(params, "Params must be non null!");
        try {
            TypedQuery<E> query = em.createQuery(jpql, clazz);

            if (params != null) {
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    query.setParameter(param.getKey(), param.getValue());
                }
            }
            // No row raises NoResultException, which becomes null. More than one row raises
            // NonUniqueResultException.
            return query.getSingleResult();
        } catch (NoResultException ex) {
            // Nem biztos, hogy ilyenkor null ertekkel kell visszateni (bár mindig ez a gyakorlat)
            return null;
        } catch (NonUniqueResultException ex) {
            // Only the first matching catch runs, so a non-unique result is wrapped without being
            // logged as a query error.
            throw new NonUniqueResultBaseException(ex);
        } catch (Exception exception) {
            logJPQLQueryError(jpql, params);
            throw exception;
        }
    }

    @Override
    public <E extends AuditedEntity<?>> E runJPQLQueryWithSingleResult(String jpql, Class<E> clazz, Object... params) {
        Assert.notNull(params, "Params must be non null!");
        try {
            TypedQuery<E> query = em.createQuery(jpql, clazz);

            if (params != null) {
                for (int pos = 0; pos < params.length; pos++) {
                    query.setParameter(pos + 1, params[pos]);
                }
            }
            return query.getSingleResult();
        } catch (NoResultException ex) {
            // Nem biztos, hogy ilyenkor null ertekkel kell visszateni (bár mindig ez a gyakorlat)
            return null;
        } catch (NonUniqueResultException ex) {
            throw new NonUniqueResultBaseException(ex);
        } catch (Exception exception) {
            logJPQLQueryError(jpql, params);
            throw exception;
        }
    }

    @Override
    public <E extends BusinessEntityHolder<?>> E runJPQLQueryOnBusinessEntityHolderWithSingleResult(String jpql, Class<E> clazz, Object... params) {

        // The result is cast to E. Its runtime class is the model implementation of clazz.
        return (E) runJPQLQueryWithSingleResult(jpql, ModelUtils.getModelImplementation(clazz), params);
    }

    @Override
    public <T extends Serializable> T runJPQLQueryWithSingleResult(String jpql, Object... params) {
        Assert.notNull(params, "Params must be non null!");
        try {
            Query query = em.createQuery(jpql);

            if (params != null) {
                for (int pos = 0; pos < params.length; pos++) {
                    query.setParameter(pos + 1, params[pos]);
                }
            }

            // The cast to T is unchecked because of erasure. A type mismatch shows up as
            // ClassCastException where the caller stores the result.
            return (T) query.getSingleResult();
        } catch (NoResultException ex) {
            // Nem biztos, hogy ilyenkor null ertekkel kell visszateni (bár mindig ez a gyakorlat)
            return null;
        } catch (NonUniqueResultException ex) {
            throw new NonUniqueResultBaseException(ex);
        } catch (Exception exception) {
            logJPQLQueryError(jpql, params);
            throw exception;
        }
    }

    @Override
    public List<Object[]> runSQLQuery(String sql, Object... params) {
        // Native parameters are bound 1-based, like the JPQL variants, but there is no null check
        // or error logging here.
        Query query = em.createNativeQuery(sql);

        for (int i = 1; i <= params.length; i++) {
            query.setParameter(i, params[i - 1]);
        }

        return query.getResultList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        // Detaches every managed entity. Changes that have not been flushed are not written
        // afterwards.
        em.clear();
    }

    @Override
    public void executeNativeSql(String sql) {
        // Runs the SQL without parameters and discards the affected-row count.
        em.createNativeQuery(sql).executeUpdate();
    }

    @Override
    public int executeUpdate(String jpql, Object... params) {
        Query query = em.createQuery(jpql);
        if (params != null) {
            // Binds ?1, ?2 and so on in array order. The returned count is the number of rows
            // affected. Bulk updates do not refresh entities already managed in the context.
            int paramIdx = 1;
            for (Object param : params) {
                query.setParameter(paramIdx++, param);
            }
        }
        return query.executeUpdate();
    }

    @Override
    public int executeUpdate(String jpql, Map<String, Object> params) {
        Query query = em.createQuery(jpql);
        if (params != null) {
            for (Map.Entry<String, Object> p : params.entrySet()) {
                query.setParameter(p.getKey(), p.getValue());
            }
        }
        return query.executeUpdate();
    }

    @Override
    public <E extends AuditedEntity<?>> List<E> runNativeQuery(String sql, Class<E> clazz, String... columns) {
        Assert.notNull(columns, "Columns must be non null!");
        // Builds a Criteria query on clazz that selects only the named attributes.
        CriteriaQuery<E> criteriaQuery = em.getCriteriaBuilder().createQuery(clazz);
        Root<E> from = criteriaQuery.from(clazz);
        List<Selection<?>> cols = new ArrayList<Selection<?>>();
        for (String column : columns) {
            // Each name must be an attribute of clazz. The JPA path lookup rejects unknown names
            // with IllegalArgumentException.
            cols.add(from.get(column));
        }
        // When multiselect is used with an entity result type, JPA builds each result through a
        // constructor of clazz whose parameters match these selections in order.
        CriteriaQuery<E> select = criteriaQuery.multiselect(cols);

        return em.createQuery(select).getResultList();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public <E extends AuditedEntity<?>> E save(E entity, MethodExecutionContext executionContext, boolean logRequired) {
        // Defaults to no flush.
        return save(entity, executionContext, logRequired, false);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public <E extends AuditedEntity<?>> E save(E entity, MethodExecutionContext executionContext, boolean logRequired, boolean withFlush) {
        E updatedEntity = null;
        // The generic bound already makes any non-null entity an AuditedEntity, so only a null
        // entity skips this block. save(null) therefore returns null after the optional flush.
        if (entity instanceof AuditedEntity<?> || entity instanceof ModuleSpecificEntityWithGenId) {

            // The user is looked up only when both the context and its user id are present.
            // Otherwise no audit names are changed.
            User currentUser = executionContext != null && executionContext.getUserId() != null ? userManager.findUserById(executionContext.getUserId()) : null;

            if (currentUser != null) {
                // The creator is set for new entities, or on update when the context asks for the
                // modifier to be used as creator and no creator is stored yet. executionContext is
                // non-null here because currentUser is only looked up when it is.
                if (entity.getId() == null || (executionContext.isUseModifierUserAsCreatorIfNull() && entity.getCreateUser() == null)) {
                    entity.setCreateUser(currentUser.getLoginName());
                }

                // The last user is overwritten on every save where the user is known, for both new
                // and existing entities.
                entity.setLastUser(currentUser.getLoginName());

            }

            // A null id means the entity is new and gets persisted. An entity with a preset id
            // goes through update, where a merge of an id not yet stored creates a new managed
            // copy.
            if (entity.getId() == null) {
                create(entity, executionContext, logRequired);
            } else {
                // A module-specific entity arriving without lastTime takes the stored value, so
                // the merge carries that value instead of null.
                if (entity instanceof ModuleSpecificEntity && entity.getLastTime() == null) {
                    AuditedEntity<?> persistedEntity = find(entity.getClass(), entity.getId());
                    if (persistedEntity != null) {
                        entity.setLastTime(persistedEntity.getLastTime());
                    }
                }
                updatedEntity = update(entity, executionContext, logRequired);
            }
        }

        // The flush covers both the create and the update path.
        if (withFlush) {
            em.flush();
        }
        // The update path may return a managed copy, for example when a detached entity with id 7
        // is merged. Otherwise the argument is returned.
        return updatedEntity == null ? entity : updatedEntity;
    }

    @Override
    public <E extends BusinessEntityHolder> List<E> findByExpression(Class<E> businessEntityClass, //
            Expression filter, //
            AuthorizationData authorizationData, //
            Map<String, Object> params, //
            List<Join> additionalJoins, //
            List<OrderBy> orderBy, //
            String languageCode, Boolean useDistinct) {

        // A non-null caller map is used as it is, so the parameters added below end up in the
        // caller's map.
        if (params == null) {
            params = new HashMap<String, Object>();
        }

        BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntity(EntityUtils.getModelImplementation(businessEntityClass));
        // The visitor gets the same params map that is later bound to the query.
        JpqlExpressionVisitor jpqlExpressionVisitor = new JpqlExpressionVisitor(businessEntityDescriptor, params, orderBy, additionalJoins, null, languageCode, null, null, useDistinct, true);

        Expression authorizationFilter = authorizationData != null ? authorizationData.getFilter(businessEntityDescriptor) : null;
        // The authorization filter is wrapped in parentheses so that its ORs do not mix with the
        // caller's filter. For example, filter A with authorization B OR C yields A AND (B OR C)
        // rather than A AND B OR C.
        Expression finalExpression = authorizationFilter != null ? ExpressionUtils.and(filter, new ParenthesisExpression(authorizationFilter)) : filter;

        // With neither filter present, the visitor is not run, and the JPQL comes from its
        // constructor inputs alone.
        if (finalExpression != null) {
            finalExpression.accept(jpqlExpressionVisitor);
        }

        if (authorizationData != null) {
            User user = userManager.findUserById(authorizationData.getUserId());

            Map<String, Object> userAuthorizationEntityParameters = ExpressionUtils.getUserAuthorizationEntityParameters(user);
            // Only parameters that the generated JPQL actually references are copied. Binding a
            // named parameter the query lacks makes JPA throw IllegalArgumentException.
            for (String param : jpqlExpressionVisitor.getJpqlParameters()) {
                if (userAuthorizationEntityParameters.containsKey(param))
                    params.put(param, userAuthorizationEntityParameters.get(param));
            }

            // Static variables are resolved for the combined expression and this user. putAll
            // replaces any same-named entries already in params.
            Map<String, Object> staticVariables = entityFilterDataManager.resolveStaticVariablesInExpression(finalExpression, user.getId());
            params.putAll(staticVariables);
        }

        String jpqlExpression = jpqlExpressionVisitor.getJpqlExpression(JpqlExpressionVisitor.JpqlType.SELECT);
        // The named-parameter query is untyped, so the list is cast to List of E without a check.
        List<E> result = (List<E>) runJPQLQuery(jpqlExpression, params);

        return result;
    }

    @Override
    public <E extends AuditedEntity<?>> E save(E entity, MethodExecutionContext executionContext) {

        // Defaults to no logging and no flush.
        return save(entity, executionContext, false);
    }

    @Override
    public <T extends BusinessEntityHolder> T saveBusinessEntityHolder(T entity, MethodExecutionContext executionContext) {
        // The holder is passed as a raw AuditedEntity, and the result is cast back to T.
        return (T) save((AuditedEntity) entity, executionContext, false);

    }

    @Override
    public <E extends BusinessEntityHolder<?>> Iterable<E> saveBusinessEntityHolders(Iterable<E> enties, MethodExecutionContext executionContext) {
        // Each element is saved separately. The iterable passed in is returned, so managed copies
        // produced by merging detached elements are not part of the result.
        for (E e : enties) {
            saveBusinessEntityHolder(e, executionContext);
        }

        return enties;

    }

    @Override
    public <E extends AuditedEntity<?>> Iterable<E> save(Iterable<E> enties, MethodExecutionContext executionContext) {
        // As with holders, the iterable passed in is returned, not any merged copies.
        for (E e : enties) {
            save(e, executionContext);
        }
        return enties;

    }

    @Override
    public EntityManager getEntityManager() {
        // Exposes the container-managed EntityManager for the current transaction, the same one
        // every method here uses.
        return em;
    }

    /**
     * Elmentési flush gyakoriság olvasása az alkalmazás beállításaiból.
     * 
     * Ha ez nincs megadva akkor 100 az alapérték
     * 
     * @return a flush gyakoriság
     */
    private int getFlushInterval() {
        // The property value is trimmed before parsing, so " 50 " gives 50. If it is missing,
        // blank or not an integer, 100 is used, and a parse failure is logged. The batch loops
        // take their counter modulo this value, so it must not be zero.
        String flushIntervalAsString = ApplicationProperties.getProperty("batchSave_flushInterval");
        int flushInterval = 100;
        if (flushIntervalAsString != null) {
            flushIntervalAsString = flushIntervalAsString.trim();
            if (flushIntervalAsString.length() > 0) {
                try {
                    flushInterval = Integer.parseInt(flushIntervalAsString);
                } catch (NumberFormatException e) {
                    LOG.error("Cannot parse flush interval to int!", e);
                }
            }
        }
        return flushInterval;
    }

    @Override
    public <E extends AuditedEntity<?>> Iterable<E> saveBatch(Iterable<E> entities, MethodExecutionContext executionContext) {
        return saveBatch(entities, executionContext, false);
    }

    @Override
    public <E extends AuditedEntity<?>> Iterable<E> saveBatch(Iterable<E> entities, MethodExecutionContext executionContext, boolean logRequired) {

        LOG.debug("Executing batch save");

        int entityCounter = 0;

        if (entities != null) {

            // The interval is read once per call, before the loop.
            int flushInterval = getFlushInterval();

            for (E e : entities) {
                save(e, executionContext, logRequired);
                entityCounter++;

                // Every flushInterval saves, the context is flushed and cleared so its size stays
                // bounded. Entities saved before a clear are detached afterwards. For example,
                // with interval 100 and 250 entities, flush and clear run after 100 and after 200.
                if (entityCounter % flushInterval == 0) {
                    em.flush();
                    em.clear();
                }
            }

            // Flushes the remainder, such as the last 50 of 250. Nothing is flushed when no entity
            // was saved.
            if (entityCounter > 0) {
                em.flush();
                em.clear();
            }

        }

        LOG.debug("Execution of batch save ended. " + entityCounter + " entities was saved.");

        return entities;
    }

    @Override
    public <E extends AuditedEntity<?>> void deleteBatch(Iterable<E> entities, MethodExecutionContext executionContext) {
        deleteBatch(entities, executionContext, false);
    }

    @Override
    public <E extends AuditedEntity<?>> void deleteBatch(Iterable<E> entities, MethodExecutionContext executionContext, boolean logRequired) {

        LOG.info("Executing batch delete");

        int entityCounter = 0;

        if (entities != null) {

            int flushInterval = getFlushInterval();

            for (E e : entities) {
                // delete merges detached entities, so entities detached by an earlier clear are
                // attached again before removal.
                delete(e, executionContext, logRequired);
                entityCounter++;

                // Same interval rule as batch save: flush, then clear.
                if (entityCounter % flushInterval == 0) {
                    em.flush();
                    em.clear();
                }
            }

            if (entityCounter > 0) {
                em.flush();
                em.clear();
            }

        }

        LOG.info("Execution of batch delete ended. " + entityCounter + " entities was deleted.");

    }

    @Override
    public <E extends AuditedEntity<?>> Iterable<E> runJPQLQueryWithBatch(final String jpql, final Class<E> clazz, final Map<String, Object> params, final int batchSize) {

        // Pages through the query with offset paging, holding one page at a time. A page that is
        // shorter than batchSize ends the iteration. For example, with batchSize 100 and 250 rows,
        // it queries offsets 0, 100 and 200 and stops after the page of 50. With exactly 200 rows,
        // a third query returns an empty page.
        final Iterator<E> iterator = new Iterator<E>() {

            // Offset of the page currently held, advanced by batchSize per page.
            private int startIndex = 0;

            // True only when the last page was full, which signals that another query is worth
            // running.
            private boolean hasMoreBatch = false;

            // Stays null until the first hasNext call runs the first query.
            private Iterator<E> batchIterator;

            @Override
            public boolean hasNext() {
                boolean hasNext = false;

                if (batchIterator == null) {
                    batchIterator = nextIterator();
                }

                // The next page is fetched only after the current one is used up, and only if that
                // page was full.
                if (batchIterator.hasNext()) {
                    hasNext = batchIterator.hasNext();
                } else if (hasMoreBatch) {
                    startIndex += batchSize;
                    batchIterator = nextIterator();
                    hasNext = batchIterator.hasNext();
                }
                return hasNext;
            }

            // Relies on hasNext having been called first. Page loading happens only there, and
            // before the first call batchIterator is null.
            @Override
            public E next() {
                return batchIterator.next();
            }

            // Does nothing, so elements cannot be removed through this iterator.
            @Override
            public void remove() {

            }

            private Iterator<E> nextIterator() {
                List<E> result = runJPQLQuery(jpql, clazz, params, startIndex, batchSize);
                hasMoreBatch = result.size() == batchSize;
                return result.iterator();
            }
        };

        // Every iterator call returns the same single iterator, so the result can be traversed
        // only once. A second loop continues where the first stopped.
        return new Iterable<E>() {

            @Override
            public Iterator<E> iterator() {
                return iterator;
            }
        };
    }

    @Override
    public <E extends Serializable> E merge(E entity) {

        // Whether the argument is loaded is checked before the merge, on the original object.
        boolean entityIsLoaded = BusinessEntityUtils.isLoaded(entity);

        E mergedEntity = em.merge(entity);

        if (entityIsLoaded) {
            // Merge copies only persistent state, so transient fields are copied over to the
            // managed copy separately.
            BusinessEntityUtils.copyTransientFields(entity, mergedEntity);
        }

        return mergedEntity;
    }

    @Override
    public boolean contains(Object entity) {
        // Null and classes without Entity return false instead of reaching em.contains, which
        // rejects non-entities with IllegalArgumentException. Only the object's own class is
        // checked, and Entity is not inherited, so an instance of an unannotated subclass also
        // yields false.
        if (entity != null && entity.getClass().isAnnotationPresent(Entity.class)) {
            return em.contains(entity);
        }
        return false;
    }

    @Override
    public EntityManagerFactory getEntityManagerFactory() {
        // Factory for the same persistence unit as em, for callers that need their own
        // EntityManager.
        return this.emf;
    }
}
