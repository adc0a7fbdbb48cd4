/*
 * Hibernate interceptor that turns entity saves, dirty flushes and deletes into pending
 * business-history records and writes them just before each flush. onSave, onFlushDirty and
 * onDelete compare the previous and current values of relation properties and classify each change
 * as ADD, UNLINK, SWITCH, MODIFY, DELETE or CREATE. The owning BusinessHistoryHolder is found
 * through @AuditedRelationField reverse fields or, for an AdditionalEntity, through its
 * main-entity descriptor and id, and createHistory records the result. Pending histories live in
 * the instance-level dirtyObjects map, which preFlush walks to save them, while annotation lookups
 * and reflective accessors are cached per class in static concurrent maps shared by all instances.
 */
package hu.pridatra.webdp.ejb.history;

import com.esotericsoftware.reflectasm.MethodAccess;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import hu.pridatra.webdp.api.audit.HistoryManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.ejb.audit.AuditedEntityInterceptor;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.AdditionalEntity;
import hu.pridatra.webdp.model.CommonHistoryIntf;
import hu.pridatra.webdp.model.RevisionInfo;
import hu.pridatra.webdp.model.annotation.ModuleUtils;
import hu.pridatra.webdp.model.annotation.RelationConfig;
import hu.pridatra.webdp.model.audit.AuditedBusinessHistory;
import hu.pridatra.webdp.model.audit.AuditedRelation;
import hu.pridatra.webdp.model.audit.AuditedRelationField;
import hu.pridatra.webdp.model.audit.BusinessHistoryHolder;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.HistorizedEntity;
import hu.pridatra.webdp.model.history.HistoryOperation;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.ReflectionUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.FlushModeType;

import org.hibernate.Hibernate;
import org.hibernate.collection.internal.AbstractPersistentCollection;
import org.hibernate.collection.internal.PersistentSet;
import org.hibernate.envers.AuditReader;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.HibernateProxyHelper;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryInterceptor extends AuditedEntityInterceptor {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(HistoryInterceptor.class);

    /**
     * Per-class ReflectASM accessors, built on first use by getMethodAccess and used to call
     * getters and setters by name.
     */
    private static final Map<Class<?>, MethodAccess> methodAccessCache = Maps.newConcurrentMap();
    private static final Map<Class<?>, Map<String, AuditedRelationField>> auditedRelationFieldCache =
            Maps.newConcurrentMap();
    /**
     * Class to (reverseField value to annotated field name), the inverse lookup used when an
     * owner's property changes and the matching field on the related entity must be found.
     */
    private static final Map<Class<?>, Map<String, String>> auditedRelationFieldByReverseNameCache =
            Maps.newConcurrentMap();
    /**
     * Getters of HistorizedEntity classes whose value was a Hibernate persistent collection;
     * preFlush fills it the first time it meets a class and afterwards calls only these getters.
     * HashMultimap keeps each getter once per class.
     */
    private static final Multimap<Class<?>, Method> historyEntityGetterMethods = Multimaps
            .synchronizedMultimap(HashMultimap.<Class<?>, Method> create());

    /**
     * Property names skipped by both modify handlers, so a change to lastTime alone never produces
     * a relation history.
     */
    private static final List<String> notHistorizedFields = Arrays.asList("lastTime");

    /**
     * Pending histories of this interceptor instance: (owner, operation) to (changed entity to
     * history). The key is null when the master is not a BusinessHistoryHolder, which a
     * LinkedHashMap accepts. Insertion order is kept, so preFlush saves histories in the order
     * they were recorded, and lookups use the entities' own equals and hashCode.
     */
    private Map<Pair<BusinessHistoryHolder, HistoryOperation>, Map<BaseEntity, CommonHistoryIntf<?>>> dirtyObjects = Maps
            .newLinkedHashMap();

    private HistoryManager historyManager;
    private CrudManager crudManager;
    private StateMachineManager stateMachineManager;

    /**
     * Looks the bean up on first call and reuses it afterwards; the history and CRUD manager
     * getters below follow the same lazy pattern.
     */
    private StateMachineManager getStateMachineManager() {
        if (stateMachineManager == null) {
            stateMachineManager = EJBHelper.getInstance().getEjb(StateMachineManager.class);
        }

        return stateMachineManager;
    }

    public HistoryManager getHistoryManager(){
        if(historyManager == null){
            historyManager = (HistoryManager) EJBHelper.getInstance().getEjb(HistoryManager.class);
        }

        return historyManager;
    }

    public CrudManager getCrudManager(){
        if(crudManager == null){
            crudManager = (CrudManager) EJBHelper.getInstance().getEjb(CrudManager.class);
        }

        return crudManager;
    }

    /**
     * Two threads may both miss and build an accessor for the same class; the later put wins,
     * which only costs a second build.
     */
    private static MethodAccess getMethodAccess(Class<?> type) {
        MethodAccess ma;
        if ((ma = methodAccessCache.get(type)) == null) {
            ma = MethodAccess.get(type);
            methodAccessCache.put(type, ma);
        }

        return ma;
    }

    /**
     * Every newly saved entity is treated as an ADD of its relations before the superclass records
     * its own audit data.
     */
    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        processPlainAndNestedAuditRelations(entity, HistoryOperation.ADD);

        return super.onSave(entity, id, state, propertyNames, types);
    }

    private void processPlainAndNestedAuditRelations(Object entity, HistoryOperation historyOperation) {
        AuditedRelation auditedRelation = getAuditedRelationAnnotation(entity);
        if (auditedRelation == null)
            return;

        Map<String, AuditedRelationField> auditedRelationFields = collectAnnotatedFields((AuditedEntity) entity);
        if (!auditedRelationFields.isEmpty()) {
            for (Entry<String, AuditedRelationField> item : auditedRelationFields.entrySet()) {
                // The reverse field names the owner's property that points back at this entity; it
                // is used on DELETE to clear that property.
                processAuditRelation(entity, item.getKey(), item.getValue().reverseField(), historyOperation);
            }
        } else if (entity instanceof AdditionalEntity) {
            processBusinessHistoryHolderForAdditionalEntity((AdditionalEntity) entity, historyOperation);
        } else {
            logger.warn(
                    "Entities annotated with AuditedRelation must be contain at least one field with AuditedRelationFiled annotation, or must be implementation of AdditionalEntity");
        }

        // On DELETE only the owner-side histories recorded above are kept; no self-history is
        // created.
        if (historyOperation != HistoryOperation.DELETE) {
            AuditedBusinessHistory auditedBusinessHistory = getAuditedBusinessHistory(entity.getClass());

            if (auditedBusinessHistory != null) {
                createHistory(auditedBusinessHistory.value(), entity, entity, historyOperation);
            }
        }
    }

    /**
     * Checks only the class and its direct superclass, so a Hibernate proxy subclass of an
     * annotated entity is still found, but annotations higher in the hierarchy are not seen.
     */
    private AuditedRelation getAuditedRelationAnnotation(Object entity) {
        AuditedRelation auditedRelation = entity.getClass().getAnnotation(AuditedRelation.class);

        if (auditedRelation == null && entity.getClass().getSuperclass() != null) {
            auditedRelation = entity.getClass().getSuperclass().getAnnotation(AuditedRelation.class);
        }

        return auditedRelation;
    }

    /**
     * When the previous owner is known as a BaseEntity it is used directly, since the getter would
     * already return the new, possibly null, value; otherwise the current value is read through
     * the getter named after fieldName.
     */
    private void processAuditRelation(Object entity, String fieldName, String reverseFieldName,
            HistoryOperation selected, Object previousConnectionEntity) {
        if (previousConnectionEntity != null && previousConnectionEntity instanceof BaseEntity) {
            processAuditedRelationEntity(entity, reverseFieldName, selected, previousConnectionEntity);
        } else {
            processAuditRelation(entity, fieldName, reverseFieldName, selected);
        }
    }

    /**
     * Reads the relation through the getter derived from the field name, e.g. field owner gives
     * getOwner. A null relation records nothing.
     */
    private void processAuditRelation(Object entity, String fieldName, String reverseFieldName,
            HistoryOperation historyOperation) {
        MethodAccess methodAccess = getMethodAccess(entity.getClass());
        int index = methodAccess.getIndex("get" + StringUtils.firstLetterUpper(fieldName));
        Object relationEntity = methodAccess.invoke(entity, index);

        if (relationEntity == null) {
            return;
        }

        processAuditedRelationEntity(entity, reverseFieldName, historyOperation, relationEntity);
    }

    /**
     * getImplementation initializes a lazy proxy so the instanceof check sees the real entity.
     * Relations whose target is not a BusinessHistoryHolder produce no history.
     */
    private void processAuditedRelationEntity(Object entity, String reverseFieldName, HistoryOperation historyOperation,
            Object relationEntity) {
        if (relationEntity instanceof HibernateProxy) {
            relationEntity = ((HibernateProxy) relationEntity).getHibernateLazyInitializer().getImplementation();
        }

        if (relationEntity instanceof BusinessHistoryHolder) {
            processBusinessHistoryHolder(entity, reverseFieldName, historyOperation, relationEntity);
        }
    }

    private void processBusinessHistoryHolderForAdditionalEntity(AdditionalEntity entity,
            HistoryOperation historyOperation) {
        AuditedEntity relationEntity;
        AuditedBusinessHistory auditedBusinessHistory;

        if (!(entity instanceof BaseEntity)) {
            logger.warn("AdditionalEntity must be subclass of BaseEntity!");
            return;
        }
        if (StringUtils.isEmpty(entity.getMainEntityDescriptorId())) {
            logger.warn("MainEntityDescriptorId must be not null!");
            return;
        }
        if (StringUtils.isEmpty(entity.getMainEntityId())) {
            logger.warn("MainEntityId must be not null!");
            return;
        }

        // COMMIT: a query of the lookup (e.g. building the owner's descriptor items) must not flush, which
        // would call this interceptor again for the entity being saved, without end
        EntityManager entityManager = getCrudManager().getEntityManager();
        FlushModeType flushMode = entityManager.getFlushMode();
        entityManager.setFlushMode(FlushModeType.COMMIT);
        try {
            relationEntity = EJBHelper.getInstance().getEjb(BusinessEntityManager.class)
                    .getEntityByDescriptorAndId(entity.getMainEntityDescriptorId(), entity.getMainEntityId());
        } finally {
            // Restored in finally so the caller's flush mode survives a failing lookup as well.
            entityManager.setFlushMode(flushMode);
        }

        if (relationEntity == null) {
            logger.warn("Cannot find entity with descriptor[" + entity.getMainEntityDescriptorId() + "] and id["
                    + entity.getMainEntityId() + "]");
            return;
        }

        // The history type comes from the owner's annotation, searched up its whole class
        // hierarchy.
        auditedBusinessHistory = getAuditedBusinessHistory(relationEntity.getClass());

        if (auditedBusinessHistory == null) {
            logger.warn("No AuditedBusinessHistory annotation found on owner " + relationEntity.getClass().getName());
            return;
        }

        // The owner becomes the history's master and the additional entity its slave target.
        createHistory(auditedBusinessHistory.value(), relationEntity, entity, historyOperation);
    }

    /**
     * Records a history on the owner relationEntity about entity. For DELETE it first clears the
     * owner's property named by reverseFieldName when that property currently holds a single
     * BaseEntity and entity is not a PersistentSet; the setter is looked up with entity's runtime
     * class as parameter type, e.g. reverse field parent gives setParent(Child).
     */
    private void processBusinessHistoryHolder(Object entity, String reverseFieldName, HistoryOperation historyOperation,
            Object relationEntity) {
        AuditedBusinessHistory auditedBusinessHistory;
        auditedBusinessHistory = getAuditedBusinessHistory(relationEntity.getClass());

        if (auditedBusinessHistory == null) {
            logger.warn("No AuditedBusinessHistory annotation found on owner " + relationEntity.getClass().getName());
            return;
        }

        if (relationEntity != null && historyOperation == HistoryOperation.DELETE) {
            MethodAccess methodAccess = getMethodAccess(relationEntity.getClass());
            int index = methodAccess.getIndex("get" + StringUtils.firstLetterUpper(reverseFieldName));
            Object fieldEntity = methodAccess.invoke(relationEntity, index);
            if ((fieldEntity instanceof BaseEntity) && !entity.getClass().equals(PersistentSet.class)) {
                index = methodAccess.getIndex("set" + StringUtils.firstLetterUpper(reverseFieldName), entity.getClass());
                // A typed local makes invoke receive one null argument rather than a null varargs
                // array.
                Object nullValue = null;
                methodAccess.invoke(relationEntity, index, nullValue);
            }
        }

        createHistory(auditedBusinessHistory.value(), relationEntity, entity, historyOperation);
    }

    /**
     * A megadott osztaly (vagy ha annak nincs deklaralt mezoje, az ososztaly) @AuditedRelationField annotacioval
     * ellatott mezoit adja vissza egy Map-ben, ahol a kulcs a mezo neve, az ertek pedig maga az annotacio.
     * Az eredmenyt az auditedRelationFieldCache es az auditedRelationFieldByReverseNameCache Map-ekben tarolja.
     * @param resolvedEntityClass - a vizsgalando osztaly
     */
    private Map<String, AuditedRelationField> collectionAuditRelationInfoForClass(Class<?> resolvedEntityClass) {
        // Only fields declared on the class itself are scanned; the superclass is used only when
        // the class declares no field at all, so annotations split across both levels are not
        // merged. Two fields with the same reverseField leave the later one in the reverse map.
        Map<String, AuditedRelationField> fields = Maps.newHashMap();
        Map<String, String> reverseFieldToFieldMapping = Maps.newHashMap();

        Field[] declaredFields = resolvedEntityClass.getDeclaredFields();
        if (declaredFields.length == 0 && resolvedEntityClass.getSuperclass() != null) {
            declaredFields = resolvedEntityClass.getSuperclass().getDeclaredFields();
        }

        for (Field field : declaredFields) {
            AuditedRelationField annotation = field.getAnnotation(AuditedRelationField.class);

            if (annotation != null) {
                fields.put(field.getName(), annotation);
                reverseFieldToFieldMapping.put(annotation.reverseField(), field.getName());
            }
        }

        // Both caches get an entry for the class even when nothing was found, which the
        // containsKey checks in the lookups rely on.
        auditedRelationFieldCache.put(resolvedEntityClass, fields);
        auditedRelationFieldByReverseNameCache.put(resolvedEntityClass, reverseFieldToFieldMapping);

        return fields;
    }

    /**
     * Null parameter eseten null-t ad vissza, proxy eseten a proxy inicializalasa nelkul a valodi osztalyt,
     * egyebkent az entitas osztalyat.
     */
    private Class<?> resolveHibernateProxyClass(Object entity) {
        if (entity == null) {
            return null;
        }

        if (entity instanceof HibernateProxy) {
            return HibernateProxyHelper.getClassWithoutInitializingProxy(entity);
        }

        return entity.getClass();
    }

    /**
     * Az entitas osztalyanak @AuditedRelationField annotacioval ellatott mezoit adja vissza, osztalyonkent cache-elve.
     */
    private Map<String, AuditedRelationField> collectAnnotatedFields(AuditedEntity<?> entity) {
        Class<?> resolvedEntityClass;

        // Keyed by the real entity class, so a proxy and a loaded instance of the same entity
        // share one cache entry.
        resolvedEntityClass = resolveHibernateProxyClass(entity);
        if (auditedRelationFieldCache.containsKey(resolvedEntityClass))
            return auditedRelationFieldCache.get(resolvedEntityClass);

        collectionAuditRelationInfoForClass(resolvedEntityClass);

        return auditedRelationFieldCache.get(resolvedEntityClass);
    }

    private String getAnnotatedFieldNameByReverseName(Object auditedEntity, String reverseFieldName) {
        Map<String, String> reverseFieldCache;
        Class<?> resolvedEntityClass;

        resolvedEntityClass = resolveHibernateProxyClass(auditedEntity);
        if (auditedRelationFieldByReverseNameCache.containsKey(resolvedEntityClass))
            return auditedRelationFieldByReverseNameCache.get(resolvedEntityClass).get(reverseFieldName);

        // Ha meg nincs a cache-ben, osszegyujtjuk; ha nincs ilyen mezo, null-t ad vissza
        collectionAuditRelationInfoForClass(resolvedEntityClass);
        reverseFieldCache = auditedRelationFieldByReverseNameCache.get(resolvedEntityClass);

        return reverseFieldCache != null ? reverseFieldCache.get(reverseFieldName) : null;
    }

    @Override
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState,
            String[] propertyNames, Type[] types) {
        if (entity instanceof CommonHistoryIntf) {
            return super.onFlushDirty(entity, id, currentState, previousState, propertyNames, types);
        }

        // isDeleted may return null, which counts as not deleted.
        if ((entity instanceof BaseEntity) && (((BaseEntity) entity).isDeleted() != null)
                && ((BaseEntity) entity).isDeleted()) {
            return super.onFlushDirty(entity, id, currentState, previousState, propertyNames, types);
        }

        AuditedBusinessHistory auditedBusinessHistory = getAuditedBusinessHistory(entity.getClass());
        if (auditedBusinessHistory == null) {
            handleAuditedRelationOnModify(entity, currentState, previousState, propertyNames);
        } else {
            handleAuditedBusinessHistoryOnModify(entity, currentState, previousState, propertyNames);
        }

        return super.onFlushDirty(entity, id, currentState, previousState, propertyNames, types);
    }

    private void handleAuditedBusinessHistoryOnModify(Object entity, Object[] currentState, Object[] previousState,
            String[] propertyNames) {
        ArrayList<String> propertyNameList = Lists.newArrayList(propertyNames);

        if (!(entity instanceof BaseEntity))
            return;

        HistoryOperation selected;
        for (Field field : entity.getClass().getDeclaredFields()) {
            if (notHistorizedFields.contains(field.getName()))
                continue;

            // The annotation is read from the field's declared type, not the field, so only
            // single-valued references to @AuditedRelation entities qualify; a field typed Set or
            // List never does.
            if (field.getType().getAnnotation(AuditedRelation.class) == null)
                continue;

            int fieldIndex = propertyNameList.indexOf(field.getName());
            if (fieldIndex == -1) {
                continue;
            }

            // previousState can be null when Hibernate has no snapshot, and that case counts as
            // ADD. Example: previous null and current child gives ADD; previous child and current
            // null gives UNLINK.
            if (previousState == null || (currentState[fieldIndex] != null && previousState[fieldIndex] == null)) {
                selected = HistoryOperation.ADD;
            } else if (currentState[fieldIndex] == null && previousState[fieldIndex] != null) {
                selected = HistoryOperation.UNLINK;
            } else {
                continue;
            }

            // For an ADD from a missing snapshot the current value may still be null, hence the
            // check below.
            Object auditedEntity = selected == HistoryOperation.UNLINK ? previousState[fieldIndex]
                    : currentState[fieldIndex];
            if (auditedEntity == null) {
                continue;
            }

            // If the child declares no field pointing back at this owner property, nothing is
            // recorded.
            String auditedEntityFieldName = getAnnotatedFieldNameByReverseName(auditedEntity, field.getName());
            if (StringUtils.isEmpty(auditedEntityFieldName)) {
                continue;
            }

            // Collection-valued back-references are skipped. getDeclaredField only sees fields
            // declared on the child's own class, and a missing one is rethrown as BaseException.
            try {
                Class auditedEntityClass = resolveHibernateProxyClass(auditedEntity);
                Field reverseField = auditedEntityClass.getDeclaredField(auditedEntityFieldName);
                if (Collection.class.isAssignableFrom(reverseField.getType())) {
                    continue;
                }
            } catch (NoSuchFieldException e) {
                throw new BaseException(e);
            }

            // Unlinking from an owner field whose @RelationConfig relationKind is COMPOSITION is
            // recorded as DELETE; if the field cannot be found, only a warning is logged and
            // UNLINK stays.
            if (selected == HistoryOperation.UNLINK) {
                try {
                    Field reverseField = entity.getClass().getDeclaredField(field.getName());
                    RelationConfig annotation = reverseField.getAnnotation(RelationConfig.class);
                    if (annotation != null && annotation.relationKind()
                            == RelationFieldDescriptor.BusinessEntityRelationKind.COMPOSITION) {
                        selected = HistoryOperation.DELETE;
                    }
                } catch (NoSuchFieldException e) {
                    logger.warn("No such field[" + field.getName() + "] on entity["
                            + entity.getClass().getSimpleName() + "]");
                }
            }

            // Both branches end in processAuditedRelationEntity with this owner as relationEntity,
            // since the owner is always a BaseEntity here; the child is the history target, and
            // field.getName() is the owner property read on DELETE.
            switch (selected) {
                case UNLINK:
                    processAuditRelation(auditedEntity, auditedEntityFieldName, field.getName(), selected, entity);
                    break;
                default:
                    processAuditedRelationEntity(auditedEntity, field.getName(), selected, entity);
            }
        }
    }

    protected void handleAuditedRelationOnModify(Object entity, Object[] currentState, Object[] previousState,
            String[] propertyNames) {
        AuditedRelation auditedRelation = getAuditedRelationAnnotation(entity);
        if (auditedRelation == null) {
            return;
        }

        Map<String, AuditedRelationField> auditedRelationFields = collectAnnotatedFields((AuditedEntity) entity);

        if (!auditedRelationFields.isEmpty()) {
            for (Entry<String, AuditedRelationField> item : auditedRelationFields.entrySet()) {
                if (notHistorizedFields.contains(item.getKey())) {
                    continue;
                }
                int fieldIndex = -1;
                // Keeps the last matching index; -1 means the field is not a mapped property in
                // this flush.
                for (int i = 0, propertyNamesLength = propertyNames.length; i < propertyNamesLength; i++) {
                    if (item.getKey().equals(propertyNames[i])) {
                        fieldIndex = i;
                    }
                }

                Object previousEntity = fieldIndex != -1 ? previousState[fieldIndex] : null;
                Object currentEntity = fieldIndex != -1 ? currentState[fieldIndex] : null;
                HistoryOperation selected;
                if (fieldIndex == -1) {
                    selected = HistoryOperation.MODIFY;
                } else if (currentEntity != null && previousEntity == null) {
                    selected = HistoryOperation.ADD;
                } else if (currentEntity == null && previousEntity != null) {
                    selected = HistoryOperation.UNLINK;
                } else if (currentEntity != null && previousEntity != null && currentEntity instanceof AuditedEntity
                        && previousEntity instanceof AuditedEntity
                        && !((AuditedEntity) currentEntity).getId().equals(((AuditedEntity) previousEntity).getId())) {
                    selected = HistoryOperation.SWITCH;
                } else {
                    selected = HistoryOperation.MODIFY;
                }

                switch (selected) {
                case UNLINK:
                    processAuditRelation(entity, item.getKey(), item.getValue().reverseField(), selected,
                            previousEntity);
                    break;
                case SWITCH:
                    // SWITCH is split into an UNLINK on the previous owner, passed explicitly
                    // because the getter now returns the new one, and an ADD on the new owner read
                    // through the getter.
                    processAuditRelation(entity, item.getKey(), item.getValue().reverseField(),
                            HistoryOperation.UNLINK, previousEntity);
                    processAuditRelation(entity, item.getKey(), item.getValue().reverseField(), HistoryOperation.ADD);
                    break;
                default:
                    // Kompozit 1-N kapcsolat eseten torlesnek szamit
                    if (isComposite1NRelation(item, currentEntity)) {
                        selected = HistoryOperation.DELETE;
                    }
                    // The owner is read through the getter, so MODIFY records a history on the
                    // current owner even when only other properties of this entity changed.
                    // isComposite1NRelation inspects the reverse field on the current owner, so a
                    // null owner never turns the operation into DELETE.
                    processAuditRelation(entity, item.getKey(), item.getValue().reverseField(), selected);
                    break;
                }
            }
        } else if (entity instanceof AdditionalEntity) {
            // The state machine is looked up by the entity's descriptor id. A last transition
            // whose final node id starts with TERMINATE is recorded as DELETE, any other
            // transition as MODIFY, and no transition yet as CREATE.
            StateMachine additionalEntityStateMachine = getStateMachineManager()
                    .getStateMachine(((BaseEntity) entity).getBusinessEntityDescriptorId(), null);

            String lastTransitionId = ((BaseEntity) entity).getLastTransition();
            HistoryOperation historyOperation;

            if (StringUtils.isNotEmpty(lastTransitionId)) {
                boolean deleteOperation = additionalEntityStateMachine.getTransition(lastTransitionId).getFinalNode()
                        .getId().startsWith("TERMINATE");

                historyOperation = deleteOperation ? HistoryOperation.DELETE : HistoryOperation.MODIFY;
            } else {
                historyOperation = HistoryOperation.CREATE;
            }

            processBusinessHistoryHolderForAdditionalEntity((AdditionalEntity) entity, historyOperation);
        } else {
            logger.warn(
                    "Entities annotated with AuditedRelation must be contain at least one field with AuditedRelationFiled annotation, or must be implementation of AdditionalEntity");
        }
    }

    private boolean isComposite1NRelation(Entry<String, AuditedRelationField> item, Object currentEntity) {
        Class currentEntityClass = currentEntity != null ? currentEntity.getClass() : null;
        Field reverseField;
        try {
            reverseField = currentEntityClass != null
                    ? currentEntityClass.getDeclaredField(item.getValue().reverseField()) : null;
        } catch (NoSuchFieldException e) {
            logger.warn("Cannot find field[" + item.getValue().reverseField() + "] on entity[" + currentEntity + "]");
            return false;
        }
        boolean isCompositeRelation = reverseField != null && reverseField.getAnnotation(RelationConfig.class) != null
                && reverseField.getAnnotation(RelationConfig.class)
                .relationKind() == RelationFieldDescriptor.BusinessEntityRelationKind.COMPOSITION;
        boolean is1NRelation = reverseField != null && Collection.class.isAssignableFrom(reverseField.getType());
        return isCompositeRelation && is1NRelation;
    }

    /**
     * Null-tolerant equality in which BigDecimal values compare by numeric value: 1.0 and 1.00 are
     * equal here, though BigDecimal.equals rejects them because their scales differ.
     */
    private boolean equals(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        }
        if (o1 == null || o2 == null) {
            return false;
        }
        if (o1 instanceof BigDecimal && o2 instanceof BigDecimal) {
            return ((BigDecimal) o1).compareTo((BigDecimal) o2) == 0;
        }
        return o1.equals(o2);
    }

    /**
     * Deleting a non-history BusinessEntityHolder withdraws every pending history that concerns
     * it. The matching maps are taken out of dirtyObjects before the DELETE relation histories are
     * recorded, so those new entries are not removed with them. Stored history items of a deleted
     * holder are deleted through CrudManager, and so are withdrawn pending histories that already
     * have an id.
     */
    @Override
    public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        if (!(entity instanceof CommonHistoryIntf) && entity instanceof BusinessEntityHolder) {
            MethodExecutionContext executionContext = null;
            List<Map<BaseEntity, CommonHistoryIntf<?>>> dirtyObjectMapsByEntity = getDirtyObjectMapsByEntity(entity);
            removeDirtyObjectMapsByValueList(dirtyObjectMapsByEntity);

            // This runs once, whether or not any pending map refers to the entity.
            processPlainAndNestedAuditRelations(entity, HistoryOperation.DELETE);

            if (entity instanceof BusinessHistoryHolder) {
                // A history already held by the holder is removed from the collected maps before
                // it is deleted, so the loop below does not delete it a second time.
                for (CommonHistoryIntf<?> history : ((BusinessHistoryHolder<?>) entity).getHistoryItems()) {
                    // a mar meglevo history bejegyzest kivesszuk a dirty map-bol
                    for (Map<BaseEntity, CommonHistoryIntf<?>> dirtyBaseEntityHistoryMap : dirtyObjectMapsByEntity) {
                        if (dirtyBaseEntityHistoryMap != null) {
                            BaseEntity removeKey = null;
                            for (Entry<BaseEntity, CommonHistoryIntf<?>> dirtyHistoryEntry : dirtyBaseEntityHistoryMap
                                    .entrySet()) {
                                if (dirtyHistoryEntry.getValue() != null && history.equals(dirtyHistoryEntry.getValue())) {
                                    removeKey = dirtyHistoryEntry.getKey();
                                    break;
                                }
                            }
                            if (removeKey != null) {
                                dirtyBaseEntityHistoryMap.remove(removeKey);
                            }
                        }
                    }

                    getCrudManager().delete((AuditedEntity) history, executionContext, true, false);
                }
            }

            // Withdrawn histories without an id are only dropped along with their maps; those with
            // an id are deleted.
            for (Map<BaseEntity, CommonHistoryIntf<?>> dirtyBaseEntityHistoryMap : dirtyObjectMapsByEntity) {
                if (dirtyBaseEntityHistoryMap != null) {
                    for (CommonHistoryIntf<?> dirtyHistory : dirtyBaseEntityHistoryMap.values()) {
                        if (dirtyHistory != null && dirtyHistory.getId() != null) {
                            getCrudManager().delete((AuditedEntity) dirtyHistory, executionContext, true, false);
                        }
                    }
                }
            }
        }

        super.onDelete(entity, id, state, propertyNames, types);
    }

    /**
     * Runs before each flush in two phases. First it saves every pending history that has no id,
     * whose master is not soft-deleted and can still be found by the EntityManager, and adds it to
     * the owner's history collection when that collection is already loaded. Then, for each
     * HistorizedEntity in the flush, it calls every getter that returns a Hibernate persistent
     * collection so lazy collections are loaded before the superclass runs.
     */
    @Override
    public void preFlush(Iterator entities) {
        CrudManager crudManager = null;
        MethodExecutionContext executionContext = null;

        for (Pair<BusinessHistoryHolder, HistoryOperation> businessHistoryHolder : dirtyObjects.keySet()) {
            Map<BaseEntity, CommonHistoryIntf<?>> baseEntityBusinessHistoryInterfaceMap = dirtyObjects
                    .get(businessHistoryHolder);

            for (BaseEntity baseEntity : baseEntityBusinessHistoryInterfaceMap.keySet()) {
                // CrudManager is fetched only when at least one pending history exists.
                if (crudManager == null) {
                    crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);
                }

                CommonHistoryIntf history = baseEntityBusinessHistoryInterfaceMap.get(baseEntity);

                // Histories that already have an id, lack a master, or whose master is
                // soft-deleted are skipped, so an entry left in dirtyObjects is not saved again
                // once it has an id.
                if (history == null || history.getMasterEntity() == null
                        || (history.getMasterEntity().isDeleted() != null && history.getMasterEntity().isDeleted())
                        || history.getId() != null) {
                    continue;
                }

                AuditedEntity historyEntity = history.getMasterEntity();
                try {
                    // The master is reloaded by its mapped class and id; a master with a null id,
                    // or one find cannot load, is skipped.
                    if (historyEntity.getId() == null) {
                        historyEntity = null;
                    } else {
                        historyEntity = crudManager.getEntityManager()
                                .find(getOriginalClass(historyEntity), historyEntity.getId());
                    }
                } catch (EntityNotFoundException e) {
                    historyEntity = null;
                }

                if (historyEntity == null) {
                    continue;
                }

                if (history.getId() == null && history.getMasterEntity() != null) {
                    // Eloszor master entitas nelkul mentjuk, majd visszaallitjuk a master entitast
                    history.setMasterEntity(null);
                    crudManager.save((AuditedEntity) history, executionContext, false, false);
                    // The master set back is the instance returned by find, not the one originally
                    // recorded.
                    history.setMasterEntity(historyEntity);
                }

                // The second save stores the history with the reloaded master attached.
                crudManager.save((AuditedEntity) history, executionContext, false, false);
                // A null key means the master is not a BusinessHistoryHolder, so there is no
                // history collection to update.
                if (businessHistoryHolder == null) {
                    continue;
                }
                Set<CommonHistoryIntf<?>> historySet = businessHistoryHolder.getFirst().getHistoryItems();
                // An uninitialized collection is left alone, so it is not loaded just to add one
                // element.
                if (Hibernate.isInitialized(historySet)) {
                    historySet.add(history);
                }
            }
        }

        List<Object> list = Lists.newArrayList(entities);
        for (Object object : list) {
            Class<?> clazz = object.getClass();
            if (HistorizedEntity.class.isAssignableFrom(clazz)) {
                Collection<Method> getterMethods = historyEntityGetterMethods.get(clazz);

                // On the first sight of a class every field in its hierarchy is probed for a
                // Collection getter, and getters whose value is a persistent collection are
                // cached. A class with no such getter stays uncached and is probed again on every
                // flush. Any exception from a probe is swallowed.
                if (CollectionUtils.isEmpty(getterMethods)) {
                    Set<Field> fieldsInHierarchy = ReflectionUtils.getFieldsInHierarchy(clazz);
                    for (Field field : fieldsInHierarchy) {
                        String name = field.getName();
                        try {
                            Method getterMethod = ReflectionUtils
                                    .getGetterByFieldNameWithParentValueClass(name, object, Collection.class);
                            if (getterMethod != null) {
                                Object returnValue = ReflectionUtils.invokeMethod(getterMethod, object);
                                if (returnValue instanceof AbstractPersistentCollection
                                        && returnValue instanceof Collection) {
                                    historyEntityGetterMethods
                                            .put(clazz, getterMethod);// cache-eljuk a getter metodust
                                    ((Collection) returnValue).size(); // a lusta kollekcio inicializalasa
                                }
                            }
                        } catch (Exception e) {
                            // Ignoraljuk
                        }
                    }
                } else {
                    for (Method method : getterMethods) {
                        try {
                            Object returnValue = ReflectionUtils.invokeMethod(method, object);
                            if (returnValue instanceof AbstractPersistentCollection
                                    && returnValue instanceof Collection) {
                                ((Collection) returnValue).size(); // a lusta kollekcio inicializalasa
                            }
                        } catch (Exception e) {
                            // Ignoraljuk
                        }
                    }
                }
            }
        }
        super.preFlush(entities);
    }

    /**
     * Records one pending history of type businessHistoryClass with parmSourceEntity as master and
     * targetEntity as slave, unless the master is soft-deleted. Histories are grouped by (master,
     * operation) and then by target, or by master when target is null; if the group already holds
     * a history for that target, the call returns after at most resetting it to DELETE, so
     * repeated events in one flush give one record.
     */
    private void createHistory(Class<? extends CommonHistoryIntf> businessHistoryClass, Object parmSourceEntity,
            Object targetEntity, HistoryOperation historyOperation) {
        // Torolt entitashoz nem keszul history
        AuditedEntity sourceEntity = (AuditedEntity) parmSourceEntity;
        if (sourceEntity.isDeleted() != null && sourceEntity.isDeleted()) {
            return;
        }

        Long currentRevision = null;
        String currentUser = null;
        // Revision and user are taken only when the target is an AuditedEntity; getCurrentRevision
        // with persist true stores the Envers revision entity if it is not stored yet.
        if (targetEntity instanceof AuditedEntity) {
            AuditReader reader = AuditReaderFactory.get(getCrudManager().getEntityManager());
            RevisionInfo revInfo = reader.getCurrentRevision(RevisionInfo.class, true);
            currentRevision = (revInfo != null ? Long.valueOf(revInfo.getId()) : null);
            currentUser = ((AuditedEntity) targetEntity).getLastUser();
        }

        Pair<BusinessHistoryHolder, HistoryOperation> historyHolderKey = generateDirtyObjectKey(sourceEntity,
                historyOperation);
        Map<BaseEntity, CommonHistoryIntf<?>> historyMap = dirtyObjects.get(historyHolderKey);
        CommonHistoryIntf history = null;
        if (historyMap == null) {
            historyMap = new HashMap<BaseEntity, CommonHistoryIntf<?>>();
            dirtyObjects.put(historyHolderKey, historyMap);
            history = BeanUtils.instantiate(businessHistoryClass);
        } else {
            if (targetEntity != null) {
                history = historyMap.get(targetEntity);
            } else {
                history = historyMap.get(sourceEntity);
            }
            // Because the operation is part of the key, an existing entry was recorded for the
            // same operation; resetting to DELETE matters when that entry was turned into CREATE
            // further below.
            if (history != null) {
                if (historyOperation == HistoryOperation.DELETE) {
                    history.setHistoryOperation(historyOperation);
                }
                return;
            }

            history = BeanUtils.instantiate(businessHistoryClass);
        }

        setBaseFields((AuditedEntity) history);
        history.setMasterEntity(sourceEntity);
        if (history instanceof AuditedEntity) {
            history.setCreateTime(new Date());
            if (history.getCreateUser() == null) {
                history.setCreateUser(currentUser);
            }
            if (history.getLastUser() == null) {
                history.setLastUser(currentUser);
            }
        }
        history.setMasterEntityDescriptorId(sourceEntity.getBusinessEntityDescriptorId());
        history.setHistoryOperation(historyOperation);

        if (currentRevision != null) {
            history.setCurrentRevision(currentRevision);
        }

        // With no earlier revision of the target, a target whose id equals the master's id is
        // taken as the master's first appearance and recorded as CREATE, whatever operation was
        // requested.
        Long previousRevision = getHistoryManager()
                .getMostRecentRevisionForEntity((AuditedEntity) targetEntity);
        if (previousRevision != null) {
            history.setPreviousRevision(previousRevision);
        }
        else if (targetEntity != null && targetEntity instanceof BaseEntity && ((BaseEntity) targetEntity).getId() != null
                && ((BaseEntity) targetEntity).getId().equals(sourceEntity.getId())) {
            BaseEntity entity = (BaseEntity) targetEntity;
            history.setHistoryOperation(HistoryOperation.CREATE);
        }

        if (targetEntity != null && targetEntity instanceof BaseEntity) {
            BaseEntity entity = (BaseEntity) targetEntity;
            history.setSlaveEntityId(entity.getId());
            history.setSlaveEntityDescriptorId(entity.getBusinessEntityDescriptorId());

            if (entity instanceof HistorizedEntity) {
                history.setHistoryDescription(((HistorizedEntity) entity).getHistoryDescription());
            }
        }

        // Stored under the target when it is a BaseEntity, otherwise under the master; an existing
        // entry is never replaced.
        if (targetEntity != null && targetEntity instanceof BaseEntity) {
            if (historyMap.get(targetEntity) == null){
                historyMap.put((BaseEntity) targetEntity, history);
            }
        } else if (historyMap.get(sourceEntity) == null) {
            historyMap.put((BaseEntity) sourceEntity, history);
        }
    }

    private AuditedBusinessHistory getAuditedBusinessHistory(Class<? extends Object> clazz) {
        AuditedBusinessHistory auditedBusinessHistory;

        do {
            auditedBusinessHistory = clazz.getAnnotation(AuditedBusinessHistory.class);
            if (auditedBusinessHistory == null && clazz.getSuperclass() != null) {
                auditedBusinessHistory = clazz.getSuperclass().getAnnotation(AuditedBusinessHistory.class);
            }
            if (auditedBusinessHistory != null) {
                return auditedBusinessHistory;
            }

            clazz = clazz.getSuperclass();
        } while (clazz != null);

        return null;
    }

    /**
     * Only a BusinessHistoryHolder master yields a key; every other master shares the single null
     * key, so their histories fall into one map whatever the operation.
     */
    private Pair<BusinessHistoryHolder, HistoryOperation> generateDirtyObjectKey(Object entity,
            HistoryOperation operation) {
        if (entity != null && entity instanceof BusinessHistoryHolder) {
            return new Pair<BusinessHistoryHolder, HistoryOperation>((BusinessHistoryHolder) entity, operation);
        }

        return null;
    }

    /**
     * Collects the pending maps whose owner equals entity, or whose owner declares a field equal
     * to entity or a collection field containing it. Only fields declared on the owner's own class
     * are read, and only when the field is a collection or its type equals entity's runtime class.
     * A map appears once per matching field, so it can be listed more than once.
     */
    private List<Map<BaseEntity, CommonHistoryIntf<?>>> getDirtyObjectMapsByEntity(Object entity) {
        List<Map<BaseEntity, CommonHistoryIntf<?>>> returnList = Lists.newArrayList();
        Set<Pair<BusinessHistoryHolder, HistoryOperation>> pairs = dirtyObjects.keySet();

        for (Pair<BusinessHistoryHolder, HistoryOperation> pair : pairs) {
            // Skips the null key shared by masters that are not history holders.
            if (pair == null) {
                continue;
            }
            Object dirtyObject = pair.getFirst();

            if (dirtyObject.equals(entity)) {
                returnList.add(dirtyObjects.get(pair));
            } else {
                Field[] fields = dirtyObject.getClass().getDeclaredFields();
                for (int i = 0; i < fields.length; i++) {
                    Field field = fields[i];
                    boolean isCollection = Collection.class.isAssignableFrom(field.getType());
                    if (isCollection || field.getType().equals(entity.getClass())) {
                        Object propertyByField = ReflectionUtils
                                .invokeGetterByFieldName(field.getName(), dirtyObject);
                        if (entity.equals(propertyByField) || (isCollection && propertyByField != null
                                && ((Collection) propertyByField).contains(entity))) {
                            returnList.add(dirtyObjects.get(pair));
                        }
                    }
                }
            }
        }

        return returnList;
    }

    /**
     * Removes from dirtyObjects every entry whose map is in values. contains uses Map.equals, so
     * maps match by content, e.g. any empty pending map matches an empty map in values. Keys are
     * gathered first and removed afterwards, so the map is not changed while it is being iterated.
     */
    private void removeDirtyObjectMapsByValueList(List<Map<BaseEntity, CommonHistoryIntf<?>>> values) {
        if (CollectionUtils.isEmpty(values)) {
            return;
        }

        List<Pair<BusinessHistoryHolder, HistoryOperation>> markedForDelete = Lists.newArrayList();
        for (Entry<Pair<BusinessHistoryHolder, HistoryOperation>, Map<BaseEntity, CommonHistoryIntf<?>>> entry : dirtyObjects
                .entrySet()) {
            if (values.contains(entry.getValue())) {
                markedForDelete.add(entry.getKey());
            }
        }

        for (Pair<BusinessHistoryHolder, HistoryOperation> toDelete : markedForDelete) {
            dirtyObjects.remove(toDelete);
        }
    }

    /**
     * For a Hibernate proxy this gives the mapped entity class without initializing the proxy, so
     * EntityManager.find in preFlush gets the entity class rather than the proxy subclass.
     */
    public Class<? extends AuditedEntity> getOriginalClass(AuditedEntity entity) {
        if (HibernateProxyHelper.getClassWithoutInitializingProxy(entity).equals(java.lang.Class.class)) {
            return entity.getClass();
        } else {
            return HibernateProxyHelper.getClassWithoutInitializingProxy(entity);
        }
    }

    /**
     * Stamps a new history as CREATED, with its descriptor id from ModuleUtils and one shared
     * timestamp for createTime and lastTime; createHistory then sets createTime again.
     */
    public void setBaseFields(AuditedEntity entity) {
        entity.setState("CREATED");
        entity.setBusinessEntityDescriptorId(ModuleUtils.getModulAndEntityUrlForEntity(entity.getClass()));
        Date createTime = new Date();
        entity.setCreateTime(createTime);
        entity.setLastTime(createTime);
    }

}
