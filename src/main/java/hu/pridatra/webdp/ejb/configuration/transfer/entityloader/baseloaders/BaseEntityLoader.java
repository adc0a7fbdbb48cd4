/*
 * Shared base for configuration entity loaders, with loadEntities as the entry point. For audited
 * entity classes it first replaces incoming entities with stored rows that have the same id. It
 * then hands the result to the subclass's doLoadEntities, which persists through saveEntities or
 * saveEntity. Those two choose between create and save from the load context and each entity's
 * last-time stamp.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.EntityLoader;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityDescriptorAware;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.common.ModuleSpecificEntityWithGenId;
import hu.pridatra.webdp.model.common.NonVersionedBaseEntity;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.BeanUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ejb.EJB;

public abstract class BaseEntityLoader<T> implements EntityLoader<T> {

    @EJB
    protected CrudManager crudManager;

    @EJB
    protected BusinessEntityManager businessEntityManager;

    /**
     * Create mode needs both isDeleteEntries and an entity class that is a subtype of one of the
     * four marker types. When isDeleteEntries is false, the class checks are not evaluated.
     */
    private boolean isCreate(ConfigurationLoadContext loadContext) {
        return loadContext.isDeleteEntries()
                && (ModuleSpecificEntity.class.isAssignableFrom(getEntityClass())
                || ModuleSpecificEntityWithGenId.class.isAssignableFrom(getEntityClass())
                || NonVersionedBaseEntity.class.isAssignableFrom(getEntityClass())
                || BusinessEntityDescriptorAware.class.isAssignableFrom(getEntityClass()));
    }

    /**
     * In create mode, an entity with no last-time stamp is created and then stamped with the
     * current time, so meeting the same instance again takes the save branch. Entities that
     * already have a stamp are saved with the extra false flag. Outside create mode, every entity
     * goes through the two-argument save.
     */
    public void saveEntities(Iterable<? extends AuditedEntity> entities, MethodExecutionContext mec,
                                ConfigurationLoadContext loadContext) {
        if (isCreate(loadContext)) {
            entities.forEach(entity -> {
                if (entity.getLastTime() == null) { // it is a new entity
                    crudManager.create(entity, mec, false);
                    entity.setLastTime(new Date());
                } else { // it was previously created
                    crudManager.save(entity, mec, false);
                }
            });
        } else { // we want to update existing record
            entities.forEach(entity -> crudManager.save(entity, mec));
        }
    }

    /**
     * Single-entity counterpart of saveEntities that returns whatever CrudManager returns. Unlike
     * saveEntities, it does not stamp the last time, and a stamped entity in create mode takes the
     * two-argument save.
     */
    public AuditedEntity saveEntity(AuditedEntity entity, MethodExecutionContext mec,
                                       ConfigurationLoadContext loadContext) {
        if (isCreate(loadContext) && entity.getLastTime() == null) {
            return crudManager.create(entity, mec, false);
        } else { // we want to update existing record
            return crudManager.save(entity, mec);
        }
    }

    /**
     * Reads every stored row of entityClass once and indexes it by id; Collectors.toMap throws
     * IllegalStateException if two rows share an id. The result keeps the input order and size:
     * each entity is replaced by its stored counterpart when one exists and kept as is otherwise.
     */
    protected <T extends AuditedEntity> Collection<T> updateEntitiesFromDb(Class<T> entityClass, Collection<T> entities) {
        Map<Object, ? extends AuditedEntity> entitiesFromDB = crudManager.findAll(entityClass).stream()
                .collect(Collectors.toMap(AuditedEntity::getId, Function.identity()));

        List<T> entitiesToSave = new ArrayList<>(entities.size());

        BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntity(entityClass);
        Set<BusinessEntityDescriptorItem> businessEntityItems = businessEntityManager.getBusinessEntityItems(businessEntityDescriptor.getId());
        List<BusinessEntityDescriptorItem> toManyRelationFields = businessEntityItems.stream()
                .filter(BusinessEntityDescriptorItem::isToManyRelation)
                .filter(BusinessEntityDescriptorItem::isReference)
                .collect(Collectors.toList());

        // Reference names of to-many reference items are skipped when copying, along with
        // businessEntityDescriptorId. For example, a descriptor with one such item named lines
        // gives the ignore list [businessEntityDescriptorId, lines].
        List<String> ignoreFields = new ArrayList<>();
        ignoreFields.add("businessEntityDescriptorId");
        toManyRelationFields.forEach(f -> ignoreFields.add(f.getReferenceName()));
        for (T entity : entities) {
            T entityFromDB = (T) entitiesFromDB.get(entity.getId());

            if (entityFromDB != null) {
                try {
                    copyProperties(entityFromDB, entity, ignoreFields);
                } catch (Exception e) {
                    // Any reflection failure is rethrown unchecked as BaseException, which ends
                    // the whole merge.
                    throw new BaseException(e);
                }
                entitiesToSave.add(entityFromDB);
            } else {
                entitiesToSave.add(entity);
            }
        }
        return entitiesToSave;
    }

    protected <T extends AuditedEntity> void copyProperties(T entityFromDB, T entity, List<String> ignoreFields)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        BeanUtils.copyProperties(entityFromDB, entity, ignoreFields.toArray(new String[0]));
    }

    @Override
    public void loadEntities(Collection<T> entities, MethodExecutionContext mec,
                                   ConfigurationLoadContext loadContext, ConfigImportResult importResult) {
        Collection<T> entitiesToLoad;
        // Raw casts let the database merge run with the class-level T when the loader's entity
        // class is an AuditedEntity subtype. Other classes reach doLoadEntities unchanged.
        if (AuditedEntity.class.isAssignableFrom(getEntityClass())) {
            entitiesToLoad = updateEntitiesFromDb((Class) getEntityClass(), (Collection) entities);
        } else {
            entitiesToLoad = entities;
        }
        doLoadEntities(entitiesToLoad, mec, loadContext, importResult);
    }

    public CrudManager getCrudManager() {
        return crudManager;
    }

    public void setCrudManager(CrudManager crudManager) {
        this.crudManager = crudManager;
    }

    public BusinessEntityManager getBusinessEntityManager() {
        return businessEntityManager;
    }

    public void setBusinessEntityManager(BusinessEntityManager businessEntityManager) {
        this.businessEntityManager = businessEntityManager;
    }

    /**
     * A null input gives null. Otherwise it returns a JPA reference keyed by the entity's runtime
     * class and id, which is not necessarily loaded yet.
     */
    protected AuditedEntity getEntityReference(AuditedEntity entity) {
        if (entity == null) {
            return null;
        } else {
            return crudManager.getEntityManager().getReference(entity.getClass(), entity.getId());
        }
    }
}
