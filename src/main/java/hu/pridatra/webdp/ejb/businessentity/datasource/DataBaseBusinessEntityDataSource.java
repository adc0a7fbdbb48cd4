/*
 * Serves business entities from a relational database through JPA. It handles single lookups by
 * id, filtered and paged lists, column projections, and the aggregates count, sum, average, min
 * and max. Each query method turns the caller's Filter objects into a filter string with
 * parameters. buildExpression then combines that with the context's primary filter, an optional
 * descriptor-type restriction and the authorization filter, and getJpqlExpression has a
 * JpqlExpressionVisitor render the result as JPQL, while one shared parameter map gathers every
 * named value the query needs. When the context names a closed event, list and count queries go to
 * EntitiesFinderForClosedEvent instead, and sum, average, min and max throw.
 */
package hu.pridatra.webdp.ejb.businessentity.datasource;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.authorization.filter.FilterExpressionParser;
import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.authorization.filter.expression.ExpressionUtils;
import hu.pridatra.webdp.api.authorization.filter.expression.FieldExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.InExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ParameterExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.ParenthesisExpression;
import hu.pridatra.webdp.api.authorization.filter.expression.TerminalExpression;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityUtils;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSource;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.api.entityFilter.EntityFilterDataManager;
import hu.pridatra.webdp.api.evententity.EventEntityManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.ejb.authorization.filter.expression.visitor.JpqlExpressionVisitor;
import hu.pridatra.webdp.ejb.businessentity.datasource.closedeventquery.EntitiesFinderForClosedEvent;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.annotation.ModuleUtils;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.filter.Compare;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.FilterToStringConversion;
import hu.pridatra.webdp.model.filter.Join;
import hu.pridatra.webdp.model.filter.OrderBy;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adatbázisból olvasó üzleti entitás adatforrás
 */
public class DataBaseBusinessEntityDataSource<T extends AuditedEntity>
        implements BusinessEntityDataSource<T, Serializable> {
    private static final Logger logger = LoggerFactory.getLogger(DataBaseBusinessEntityDataSource.class);
    /**
     * Name of the JPQL parameter that holds the list of allowed descriptor ids, meaning the
     * queried descriptor plus all its children; buildExpression and the aggregate methods both
     * bind it under this same key.
     */
    private static final String BUSINESS_ENTITY_DESCRIPTOR_ID_FILTER_PARAM_NAME = "business_entity_descriptor_id_filter_param";

    /**
     * The manager references are transient, so they are not serialized and are null after
     * deserialization; each is filled on first use by its getter, so code should call the getters
     * rather than read these fields.
     */
    private transient CrudManager crudManager;
    private transient BusinessEntityManager businessEntityManager;
    private transient EntityFilterDataManager entityFilterDataManager;
    private transient UserManager userManager;
    private transient EventEntityManager eventEntityManager;

    /**
     * CRUD manager lekérése
     *
     * @return CRUD manager
     */
    public CrudManager getCrudManager() {
        // Lazy lookup: the bean is fetched once through EJBHelper and cached; if the lookup yields
        // null, the next call simply looks it up again.
        if (crudManager == null) {
            crudManager = ((CrudManager) (EJBHelper.getInstance().getEjb(CrudManager.class)));
        }
        return crudManager;
    }

    /**
     * Üzleti entitás manager lekérése
     *
     * @return üzleti entitás manager
     */
    public BusinessEntityManager getBusinessEntityManager() {
        if (businessEntityManager == null) {
            // Same lazy pattern as getCrudManager; the descriptor manager resolves descriptor ids
            // in nearly every query method.
            businessEntityManager = ((BusinessEntityManager) (EJBHelper.getInstance().getEjb
                    (BusinessEntityManager.class)));
        }
        return businessEntityManager;
    }

    /**
     * Entitás szűrési adat manager lekérése
     *
     * @return entitás szűrési adat manager
     */
    public EntityFilterDataManager getEntityFilterDataManager() {
        if (entityFilterDataManager == null) {
            // Used by buildExpression to resolve static variables in the parsed filter and in the
            // authorization filter into parameter values.
            entityFilterDataManager = ((EntityFilterDataManager) (EJBHelper.getInstance().getEjb(EntityFilterDataManager
                    .class)));
        }
        return entityFilterDataManager;
    }

  /**
   * Felhasználó manager lekérése
   * @return felhasználó manager
   */
  public UserManager getUserManager() {
    if (userManager == null) {
      // Used only by getJpqlExpression, to load the user whose authorization entity parameters
      // feed the visitor.
      userManager = ((UserManager) (EJBHelper.getInstance().getEjb(UserManager.class)));
    }
    return userManager;
  }

    /**
     * Lazily looked-up event manager, used to load the context's event and to decide whether that
     * event is closed.
     */
    public EventEntityManager getEventEntityManager() {
        if (eventEntityManager == null) {
            eventEntityManager = ((EventEntityManager) (EJBHelper.getInstance().getEjb(EventEntityManager
                    .class)));
        }
        return eventEntityManager;
    }

    /**
     * Entitás törlése az adatforrásból
     *
     * @param entity entitás, amit töröl
     */
    @Override
    public void delete(T entity, MethodExecutionContext executionContext) {
        // Deletion is handed straight to the CRUD manager together with the execution context;
        // nothing else in this data source takes part.
        getCrudManager().delete(entity, executionContext);
    }

    /**
     * Entitás visszatöltése az adatbázisból
     *
     * @param businessEntityDescriptorId üzleti entitás metaadat azonosítója
     * @param additionalJoins            entitáshoz tartozó mezők
     * @param dataSourceContext          adatforrás kontextus objektum
     * @param id                         entitás (adatbázis) azonosítója
     * @param joinFetchMode a joinok típusa, hogyan haljuk meg az adatokat
     * @return entitás objektum
     */
    @Override
    public T findById(String businessEntityDescriptorId, List<Join> additionalJoins,
                      DataSourceContext dataSourceContext, Serializable id,
                      JoinFetchMode joinFetchMode) {
        // The id is mandatory on both paths below; a null fails here before any descriptor lookup.
        Assert.notNull(id, "id must be not null!");
        BusinessEntityDescriptor businessEntityDescriptor =
                getBusinessEntityManager().getBusinessEntityById(businessEntityDescriptorId);
        T entity = null;
        // The direct EntityManager.find path is taken when no fetch mode is given, there are no
        // joins, or separate queries are requested; only an explicit single-query mode with at
        // least one join builds a JPQL query with the joins.
        if (joinFetchMode == null || CollectionUtils.isEmpty(additionalJoins) ||
                joinFetchMode == JoinFetchMode.SEPARATE_QUERIES) {
            EntityManager entityManager;
            // A fresh manager from the factory is used when the context asks for one; otherwise
            // the shared one from CrudManager is used and left open.
            entityManager = getEntityManager(dataSourceContext.isCreateNewEntityManager());
            try {
                // find returns null when no row has this id; the entity class comes from the
                // descriptor, and the cast to T is unchecked.
                entity = (T) entityManager.find(businessEntityDescriptor.getJavaClass(), id);
                // Relations are touched while the entity manager is still open, so lazily loaded
                // associations named by the joins are fetched before the finally block can close a
                // private manager.
                callRelationGetterMethodsOfEntity(entity, additionalJoins);
            } finally {
                // Only a manager created for this call is closed; closing the shared one would end
                // it for every other user of CrudManager.
                if (dataSourceContext.isCreateNewEntityManager()) {
                    entityManager.close();
                }
            }
        } else {
            // The single-query path filters on "id" equal to the given value and lets the joins be
            // fetched in that one query; getBusinessEntity is called without the descriptor-type
            // restriction.
            entity = getBusinessEntity(businessEntityDescriptor.getId(),
                    Arrays.asList(new Compare.Equal("id", id)), additionalJoins, dataSourceContext);
        }
        return entity;
    }

    /**
     * true gives a new, caller-owned manager that must be closed; false gives the shared manager,
     * which must not be closed.
     */
    private EntityManager getEntityManager(boolean createNewEntityManager) {
        if (createNewEntityManager) {
            return getCrudManager().getEntityManagerFactory().createEntityManager();
        } else {
            return getCrudManager().getEntityManager();
        }
    }

    /**
     * Each join is mapped to its property id, null joins become null entries, and a null join list
     * is passed on as null so BusinessEntityUtils receives no relation names.
     */
    protected void callRelationGetterMethodsOfEntity(T entity, List<Join> additionalJoins) {
        Iterable<String> relationsToLoad = additionalJoins == null ? null :
                additionalJoins
                        .stream()
                        .map(input -> input == null ? null : input.getPropertyId())
                        .collect(Collectors.toList());
        BusinessEntityUtils.callRelationGetterMethodsOfEntity(entity, relationsToLoad);
    }

    /**
     * Űrlap szűrőknek megfelelő entitás objektumok betöltése az adatforrásból
     *
     * @param businessEntityDescriptorId az entitás típusára vonatkozó metaadat azonosítója
     * @param filters                    szűrők
     * @param filterParameters           szűrőben használt paraméterek
     * @param orderByList                rendezés
     * @param additionalJoins            entitáshoz tartozó mezők
     * @param dataSourceContext          adatforrás kontextus objektum
     * @return entitás objektumokat tartalmazó listát
     */
    @Override
    public List<T> find(String businessEntityDescriptorId, Collection<? extends Filter> filters,
                        Map<String, Object> filterParameters, List<OrderBy> orderByList, List<Join> additionalJoins,
                        DataSourceContext dataSourceContext) {
        // Passing null for both start index and count makes getBusinessEntities run the unpaged
        // query.
        return (List<T>) getBusinessEntities(null, businessEntityDescriptorId, filters, orderByList, additionalJoins,
                dataSourceContext, null, null);
    }

    /**
     * Űrlap szűrőknek megfelelő entitás objektumok betöltése az adatforrásból
     *
     * @param businessEntityDescriptorId az entitás típusára vonatkozó metaadat azonosítója
     * @param filters                    szűrők
     * @param filterParameters           szűrőben használt paraméterek
     * @param orderByList                rendezés
     * @param additionalJoins            entitáshoz tartozó mezők
     * @param dataSourceContext          adatforrás kontextus objektum
     * @param startIndex                 elem, amitől kezdve tölt vissza
     * @param count                      elemek száma
     * @return entitás objektumokat tartalmazó listát
     */
    @Override
    public List<T> find(String businessEntityDescriptorId, Collection<? extends Filter> filters,
                        Map<String, Object> filterParameters,
                        List<OrderBy> orderByList, List<Join> additionalJoins,
                        DataSourceContext dataSourceContext, int startIndex, int count) {
        // The int arguments are boxed to non-null Integers, so this overload always takes the
        // paged branch of getBusinessEntities.
        return (List<T>) getBusinessEntities(null, businessEntityDescriptorId, filters, orderByList, additionalJoins,
                dataSourceContext, startIndex, count);
    }

    /**
     * Űrlap szűrőknek megfelelő üzleti entitás mezők jellemzői betöltése az adatforrásból
     *
     * @return üzleti entitás mezőinek jellemzőit tartalmazó lista
     */
    @Override
    public List<Object[]> find(Collection<String> selectedPropertyIds, String businessEntityDescriptorId,
                               Collection<? extends Filter> filters, Map<String, Object> filterParameters,
                               List<OrderBy> orderByList, List<Join> additionalJoins, DataSourceContext dataSourceContext,
                               int startIndex, int count) {
        // With selected property ids the visitor builds a projection, and the result is cast to a
        // list of Object[] rows instead of entities.
        return (List<Object[]>) getBusinessEntities(selectedPropertyIds, businessEntityDescriptorId, filters,
                orderByList, additionalJoins, dataSourceContext, startIndex, count);
    }

    /**
     * Shared engine of the three find overloads. It converts filters, reads the primary filter,
     * loads the context's event if any, and then either delegates to the closed-event finder or
     * builds and runs a SELECT JPQL, paged or not.
     */
    protected List<?> getBusinessEntities(Collection<String> selectedPropertyIds,
                                                 String businessEntityDescriptorId,
                                                 Collection<? extends Filter> filters,
                                                 List<OrderBy> orderByList, List<Join> additionalJoins,
                                                 DataSourceContext dataSourceContext, Integer startIndex,
                                                 Integer count) {
        // A null conversion result means no filter string and an empty, mutable parameter map;
        // later steps add entries to whichever map is used here.
        FilterToStringConversion.FilterString filterString = convertFiltersToString(filters);
        String filtersAsString = filterString == null ? null : filterString.getFilterString();
        Map<String, Object> jpqlParameters = filterString == null ? new HashMap<String, Object>(0)
                : filterString.getParameters();

        // The primary filter arrives as an already parsed expression paired with its own parameter
        // values; a missing pair becomes a null expression and an empty map.
        Pair<Expression, Map<String, Object>> primaryFilter = dataSourceContext.getPrimaryFilter();
        Expression primaryFilterExpression = primaryFilter == null ? null : primaryFilter.getFirst();
        Map<String, Object> primaryFilterParameters = primaryFilter == null ? new HashMap<String, Object>(0)
                : primaryFilter.getSecond();
        EventEntity eventEntity = null;

        // An event id that matches no event fails the assertion rather than silently querying
        // without an event.
        if (dataSourceContext.getEventId() != null) {
            eventEntity = getEventEntityManager().findEventEntity(dataSourceContext.getEventId());
            Assert.notNull(eventEntity, "Event entity not found with id " + dataSourceContext.getEventId());
        }

        // For a closed event the expression is built with the descriptor-type restriction enabled,
        // and the finder receives it with the parameters but not the joins.
        if (isClosedEvent(eventEntity)) {

            Expression expression = buildExpression(businessEntityDescriptorId,
                    primaryFilterExpression, primaryFilterParameters,
                    filtersAsString, jpqlParameters, dataSourceContext, true);

            return new EntitiesFinderForClosedEvent(eventEntity).getBusinessEntities(selectedPropertyIds,
                    businessEntityDescriptorId, expression, jpqlParameters, orderByList, dataSourceContext,
                    startIndex, count);
        }

        // The last argument true lets buildExpression add the descriptor-type restriction when
        // shouldFilterByBusinessEntity allows it.
        String jpql = getJpqlExpression(
                selectedPropertyIds, businessEntityDescriptorId,
                primaryFilterExpression, primaryFilterParameters,
                filtersAsString, jpqlParameters, orderByList, JpqlExpressionVisitor.JpqlType.SELECT, dataSourceContext,
                additionalJoins, true);

        // Both null only comes from the unpaged find overload; every other caller supplies both
        // values.
        if (startIndex == null && count == null) {
            return getCrudManager().runJPQLQuery(jpql, jpqlParameters);
        } else {
            return getCrudManager().runJPQLQuery(jpql, jpqlParameters, startIndex, count);
        }
    }

    /**
     * Single-entity variant used by findById: no event handling, no ordering and no
     * descriptor-type restriction, with the result typed by the descriptor's Java class.
     */
    protected T getBusinessEntity(String businessEntityDescriptorId,
                                         Collection<? extends Filter> filters, List<Join> additionalJoins,
                                         DataSourceContext dataSourceContext) {
        BusinessEntityDescriptor businessEntityDescriptor =
                getBusinessEntityManager().getBusinessEntityById(businessEntityDescriptorId);
        // The entity class is resolved through ModuleUtils from the descriptor; the cast to
        // Class<T> is unchecked.
        Class<T> entityType = (Class<T>) ModuleUtils.getBusinessEntityJavaClass(businessEntityDescriptor);
        FilterToStringConversion.FilterString filterString = convertFiltersToString(filters);
        String filtersAsString = filterString == null ? null : filterString.getFilterString();
        Map<String, Object> jpqlParameters = filterString == null ? new HashMap<String, Object>(0)
                : filterString.getParameters();

        Pair<Expression, Map<String, Object>> primaryFilter = dataSourceContext.getPrimaryFilter();
        Expression primaryFilterExpression = primaryFilter == null ? null : primaryFilter.getFirst();
        Map<String, Object> primaryFilterParameters = primaryFilter == null ? new HashMap<String, Object>(0)
                : primaryFilter.getSecond();

        // false here keeps buildExpression from adding the businessEntityDescriptorId IN
        // restriction, so a lookup by id is not narrowed by descriptor type.
        String jpql = getJpqlExpression(
                null, businessEntityDescriptorId, primaryFilterExpression,
                primaryFilterParameters, filtersAsString, jpqlParameters, null, JpqlExpressionVisitor.JpqlType.SELECT,
                dataSourceContext, additionalJoins, false);
        // The single-result call expects the filters to match at most one row; what happens on
        // zero or several rows is decided by CrudManager.
        return getCrudManager().runJPQLQueryWithSingleResult(jpql, entityType, jpqlParameters);
    }

    /**
     * Űrlap szűrőknek megfelelő entitás objektumok számának lekérése az adatforrásból
     *
     * @param countPropertyId            a megszámolt mező azonosítója
     * @param businessEntityDescriptorId az entitás típusára vonatkozó metaadat azonosítója
     * @param filters                    szűrők
     * @param filterParameters           szűrőben használt paraméterek
     * @param additionalJoins            entitáshoz tartozó mezők
     * @param dataSourceContext          adatforrás kontextus objektum
     * @return rekordok számát, amik megfelelnek a szűrőkritériumoknak
     */
    @Override
    public int count(String countPropertyId, String businessEntityDescriptorId,
                     Collection<? extends Filter> filters, Map<String, Object> filterParameters,
                     List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        // Same preparation as getBusinessEntities: filter string and parameters first, then the
        // primary filter, then the optional event.
        FilterToStringConversion.FilterString filterString = convertFiltersToString(filters);
        String filtersAsString = filterString == null ? null : filterString.getFilterString();
        Map<String, Object> jpqlParameters = filterString == null ? new HashMap<String, Object>(0) : filterString
                .getParameters();

        Pair<Expression, Map<String, Object>> primaryFilter = dataSourceContext.getPrimaryFilter();
        Expression primaryFilterExpression = primaryFilter == null ? null : primaryFilter.getFirst();
        Map<String, Object> primaryFilterParameters = primaryFilter == null ? new HashMap<String, Object>(0)
                : primaryFilter.getSecond();
        EventEntity eventEntity = null;

        if (dataSourceContext.getEventId() != null) {
            eventEntity = getEventEntityManager().findEventEntity(dataSourceContext.getEventId());
            Assert.notNull(eventEntity, "Event entity not found with id " + dataSourceContext.getEventId());
        }

        // Closed events are counted by the closed-event finder using the same combined expression;
        // the joins are not passed to it.
        if (isClosedEvent(eventEntity)) {

            Expression expression = buildExpression(businessEntityDescriptorId,
                    primaryFilterExpression, primaryFilterParameters,
                    filtersAsString, jpqlParameters, dataSourceContext, true);

            return new EntitiesFinderForClosedEvent(eventEntity).count(countPropertyId,
                    businessEntityDescriptorId, expression, jpqlParameters, dataSourceContext);
        }

        // An empty or null count property passes no selection, so the visitor decides what the
        // COUNT covers; otherwise the single property id is handed over.
        String jpql = getJpqlExpression(StringUtils.isEmpty(countPropertyId) ? null : Arrays.asList(countPropertyId),
                businessEntityDescriptorId,
                primaryFilterExpression, primaryFilterParameters, filtersAsString,
                jpqlParameters, null, JpqlExpressionVisitor.JpqlType.COUNT, dataSourceContext,
                additionalJoins, true);
        // The descriptor is looked up again here so the descriptor-id list can be bound under its
        // key; buildExpression has already put the same value there, so this assignment overwrites
        // it with an equal list.
        BusinessEntityDescriptor businessEntityDescriptor = getBusinessEntityManager().getBusinessEntityById(
                businessEntityDescriptorId);

        if (shouldFilterByBusinessEntity(businessEntityDescriptor)) {
            jpqlParameters.put(BUSINESS_ENTITY_DESCRIPTOR_ID_FILTER_PARAM_NAME,
                    getBusinessEntityFilterParam(businessEntityDescriptor));
        }
        // The first row is cast to Long and converted through its decimal string; a count above
        // Integer.MAX_VALUE makes the Integer constructor throw NumberFormatException instead of
        // wrapping.
        return new Integer(((Long) getCrudManager().runJPQLQuery(jpql, jpqlParameters).get(0)).toString());
    }

    /**
     * Rekordok mezőértékeinek összegének lekérdezése
     *
     * @param sumPropertyId              az összegzett mező azonosítója. Ez adja meg, hogy entitás melyik tulajdonsága
     *                                   összegzésre
     * @param businessEntityDescriptorId az összegzendő rekordok entitás típusának azonosítója
     * @param filters                    szűrési feltételek
     * @param filterParameters           szűrési paraméterek
     * @param additionalJoins            entitáshoz tartozó mezők
     * @param dataSourceContext          adatforrás kontextus objektum
     * @return összegzendő oszlop értéke
     */
    @Override
    public BigDecimal sum(String sumPropertyId,
                          String businessEntityDescriptorId, Collection<? extends Filter> filters,
                          Map<String, Object> filterParameters, List<Join> additionalJoins,
                          DataSourceContext dataSourceContext) {
        // The summed property is mandatory; null or empty text fails before any query work.
        Assert.hasText(sumPropertyId, "sumPropertyId is null or has zero length!");
        FilterToStringConversion.FilterString filterString = convertFiltersToString(filters);
        String filtersAsString = filterString == null ? null : filterString.getFilterString();
        Map<String, Object> jpqlParameters = filterString == null ? new HashMap<String, Object>(0) :
                filterString.getParameters();

        Pair<Expression, Map<String, Object>> primaryFilter = dataSourceContext.getPrimaryFilter();
        Expression primaryFilterExpression = primaryFilter == null ? null : primaryFilter.getFirst();
        Map<String, Object> primaryFilterParameters = primaryFilter == null ? new HashMap<String, Object>(0)
                : primaryFilter.getSecond();
        EventEntity eventEntity = null;

        if (dataSourceContext.getEventId() != null) {
            eventEntity = getEventEntityManager().findEventEntity(dataSourceContext.getEventId());
            Assert.notNull(eventEntity, "Event entity not found with id " + dataSourceContext.getEventId());
        }
        // Closed events have no aggregate support here, so the method stops before building any
        // JPQL.
        if (isClosedEvent(eventEntity)) {
            throw new UnsupportedOperationException("Handling closed event is not supported in function max!");
        }

        // The SUM type makes the visitor aggregate the single given property over the rows the
        // combined filter selects.
        String jpql = getJpqlExpression(Arrays.asList(sumPropertyId),
                businessEntityDescriptorId,
                primaryFilterExpression, primaryFilterParameters, filtersAsString,
                jpqlParameters, null, JpqlExpressionVisitor.JpqlType.SUM, dataSourceContext,
                additionalJoins, true);
        BusinessEntityDescriptor businessEntityDescriptor = getBusinessEntityManager().getBusinessEntityById(
                businessEntityDescriptorId);

        if (shouldFilterByBusinessEntity(businessEntityDescriptor)) {
            jpqlParameters.put(BUSINESS_ENTITY_DESCRIPTOR_ID_FILTER_PARAM_NAME,
                    getBusinessEntityFilterParam(businessEntityDescriptor));
        }
        // A null or empty result list gives null; when the first element is a Long of 42,
        // toBigDecimal returns 42, and a null first element, as SQL SUM yields for no rows, stays
        // null.
        List<Number> res = (List<Number>) getCrudManager().runJPQLQuery(jpql, jpqlParameters);
        BigDecimal result = null;
        if (res != null && !res.isEmpty()) {
            result = toBigDecimal(res.get(0));
        }
        return result;
    }

    /**
     * Rekordok mezőértékeinek átlagának lekérdezése
     *
     * @param avaragePropertyId          az átlagolt mező azonosítója. Ez adja meg, hogy entitás melyik tulajdonsága
     *                                   átlagolásra
     * @param businessEntityDescriptorId az átlagolandó rekordok entitás típusának azonosítója
     * @param filters                    szűrési feltételek
     * @param filterParameters           szűrési paraméterek
     * @param additionalJoins            entitáshoz tartozó mezők
     * @param dataSourceContext          adatforrás kontextus objektum
     * @return átlagolandó oszlop értéke
     */
    @Override
    public BigDecimal avarage(String avaragePropertyId, String businessEntityDescriptorId,
                              Collection<? extends Filter> filters, Map<String, Object> filterParameters,
                              List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        // The averaged property is mandatory, checked before any other work.
        Assert.hasText(avaragePropertyId, "avaragePropertyId is null or has zero length!");
        FilterToStringConversion.FilterString filterString = convertFiltersToString(filters);
        String filtersAsString = filterString == null ? null : filterString.getFilterString();
        Map<String, Object> jpqlParameters = filterString == null ? new HashMap<String, Object>(0) :
                filterString.getParameters();

        Pair<Expression, Map<String, Object>> primaryFilter = dataSourceContext.getPrimaryFilter();
        Expression primaryFilterExpression = primaryFilter == null ? null : primaryFilter.getFirst();
        Map<String, Object> primaryFilterParameters = primaryFilter == null ? new HashMap<String, Object>(0) : primaryFilter.getSecond();
        EventEntity eventEntity = null;

        if (dataSourceContext.getEventId() != null) {
            eventEntity = getEventEntityManager().findEventEntity(dataSourceContext.getEventId());
            Assert.notNull(eventEntity, "Event entity not found with id " + dataSourceContext.getEventId());
        }
        // Same closed-event refusal as in sum; the message text is shared between the aggregate
        // methods.
        if (isClosedEvent(eventEntity)) {
            throw new UnsupportedOperationException("Handling closed event is not supported in function max!");
        }

        String jpql = getJpqlExpression(Arrays.asList(avaragePropertyId),
                businessEntityDescriptorId,
                primaryFilterExpression, primaryFilterParameters, filtersAsString,
                jpqlParameters, null, JpqlExpressionVisitor.JpqlType.AVG, dataSourceContext,
                additionalJoins, true);
        BusinessEntityDescriptor businessEntityDescriptor = getBusinessEntityManager().getBusinessEntityById(
                businessEntityDescriptorId);

        if (shouldFilterByBusinessEntity(businessEntityDescriptor)) {
            jpqlParameters.put(BUSINESS_ENTITY_DESCRIPTOR_ID_FILTER_PARAM_NAME,
                    getBusinessEntityFilterParam(businessEntityDescriptor));
        }
        // The first element is handled as a Double; for 2.5, toBigDecimal gives 2.5 through
        // BigDecimal.valueOf, and no rows give null.
        List<Double> res = (List<Double>) getCrudManager().runJPQLQuery(jpql, jpqlParameters);
        BigDecimal result = null;
        if (res != null && !res.isEmpty()) {
            result = toBigDecimal(res.get(0));
        }
        return result;
    }

    /**
     * Rekordok mezőértékeinek minimumának lekérdezése
     *
     * @param minPropertyId              a minimum mező azonosítója. Ez adja meg, hogy entitás melyik tulajdonsága
     *                                   minimumra
     * @param businessEntityDescriptorId a rekordok entitás típusának azonosítója
     * @param filters                    szűrési feltételek
     * @param filterParameters           szűrési paraméterek
     * @param additionalJoins            entitáshoz tartozó mezők
     * @param dataSourceContext          adatforrás kontextus objektum
     * @return minimum oszlop értéke
     */
    @Override
    public Object min(String minPropertyId, String businessEntityDescriptorId,
                      Collection<? extends Filter> filters, Map<String, Object> filterParameters,
                      List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        // The property whose minimum is taken is mandatory.
        Assert.hasText(minPropertyId, "minPropertyId is null or has zero length!");
        FilterToStringConversion.FilterString filterString = convertFiltersToString(filters);
        String filtersAsString = filterString == null ? null : filterString.getFilterString();
        Map<String, Object> jpqlParameters = filterString == null ? new HashMap<String, Object>(0) :
                filterString.getParameters();

        Pair<Expression, Map<String, Object>> primaryFilter = dataSourceContext.getPrimaryFilter();
        Expression primaryFilterExpression = primaryFilter == null ? null : primaryFilter.getFirst();
        Map<String, Object> primaryFilterParameters = primaryFilter == null ? new HashMap<String, Object>(0) : primaryFilter.getSecond();
        EventEntity eventEntity = null;

        if (dataSourceContext.getEventId() != null) {
            eventEntity = getEventEntityManager().findEventEntity(dataSourceContext.getEventId());
            Assert.notNull(eventEntity, "Event entity not found with id " + dataSourceContext.getEventId());
        }
        if (isClosedEvent(eventEntity)) {
            throw new UnsupportedOperationException("Handling closed event is not supported in function max!");
        }

        // MIN may apply to non-numeric properties, so the result is not forced to a number.
        String jpql = getJpqlExpression(Arrays.asList(minPropertyId),
                businessEntityDescriptorId,
                primaryFilterExpression, primaryFilterParameters, filtersAsString,
                jpqlParameters, null, JpqlExpressionVisitor.JpqlType.MIN, dataSourceContext,
                additionalJoins, true);
        BusinessEntityDescriptor businessEntityDescriptor = getBusinessEntityManager().getBusinessEntityById(
                businessEntityDescriptorId);

        if (shouldFilterByBusinessEntity(businessEntityDescriptor)) {
            jpqlParameters.put(BUSINESS_ENTITY_DESCRIPTOR_ID_FILTER_PARAM_NAME,
                    getBusinessEntityFilterParam(businessEntityDescriptor));
        }
        // Numbers are widened to BigDecimal, for example an Integer 7 becomes 7, while dates,
        // strings and other values are returned as the query produced them.
        List<Object> res = (List<Object>) getCrudManager().runJPQLQuery(jpql, jpqlParameters);
        Object result = null;
        if (res != null && !res.isEmpty()) {
            result = res.get(0);
            if (result instanceof Number) {
                result = toBigDecimal((Number) result);
            }
        }
        return result;
    }

    /**
     * Rekordok mezőértékeinek maximumának lekérdezése
     *
     * @param maxPropertyId              a maximum mező azonosítója. Ez adja meg, hogy entitás melyik tulajdonsága
     *                                   maximumra
     * @param businessEntityDescriptorId a rekordok entitás típusának azonosítója
     * @param filters                    szűrési feltételek
     * @param filterParameters           szűrési paraméterek
     * @param additionalJoins            entitáshoz tartozó mezők
     * @param dataSourceContext          adatforrás kontextus objektum
     * @return maximum oszlop értéke
     */
    @Override
    public Object max(String maxPropertyId, String businessEntityDescriptorId,
                      Collection<? extends Filter> filters, Map<String, Object> filterParameters,
                      List<Join> additionalJoins, DataSourceContext dataSourceContext) {
        // The property whose maximum is taken is mandatory.
        Assert.hasText(maxPropertyId, "maxPropertyId is null or has zero length!");
        FilterToStringConversion.FilterString filterString = convertFiltersToString(filters);
        String filtersAsString = filterString == null ? null : filterString.getFilterString();
        Map<String, Object> jpqlParameters = filterString == null ? new HashMap<String, Object>(0) :
                filterString.getParameters();

        Pair<Expression, Map<String, Object>> primaryFilter = dataSourceContext.getPrimaryFilter();
        Expression primaryFilterExpression = primaryFilter == null ? null : primaryFilter.getFirst();
        Map<String, Object> primaryFilterParameters = primaryFilter == null ? new HashMap<String, Object>(0) : primaryFilter.getSecond();
        EventEntity eventEntity = null;

        if (dataSourceContext.getEventId() != null) {
            eventEntity = getEventEntityManager().findEventEntity(dataSourceContext.getEventId());
            Assert.notNull(eventEntity, "Event entity not found with id " + dataSourceContext.getEventId());
        }
        if (isClosedEvent(eventEntity)) {
            throw new UnsupportedOperationException("Handling closed event is not supported in function max!");
        }

        // The descriptor is fetched before the JPQL is built here, unlike in min; both calls only
        // read, so their order does not change the query.
        BusinessEntityDescriptor businessEntityDescriptor = getBusinessEntityManager().getBusinessEntityById(
                businessEntityDescriptorId);
        String jpql = getJpqlExpression(Arrays.asList(maxPropertyId),
                businessEntityDescriptorId,
                primaryFilterExpression, primaryFilterParameters, filtersAsString,
                jpqlParameters, null, JpqlExpressionVisitor.JpqlType.MAX, dataSourceContext,
                additionalJoins, true);

        if (shouldFilterByBusinessEntity(businessEntityDescriptor)) {
            jpqlParameters.put(BUSINESS_ENTITY_DESCRIPTOR_ID_FILTER_PARAM_NAME,
                    getBusinessEntityFilterParam(businessEntityDescriptor));
        }
        // As in min, only Number results are converted, and any other type is passed through
        // unchanged.
        List<Object> res = (List<Object>) getCrudManager().runJPQLQuery(jpql, jpqlParameters);
        Object result = null;
        if (res != null && !res.isEmpty()) {
            result = res.get(0);
            if (result instanceof Number) {
                result = toBigDecimal((Number) result);
            }
        }
        return result;
    }

    /**
     * A megkapott filtereket String formára alakítja
     *
     * @param filters filterek melyeket String-á szeretnénk alakítani
     * @return String formára alakított filter referencia, vagy null
     */
    protected FilterToStringConversion.FilterString convertFiltersToString(Collection<? extends Filter> filters) {
        // Conversion is all or nothing: every filter is checked first, and the string form is
        // produced only when none is unsupported.
        logger.trace("FilterToStringConversion: Converting filters to String form started");
        Filter unsupportedFilter = FilterToStringConversion.canConvertFilters(filters);

        // canConvertFilters reports the first filter it cannot handle; its class name goes into
        // both the log and the thrown BaseException so the offending filter type can be
        // identified.
        if (unsupportedFilter != null) {
            logger.error("FilterToStringConversion: Cannot convert at least one filter to String form. " +
                    "Filter class: " + unsupportedFilter.getClass().getName());
            throw new BaseException("Cannot convert at least one filter to String form. Filter class: " +
                    unsupportedFilter.getClass().getName());
        }
        // The result may be null; every caller then treats the query as having no caller filters
        // and starts from an empty parameter map.
        FilterToStringConversion.FilterString filterString = FilterToStringConversion.convertFilterToString(filters);

        if (filterString != null) {
            logger.trace("FilterToStringConversion: String form of filters: {}", filterString.getFilterString());
            logger.trace("FilterToStringConversion: Filter parameters: {}", filterString.getParameters());
        }
        logger.trace("FilterToStringConversion: Converting filters to String form ended successfully");
        return filterString;
    }

    /**
     * Renders the final JPQL and completes the parameter map in place. It loads the current user,
     * builds the visitor, visits the combined expression, and then adds authorization values,
     * reference values and function results that the visitor reports.
     */
    protected String getJpqlExpression(Collection<String> selectedPropertyIds, String businessEntityDescriptorId,
                                       Expression primaryFilter, Map<String, Object> primaryFilterParameters,
                                       String filtersAsString, Map<String, Object> jpqlParameters,
                                       List<OrderBy> orderByList, JpqlExpressionVisitor.JpqlType jpqlType,
                                       DataSourceContext dataSourceContext,
                                       List<Join> additionalJoins, Boolean filterDescriptor) {
      // The user comes from the context's user id; its authorization entity parameters are needed
      // both by the visitor and for binding below.
      User user = getUserManager().findUserById(dataSourceContext.getUserId());

      Map<String, Object> userAuthorizationEntityParameters = ExpressionUtils.getUserAuthorizationEntityParameters
                (user);
        BusinessEntityDescriptor businessEntityDescriptor = getBusinessEntityManager()
                .getBusinessEntityById(businessEntityDescriptorId);
        // The visitor carries ordering, joins, language, selected properties, the distinct flag
        // and the always-sort-by-id flag, so these shape the JPQL even when there is no filter
        // expression.
        JpqlExpressionVisitor jpqlExpressionVisitor = new JpqlExpressionVisitor(businessEntityDescriptor,
                userAuthorizationEntityParameters, orderByList, additionalJoins, null,
                dataSourceContext.getLanguageCode(), selectedPropertyIds, null, dataSourceContext.getUseDistinct(),
                dataSourceContext.isAlwaysSortById());

        // buildExpression also writes into jpqlParameters, so after this call the map holds
        // filter, descriptor, primary and authorization parameters.
        Expression finalExpression = buildExpression(businessEntityDescriptorId, primaryFilter,
                primaryFilterParameters, filtersAsString, jpqlParameters, dataSourceContext, filterDescriptor);

        // With no combined expression the visitor is never visited and renders only from its
        // constructor arguments.
        if (finalExpression != null) {
            finalExpression.accept(jpqlExpressionVisitor);
        }

        // Authorization values are bound only for the parameter names the visitor actually used,
        // and only when an authorization filter is present, so unused user parameters never enter
        // the query.
        if (dataSourceContext.getAuthorizationFilter() != null) {
            for (String param : jpqlExpressionVisitor.getJpqlParameters()) {
                if (userAuthorizationEntityParameters.containsKey(param)) {
                    jpqlParameters.put(param, userAuthorizationEntityParameters.get(param));
                }
            }
        }

        // Runs after the visit because the references are known only once the expression has been
        // walked; the helper resolves them through the CRUD and descriptor managers.
        jpqlParameters.putAll(DataBaseBusinessEntityDataSourceHelper
                .collectReferenceValues(dataSourceContext, jpqlExpressionVisitor.getReferences(),
                        getCrudManager(), getBusinessEntityManager()));

        // Values computed for function expressions during the visit are bound under the names the
        // visitor chose for them.
        if (CollectionUtils.isNotEmpty(jpqlExpressionVisitor.getFunctionExpressionReturnValueMap())) {
            jpqlParameters.putAll(jpqlExpressionVisitor.getFunctionExpressionReturnValueMap());
        }

        // The JPQL type picks the clause that is rendered (SELECT, COUNT, SUM, AVG, MIN or MAX)
        // over the same conditions.
        return jpqlExpressionVisitor.getJpqlExpression(jpqlType);
    }

    /**
     * Combines the parsed filter string, the primary filter, the optional descriptor-type
     * restriction and the authorization filter into one AND expression, adding the parameters each
     * part needs. Later putAll calls win on a shared key: filter-string values first, then
     * resolved static variables, the descriptor list, primary filter values, and lastly
     * authorization static variables.
     */
    protected Expression buildExpression(String businessEntityDescriptorId, Expression primaryFilter,
                                         Map<String, Object> primaryFilterParameters, String filtersAsString,
                                         Map<String, Object> jpqlParameters,
                                         DataSourceContext dataSourceContext,
                                         boolean filterDescriptor) {
        BusinessEntityDescriptor businessEntityDescriptor = getBusinessEntityManager()
                .getBusinessEntityById(businessEntityDescriptorId);

        Expression filterAsStringExpression = null;

        // The filter string is parsed against the descriptor, and its static variables are
        // resolved for the context's user and added as parameters.
        if (StringUtils.isNotEmpty(filtersAsString)) {
            filterAsStringExpression = FilterExpressionParser.parse(filtersAsString, businessEntityDescriptor);
            jpqlParameters.putAll(getEntityFilterDataManager().resolveStaticVariablesInExpression(
                    filterAsStringExpression, dataSourceContext.getUserId()));
        }

        // Starting point is the primary filter; the branches below fold in the parsed caller
        // filter, and with neither present the expression stays null.
        Expression tableFilterExpression = primaryFilter;

        if (tableFilterExpression == null && !StringUtils.isEmpty(filtersAsString)) {
            tableFilterExpression = filterAsStringExpression;
        } else if (tableFilterExpression != null && !StringUtils.isEmpty(filtersAsString)) {

            // The primary filter is grouped before the AND so that, for example, "a = 1 OR b = 2"
            // ANDed with "c = 3" becomes "c = 3 AND (a = 1 OR b = 2)" rather than changing the
            // OR's reach.
            if (!(tableFilterExpression instanceof ParenthesisExpression)) {
                tableFilterExpression = new ParenthesisExpression(tableFilterExpression);
            }

            tableFilterExpression = ExpressionUtils.and(filterAsStringExpression, tableFilterExpression);
        }
        // Wrapped as well, so the restrictions ANDed below apply to every OR term of the filter.
        if (tableFilterExpression != null && !(tableFilterExpression instanceof ParenthesisExpression)) {
            tableFilterExpression = new ParenthesisExpression(tableFilterExpression);
        }

        // The type restriction needs both the caller's flag and a descriptor that
        // shouldFilterByBusinessEntity accepts; it reads "businessEntityDescriptorId IN (:param)",
        // with the descriptor's own id and all its child ids bound under the constant name.
        if (filterDescriptor && shouldFilterByBusinessEntity(businessEntityDescriptor)) {
            List<TerminalExpression> inParam = new ArrayList<>();
            inParam.add(new ParameterExpression(BUSINESS_ENTITY_DESCRIPTOR_ID_FILTER_PARAM_NAME));
            Expression businessEntityTypeExpression = new InExpression(new FieldExpression("businessEntityDescriptorId"),
                    inParam);
            tableFilterExpression = ExpressionUtils.and(businessEntityTypeExpression, tableFilterExpression);
            jpqlParameters.put(BUSINESS_ENTITY_DESCRIPTOR_ID_FILTER_PARAM_NAME,
                    getBusinessEntityFilterParam(businessEntityDescriptor));
        }

        // Primary filter parameters are merged only when a primary expression exists, so a
        // parameter map without an expression is ignored.
        if (primaryFilter != null && primaryFilterParameters != null) {
            jpqlParameters.putAll(primaryFilterParameters);
        }
        // The authorization filter is ANDed outside the grouped table filter, so it restricts
        // every row the table filter and type restriction allow.
        Expression finalExpression = ExpressionUtils.and(tableFilterExpression,
                dataSourceContext.getAuthorizationFilter());

        // Static variables of the authorization filter are resolved for the same user and merged
        // last, so they override any earlier parameter with the same name.
        if (dataSourceContext.getAuthorizationFilter() != null) {
            jpqlParameters.putAll(getEntityFilterDataManager().resolveStaticVariablesInExpression(
                    dataSourceContext.getAuthorizationFilter(), dataSourceContext.getUserId()));
        }

        return finalExpression;
    }

    /**
     * Ellenorzi, hogy az adatforras szurje-e az BusinessEntityDescriptor szerint
     *
     * @param businessEntityDescriptor leirora ellenorzes
     * @return True, ha szurni kell
     */
    protected boolean shouldFilterByBusinessEntity(BusinessEntityDescriptor businessEntityDescriptor) {
        // Only descriptors with a parent are candidates, and then only when their Java class
        // extends BaseEntity; a root descriptor always returns false, so its queries get no type
        // restriction.
        if (businessEntityDescriptor.getParent() != null) {
            return BaseEntity.class.isAssignableFrom(businessEntityDescriptor.getJavaClass());
        }
        return false;
    }


    /**
     * The result holds the descriptor's own id plus every id getAllChildIds returns; coming from a
     * set, it holds no duplicates, and its order follows the set's iteration order.
     */
    private List<String> getBusinessEntityFilterParam(BusinessEntityDescriptor businessEntityDescriptor) {
        // add is called on the returned set, so getAllChildIds must return a modifiable set or
        // this step throws.
        Set<String> allChildIds = getBusinessEntityManager().getAllChildIds(businessEntityDescriptor);
        allChildIds.add(businessEntityDescriptor.getId());
        return Lists.newArrayList(allChildIds);
    }

    /**
     * Converts the numeric types JPQL aggregates commonly return; null and any other Number
     * subtype, such as Float or Short, give null.
     */
    private BigDecimal toBigDecimal(Number number) {
        BigDecimal result = null;
        if (number != null) {
            if (number instanceof BigDecimal) {
                result = (BigDecimal) number;
            } else if (number instanceof Long) {
                result = BigDecimal.valueOf((Long) number);
            } else if (number instanceof Double) {
                // valueOf goes through Double.toString, so 0.1 becomes 0.1 rather than the long
                // exact binary expansion that new BigDecimal(double) would give.
                result = BigDecimal.valueOf((Double) number);
            } else if (number instanceof Integer) {
                // Integer and BigInteger convert exactly with scale 0, for example 7 becomes 7.
                result = new BigDecimal((Integer) number);
            } else if (number instanceof BigInteger) {
                result = new BigDecimal((BigInteger) number);
            }
        }
        return result;
    }

    /**
     * A null event counts as not closed and skips the manager call; the method is final, so the
     * closed-event rule cannot be changed by overriding.
     */
    protected final boolean isClosedEvent(EventEntity eventEntity) {
        return eventEntity != null && getEventEntityManager().isClosedEvent(eventEntity);
    }
}
