/*
 * Answers select, count, sum, average, min and max over the entities reachable through a
 * one-to-many or many-to-many relation of a main entity. Each relation-qualified method checks its
 * arguments, resolves the main and target descriptors and then takes one of two paths. For a
 * composition it reads the main entity's in-memory children and feeds them to a CompositeHandler
 * accumulator through handleCompositeEntities, with the filter run as an MVEL rule. Otherwise
 * createFilters combines a match on the main entity id with pending added and removed ids, and the
 * query goes to BusinessEntityDataSourceManager. runQuery decides whether an unsaved main entity
 * is queried at all, and the overloads without a relation id always throw.
 */
package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.mvel.query;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.data.valueconverter.NumberValueConverter;
import hu.pridatra.webdp.api.data.valueconverter.ValueConversionException;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSourceManager;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.model.association.AssociationModificationInfo;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.RuleType;
import hu.pridatra.webdp.model.filter.And;
import hu.pridatra.webdp.model.filter.Compare;
import hu.pridatra.webdp.model.filter.ExistsFilter;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.FilterStringHolder;
import hu.pridatra.webdp.model.filter.InFilter;
import hu.pridatra.webdp.model.filter.Or;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.ReflectionUtils;
import hu.pridatra.webdp.util.StringUtils;
import hu.pridatra.webdp.util.context.WebdpConversionContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * MVEL root object helper class to query entities ({@code BusinessEntityHolder}) reachable through a one-to-many or many-to-many relation
 * of the main entity.
 * <ul>
 *  <li>One to many mapping: referenced entity has reference to main entity (query specifies the relation PROPERTY name: {@code relationPropertyId})</li>
 *  <li>Many to many mapping: main entity has reference to inverse entities (query specifies the relation PROPERTY name: {@code relationPropertyId})</li>
 * </ul>
 * For composite relations the optional MVEL filter is evaluated on the in-memory child entities and only those are kept
 * for which it returns true; otherwise the filter is passed to the data source query.
 * e.g.:  <i>.select ("employees", "currency>150000", subsidiaryRoot)</i>
 */
public class ToManyRelatedEntityMvelQuery extends GeneralMvelQuery {

    /**
     * Az eredeti rule firing context. Beállításai átkerülnek a kompozit szűrő szabályok futtatásához.
     */
    private final WebdpRule.RuleFiringContext originalRuleFiringContext;

    /**
     * The context may be null; handleCompositeEntities copies its settings only when it is
     * present.
     */
    public ToManyRelatedEntityMvelQuery(WebdpRule.RuleFiringContext originalRuleFiringContext) {
        this.originalRuleFiringContext = originalRuleFiringContext;
    }

    /**
     * Callers must use the overload that names the relation property, because a to-many query
     * needs that relation to find the target entity.
     */
    @Override
    public Collection<BusinessEntityHolder> select(String filterString, BusinessEntityHolder<?> mainEntity, MvelQuery.MvelQueryContext context) {
        throw new UnsupportedOperationException("Not supported!");
    }

    /**
     * Lekérdezés inverz és tulajdonos entitás között 1:N, M:N kapcsolat esetén, a relationPropertyId-n keresztül.
     *
     * @param relationPropertyId A mainEntity to-many relációs mezőjének neve
     * @param filterString       szöveges filter
     * @param mainEntity         a tulajdonos entitás
     * @param context            user, lang stb.
     * @return                   a kapcsolódó entitások listája
     */
    @Override
    public Collection<Object> select(String relationPropertyId, String filterString, BusinessEntityHolder mainEntity, MvelQuery.MvelQueryContext context) {
        // All four checks run before any descriptor lookup, so bad input fails fast with an
        // assertion error rather than a lookup failure.
        Assert.hasText(relationPropertyId, "relationPropertyId is null or has zero length!");
        Assert.notNull(mainEntity, "mainEntity must be not null!");
        Assert.hasText(mainEntity.getBusinessEntityDescriptorId(), "mainEntity.businessEntityDescriptorId is null or has zero length!");
        Assert.notNull(context, "context must be not null!");

        //Main entitás lekérdezése
        BusinessEntityDescriptor mainEntityDescriptor = this.lookupBusinessEntityDescriptor(mainEntity.getBusinessEntityDescriptorId());
        // The overridden lookup throws IllegalArgumentException unless the item is a to-many
        // RelationField, so the cast on the next line only ever sees relation descriptors.
        BusinessEntityDescriptorItem mainItem = this.lookupMainBusinessEntityDescriptorItem(mainEntityDescriptor, relationPropertyId);
        RelationFieldDescriptor mainFieldDescriptor = (RelationFieldDescriptor) mainItem.getDescriptor();
        // This flag picks the path: a composition is answered from the main entity's in-memory
        // collection, and any other relation kind goes through the data source.
        boolean isComposite = RelationFieldDescriptor.BusinessEntityRelationKind.COMPOSITION.equals(mainFieldDescriptor.getRelationKind());

        //Inverz entitás
        BusinessEntityDescriptor inverseEntityDescriptor = this.lookupBusinessEntityDescriptor(mainFieldDescriptor.getTargetBusinessEntityId());
        // The item on the target entity named by targetMappedBy; createFilters uses its reference
        // name to build the "<reference>.id" match back to the main entity.
        BusinessEntityDescriptorItem inverseItem = this.lookupItem(inverseEntityDescriptor, mainFieldDescriptor.getTargetMappedBy());

        // ellenőrizzük hogy az entitáson szerkesztettek-e relációs PROPERTYből szerkesztett referenciát
        AssociationModificationInfo assocInfo = this.getAssociationModificationInfo(relationPropertyId, context);
        // The composite branch returns early, so the data source is never consulted for
        // compositions and assocInfo plays no part in the result.
        if (isComposite) {
            return this.handleCompositeEntities(relationPropertyId, mainEntity, filterString, context.getUser().getId(), new CompositeHandler<Collection<Object>>() {
                // A HashSet, so children that are equal collapse into one entry and the original
                // collection order is not kept.
                private final Set<Object> result = new HashSet<>();

                @Override
                public void withoutFilter(Collection<BusinessEntityHolder> entities) {
                    // With no filter string every child is returned.
                    result.addAll(entities);
                }

                @Override
                public void filtered(BusinessEntityHolder entity) {
                    // Called once for each child whose MVEL filter evaluated to TRUE.
                    result.add(entity);
                }

                @Override
                public Collection<Object> getResult() {
                    return result;
                }
            });
        }

        // False only when the main id is null or a negative Long and no pending association
        // changes exist; then nothing can match and an empty list is returned without a query.
        if (this.runQuery(assocInfo, mainEntity.getId())) {
            // isComposite is always false here because compositions returned above, so added ids
            // are included in the filter.
            List<Filter> filters = this.createFilters(filterString, mainEntity.getId(), assocInfo, inverseItem, isComposite);
            BusinessEntityDataSourceManager manager = (BusinessEntityDataSourceManager) EJBHelper.getInstance().getEjb(BusinessEntityDataSourceManager.class);
            // Offset 0 and a limit of Integer.MAX_VALUE fetch every matching row with no paging.
            List queryResult = manager.find(null, inverseEntityDescriptor.getId(), filters, null, null, null,
                    createDataSourceContext(context), Integer.valueOf(0), Integer.valueOf(Integer.MAX_VALUE));

            // A null result from the manager falls through to an empty list, so callers never get
            // null from this method.
            if (queryResult != null) {
                return queryResult;
            }

        }

        // A new mutable list is returned on each call.
        return new ArrayList<>();
    }

    /**
     * Counting needs the relation property; use the four-argument overload.
     */
    @Override
    public int count(String filterString, BusinessEntityHolder<?> mainEntity, MvelQuery.MvelQueryContext context) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public int count(String relationPropertyId, String filterString, BusinessEntityHolder mainEntity, MvelQuery.MvelQueryContext context) {
        Assert.hasText(relationPropertyId, "relationPropertyId is null or has zero length!");
        Assert.notNull(mainEntity, "mainEntity must be not null!");
        Assert.hasText(mainEntity.getBusinessEntityDescriptorId(), "mainEntity.businessEntityDescriptorId is null or has zero length!");
        Assert.notNull(context, "context must be not null!");

        //Main entitás lekérdezése
        BusinessEntityDescriptor mainEntityDescriptor = this.lookupBusinessEntityDescriptor(mainEntity.getBusinessEntityDescriptorId());
        BusinessEntityDescriptorItem mainItem = this.lookupMainBusinessEntityDescriptorItem(mainEntityDescriptor, relationPropertyId);
        RelationFieldDescriptor mainFieldDescriptor = (RelationFieldDescriptor) mainItem.getDescriptor();
        boolean isComposite = RelationFieldDescriptor.BusinessEntityRelationKind.COMPOSITION.equals(mainFieldDescriptor.getRelationKind());

        //Inverz entitás lekérdezése
        BusinessEntityDescriptor inverseEntityDescriptor = this.lookupBusinessEntityDescriptor(mainFieldDescriptor.getTargetBusinessEntityId());
        BusinessEntityDescriptorItem inverseItem = this.lookupItem(inverseEntityDescriptor, mainFieldDescriptor.getTargetMappedBy());

        // ellenőrizzük hogy az entitáson szerkesztettek-e relációs PROPERTYből szerkesztett referenciát
        AssociationModificationInfo assocInfo = this.getAssociationModificationInfo(relationPropertyId, context);

        if (isComposite) {
            // Count accumulator: withoutFilter takes the collection size, and each matching child
            // adds one. With 5 children and a filter matching 2 of them, the result is 2.
            return this.handleCompositeEntities(relationPropertyId, mainEntity, filterString, context.getUser().getId(), new CompositeHandler<Integer>() {
                // Stays 0 when the collection is null or empty, because then no handler method is
                // called.
                private int count = 0;

                @Override
                public void withoutFilter(Collection<BusinessEntityHolder> entities) {
                    // Assigned rather than added, since withoutFilter is called at most once and
                    // only when there is no filter.
                    count = entities.size();
                }

                @Override
                public void filtered(BusinessEntityHolder entity) {
                    count++;
                }

                @Override
                public Integer getResult() {
                    return count;
                }
            });
        }

        if (this.runQuery(assocInfo, mainEntity.getId())) {
            List<Filter> filters = this.createFilters(filterString, mainEntity.getId(), assocInfo, inverseItem, isComposite);
            BusinessEntityDataSourceManager manager = (BusinessEntityDataSourceManager) EJBHelper.getInstance().getEjb(BusinessEntityDataSourceManager.class);
            // The count is computed by the data source over the same filters that select would
            // use.
            return manager.count(null, inverseEntityDescriptor.getId(), filters, null, null, createDataSourceContext(context));
        }

        // An unsaved main entity with no pending changes has no related rows, so the count is
        // zero.
        return 0;
    }

    /**
     * Summing needs the relation property; use the five-argument overload.
     */
    @Override
    public BigDecimal sum(String sumPropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQuery.MvelQueryContext context) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public BigDecimal sum(String relationPropertyId, String sumPropertyId, String filterString, BusinessEntityHolder mainEntity, MvelQuery.MvelQueryContext context) {
        Assert.hasText(relationPropertyId, "relationPropertyId is null or has zero length!");
        Assert.hasText(sumPropertyId, "sumPropertyId is null or has zero length!");
        Assert.notNull(mainEntity, "mainEntity must be not null!");
        Assert.hasText(mainEntity.getBusinessEntityDescriptorId(), "mainEntity.businessEntityDescriptorId is null or has zero length!");
        Assert.notNull(context, "context must be not null!");

        //Main entitás lekérdezése
        BusinessEntityDescriptor mainEntityDescriptor = this.lookupBusinessEntityDescriptor(mainEntity.getBusinessEntityDescriptorId());
        BusinessEntityDescriptorItem mainItem = this.lookupMainBusinessEntityDescriptorItem(mainEntityDescriptor, relationPropertyId);
        RelationFieldDescriptor mainFieldDescriptor = (RelationFieldDescriptor) mainItem.getDescriptor();
        boolean isComposite = RelationFieldDescriptor.BusinessEntityRelationKind.COMPOSITION.equals(mainFieldDescriptor.getRelationKind());

        //Inverz entitás lekérdezése
        BusinessEntityDescriptor inverseEntityDescriptor = this.lookupBusinessEntityDescriptor(mainFieldDescriptor.getTargetBusinessEntityId());
        BusinessEntityDescriptorItem inverseItem = this.lookupItem(inverseEntityDescriptor, mainFieldDescriptor.getTargetMappedBy());
        // The summed field is looked up on the target entity, because that is where the values
        // live.
        BusinessEntityDescriptorItem sumItem = lookupItem(inverseEntityDescriptor, sumPropertyId);

        //Ellenőrzés, hogy biztos szám-e a mező, amin összegezni akarunk
        this.numberFieldTypeExpected(sumItem, sumPropertyId);

        // ellenőrizzük hogy az entitáson szerkesztettek-e relációs PROPERTYből szerkesztett referenciát
        AssociationModificationInfo assocInfo = this.getAssociationModificationInfo(relationPropertyId, context);

        if (isComposite) {
            // The base handler converts each child's field value to BigDecimal before calling the
            // two-argument filtered hook.
            return this.handleCompositeEntities(relationPropertyId, mainEntity, filterString, context.getUser().getId(), new BigDecimalCompositeHandler(sumItem, context.getLanguageCode()) {
                // Starts as null, so if no child has a non-null value the result is null, not
                // zero. Children valued 10, null and 5 give 15; children all null give null.
                private BigDecimal sum;

                @Override
                protected void filtered(BusinessEntityHolder entity, BigDecimal bigDecimalValue) {
                    // Null values are skipped and do not count toward the sum.
                    if (bigDecimalValue != null) {
                        if (sum == null) {
                            sum = BigDecimal.ZERO;
                        }
                        sum = sum.add(bigDecimalValue);
                    }
                }

                @Override
                public BigDecimal getResult() {
                    return sum;
                }
            });
        }

        if (this.runQuery(assocInfo, mainEntity.getId())) {
            List<Filter> filters = this.createFilters(filterString, mainEntity.getId(), assocInfo, inverseItem, isComposite);
            BusinessEntityDataSourceManager manager = (BusinessEntityDataSourceManager) EJBHelper.getInstance().getEjb(BusinessEntityDataSourceManager.class);
            return manager.sum(sumPropertyId, inverseEntityDescriptor.getId(), filters, null, null, createDataSourceContext(context));
        } else {
            // Returns null rather than zero when no query runs, which matches the composite result
            // for an empty collection.
            return null;
        }
    }

    /**
     * Averaging needs the relation property; use the five-argument overload.
     */
    @Override
    public BigDecimal avarage(String avaragePropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQuery.MvelQueryContext context) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public BigDecimal avarage(String relationPropertyId, String avgPropertyId, String filterString, BusinessEntityHolder mainEntity, MvelQuery.MvelQueryContext context) {
        Assert.hasText(relationPropertyId, "relationPropertyId is null or has zero length!");
        Assert.hasText(avgPropertyId, "avgPropertyId is null or has zero length!");
        Assert.notNull(mainEntity, "mainEntity must be not null!");
        Assert.hasText(mainEntity.getBusinessEntityDescriptorId(), "mainEntity.businessEntityDescriptorId is null or has zero length!");
        Assert.notNull(context, "context must be not null!");

        //Main entitás lekérdezése
        BusinessEntityDescriptor mainEntityDescriptor = this.lookupBusinessEntityDescriptor(mainEntity.getBusinessEntityDescriptorId());
        BusinessEntityDescriptorItem mainItem = this.lookupMainBusinessEntityDescriptorItem(mainEntityDescriptor, relationPropertyId);
        RelationFieldDescriptor mainFieldDescriptor = (RelationFieldDescriptor) mainItem.getDescriptor();
        boolean isComposite = RelationFieldDescriptor.BusinessEntityRelationKind.COMPOSITION.equals(mainFieldDescriptor.getRelationKind());

        //Inverz entitás lekérdezése
        BusinessEntityDescriptor inverseEntityDescriptor = this.lookupBusinessEntityDescriptor(mainFieldDescriptor.getTargetBusinessEntityId());
        BusinessEntityDescriptorItem inverseItem = this.lookupItem(inverseEntityDescriptor, mainFieldDescriptor.getTargetMappedBy());
        // The averaged field is looked up on the target entity and is checked as numeric before
        // any data is read.
        BusinessEntityDescriptorItem avgItem = lookupItem(inverseEntityDescriptor, avgPropertyId);

        //Ellenőrzés, hogy biztos szám-e a mező, amin átlagolni akarunk
        this.numberFieldTypeExpected(avgItem, avgPropertyId);

        // ellenőrizzük hogy az entitáson szerkesztettek-e relációs PROPERTYből szerkesztett referenciát
        AssociationModificationInfo assocInfo = this.getAssociationModificationInfo(relationPropertyId, context);

        if (isComposite) {
            // The average is kept as a running sum and count, and the division happens once in
            // getResult.
            return this.handleCompositeEntities(relationPropertyId, mainEntity, filterString, context.getUser().getId(), new BigDecimalCompositeHandler(avgItem, context.getLanguageCode()) {
                private BigDecimal sum;
                // Counts only non-null values, so null children lower neither the sum nor the
                // divisor.
                private int count = 0;

                @Override
                protected void filtered(BusinessEntityHolder entity, BigDecimal bigDecimalValue) {
                    if (bigDecimalValue != null) {
                        if (sum == null) {
                            sum = BigDecimal.ZERO;
                        }
                        sum = sum.add(bigDecimalValue);
                        count++;
                    }
                }

                @Override
                public BigDecimal getResult() {
                    // Returns sum unchanged when it is null, when it equals BigDecimal.ZERO, or
                    // when there is a single value, which keeps that value's own scale.
                    // BigDecimal.equals is scale-sensitive, so a sum of 0.00 does not match here
                    // and is divided, giving zero at scale 20.
                    if (sum == null || sum.equals(BigDecimal.ZERO) || count == 1) {
                        return sum;
                    } else {
                        // Divides at 20 decimal places with HALF_UP. Values 10, 20 and 35 give 65
                        // / 3 = 21.66666666666666666667.
                        return sum.divide(new BigDecimal(count), 20, RoundingMode.HALF_UP);
                    }
                }
            });
        }

        if (this.runQuery(assocInfo, mainEntity.getId())) {
            List<Filter> filters = this.createFilters(filterString, mainEntity.getId(), assocInfo, inverseItem, isComposite);
            BusinessEntityDataSourceManager manager = (BusinessEntityDataSourceManager) EJBHelper.getInstance().getEjb(BusinessEntityDataSourceManager.class);
            return manager.avarage(avgPropertyId, inverseEntityDescriptor.getId(), filters, null, null, createDataSourceContext(context));
        } else {
            // Null when no query runs, as with sum.
            return null;
        }
    }

    /**
     * Finding a minimum needs the relation property; use the five-argument overload.
     */
    @Override
    public Object min(String minPropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQuery.MvelQueryContext context) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public Object min(String relationPropertyId, String minPropertyId, String filterString, BusinessEntityHolder mainEntity, MvelQuery.MvelQueryContext context) {
        Assert.hasText(relationPropertyId, "relationPropertyId is null or has zero length!");
        Assert.hasText(minPropertyId, "minPropertyId is null or has zero length!");
        Assert.notNull(mainEntity, "mainEntity must be not null!");
        Assert.hasText(mainEntity.getBusinessEntityDescriptorId(), "mainEntity.businessEntityDescriptorId is null or has zero length!");
        Assert.notNull(context, "context must be not null!");

        //Main entitás lekérdezése
        BusinessEntityDescriptor mainEntityDescriptor = this.lookupBusinessEntityDescriptor(mainEntity.getBusinessEntityDescriptorId());
        BusinessEntityDescriptorItem mainItem = this.lookupMainBusinessEntityDescriptorItem(mainEntityDescriptor, relationPropertyId);
        RelationFieldDescriptor mainFieldDescriptor = (RelationFieldDescriptor) mainItem.getDescriptor();
        boolean isComposite = RelationFieldDescriptor.BusinessEntityRelationKind.COMPOSITION.equals(mainFieldDescriptor.getRelationKind());

        //Inverz entitás lekérdezése
        BusinessEntityDescriptor inverseEntityDescriptor = this.lookupBusinessEntityDescriptor(mainFieldDescriptor.getTargetBusinessEntityId());
        BusinessEntityDescriptorItem inverseItem = this.lookupItem(inverseEntityDescriptor, mainFieldDescriptor.getTargetMappedBy());
        // The field is looked up on the target entity. Unlike sum and average it need not be
        // numeric; it only has to be comparable.
        BusinessEntityDescriptorItem minItem = lookupItem(inverseEntityDescriptor, minPropertyId);

        //A min függvény nem keres minimumot RelationField-ekre
        if (FieldType.RelationField.name().equals(minItem.getFieldType())) {
            // A relation field holds a reference to another entity, which has no ordering, so it
            // is rejected before any data is read.
            throw new IllegalArgumentException("The min function cannot find the minimum value for RelationFields!");
        }

        // ellenőrizzük hogy az entitáson szerkesztettek-e relációs PROPERTYből szerkesztett referenciát
        AssociationModificationInfo assocInfo = this.getAssociationModificationInfo(relationPropertyId, context);

        if (isComposite) {
            // The handler reads the field by the property id given and keeps the smallest
            // Comparable value it sees; the result is returned as an Object.
            return this.handleCompositeEntities(relationPropertyId, mainEntity, filterString, context.getUser().getId(), new MinMaxCompositeHandler(minPropertyId, true));
        }

        if (this.runQuery(assocInfo, mainEntity.getId())) {
            List<Filter> filters = this.createFilters(filterString, mainEntity.getId(), assocInfo, inverseItem, isComposite);
            BusinessEntityDataSourceManager manager = (BusinessEntityDataSourceManager) EJBHelper.getInstance().getEjb(BusinessEntityDataSourceManager.class);
            // The data source computes the minimum over the same filters that select builds.
            return manager.min(minPropertyId, inverseEntityDescriptor.getId(), filters, null, null, createDataSourceContext(context));
        } else {
            return null;
        }
    }

    /**
     * Finding a maximum needs the relation property; use the five-argument overload.
     */
    @Override
    public Object max(String maxPropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQuery.MvelQueryContext context) {
        throw new UnsupportedOperationException("Not supported!");
    }

    @Override
    public Object max(String relationPropertyId, String maxPropertyId, String filterString, BusinessEntityHolder mainEntity, MvelQuery.MvelQueryContext context) {
        Assert.hasText(relationPropertyId, "relationPropertyId is null or has zero length!");
        Assert.hasText(maxPropertyId, "maxPropertyId is null or has zero length!");
        Assert.notNull(mainEntity, "mainEntity must be not null!");
        Assert.hasText(mainEntity.getBusinessEntityDescriptorId(), "mainEntity.businessEntityDescriptorId is null or has zero length!");
        Assert.notNull(context, "context must be not null!");

        //Main entitás lekérdezése
        BusinessEntityDescriptor mainEntityDescriptor = this.lookupBusinessEntityDescriptor(mainEntity.getBusinessEntityDescriptorId());
        BusinessEntityDescriptorItem mainItem = this.lookupMainBusinessEntityDescriptorItem(mainEntityDescriptor, relationPropertyId);
        RelationFieldDescriptor mainFieldDescriptor = (RelationFieldDescriptor) mainItem.getDescriptor();
        boolean isComposite = RelationFieldDescriptor.BusinessEntityRelationKind.COMPOSITION.equals(mainFieldDescriptor.getRelationKind());

        //Inverz entitás lekérdezése
        BusinessEntityDescriptor inverseEntityDescriptor = this.lookupBusinessEntityDescriptor(mainFieldDescriptor.getTargetBusinessEntityId());
        BusinessEntityDescriptorItem inverseItem = this.lookupItem(inverseEntityDescriptor, mainFieldDescriptor.getTargetMappedBy());
        BusinessEntityDescriptorItem maxItem = this.lookupItem(inverseEntityDescriptor, maxPropertyId);

        //A max függvény nem keres maximumot RelationField-ekre
        if (FieldType.RelationField.name().equals(maxItem.getFieldType())) {
            // Relation fields are rejected for the same reason as in min.
            throw new IllegalArgumentException("The max function cannot find the maximum value for RelationFields!");
        }

        // ellenőrizzük hogy az entitáson szerkesztettek-e relációs PROPERTYből szerkesztett referenciát
        AssociationModificationInfo assocInfo = this.getAssociationModificationInfo(relationPropertyId, context);

        if (isComposite) {
            // false makes the shared handler keep the largest value instead of the smallest.
            return this.handleCompositeEntities(relationPropertyId, mainEntity, filterString, context.getUser().getId(), new MinMaxCompositeHandler(maxPropertyId, false));
        }

        if (this.runQuery(assocInfo, mainEntity.getId())) {
            List<Filter> filters = this.createFilters(filterString, mainEntity.getId(), assocInfo, inverseItem, isComposite);
            BusinessEntityDataSourceManager manager = (BusinessEntityDataSourceManager) EJBHelper.getInstance().getEjb(BusinessEntityDataSourceManager.class);
            // The data source computes the maximum over the same filters that select builds.
            return manager.max(maxPropertyId, inverseEntityDescriptor.getId(), filters, null, null, createDataSourceContext(context));
        } else {
            return null;
        }
    }

    /**
     * Összeállítja a query szűrési paramétereit.
     *
     * @param filterString     szöveges szűrő
     * @param mainEntityId     Main entitás id
     * @param assocInfo        AssociationModificationInfo.. Main entitáson szerkesztés
     * @param inverseItem      Inverz entitásból indulóan a kapcsolatot jellemző metaadat
     * @param isComposite      kompozit reláció esetén a hozzáadott id-k nem kerülnek a szűrőbe
     *
     * @return                 A beállított FILTER-ek
     */
    protected List<Filter> createFilters(String filterString, Object mainEntityId,  AssociationModificationInfo assocInfo, BusinessEntityDescriptorItem inverseItem, boolean isComposite) {
        // The result may end up empty, but callers here reach this method only when runQuery
        // allowed the query.
        List<Filter> filters = new ArrayList<>();

        // The link back to the main entity is an equality on the inverse reference's id. It is
        // null only for a null id; a negative Long id still produces a compare.
        Object o = mainEntityId == null ? null : new Compare.Equal(inverseItem.getReferenceName() + ".id", mainEntityId);
        // ha az inverz oldal is to-many, Exists szűrőbe csomagoljuk
        if (o != null && RelationFieldDescriptor.BusinessEntityRelationType.isToManyRelationType(((RelationFieldDescriptor) inverseItem.getDescriptor()).getRelationType())) {
            // When the inverse side is also to-many (many-to-many), the compare goes inside an
            // ExistsFilter, so it tests whether any linked main entity matches.
            o = new ExistsFilter((Filter) o);
        }

        //Ha nem null AssociationModificationInfo, akkor a modósítás id-k alapján is szűrünk
        if (assocInfo != null) {
            Filter addedIdsFilter = null;
            // For compositions added ids are never put into the filter. Callers here only pass
            // false, because compositions return earlier.
            if (!isComposite && CollectionUtils.isNotEmpty(assocInfo.getAddedEntityIds())) {
                addedIdsFilter = new InFilter("id", false, assocInfo.getAddedEntityIds().toArray());
            }

            Filter removedIdsFilter = null;
            if (CollectionUtils.isNotEmpty(assocInfo.getRemovedEntityIds())) {
                removedIdsFilter = new InFilter("id", true, assocInfo.getRemovedEntityIds().toArray());
            }

            // The case table is: added only gives added OR link (or just added when there is no
            // link); added and removed give added OR (removed AND link); removed only gives
            // removed AND link; neither gives the link alone. For main id 7, added [3] and removed
            // [5] the filter is Or(In(id,[3]), And(In(id,[5]), Equal(ref.id,7))).
            if (addedIdsFilter != null) {
                if (removedIdsFilter == null) {
                    if (o == null) {
                        filters.add(addedIdsFilter);
                    } else {
                        filters.add(new Or(new Filter[]{addedIdsFilter, (Filter) o}));
                    }
                } else {
                    if (o == null) {
                        // The removed-id filter is only combined with the link to the main entity,
                        // so it cannot be built when the main id is null.
                        throw new BaseException("Cannot query removed entities when the main entity isn't saved yet!");
                    }
                    filters.add(new Or(new Filter[]{addedIdsFilter, new And(new Filter[]{removedIdsFilter, (Filter) o})}));
                }
            } else {
                if (removedIdsFilter == null) {
                    if (o != null) {
                        filters.add((Filter) o);
                    }
                } else {
                    if (o == null) {
                        // The same rule holds with no added ids: removed ids need a saved main
                        // entity.
                        throw new BaseException("Cannot query removed entities when the main entity isn't saved yet!");
                    }
                    filters.add(new And(new Filter[]{removedIdsFilter, (Filter) o}));
                }
            }
        } else if (o != null) {
            filters.add((Filter) o);
        }

        // The text filter is appended last as its own list element; the data source manager
        // interprets it.
        if (StringUtils.isNotEmpty(filterString)) {
            filters.add(new FilterStringHolder(filterString));
        }

        return filters;
    }

    @Override
    protected List<Filter> createFilters(String filterString, Object mainEntityId) {
        // This overload cannot express relation links or pending changes, so it is rejected.
        throw new UnsupportedOperationException("Use method createFilters(String, Object, AssociationModificationInfo, BusinessEntityDescriptorItem)!");
    }

    /**
     * Keresi az AssociationModificationInfo-t a kontextusból.
     *
     * @param associationPropertyId   AssociationFieldDescriptor-ban meghatározott referencia
     * @param context                 Tranzakció szintű kontextus
     *
     * @return                        AssociationModificationInfo, ha van hozzáadott vagy törölt id, egyébként null
     */
    protected AssociationModificationInfo getAssociationModificationInfo(String associationPropertyId, MvelQuery.MvelQueryContext context) {
        // Returns the first entry whose owner-side reference name equals the property id and that
        // has at least one added or removed id. Entries with both lists empty are skipped, so null
        // means nothing is pending for this relation. A null context also gives null.
        if (context != null && context.getAssociationModificationInfo() != null) {
            for (AssociationModificationInfo assocInfo : context.getAssociationModificationInfo()) {
                if (associationPropertyId.equals(assocInfo.getReferenceNameOfAssociationFieldDescriptorOfOwnerEntity())
                        && (CollectionUtils.isNotEmpty(assocInfo.getAddedEntityIds()) || CollectionUtils.isNotEmpty(assocInfo.getRemovedEntityIds()))) {
                    return assocInfo;
                }
            }
        }

        return null;
    }

    @Override
    protected BusinessEntityDescriptorItem lookupMainBusinessEntityDescriptorItem(BusinessEntityDescriptor entityDescriptor, String propertyId) {
        // After the base lookup, only a RelationField of a to-many relation type is accepted, and
        // anything else throws. Every relation-qualified method depends on this check before it
        // casts to RelationFieldDescriptor.
        BusinessEntityDescriptorItem item = super.lookupMainBusinessEntityDescriptorItem(entityDescriptor, propertyId);

        if (FieldType.RelationField.name().equals(item.getFieldType())
                && RelationFieldDescriptor.BusinessEntityRelationType.isToManyRelationType(((RelationFieldDescriptor) item.getDescriptor()).getRelationType())) {
            return item;
        }

        throw new IllegalArgumentException("The BusinessEntityDescriptorItem of relationPropertyId '" + propertyId + "' must identify a OneToMany or ManyToMany RelationField!");
    }

    /**
     * Megállapítja, hogy kell-e futtatni a query-t vagy sem.
     *
     * @param assocInfo        Ha nem null, akkor vannak benne a módosítási információk.
     * @param mainEntityId     MainEntity id
     *
     * @return                 True, ha a main entitás mentett (id nem null és nem negatív), vagy van módosítási információ.
     */
    protected boolean runQuery(AssociationModificationInfo assocInfo, Object mainEntityId) {
        // An id counts as unsaved only when it is null or a negative Long; 0L and ids of other
        // types count as saved. For id -1L with no pending info the result is false.
        boolean isIdNull = mainEntityId == null || (mainEntityId instanceof Long && ((Long) mainEntityId).longValue() < 0L);
        return !isIdNull || assocInfo != null;
    }

    /**
     * Kompozit reláció esetén a main entitás memóriában lévő gyermek entitásait dolgozza fel;
     * a filterString-et MVEL szabályként értékeli ki minden gyermek entitásra.
     *
     * @see hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor.BusinessEntityRelationKind#COMPOSITION
     */
    protected <T> T handleCompositeEntities(String relationPropertyId, BusinessEntityHolder mainEntity, String filterString, Long userId, CompositeHandler<T> listener) {
        // The children are read through the getter named by the relation property; the unchecked
        // cast expects a collection of BusinessEntityHolder.
        Collection<BusinessEntityHolder> entities = (Collection<BusinessEntityHolder>) ReflectionUtils.invokeGetterByFieldName(relationPropertyId, mainEntity);
        // For a null or empty collection no handler method is called, so the result is the
        // handler's initial state: an empty set, 0, or null.
        if (entities != null && !entities.isEmpty()) {
            // Without a filter the whole collection goes to the handler in one call and no rule is
            // built.
            if (StringUtils.isEmpty(filterString)) {
                listener.withoutFilter(entities);
            } else {
                // A fresh firing context for the current user; when the original context exists,
                // its entity-copy, device and parent-page settings carry over so the filter runs
                // in the same setting.
                RuleFiringContextImpl firingContext = new RuleFiringContextImpl(userId);
                if (originalRuleFiringContext != null) {
                    firingContext.setEntityCopyDisabled(originalRuleFiringContext.isEntityCopyDisabled());
                    firingContext.setDeviceType(originalRuleFiringContext.getDeviceType());
                    firingContext.setParentPageName(originalRuleFiringContext.getParentPageName());
                    firingContext.setParentPageBusinessEntityName(originalRuleFiringContext.getParentPageBusinessEntityName());
                    firingContext.setParentPageComponentName(originalRuleFiringContext.getParentPageComponentName());
                }
                BusinessEntityManager businessEntityManager = (BusinessEntityManager) EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
                // The relation is resolved again by path to find the target descriptor, which
                // becomes the rule's parent entity.
                BusinessEntityDescriptorItem relationItem = businessEntityManager.getBusinessEntityItemByPath(mainEntity.getBusinessEntityDescriptorId(), relationPropertyId);
                BusinessEntityDescriptor businessEntity = businessEntityManager.getBusinessEntityById(((RelationFieldDescriptor) relationItem.getDescriptor()).getTargetBusinessEntityId());
                RuleEntity ruleEntity = new RuleEntity();
                // The rule id joins the target descriptor id and the filter text; for target id
                // "Employee" and filter "currency>150000" it is "Employee/currency>150000".
                ruleEntity.setId(businessEntity.getId() + "/" + filterString);
                ruleEntity.setRuleContent(filterString);
                ruleEntity.setMvel(true);
                ruleEntity.setType(RuleType.LOGICAL);
                // The rule is runnable only when the filter text is not blank after trimming.
                ruleEntity.setRunnable(ruleEntity.getRuleContent() != null && !ruleEntity.getRuleContent().trim().isEmpty());
                ruleEntity.setParentBusinessEntity(businessEntity);
                RuleExecutor ruleExecutor = (RuleExecutor) EJBHelper.getInstance().getEjb(RuleExecutor.class);
                for (BusinessEntityHolder entity : entities) {
                    // Each child is evaluated in turn. A null or FALSE result leaves it out, and a
                    // non-Boolean result fails the cast.
                    Boolean result = (Boolean) ruleExecutor.fireDynamicRule(ruleEntity, entity, null, firingContext);
                    if (Boolean.TRUE.equals(result)) {
                        listener.filtered(entity);
                    }
                }
            }
        }
        // getResult is called once, after all children are processed, whether or not any matched.
        return listener.getResult();
    }

    /**
     * Exposes the context whose settings are copied into composite filter rules.
     */
    public WebdpRule.RuleFiringContext getOriginalRuleFiringContext() {
        return originalRuleFiringContext;
    }

    /**
     * Contract: withoutFilter is called at most once, with the full collection, when there is no
     * filter; otherwise filtered is called once for each matching child; getResult is called last.
     */
    protected interface CompositeHandler<T> {
        void withoutFilter(Collection<BusinessEntityHolder> entities);
        void filtered(BusinessEntityHolder entity);
        T getResult();
    }

    /**
     * Shared by min and max: it keeps the extreme Comparable value of one field across the
     * children it is given.
     */
    protected class MinMaxCompositeHandler implements CompositeHandler<Comparable> {
        protected final boolean searchForMinvalue;
        protected String minMaxFieldPropertyId;
        /**
         * Stays null until the first non-null value arrives, so an empty or all-null input gives
         * null.
         */
        protected Comparable result = null;

        public MinMaxCompositeHandler(String minMaxFieldPropertyId, boolean searchForMinvalue) {
            this.minMaxFieldPropertyId = minMaxFieldPropertyId;
            this.searchForMinvalue = searchForMinvalue;
        }

        @Override
        public void withoutFilter(Collection<BusinessEntityHolder> entities) {
            // Delegates to filtered so that null skipping and comparison are the same with or
            // without a filter.
            for (BusinessEntityHolder entity : entities) {
                filtered(entity);
            }
        }

        @Override
        public void filtered(BusinessEntityHolder entity) {
            // Reads the field by property id through reflection on each child.
            Object val = ReflectionUtils.invokeGetterByFieldName(minMaxFieldPropertyId, entity);
            if (val != null) {
                if (val instanceof Comparable) {
                    Comparable value = (Comparable) val;
                    if (result == null) {
                        result = value;
                    } else {
                        // For min the value replaces the current one when the current one compares
                        // greater; for max, when it compares smaller. For min over 5, 3, 8 the
                        // result is 5, then 3, then stays 3. Ties keep the first value seen.
                        int compareResult = result.compareTo(value);
                        if (searchForMinvalue && compareResult > 0
                                || !searchForMinvalue && compareResult < 0) {
                            result = value;
                        }
                    }
                } else {
                    // A non-null value that cannot be compared stops the whole query with a
                    // BaseException.
                    throw new BaseException("val does not implement the Comparable interface!");
                }
            }
        }

        @Override
        public Comparable getResult() {
            return result;
        }
    }

    /**
     * Base for sum and average: it turns each child's field value into a BigDecimal and passes it
     * to the abstract two-argument hook.
     */
    protected abstract class BigDecimalCompositeHandler implements CompositeHandler<BigDecimal> {
        /**
         * Created lazily on the first non-BigDecimal value, together with the conversion context
         * in the handler's language, and reused for later values.
         */
        protected NumberValueConverter toBigDecimalConverter;
        protected WebdpConversionContext conversionContext;
        protected BusinessEntityDescriptorItem bigDecimalFieldDescriptor;
        protected String languageCode;

        public BigDecimalCompositeHandler(BusinessEntityDescriptorItem bigDecimalFieldDescriptor, String languageCode) {
            this.bigDecimalFieldDescriptor = bigDecimalFieldDescriptor;
            this.languageCode = languageCode;
        }

        @Override
        public void withoutFilter(Collection<BusinessEntityHolder> entities) {
            // Delegates to filtered so values are converted the same way with or without a filter.
            for (BusinessEntityHolder entity : entities) {
                filtered(entity);
            }
        }

        @Override
        public void filtered(BusinessEntityHolder entity) {
            // Reads the field by the descriptor's reference name rather than by the property id
            // the caller passed.
            Object value = ReflectionUtils.invokeGetterByFieldName(bigDecimalFieldDescriptor.getReferenceName(), entity);
            BigDecimal bigDecimalValue = toBigDecimal(value);
            filtered(entity, bigDecimalValue);
        }

        protected BigDecimal toBigDecimal(Object value) {
            // Null passes through as null, and a BigDecimal is returned as it is; only other types
            // go through the converter.
            if (value != null && !(value instanceof BigDecimal)) {
                if (toBigDecimalConverter == null) {
                    toBigDecimalConverter = new NumberValueConverter();
                    conversionContext = new WebdpConversionContext(languageCode);
                }
                try {
                    // The field's descriptor goes to the converter along with the value. A
                    // ValueConversionException is rethrown as BaseException naming the source
                    // class.
                    return (BigDecimal) toBigDecimalConverter.convert(value, value.getClass(), BigDecimal.class, bigDecimalFieldDescriptor.getDescriptor(), conversionContext);
                } catch (ValueConversionException e) {
                    throw new BaseException("Conversion from " + value.getClass().getName() + " to " + BigDecimal.class.getName() + " failed!", e);
                }
            } else {
                return (BigDecimal) value;
            }
        }

        /**
         * Receives the converted value, which is null when the field is null; implementations
         * decide how null affects the result.
         */
        protected abstract void filtered(BusinessEntityHolder entity, BigDecimal bigDecimalValue);
    }
}
