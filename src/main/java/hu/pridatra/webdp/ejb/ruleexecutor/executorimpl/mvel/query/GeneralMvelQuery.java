/*
 * Runs queries, aggregates and relation edits for MVEL rules against the business entity of a
 * given main entity. Each query method first resolves the main entity's descriptor and validates
 * the named property items. It then builds a filter list and hands the query to the
 * BusinessEntityDataSourceManager fetched through EJBHelper. Most operations come in two forms:
 * one over every row of the main entity's type, and one restricted to the main entity's own id
 * with an inner join on a relation property. addItems and removeItems do not query the data
 * source. They record pending added and removed ids in the AssociationModificationInfo list
 * carried by the MvelQueryContext, merging into an existing entry for the same relation.
 */
package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.mvel.query;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSourceManager;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.api.fieldtypeprovider.impl.BasicDescriptorItemUtil;
import hu.pridatra.webdp.model.association.AssociationModificationInfo;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.filter.Compare;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.FilterStringHolder;
import hu.pridatra.webdp.model.filter.Join;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.ReflectionUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The class has no instance fields and fetches its EJBs through EJBHelper on every call, so the
 * only state shared between calls is the MvelQueryContext passed in.
 */
@SuppressWarnings("unchecked")
public class GeneralMvelQuery implements MvelQuery {

    /**
     * Returns entities of the main entity's own type that match the filter string. Only the main
     * entity's descriptor id is used, not its id, so the result is not limited to the main entity.
     * The paging window from 0 to Integer.MAX_VALUE asks for every matching row.
     */
    @Override
    public Collection<BusinessEntityHolder> select(String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        Assert.notNull(mainEntity, "mainEntity must be not null!");
        String businessEntityDescriptorId = mainEntity.getBusinessEntityDescriptorId();
        Assert.hasText(businessEntityDescriptorId, "businessEntityDescriptorId is null or has zero length!");
        Assert.notNull(context, "context must be not null!");

        // Throws IllegalArgumentException when no descriptor exists for the id, before any query
        // runs.
        BusinessEntityDescriptor entityDescriptor = lookupBusinessEntityDescriptor(businessEntityDescriptorId);

        List<BusinessEntityHolder> select = EJBHelper.getInstance().getEjb(BusinessEntityDataSourceManager.class).find(entityDescriptor.getId(),
                createFilters(filterString), null, null, null,
                createDataSourceContext(context), 0, Integer.MAX_VALUE);

        // A null result from the data source becomes a new empty list, so callers can iterate
        // without a null check.
        if (null != select) {
            return select;
        }
        return new ArrayList<BusinessEntityHolder>();
    }

    /**
     * Projects the single column propertyId from the main entity's own row. The filters are id
     * equal to mainEntityId plus the optional filter string, and propertyId is inner joined. For
     * example, propertyId "orders" and id 5 give filters [id = 5] and a join on "orders". The raw
     * cast turns the data source's list into List<Object>.
     */
    @Override
    public Collection<Object> select(String propertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        Assert.hasText(propertyId, "propertyId is null or has zero length!");
        Assert.notNull(mainEntity, "mainEntity must be not null!");
        Object mainEntityId = mainEntity.getId();
        Assert.notNull(mainEntityId, "mainEntityId must be not null!");
        String businessEntityDescriptorId = mainEntity.getBusinessEntityDescriptorId();
        Assert.hasText(businessEntityDescriptorId, "businessEntityDescriptorId is null or has zero length!");
        Assert.notNull(context, "context must be not null!");

        BusinessEntityDescriptor entityDescriptor = lookupBusinessEntityDescriptor(businessEntityDescriptorId);
        // The returned item is not used; the call validates that propertyId exists and is not
        // dynamic, throwing IllegalArgumentException otherwise.
        lookupMainBusinessEntityDescriptorItem(entityDescriptor, propertyId);

        List<Object> select = (List) EJBHelper.getInstance().getEjb(BusinessEntityDataSourceManager.class).find(
                Arrays.asList(propertyId), entityDescriptor.getId(),
                createFilters(filterString, mainEntityId), null, null,
                Arrays.asList(new Join(propertyId, Join.JoinType.INNER, false)),
                createDataSourceContext(context), 0, Integer.MAX_VALUE);

        if (null != select) {
            return select;
        }
        return new ArrayList<Object>();
    }

    /**
     * Queries rows of the relation's target entity type, not of the main entity, and applies no
     * filter on the main entity's id. Unlike select, the result is returned without replacing null
     * with an empty list.
     */
    @Override
    public Collection<Serializable> selectItems(String propertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        Assert.hasText(propertyId, "propertyId is null or has zero length!");
        Assert.notNull(mainEntity, "mainEntity must be not null!");
        String businessEntityDescriptorId = mainEntity.getBusinessEntityDescriptorId();
        Assert.hasText(businessEntityDescriptorId, "businessEntityDescriptorId is null or has zero length!");
        Assert.notNull(context, "context must be not null!");

        BusinessEntityDescriptor entityDescriptor = lookupBusinessEntityDescriptor(businessEntityDescriptorId);
        BusinessEntityDescriptorItem relationDescriptorItem = lookupMainBusinessEntityDescriptorItem(entityDescriptor, propertyId);
        // The cast requires propertyId to name a relation field; any other descriptor type throws
        // ClassCastException here.
        RelationFieldDescriptor relationFieldDescriptor = ((RelationFieldDescriptor) relationDescriptorItem.getDescriptor());

        // This builds filters without createFilters: a null filter string gives a null filter
        // collection, and any non-null string, even an empty one, is wrapped as a single
        // FilterStringHolder.
        Collection<? extends Filter> filters = filterString != null ? Collections.singletonList(new FilterStringHolder(filterString)) : null;
        List<Serializable> result = EJBHelper.getInstance().
                getEjb(BusinessEntityDataSourceManager.class).find(
                        relationFieldDescriptor.getTargetBusinessEntityId(), filters, null, null, null,
                        createDataSourceContext(context), 0, Integer.MAX_VALUE);

        return result;
    }

    /**
     * Queues ids to be linked to the main entity through a to-many reference relation by recording
     * them in the context; nothing is persisted here. A null items collection returns at once,
     * before any argument is validated.
     */
    @Override
    public void addItems(String relationPropertyId, Collection<? extends AuditedEntity> items, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        if (items == null) {
            return;
        }
        Assert.hasText(relationPropertyId, "propertyId is null or has zero length!");
        Assert.notNull(mainEntity, "mainEntity must be not null!");
        String businessEntityDescriptorId = mainEntity.getBusinessEntityDescriptorId();
        Assert.hasText(businessEntityDescriptorId, "businessEntityDescriptorId is null or has zero length!");
        Assert.notNull(context, "context must be not null!");

        BusinessEntityDescriptor ownerEntityDescriptor = lookupBusinessEntityDescriptor(businessEntityDescriptorId);
        BusinessEntityDescriptorItem relationDescriptorItem = lookupMainBusinessEntityDescriptorItem(ownerEntityDescriptor, relationPropertyId);
        RelationFieldDescriptor relationDescriptor = ((RelationFieldDescriptor) relationDescriptorItem.getDescriptor());

        // Only REFERENCE relations of kind 1:N or N:N are accepted; the two Assert calls stop any
        // other relation before the context is touched.
        Assert.isTrue(
                (relationDescriptor.getRelationKind() == RelationFieldDescriptor.BusinessEntityRelationKind.REFERENCE),
                "The relation '" + relationDescriptorItem.getReferenceName() + "' must be reference type"
        );
        Assert.isTrue(
                RelationFieldDescriptor.BusinessEntityRelationType.isToManyRelationType(relationDescriptor.getRelationType()),
                "The relation '" + relationDescriptorItem.getReferenceName() + "' must be 1:N or N:N"
        );

        // Reusing the entry for this relation lets repeated calls in the same context accumulate
        // into one AssociationModificationInfo instead of several.
        AssociationModificationInfo associationModificationInfo = findAssocModificationInfo(
                context.getAssociationModificationInfo(), relationDescriptorItem);

        List<Serializable> itemIds = Lists.newArrayList();

        for (AuditedEntity item : items) {
            // Reads the item's inverse side through the getter of the field named by
            // getTargetMappedBy.
            Object owner = ReflectionUtils.invokeGetterByFieldName(relationDescriptor.getTargetMappedBy(), item);
            // skip items whose owner side already refers to the main entity
            if (owner != null
                    && (!(owner instanceof Collection) || ((Collection) owner).contains(mainEntity))
                    && (!(owner instanceof AuditedEntity) || Objects.equal(mainEntity, owner))) {
                // Worked cases: a null owner is added; a collection that holds mainEntity is
                // skipped, one that lacks it is added; an AuditedEntity equal to mainEntity is
                // skipped, a different one is added; any other non-null value satisfies both
                // checks and is skipped.
                continue;
            }
            itemIds.add(item.getId());
        }
        // An id is appended only when it is in neither the added nor the removed list. For
        // example, with removed [7], adding item 7 leaves both lists unchanged, so the earlier
        // removal stands.
        if (associationModificationInfo != null) {
            for (Serializable itemId : itemIds) {
                if (!associationModificationInfo.getAddedEntityIds().contains(itemId) &&
                        !associationModificationInfo.getRemovedEntityIds().contains(itemId)) {
                    associationModificationInfo.getAddedEntityIds().add(itemId);
                }
            }
        } else {
            // The new entry is keyed by relationDescriptorItem.generateId(), which
            // findAssocModificationInfo matches on. It is created with itemIds as the added list
            // and null for every other argument, and it is appended even when itemIds is empty.
            AssociationModificationInfo modificationInfo = new AssociationModificationInfo(
                    relationDescriptorItem.generateId(), itemIds, null, null, null, null, null);

            // The context's list is appended to directly, so setAssociationModificationInfo must
            // have been given a list before this call.
            context.getAssociationModificationInfo().add(modificationInfo);
        }
    }

    /**
     * Queues ids to be unlinked from the main entity through a to-many reference relation. An item
     * qualifies when its inverse side currently points to mainEntity, or when its id is already
     * pending as added in this context. Every other item is ignored. A null items collection
     * returns at once.
     */
    @Override
    public void removeItems(String relationPropertyId, Collection<? extends AuditedEntity> items, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        if (items == null) {
            return;
        }
        Assert.hasText(relationPropertyId, "propertyId is null or has zero length!");
        Assert.notNull(mainEntity, "mainEntity must be not null!");
        String businessEntityDescriptorId = mainEntity.getBusinessEntityDescriptorId();
        Assert.hasText(businessEntityDescriptorId, "businessEntityDescriptorId is null or has zero length!");
        Assert.notNull(context, "context must be not null!");

        BusinessEntityDescriptor ownerEntityDescriptor = lookupBusinessEntityDescriptor(businessEntityDescriptorId);
        BusinessEntityDescriptorItem relationDescriptorItem = lookupMainBusinessEntityDescriptorItem(ownerEntityDescriptor, relationPropertyId);
        RelationFieldDescriptor relationDescriptor = ((RelationFieldDescriptor) relationDescriptorItem.getDescriptor());

        Assert.isTrue(
                (relationDescriptor.getRelationKind() == RelationFieldDescriptor.BusinessEntityRelationKind.REFERENCE),
                "The relation '" + relationDescriptorItem.getReferenceName() + "' must be reference type"
        );
        Assert.isTrue(
                RelationFieldDescriptor.BusinessEntityRelationType.isToManyRelationType(relationDescriptor.getRelationType()),
                "The relation '" + relationDescriptorItem.getReferenceName() + "' must be 1:N or N:N"
        );

        AssociationModificationInfo associationModificationInfo = findAssocModificationInfo(
                context.getAssociationModificationInfo(), relationDescriptorItem);

        List<Serializable> itemIdsToToRemove = Lists.newArrayList();

        for (AuditedEntity item : items) {
            Object owner = ReflectionUtils.invokeGetterByFieldName(relationDescriptor.getTargetMappedBy(), item);
            if ((owner instanceof Collection) && ((Collection) owner).contains(mainEntity)) {
                itemIdsToToRemove.add(item.getId());
            } else if ((owner instanceof AuditedEntity) && Objects.equal(mainEntity, owner)) {
                itemIdsToToRemove.add(item.getId());
            } else if (associationModificationInfo != null && associationModificationInfo.getAddedEntityIds().contains(item.getId())) {
                itemIdsToToRemove.add(item.getId());
            }
        }
        // Ids already in the removed list are not appended again, so repeated removals leave one
        // entry per id. The added list is not checked here.
        if (associationModificationInfo != null) {
            for (Serializable itemId : itemIdsToToRemove) {
                if (!associationModificationInfo.getRemovedEntityIds().contains(itemId)) {
                    associationModificationInfo.getRemovedEntityIds().add(itemId);
                }
            }

        } else {
            // Mirrors addItems: the new entry has a null added list and the collected ids as its
            // removed list.
            AssociationModificationInfo modificationInfo = new AssociationModificationInfo(
                    relationDescriptorItem.generateId(), null, itemIdsToToRemove, null, null, null, null);

            context.getAssociationModificationInfo().add(modificationInfo);
        }
    }

    /**
     * Linear scan comparing the relation item's generated id with each entry's owner-side
     * association field descriptor. The first match is returned, and null when the list has no
     * match, which makes the callers create a new entry.
     */
    private AssociationModificationInfo findAssocModificationInfo(List<AssociationModificationInfo> associationModificationInfoList, BusinessEntityDescriptorItem relationDescriptorItem) {
        for (AssociationModificationInfo associationModificationInfo : associationModificationInfoList) {
            if (Objects.equal(relationDescriptorItem.generateId(), associationModificationInfo.getAssociationFieldDescriptorOfOwnerEntity())) {
                return associationModificationInfo;
            }
        }
        return null;
    }

    /**
     * Counts "id" over every row of the main entity's type that matches the filter string;
     * mainEntity supplies only the descriptor id.
     */
    @Override
    public int count(String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        Assert.notNull(mainEntity, "mainEntity must be not null!");
        String businessEntityDescriptorId = mainEntity.getBusinessEntityDescriptorId();
        Assert.hasText(businessEntityDescriptorId, "businessEntityDescriptorId is null or has zero length!");
        Assert.notNull(context, "context must be not null!");

        BusinessEntityDescriptor entityDescriptor = lookupBusinessEntityDescriptor(businessEntityDescriptorId);

        int select = EJBHelper.getInstance().getEjb(BusinessEntityDataSourceManager.class).count(
                "id", entityDescriptor.getId(),
                createFilters(filterString), null, null,
                createDataSourceContext(context));

        return select;
    }

    /**
     * Counts within the main entity's row joined on propertyId. The counted column is propertyId
     * only when that item is a relation field, otherwise null is passed. For example, relation
     * "lines" on entity 3 gives count("lines", ..., [id = 3], join lines).
     */
    @Override
    public int count(String propertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        Assert.hasText(propertyId, "propertyId is null or has zero length!");
        Assert.notNull(mainEntity, "mainEntity must be not null!");
        Object mainEntityId = mainEntity.getId();
        Assert.notNull(mainEntityId, "mainEntityId must be not null!");
        String businessEntityDescriptorId = mainEntity.getBusinessEntityDescriptorId();
        Assert.hasText(businessEntityDescriptorId, "businessEntityDescriptorId is null or has zero length!");
        Assert.notNull(context, "context must be not null!");

        BusinessEntityDescriptor entityDescriptor = lookupBusinessEntityDescriptor(businessEntityDescriptorId);
        BusinessEntityDescriptorItem descriptorItem = lookupMainBusinessEntityDescriptorItem(entityDescriptor, propertyId);

        int select = EJBHelper.getInstance().getEjb(BusinessEntityDataSourceManager.class).count(
                FieldType.RelationField.name().equals(descriptorItem.getFieldType()) ? propertyId : null,
                entityDescriptor.getId(),
                createFilters(filterString, mainEntityId), null,
                Arrays.asList(new Join(propertyId, Join.JoinType.INNER, false)),
                createDataSourceContext(context));

        return select;
    }

    /**
     * True when the count is positive, so this runs the same count query as count.
     */
    @Override
    public boolean exists(String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        return count(filterString, mainEntity, context) > 0;
    }

    /**
     * Runs the joined count from the overload above and compares it with zero, so the same
     * argument checks apply.
     */
    @Override
    public boolean exists(String propertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        return count(propertyId, filterString, mainEntity, context) > 0;
    }

    /**
     * Sums sumPropertyId over every matching row of the main entity's type. The item must be
     * static and its Java type must extend Number, or IllegalArgumentException is thrown before
     * the query.
     */
    @Override
    public BigDecimal sum(String sumPropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        Assert.hasText(sumPropertyId, "sumPropertyId is null or has zero length!");
        Assert.notNull(mainEntity, "mainEntity must be not null!");
        String businessEntityDescriptorId = mainEntity.getBusinessEntityDescriptorId();
        Assert.hasText(businessEntityDescriptorId, "businessEntityDescriptorId is null or has zero length!");
        Assert.notNull(context, "context must be not null!");

        BusinessEntityDescriptor entityDescriptor = lookupBusinessEntityDescriptor(businessEntityDescriptorId);
        BusinessEntityDescriptorItem sumItem = lookupItem(entityDescriptor, sumPropertyId);
        numberFieldTypeExpected(sumItem, sumPropertyId);

        BigDecimal select = EJBHelper.getInstance().getEjb(BusinessEntityDataSourceManager.class).sum(
                sumPropertyId,
                entityDescriptor.getId(),
                createFilters(filterString), null, null,
                createDataSourceContext(context));

        return select;
    }

    /**
     * propertyId is only validated here. sumPropertyId is resolved against the main entity's
     * descriptor, and the sum runs with the filter on the main entity's id and an inner join on
     * propertyId.
     */
    @Override
    public BigDecimal sum(String propertyId, String sumPropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        Assert.hasText(propertyId, "propertyId is null or has zero length!");
        Assert.hasText(sumPropertyId, "sumPropertyId is null or has zero length!");
        Assert.notNull(mainEntity, "mainEntity must be not null!");
        Object mainEntityId = mainEntity.getId();
        Assert.notNull(mainEntityId, "mainEntityId must be not null!");
        String businessEntityDescriptorId = mainEntity.getBusinessEntityDescriptorId();
        Assert.hasText(businessEntityDescriptorId, "businessEntityDescriptorId is null or has zero length!");
        Assert.notNull(context, "context must be not null!");

        BusinessEntityDescriptor entityDescriptor = lookupBusinessEntityDescriptor(businessEntityDescriptorId);
        lookupMainBusinessEntityDescriptorItem(entityDescriptor, propertyId);
        BusinessEntityDescriptorItem sumItem = lookupItem(entityDescriptor, sumPropertyId);
        numberFieldTypeExpected(sumItem, sumPropertyId);

        BigDecimal select = EJBHelper.getInstance().getEjb(BusinessEntityDataSourceManager.class).sum(
                sumPropertyId,
                entityDescriptor.getId(),
                createFilters(filterString, mainEntityId), null,
                Arrays.asList(new Join(propertyId, Join.JoinType.INNER, false)),
                createDataSourceContext(context));

        return select;
    }

    /**
     * Same flow as the unjoined sum, with the data source's avarage call in place of sum; the item
     * must likewise have a Number Java type.
     */
    @Override
    public BigDecimal avarage(String avaragePropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        Assert.hasText(avaragePropertyId, "avaragePropertyId is null or has zero length!");
        Assert.notNull(mainEntity, "mainEntity must be not null!");
        String businessEntityDescriptorId = mainEntity.getBusinessEntityDescriptorId();
        Assert.hasText(businessEntityDescriptorId, "businessEntityDescriptorId is null or has zero length!");
        Assert.notNull(context, "context must be not null!");

        BusinessEntityDescriptor entityDescriptor = lookupBusinessEntityDescriptor(businessEntityDescriptorId);
        BusinessEntityDescriptorItem avgItem = lookupItem(entityDescriptor, avaragePropertyId);
        numberFieldTypeExpected(avgItem, avaragePropertyId);

        BigDecimal select = EJBHelper.getInstance().getEjb(BusinessEntityDataSourceManager.class).avarage(
                avaragePropertyId,
                entityDescriptor.getId(),
                createFilters(filterString), null, null,
                createDataSourceContext(context));

        return select;
    }

    /**
     * Joined form of avarage with the same checks and join as the joined sum.
     */
    @Override
    public BigDecimal avarage(String propertyId, String avaragePropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        Assert.hasText(propertyId, "propertyId is null or has zero length!");
        Assert.hasText(avaragePropertyId, "avaragePropertyId is null or has zero length!");
        Assert.notNull(mainEntity, "mainEntity must be not null!");
        Object mainEntityId = mainEntity.getId();
        Assert.notNull(mainEntityId, "mainEntityId must be not null!");
        String businessEntityDescriptorId = mainEntity.getBusinessEntityDescriptorId();
        Assert.hasText(businessEntityDescriptorId, "businessEntityDescriptorId is null or has zero length!");
        Assert.notNull(context, "context must be not null!");

        BusinessEntityDescriptor entityDescriptor = lookupBusinessEntityDescriptor(businessEntityDescriptorId);
        lookupMainBusinessEntityDescriptorItem(entityDescriptor, propertyId);
        BusinessEntityDescriptorItem avgItem = lookupItem(entityDescriptor, avaragePropertyId);
        numberFieldTypeExpected(avgItem, avaragePropertyId);

        BigDecimal select = EJBHelper.getInstance().getEjb(BusinessEntityDataSourceManager.class).avarage(
                avaragePropertyId,
                entityDescriptor.getId(),
                createFilters(filterString, mainEntityId), null,
                Arrays.asList(new Join(propertyId, Join.JoinType.INNER, false)),
                createDataSourceContext(context));

        return select;
    }

    /**
     * Unlike sum and avarage, there is no Number check here: any item is accepted unless its field
     * type is RelationField, which throws IllegalArgumentException.
     */
    @Override
    public Object min(String minPropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        Assert.hasText(minPropertyId, "minPropertyId is null or has zero length!");
        Assert.notNull(mainEntity, "mainEntity must be not null!");
        String businessEntityDescriptorId = mainEntity.getBusinessEntityDescriptorId();
        Assert.hasText(businessEntityDescriptorId, "businessEntityDescriptorId is null or has zero length!");
        Assert.notNull(context, "context must be not null!");

        BusinessEntityDescriptor entityDescriptor = lookupBusinessEntityDescriptor(businessEntityDescriptorId);
        BusinessEntityDescriptorItem minItem = lookupItem(entityDescriptor, minPropertyId);
        if (FieldType.RelationField.name().equals(minItem.getFieldType())) {
            throw new IllegalArgumentException("The min function cannot find the minimum value for RelationFields!");
        }

        Object select = EJBHelper.getInstance().getEjb(BusinessEntityDataSourceManager.class).min(
                minPropertyId,
                entityDescriptor.getId(),
                createFilters(filterString), null, null,
                createDataSourceContext(context));

        return select;
    }

    /**
     * Joined form of min: propertyId is validated and joined, and the result is restricted to the
     * main entity's id.
     */
    @Override
    public Object min(String propertyId, String minPropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        Assert.hasText(propertyId, "propertyId is null or has zero length!");
        Assert.hasText(minPropertyId, "minPropertyId is null or has zero length!");
        Assert.notNull(mainEntity, "mainEntity must be not null!");
        Object mainEntityId = mainEntity.getId();
        Assert.notNull(mainEntityId, "mainEntityId must be not null!");
        String businessEntityDescriptorId = mainEntity.getBusinessEntityDescriptorId();
        Assert.hasText(businessEntityDescriptorId, "businessEntityDescriptorId is null or has zero length!");
        Assert.notNull(context, "context must be not null!");

        BusinessEntityDescriptor entityDescriptor = lookupBusinessEntityDescriptor(businessEntityDescriptorId);
        lookupMainBusinessEntityDescriptorItem(entityDescriptor, propertyId);
        BusinessEntityDescriptorItem minItem = lookupItem(entityDescriptor, minPropertyId);
        if (FieldType.RelationField.name().equals(minItem.getFieldType())) {
            throw new IllegalArgumentException("The min function cannot find the minimum value for RelationFields!");
        }

        Object select = EJBHelper.getInstance().getEjb(BusinessEntityDataSourceManager.class).min(
                minPropertyId,
                entityDescriptor.getId(),
                createFilters(filterString, mainEntityId), null,
                Arrays.asList(new Join(propertyId, Join.JoinType.INNER, false)),
                createDataSourceContext(context));

        return select;
    }

    /**
     * Same rules as min: relation fields are rejected, and any other field type is passed to the
     * data source's max.
     */
    @Override
    public Object max(String maxPropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        Assert.hasText(maxPropertyId, "maxPropertyId is null or has zero length!");
        Assert.notNull(mainEntity, "mainEntity must be not null!");
        String businessEntityDescriptorId = mainEntity.getBusinessEntityDescriptorId();
        Assert.hasText(businessEntityDescriptorId, "businessEntityDescriptorId is null or has zero length!");
        Assert.notNull(context, "context must be not null!");

        BusinessEntityDescriptor entityDescriptor = lookupBusinessEntityDescriptor(businessEntityDescriptorId);
        BusinessEntityDescriptorItem maxItem = lookupItem(entityDescriptor, maxPropertyId);
        if (FieldType.RelationField.name().equals(maxItem.getFieldType())) {
            throw new IllegalArgumentException("The max function cannot find the maximum value for RelationFields!");
        }

        Object select = EJBHelper.getInstance().getEjb(BusinessEntityDataSourceManager.class).max(
                maxPropertyId,
                entityDescriptor.getId(),
                createFilters(filterString), null, null,
                createDataSourceContext(context));

        return select;
    }

    /**
     * Joined form of max, with the same validation, join and id filter as the joined min.
     */
    @Override
    public Object max(String propertyId, String maxPropertyId, String filterString, BusinessEntityHolder<?> mainEntity, MvelQueryContext context) {
        Assert.hasText(propertyId, "propertyId is null or has zero length!");
        Assert.hasText(maxPropertyId, "maxPropertyId is null or has zero length!");
        Assert.notNull(mainEntity, "mainEntity must be not null!");
        Object mainEntityId = mainEntity.getId();
        Assert.notNull(mainEntityId, "mainEntityId must be not null!");
        String businessEntityDescriptorId = mainEntity.getBusinessEntityDescriptorId();
        Assert.hasText(businessEntityDescriptorId, "businessEntityDescriptorId is null or has zero length!");
        Assert.notNull(context, "context must be not null!");

        BusinessEntityDescriptor entityDescriptor = lookupBusinessEntityDescriptor(businessEntityDescriptorId);
        lookupMainBusinessEntityDescriptorItem(entityDescriptor, propertyId);
        BusinessEntityDescriptorItem maxItem = lookupItem(entityDescriptor, maxPropertyId);
        if (FieldType.RelationField.name().equals(maxItem.getFieldType())) {
            throw new IllegalArgumentException("The max function cannot find the maximum value for RelationFields!");
        }

        Object select = EJBHelper.getInstance().getEjb(BusinessEntityDataSourceManager.class).max(
                maxPropertyId,
                entityDescriptor.getId(),
                createFilters(filterString, mainEntityId), null,
                Arrays.asList(new Join(propertyId, Join.JoinType.INNER, false)),
                createDataSourceContext(context));

        return select;
    }

    /**
     * Fetches the descriptor from BusinessEntityManager on every call; nothing is cached in this
     * class.
     */
    protected BusinessEntityDescriptor lookupBusinessEntityDescriptor(String businessEntityDescriptorId) {
        Assert.hasText(businessEntityDescriptorId, "businessEntityDescriptorId is null or has zero length!");

        BusinessEntityDescriptor entityDescriptor = EJBHelper.getInstance().getEjb(BusinessEntityManager.class)
                .getBusinessEntityById(businessEntityDescriptorId);
        if (null == entityDescriptor) {
            throw new IllegalArgumentException("The BusinessEntityDescriptor '" + businessEntityDescriptorId + "' is missing!");
        }

        return entityDescriptor;
    }

    /**
     * Asks collectDescriptors for just this property and reads it back from the item map under the
     * same key. A missing item throws with both the property and the descriptor id in the message.
     * A DYNAMIC item is also rejected, so each validated property is a static item.
     */
    protected BusinessEntityDescriptorItem lookupItem(BusinessEntityDescriptor entityDescriptor, String propertyId) {
        Assert.notNull(entityDescriptor, "entityDescriptor must be not null!");
        Assert.hasText(propertyId, "propertyId is null or has zero length!");

        BusinessEntityDescriptorItem descriptorItem = EJBHelper.getInstance().getEjb(BusinessEntityManager.class)
                .collectDescriptors(entityDescriptor, Arrays.asList(propertyId), false)
                .getItemDescriptors().get(propertyId);
        if (null == descriptorItem) {
            throw new IllegalArgumentException("Cannot find BusinessEntityDescriptorItem for propertyId '" + propertyId +
                    "' (businessEntityDescriptorId = '" + entityDescriptor.getId() + "')!");
        }

        if (BusinessEntityDescriptorItem.BusinessEntityItemType.DYNAMIC.equals(descriptorItem.getType())) {
            throw new IllegalArgumentException("Dynamic BusinessEntityDescriptorItem found for propertyId '" + propertyId +
                    "'. Dynamic BusinessEntityDescriptorItems are not supported in MVEL queries!");
        }

        return descriptorItem;
    }

    /**
     * Protected hook used for the relation or joined property; here it applies exactly the rules
     * of lookupItem, and a subclass can override it separately.
     */
    protected BusinessEntityDescriptorItem lookupMainBusinessEntityDescriptorItem(BusinessEntityDescriptor entityDescriptor, String propertyId) {
        return lookupItem(entityDescriptor, propertyId);
    }

    protected List<Filter> createFilters(String filterString) {
        return createFilters(filterString, null);
    }

    /**
     * Builds at most two filters, in order: id equality when mainEntityId is not null, then the
     * filter string when StringUtils.isNotEmpty accepts it. For example, ("amount > 0", 5) gives
     * [id = 5, FilterStringHolder]. With neither, the result is an empty list, never null.
     */
    protected List<Filter> createFilters(String filterString, Object mainEntityId) {
        List<Filter> filters = new ArrayList<Filter>(2);

        if (null != mainEntityId) {
            filters.add(new Compare.Equal("id", mainEntityId));
        }

        if (StringUtils.isNotEmpty(filterString)) {
            filters.add(new FilterStringHolder(filterString));
        }

        return filters;
    }

    /**
     * Resolves the item's static Java type through BasicDescriptorItemUtil and accepts only
     * subclasses of Number. Integer and BigDecimal pass, while a type such as String throws
     * IllegalArgumentException naming the type.
     */
    protected void numberFieldTypeExpected(BusinessEntityDescriptorItem item, String propertyId) {
        Class<?> type = BasicDescriptorItemUtil.getStaticFieldJavaType(item,
                EJBHelper.getInstance().getEjb(BusinessEntityManager.class));
        if (!Number.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("Illegal item java type '" + type.getName() + "' found for propertyId '" + propertyId +
                    "'! The item java type must extend the java.lang.Number class!");
        }
    }

    /**
     * Uses the user's id and the user's own language code; the context's languageCode is not read
     * here. The user must be non-null, which MvelQueryContextImpl enforces in its constructor.
     */
    protected DataSourceContext createDataSourceContext(MvelQueryContext context) {
        return new DataSourceContext(context.getUser().getId(), context.getUser().getLanguageCode());
    }

    /**
     * Language code and user are fixed at construction and asserted non-null. The association list
     * is mutable and must be set separately, because addItems and removeItems append entries to it
     * and change them in place. Contexts that share one list therefore see each other's pending
     * relation changes.
     */
    public static class MvelQueryContextImpl implements MvelQueryContext {

        private static final long serialVersionUID = 8748936533772319679L;

        private final String languageCode;
        private final User user;
        /**
         * Not final and null after construction until setAssociationModificationInfo is called.
         */
        private List<AssociationModificationInfo> associationModificationInfo;

        public MvelQueryContextImpl(String languageCode, User user) {
            Assert.notNull(languageCode, "languageCode must be not null!");
            Assert.notNull(user, "user must be not null!");

            this.languageCode = languageCode;
            this.user = user;
        }

        @Override
        public String getLanguageCode() {
            return languageCode;
        }

        @Override
        public User getUser() {
            return user;
        }

        @Override
        public List<AssociationModificationInfo> getAssociationModificationInfo() {
            return associationModificationInfo;
        }

        /**
         * Stores the given list itself rather than a copy, so entries later added by addItems or
         * removeItems are visible through the caller's reference too.
         */
        public void setAssociationModificationInfo(List<AssociationModificationInfo> associationModificationInfo) {
            this.associationModificationInfo = associationModificationInfo;
        }
    }
}
