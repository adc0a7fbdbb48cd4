/*
 * Reads business entities as they stood just before a closed event's audited revision, using
 * Hibernate Envers queries pinned to that revision minus one. Each public call first runs prepare,
 * which clears the association contexts, builds a new QueryHelper and writes user and reference
 * values into the caller's parameter map. doGetBusinessEntities then takes one of two paths.
 * Filters on nested properties are applied in memory with an MVEL rule, and paging follows
 * afterwards. Otherwise, selected non-id association paths are projected as the association id and
 * replaced row by row through extra audit queries. Each call overwrites contexts and queryHelper,
 * so calls on one instance must not overlap.
 */
package hu.pridatra.webdp.ejb.businessentity.datasource.closedeventquery;

import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.authorization.filter.expression.ExpressionUtils;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.api.evententity.EventEntityManager;
import hu.pridatra.webdp.api.evententity.EventEntityUtil;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.ejb.authorization.filter.expression.visitor.MvelExpressionVisitor;
import hu.pridatra.webdp.ejb.businessentity.datasource.DataBaseBusinessEntityDataSourceHelper;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.ejb.entityFilter.ExpressionCollector;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.MVELLogicalRule;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.filter.FilterUtil;
import hu.pridatra.webdp.model.filter.OrderBy;
import hu.pridatra.webdp.model.rule.LogicalRule;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EJBHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.persistence.FlushModeType;

import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.exception.AuditException;
import org.hibernate.envers.query.AuditEntity;
import org.hibernate.envers.query.AuditQuery;
import org.hibernate.envers.query.criteria.AuditProperty;

/**
 * Service references are resolved lazily through EJBHelper by the protected getters, so code here
 * and in subclasses should read them only through those getters.
 */
public class EntitiesFinderForClosedEvent {

  //---------------------------------------------------------------------------------------
  // Transient members

  private transient BusinessEntityManager businessEntityManager;

  /**
   * Like the other transient references, this is null after construction or deserialization until
   * its getter first runs.
   */
  private transient CrudManager crudManager;

  private transient UserManager userManager;

  private transient RuleExecutor ruleExecutor;

  private transient EventEntityManager eventEntityManager;

  //---------------------------------------------------------------------------------------
  // Other members

  private final EventEntity closedEventEntity;

  /**
   * contexts for the associated entity queries, keyed by parent property id
   */
  private TreeMap<String, Map<String, AssocEntityQueryContext>> contexts;

  /**
   * helper for query
   */
  private QueryHelper queryHelper;

  //---------------------------------------------------------------------------------------
  // Constructors

  /**
   * Constructor
   *
   * @param closedEventEntity entity of closed event type
   */
  public EntitiesFinderForClosedEvent(EventEntity closedEventEntity) {
    Assert.notNull(closedEventEntity, "eventEntity must be not null!");
    // Only a closed event has a closing revision to look up, and every query here is anchored on
    // that revision.
    Assert.isTrue(EventEntityUtil.isClosedEvent(closedEventEntity), "event entity is not closed!");

    this.closedEventEntity = closedEventEntity;
  }

  //---------------------------------------------------------------------------------------
  // Public methods

  /**
   * Get list of business entities from the audited state before the closing of the event
   */
  public List<?> getBusinessEntities(
      Collection<String> selectedPropertyIds,
      String businessEntityDescriptorId,
      Expression expression,
      Map<String, Object> jpqlParameters,
      List<OrderBy> orderByList,
      DataSourceContext dataSourceContext,
      Integer startIndex,
      Integer count) {

    // prepare must run first: it rebuilds queryHelper, which every later query uses, and clears
    // association contexts left by an earlier call. It also adds entries to jpqlParameters, so
    // that map must be mutable when an authorization filter or an expression is present.
    prepare(businessEntityDescriptorId, selectedPropertyIds, dataSourceContext, expression, jpqlParameters);

    return doGetBusinessEntities(selectedPropertyIds, businessEntityDescriptorId, expression, jpqlParameters, orderByList,
            dataSourceContext, startIndex, count);
  }

  protected List<?> doGetBusinessEntities(
          Collection<String> selectedPropertyIds,
          String businessEntityDescriptorId,
          Expression expression,
          Map<String, Object> jpqlParameters,
          List<OrderBy> orderByList,
          DataSourceContext dataSourceContext,
          Integer startIndex,
          Integer count) {
    //query the main entities

    List<Expression> withoutNestedPropertyId = new ArrayList<Expression>();
    // collect sorts the parts of the expression into these two lists. A non-empty second list
    // switches the whole call to in-memory filtering.
    List<Expression> withNestedPropertyId = new ArrayList<Expression>();

    if(expression != null) {
      ExpressionsWithNestedPropertyIdCollector.collect(expression, withoutNestedPropertyId, withNestedPropertyId);
    }

    BusinessEntityDescriptor businessEntityDescriptor =
            getBusinessEntityManager().getBusinessEntityById(businessEntityDescriptorId);

    // Looked up once and reused for the main and all associated queries; a missing audit record
    // throws BaseException here, before any query runs.
    Long closedEventRevNumber = getClosedEventRevisionNumber();

    boolean filterContainsNestedPropertyId = !withNestedPropertyId.isEmpty();
    List<String> selectedMainEntityPropIds = new ArrayList<String>();
    Expression mainEntitiesExpression;

    if(filterContainsNestedPropertyId) {
      // With nested parts present, the database sees only the other parts. No projection is set
      // (selectedMainEntityPropIds stays empty), so whole entity objects come back, which the MVEL
      // rule and FilterUtil later need.
      mainEntitiesExpression = ExpressionUtils.and(withoutNestedPropertyId);
    } else {
      mainEntitiesExpression = expression;

      if(selectedPropertyIds != null) {
        int counter = 0;
        for (String propId : selectedPropertyIds) {
          // Example: ids ["name", "urlap.ev"]. "name" (index 0) is projected as is. "urlap.ev"
          // (index 1) records context [""]["urlap"] = {1: "ev"}, and the projection becomes
          // "urlap.id". queryAssociatedEntities later swaps that id for the ev value.
          if (addAssocEntityQueryContextRecoursively("", propId, counter)) {
            propId = propId.substring(0, propId.indexOf(".")) + ".id";
          }
          selectedMainEntityPropIds.add(propId);
          ++counter;
        }
      }
    }

    // Paging is pushed to the database only when no in-memory filter follows; otherwise every
    // candidate is loaded and the page is cut after filtering.
    List<?> entities = queryMainEntities(businessEntityDescriptor, closedEventRevNumber, selectedMainEntityPropIds,
            orderByList, mainEntitiesExpression, jpqlParameters, dataSourceContext, (filterContainsNestedPropertyId ?
                    null : startIndex), (filterContainsNestedPropertyId ? null : count));

    //nested property filters are evaluated in memory, otherwise the associated entities are queried

    if(filterContainsNestedPropertyId) {
      // filterWithRule removes rejected entities from the list in place, and may empty it when the
      // page start cannot be reached.
      filterWithRule(entities, businessEntityDescriptorId, ExpressionUtils.and(withNestedPropertyId), jpqlParameters,
              dataSourceContext, startIndex, count);
      // Cuts the startIndex/count page and, if properties were selected, turns each entity into an
      // Object[] of their values.
      entities = convertAndMaximizeEntities((List)entities, selectedPropertyIds, startIndex, count);
    } else {
      // Rewrites projected association ids in the rows in place; does nothing when no context was
      // recorded.
      queryAssociatedEntities(entities, closedEventRevNumber);
    }

    return entities;
  }

  /**
   * Count entities from the audited state before the closing of the event
   */
  public int count(String countPropertyId, String businessEntityDescriptorId, Expression expression,
          Map<String, Object> jpqlParameters, DataSourceContext dataSourceContext) {

    // Counting "id" equals counting rows, because every row has an id.
    if (countPropertyId == null) {
      countPropertyId = "id";
    }

    // The count property is the only selected property, so QueryHelper knows it.
    prepare(businessEntityDescriptorId, Arrays.asList(countPropertyId), dataSourceContext, expression, jpqlParameters);

    queryHelper.validateFieldName(countPropertyId);

    BusinessEntityDescriptor businessEntityDescriptor =
            getBusinessEntityManager().getBusinessEntityById(businessEntityDescriptorId);

    Long closedEventRevNumber = getClosedEventRevisionNumber();

    // Nested filters cannot be expressed in the audit query, so all matching entities are loaded
    // without paging or projection and counted in memory.
    if(expression != null && ExpressionsWithNestedPropertyIdCollector.containsNestedProperty(expression)) {
      List<?> entities = doGetBusinessEntities(null, businessEntityDescriptorId, expression, jpqlParameters,
              null, dataSourceContext, null, null);

      if("id".equals(countPropertyId)) {
        return entities.size();

      } else {
        // Counts non-null values of the property, one per entity; equal values are counted again,
        // not merged.
        List<Object> tmp = new ArrayList<Object>();
        for (Object e : entities) {
          Object val = FilterUtil.getValue(e, countPropertyId);
          if(val != null) {
            tmp.add(val);
          }
        }

        return tmp.size();
      }

    } else {
      // Otherwise the database counts via a count projection at the pre-closing revision.
      return queryCountMainEntities(countPropertyId, businessEntityDescriptor, closedEventRevNumber, expression,
              jpqlParameters, dataSourceContext);
    }
  }

  //---------------------------------------------------------------------------------------
  // Protected methods

  /**
   * Initializes the logic
   */
  protected void prepare(
          String businessEntityDescriptorId,
          Collection<String> selectedPropertyIds,
          DataSourceContext dataSourceContext,
          Expression expression,
          Map<String, Object> jpqlParameters) {

    // addAssocEntityQueryContext only ever adds, so entries from a previous call would otherwise
    // leak into this one.
    if (contexts != null) {
      contexts.clear();
    }

    // The helper is bound to this call's descriptor and selected ids; later steps call
    // validateFieldName, getAuditProperty and getItem on it.
    queryHelper = new QueryHelper(businessEntityDescriptorId, selectedPropertyIds);

    // dataSourceContext must be non-null here. When an authorization filter exists, the current
    // user's values are added so the filter's parameters resolve.
    if (dataSourceContext.getAuthorizationFilter() != null) {
      //add current user as parameter
      User user = getUserManager().findUserById(dataSourceContext.getUserId());
      jpqlParameters.putAll(ExpressionUtils.getUserAuthorizationEntityParameters(user));
    }

    //load entities that referred in expression
    if (expression != null) {
      // Collects the references in the expression and adds their loaded values as parameters for
      // the expression visitor.
      ExpressionCollector referenceCollector = new ExpressionCollector();
      expression.accept(referenceCollector);
      jpqlParameters.putAll(DataBaseBusinessEntityDataSourceHelper.collectReferenceValues(dataSourceContext,
              referenceCollector.getReferences(), getCrudManager(), getBusinessEntityManager()));
    }
  }

  /**
   * Query the main business entities
   */
  protected List<?> queryMainEntities(
          BusinessEntityDescriptor businessEntityDescriptor,
          Long closedEventRevNumber,
          Collection<String> selectedPropertyIds,
          List<OrderBy> orderByList,
          Expression expression,
          Map<String, Object> jpqlParameters,
          DataSourceContext dataSourceContext,
          Integer startIndex,
          Integer count) {

    // Every query built here reads the entity state at closedEventRevNumber - 1.
    AuditQuery query = createAuditQuery(closedEventRevNumber, businessEntityDescriptor);

    //set projection
    if (CollectionUtils.isNotEmpty(selectedPropertyIds)) {
      // Projections follow the iteration order of selectedPropertyIds, so index i of a result row
      // holds the i-th id. A single projection yields scalar rows, not Object[].
      for (String propId : selectedPropertyIds) {
        query.addProjection(queryHelper.getAuditProperty(propId));
      }
    }

    //set order by
    boolean containsOrderById = false;
    if (orderByList != null) {
      for (OrderBy orderBy : orderByList) {
        // Each order property is validated before it is turned into an audit property.
        queryHelper.validateFieldName(orderBy.getPropertyId());
        AuditProperty<?> auditProperty = queryHelper.getAuditProperty(orderBy.getPropertyId());
        query.addOrder(OrderBy.SortingOrder.ASCENDING.equals(orderBy.getDirection()) ?
                auditProperty.asc() : auditProperty.desc());
        if("id".equals(orderBy.getPropertyId())) {
          containsOrderById = true;
        }
      }
    }
    // Appends id descending only when the caller has not ordered by id, so paged results keep a
    // fixed order.
    if (dataSourceContext.isAlwaysSortById() && !containsOrderById) {
      query.addOrder(queryHelper.getAuditProperty("id").desc());
    }

    // Paging applies only when both bounds are given; one of them alone is ignored.
    if (startIndex != null && count != null) {
      query.setFirstResult(startIndex);
      query.setMaxResults(count);
    }

    //if there is no filter then returns all entities from the business entity descriptor
    if (expression != null) {

      // The visitor adds the expression's criteria to the query, resolving named values from
      // jpqlParameters.
      AuditQueryExpressionVisitor visitor = new AuditQueryExpressionVisitor(query, jpqlParameters, queryHelper, dataSourceContext);
      visitor.visit(expression);
    }

    try {
      // Envers failures are rethrown as BaseException.
      return query.getResultList();

    } catch (AuditException e) {
      throw new BaseException(e);
    }
  }


  protected int queryCountMainEntities(
          String countPropertyId,
          BusinessEntityDescriptor businessEntityDescriptor,
          Long closedEventRevNumber,
          Expression expression,
          Map<String, Object> jpqlParameters,
          DataSourceContext dataSourceContext) {

    AuditQuery query = createAuditQuery(closedEventRevNumber, businessEntityDescriptor);

    //set projection
    query.addProjection(queryHelper.getAuditProperty(countPropertyId).count());

    //if there is no filter then counts all entities from the business entity descriptor
    if (expression != null) {
      AuditQueryExpressionVisitor visitor = new AuditQueryExpressionVisitor(query, jpqlParameters, queryHelper, dataSourceContext);
      visitor.visit(expression);
    }

    try {
      // The count is read through its string form; a count above the int range makes the parse
      // fail, and that also surfaces as BaseException.
      return new Integer(query.getSingleResult().toString());

    } catch (Exception e) {
      throw new BaseException(e);
    }
  }

  /**
   * Expects rows projected by queryMainEntities in selectedPropertyIds order, so context indexes
   * line up with row slots.
   */
  protected void queryAssociatedEntities(List<?> entities, Long closedEventRevNumber) {
    //query the associated entities (if it's(they're) needed)

    if(CollectionUtils.isNotEmpty(contexts)) {

      // The list is rewritten in place: slots holding an association id get the associated
      // property values.
      List<Object> rows = (List<Object>) entities;
      for (int row = 0; row < rows.size(); ++row) {
        // A single projection comes back as a scalar, so it is wrapped for index-based access.
        boolean scalarRow = !(rows.get(row) instanceof Object[]);
        Object[] entity = scalarRow ? new Object[]{rows.get(row)} : (Object[]) rows.get(row);

        // contexts is a TreeMap, so "" is visited before "a" and "a" before "a.b". A parent path's
        // pass therefore writes the child association's id into a slot before that child's pass
        // reads it.
        for(Map.Entry<String, Map<String, AssocEntityQueryContext>> e1 : contexts.entrySet()) {

          String parentPropertyId = e1.getKey();

          for(Map.Entry<String, AssocEntityQueryContext> e2 : e1.getValue().entrySet()) {
            String assocName = e2.getKey();

            AssocEntityQueryContext c = e2.getValue();

            // Every index in this context was projected as this association's id (or a deeper id
            // written by an earlier pass), so the first index is enough to find the id.
            Object assocEntityId = entity[c.getSelectedPropertyIds().keySet().iterator().next()];

            // A null association leaves its slots as they are, still null.
            if(assocEntityId != null) {
              String fullPropertyId = "".equals(parentPropertyId) ? assocName : parentPropertyId + "." + assocName;
              List<String> selectedAssocProperyIds = new ArrayList<String>();

              for (String selPropId : c.getSelectedPropertyIds().values()) {
                // Paths still deeper than one level are fetched as the next association's id; that
                // slot is resolved later by the context keyed with the longer parent path.
                if (isTooDeepAssociation(selPropId)) {
                  selPropId = selPropId.substring(0, selPropId.indexOf(".")) + ".id";
                }
                selectedAssocProperyIds.add(selPropId);
              }

              // Finds the association field on the main descriptor by its full path, to learn the
              // target entity type to query.
              BusinessEntityDescriptorItem associationItem = queryHelper.getItem(fullPropertyId);
              BusinessEntityDescriptor assocEntityRootDescr =
                      getBusinessEntityManager().getBusinessEntityById(
                              ((RelationFieldDescriptor) associationItem.getDescriptor()).getTargetBusinessEntityId());

              Object[] assocEntity = queryAssociatedEntity(assocEntityId, assocEntityRootDescr,
                      selectedAssocProperyIds, closedEventRevNumber);

              // Values come back in the same order that values() yielded the field names, so
              // walking keySet() of the same map puts each value back into its original row slot.
              int counter = 0;
              for (Integer idx : c.getSelectedPropertyIds().keySet()) {
                entity[idx] = assocEntity[counter];
                ++counter;
              }
            }
          }
        }
        // Scalar rows were wrapped above; the updated value is written back into the list.
        if (scalarRow) {
          rows.set(row, entity[0]);
        }
      }
    }
  }

  /**
   * Filter the entities with a rule built from the expression
   */
  protected void filterWithRule(List<?> entities, String businessEntityDescriptorId, Expression expression,
          Map<String, Object> jpqlParameters, DataSourceContext dataSourceContext, Integer startIndex, Integer count) {

    if (!entities.isEmpty()) {

      boolean mustMaximizeResult = startIndex != null && count != null;

      // Example: startIndex 10 with 5 entities gives 5 < 11, so the requested page is empty and no
      // rule runs.
      if(mustMaximizeResult && lessEntitiesThanStartIndex(entities, startIndex)) {
        entities.clear();
        return;
      }

      MvelExpressionVisitor mvelExpressionVisitor = new MvelExpressionVisitor();
      expression.accept(mvelExpressionVisitor);
      String mvelExpression = mvelExpressionVisitor.getMvelExpression();

      // Rule variables start from the user id plus all jpqlParameters; the entity copy is
      // disabled, so the rule sees the loaded entities themselves.
      WebdpRule.RuleFiringContext context = new RuleFiringContextImpl(dataSourceContext.getUserId());
      context.setEntityCopyDisabled(true);
      if (jpqlParameters != null) {
        context.getCustomVariables().putAll(jpqlParameters);
      }

      LogicalRule rule = new MVELLogicalRule(mvelExpression, businessEntityDescriptorId,
              getRuleExecutor().getRuleFunctionContainerClasses(), null);

      // The flush mode is switched to COMMIT for rule evaluation and restored in finally, even
      // when a rule throws.
      FlushModeType flushMode = getCrudManager().getEntityManager().getFlushMode();
      try {
        getCrudManager().getEntityManager().setFlushMode(FlushModeType.COMMIT);

        Iterator<BusinessEntityHolder<?>> iter =  (Iterator)entities.iterator();

        while(iter.hasNext()) {
          BusinessEntityHolder<?> entity = iter.next();

          // Anything other than Boolean.TRUE, including null, drops the entity.
          boolean result = Boolean.TRUE.equals(rule.fire(entity, context));

          if(!result) {
            iter.remove();
          }

          // The size counts kept plus unvisited entities; once even those cannot reach startIndex,
          // evaluation stops and the result is emptied.
          if(mustMaximizeResult && lessEntitiesThanStartIndex(entities, startIndex)) {
            entities.clear();
            break;
          }
        }

        // The rule context may ask for the persistence context to be cleared after evaluation.
        if (context.clearEntityManager()) {
          getCrudManager().getEntityManager().clear();
        }
      } finally {
        getCrudManager().getEntityManager().setFlushMode(flushMode);
      }
    }
  }

  /**
   * Query the associated entity by it's id
   */
  protected Object[] queryAssociatedEntity(Object assocEntityId, BusinessEntityDescriptor targetEntityDescriptor,
                                           Collection<String> selectedPropertyIds, Long closedEventRevNumber) {

    // Reads the associated entity at the same pre-closing revision as the main rows, so both
    // reflect one moment.
    AuditQuery query = createAuditQuery(closedEventRevNumber, targetEntityDescriptor);

    //set projection
    if (selectedPropertyIds != null) {
      for (String propId : selectedPropertyIds) {
        query.addProjection(queryHelper.getAuditProperty(propId));
      }
    }

    // Restricts to one id, so getSingleResult returns one row; any failure, including no row, is
    // rethrown as BaseException.
    query.add(AuditEntity.id().eq(assocEntityId));

    try {
      Object res = query.getSingleResult();

      Object[] result;
      // A single projection yields a scalar, which is wrapped so callers always index an array.
      if(selectedPropertyIds != null && selectedPropertyIds.size() == 1) {
        result = new Object[]{res};
      } else {
        result = (Object[])res;
      }

      return result;

    } catch (Exception e) {
      throw new BaseException(e);
    }
  }

  /**
   * Creates an audit query for the revision preceding the closed event revision
   */
  protected AuditQuery createAuditQuery(Long closedEventRevNumber, BusinessEntityDescriptor businessEntityDescriptor) {
    // Example: a closing revision of 42 reads entities at revision 41, the state before the close.
    // closedEventRevNumber must be non-null, or unboxing fails.
    return AuditReaderFactory.get(getCrudManager().getEntityManager()).createQuery()
            .forEntitiesAtRevision(businessEntityDescriptor.getJavaClass(), new Long(closedEventRevNumber - 1));
  }

  /**
   * Returns with the revision number of the closed event
   */
  protected final Long getClosedEventRevisionNumber() {
    // Returns a non-null value or throws, so callers can subtract from it directly.
    Long revId = getEventEntityManager().getClosedEventRevisionNumber(closedEventEntity.getId());

    if(revId == null) {
      throw new BaseException("Cannot find audited records for closed " + EventEntity.class.getSimpleName() +
              " instance (id=" + closedEventEntity.getId() + ")!");
    }

    return revId;
  }

  /**
   * Configures query context for the given property id recoursively. There is need for recoursive query when an
   * association property has nested property id (and every owner association property are necessary for every
   * considered revision).
   */
  protected final boolean addAssocEntityQueryContextRecoursively(String parentPropertyId, String propertyId, int propertyIdIndex) {
    // Example: "a.b.c" at index 2 records [""]["a"] = {2: "b.c"}, then recurses with parent "a"
    // and "b.c", recording ["a"]["b"] = {2: "c"}. "c" is not nested, so the recursion ends.
    if(isTooDeepAssociation(propertyId)) {
      addAssocEntityQueryContext(parentPropertyId, propertyId, propertyIdIndex);

      int idx = propertyId.indexOf(".");
      if(idx != -1) {
        parentPropertyId = "".equals(parentPropertyId) ? propertyId.substring(0, idx) :
                parentPropertyId + "." + propertyId.substring(0, idx);
        propertyId = propertyId.substring(idx + 1);
        addAssocEntityQueryContextRecoursively(parentPropertyId, propertyId, propertyIdIndex);
      }

      // True tells the caller to project the first segment's id in place of this path.
      return true;       //property id is too deep so it's need context
    }

    return false;       //property id is not too deep
  }

  /**
   * True for nested ids that QueryHelper.isPrivateKeyField does not accept; only these need an
   * extra associated-entity query.
   */
  protected final boolean isTooDeepAssociation(String propertyId) {
    return QueryHelper.isNestedpropertyId(propertyId) && !QueryHelper.isPrivateKeyField(propertyId);
  }

  /**
   * Configures query context for the given property id. There is need for query when an association property has
   * non-id nested property id. Example: property id 'urlap.ev' refers to an association (urlap), however it is
   * not 'id' property of 'urlap'!
   *
   * For such property ids there are no possibility to use projection, therefore additional entity query is needed.
   */
  protected final AssocEntityQueryContext addAssocEntityQueryContext(String parentPropertyId, String propertyId,
                                                                     int propertyIdIndex) {

    if(contexts == null) {
      contexts = new TreeMap<String, Map<String, AssocEntityQueryContext>>();
    }

    Map<String, AssocEntityQueryContext> cc = contexts.get(parentPropertyId);

    if(cc == null) {
      cc = new HashMap<String, AssocEntityQueryContext>();
      contexts.put(parentPropertyId, cc);
    }

    // The id must contain a dot; without one, substring(0, -1) throws.
    int idx = propertyId.indexOf(".");
    String assocPropertyId = propertyId.substring(0, idx);
    String fieldName = propertyId.substring(idx + 1);

    AssocEntityQueryContext c = cc.get(assocPropertyId);

    if(c == null) {
      c = new AssocEntityQueryContext(assocPropertyId);
      cc.put(assocPropertyId, c);
    }

    // The row index maps to the remaining field path; a repeated index for the same association
    // overwrites the earlier field.
    c.getSelectedPropertyIds().put(propertyIdIndex, fieldName);

    return c;
  }

  /**
   * Example: startIndex 3 needs at least 4 entities; a null startIndex never counts as too few.
   */
  protected final boolean lessEntitiesThanStartIndex(List<?> entities, Integer startIndex) {
    return startIndex != null && entities.size() < startIndex + 1;
  }

  protected List<?> convertAndMaximizeEntities(List<BusinessEntityHolder<?>> entities, Collection<String> propertyIds,
          Integer startIndex, Integer count) {

    if(lessEntitiesThanStartIndex(entities, startIndex)) {
      entities.clear();
      return entities;
    }

    if(startIndex == null) {
      startIndex = 0;
    }

    // Example: 25 entities, startIndex 20, count 10 trims count to 5, giving entities 20 to 24.
    if(count == null || startIndex + count > entities.size()) {
      count = entities.size() - startIndex;
    }

    List<?> result;

    if(CollectionUtils.isEmpty(propertyIds)) {

      // A sub-range is copied into a new list; if the range covers every entity, the given list
      // itself is returned.
      if(startIndex != 0 || count != entities.size()) {
        result = new ArrayList<BusinessEntityHolder<?>>(entities.subList(startIndex, startIndex + count));
      } else {
        result = entities;
      }

    } else {

      List<Object[]> res = new ArrayList<Object[]>(count);
      result = res;

      // Each row holds the values of propertyIds in iteration order, read with
      // FilterUtil.getValue.
      for(int i=startIndex; i<(startIndex + count); ++i) {

        Object[] obj = new Object[propertyIds.size()];
        BusinessEntityHolder<?> entity = entities.get(i);

        int j = 0;
        for(String propId : propertyIds) {
          obj[j++] = FilterUtil.getValue(entity, propId);
        }

        res.add(obj);
      }
    }

    return result;
  }

  //---------------------------------------------------------------------------------------
  // Getters

  protected final UserManager getUserManager() {
    // Looked up once per instance; being transient, the field is null again after deserialization
    // and is fetched anew here.
    if (userManager == null) {
      userManager = (UserManager) EJBHelper.getInstance().getEjb(UserManager.class);
    }

    return userManager;
  }

  protected final CrudManager getCrudManager() {
    if (crudManager == null) {
      crudManager = (CrudManager) EJBHelper.getInstance().getEjb(CrudManager.class);
    }

    return crudManager;
  }

  protected final BusinessEntityManager getBusinessEntityManager() {
    if (businessEntityManager == null) {
      businessEntityManager = (BusinessEntityManager) EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
    }

    return businessEntityManager;
  }

  protected final RuleExecutor getRuleExecutor() {
    if(ruleExecutor == null) {
      ruleExecutor = (RuleExecutor)EJBHelper.getInstance().getEjb(RuleExecutor.class);
    }

    return ruleExecutor;
  }

  protected final EventEntityManager getEventEntityManager() {
    if(eventEntityManager == null) {
      eventEntityManager = (EventEntityManager)EJBHelper.getInstance().getEjb(EventEntityManager.class);
    }

    return eventEntityManager;
  }

  protected EventEntity getClosedEventEntity() {
    return closedEventEntity;
  }

  /**
   * Null until the first prepare call, and replaced by each later one.
   */
  protected QueryHelper getQueryHelper() {
    return queryHelper;
  }
}
