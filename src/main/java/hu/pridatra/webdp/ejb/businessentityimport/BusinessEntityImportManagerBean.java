/*
 * Reads a zip of exported entity files into memory, then saves the entities in a second pass.
 * importBusinessEntities calls importEntities, which walks the zip entries. import.properties may
 * supply the ordered list of descriptor ids to import, and every other entry is mapped by its file
 * name to a descriptor and parsed into ImportedEntityInfo lists keyed by descriptor id.
 * saveEntities then follows that id list in order, resolving each entity's dummy relations against
 * the parsed infos before saving it. A SaveParameters object is shared by every save in one call,
 * and it drives a flush and clear every flushInterval saves and once more at the end.
 */
package hu.pridatra.webdp.ejb.businessentityimport;

import com.healthmarketscience.rmiio.RemoteInputStreamClient;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentityimport.BusinessEntityImportContext;
import hu.pridatra.webdp.api.businessentityimport.BusinessEntityImportException;
import hu.pridatra.webdp.api.businessentityimport.BusinessEntityImportManager;
import hu.pridatra.webdp.api.businessentityimport.BusinessEntityImportManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.ejb.businessentity.BusinessEntityDescriptorItemCollector;
import hu.pridatra.webdp.ejb.businessentityimport.ImportedEntityInfo.DummyRelation;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.MVELRuleUtil;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor.BusinessEntityRelationType;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(BusinessEntityImportManager.class)
@Remote(BusinessEntityImportManagerRemote.class)
public class BusinessEntityImportManagerBean extends AbstractManager implements BusinessEntityImportManager {

    /**
     * Entry name that carries import settings rather than entity data; it is compared exactly, so
     * it matches only a file at the zip root.
     */
    private static final String IMPORT_PROPERTIES = "import.properties";

    private static final Logger logger = LoggerFactory.getLogger(BusinessEntityImportManagerBean.class);

    @EJB
    private BusinessEntityManager businessEntityManager;

    /**
     * Number of saves between flush and clear of the entity manager. It must be positive because
     * save uses it as a modulus.
     */
    private int flushInterval = 100;

    /**
     * A missing or blank batchSave_flushInterval keeps the default of 100, and an unparsable value
     * is logged and also keeps the default.
     */
    @PostConstruct
    public void init() {
        String flushIntervalAsString = ApplicationProperties.getProperty("batchSave_flushInterval");
        if (flushIntervalAsString != null && (flushIntervalAsString = flushIntervalAsString.trim()).length() > 0) {
            try {
                flushInterval = Integer.parseInt(flushIntervalAsString);
            } catch (NumberFormatException e) {
                logger.error("Cannot parse flush interval to int!", e);
            }
        }
    }

    /**
     * The whole zip is parsed before anything is saved, so a parse error in any entry aborts the
     * import before any entity is persisted.
     */
    @Override
    public void importBusinessEntities(BusinessEntityImportContext importContext) throws BusinessEntityImportException {
        Assert.notNull(importContext, "importContext must be not null!");

        Map<String, List<ImportedEntityInfo<?>>> infos = importEntities(importContext);
        saveEntities(infos, importContext);
    }

    /**
     * All entries are read through the one ZipInputStream, and each importer reads only the
     * current entry. Entity entries are filtered by whatever id list exists when they are reached,
     * so an entity file placed before import.properties in the zip is parsed unfiltered.
     */
    private Map<String, List<ImportedEntityInfo<?>>> importEntities(BusinessEntityImportContext importContext) throws BusinessEntityImportException {
        ZipInputStream zipInputStream = null;
        try {
            // The remote stream is wrapped into a local InputStream, and an IOException here is
            // rethrown as the unchecked BaseException.
            zipInputStream = new ZipInputStream(RemoteInputStreamClient.wrap(importContext.getZipInputStream()));
        } catch (IOException e) {
            throw new BaseException(e);
        }

        ZipEntry zipEntry = null;

        Map<String, List<ImportedEntityInfo<?>>> infos = new HashMap<>();

        try {
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                try {
                    logger.info("Processing " + zipEntry.getName() + " started.");
                    if (IMPORT_PROPERTIES.equals(zipEntry.getName())) {
                        // Ids already set on the context take precedence, and in that case the
                        // properties entry is skipped unread.
                        if (!importContext.hasImportableEntityDescriptorIds()) {
                            Properties p = new Properties();
                            // The reader is not closed, so the zip stream stays open for the
                            // following entries.
                            p.load(new InputStreamReader(zipInputStream, "UTF8"));
                            // The property is a comma-separated list, for example " a, ,b " gives
                            // [a, b]; an empty result makes the import fail below.
                            List<String> importableEntityIds = getImportableEntityDescriptorIdsFromProperty(p.getProperty("importableEntityDescriptorIds"));
                            if (CollectionUtils.isEmpty(importableEntityIds)) {
                                throw new BusinessEntityImportException("Cannot find the list of the importable entity descriptor ids in " + IMPORT_PROPERTIES + ": The 'importableEntityDescriptorIds' property is missing or has a bad format!");
                            }

                            importContext.setImportableEntityDescriptorIds(importableEntityIds);
                        }
                    } else {
                        final BusinessEntityDescriptor entityDescriptor = BusinessEntityImportUtil.getEntityDescriptorToFileName(zipEntry.getName(), importContext.getImportType(), businessEntityManager);
                        // Entries whose descriptor is not in the id list are not parsed;
                        // closeEntry in the finally block skips their bytes.
                        if (!importContext.hasImportableEntityDescriptorIds() || importContext.getImportableEntityDescriptorIds().contains(entityDescriptor.getId())) {
                            final BusinessEntityImporter<ImportedEntityInfo<?>> importer = BusinessEntityImporterFactory.getImporter(entityDescriptor, importContext, zipInputStream);
                            List<ImportedEntityInfo<?>> entityInfos = importer.readAll();
                            logger.info((entityInfos == null ? 0 : entityInfos.size()) + " entities were imported from " + zipEntry.getName());
                            // If two entries map to the same descriptor id, the later list
                            // replaces the earlier one.
                            infos.put(entityDescriptor.getId(), entityInfos);
                        }
                    }
                } catch (BusinessEntityImportException e) {
                    logger.error("Importing " + zipEntry.getName() + " was unsuccessfull!", e);
                    e.setFileName(zipEntry.getName());
                    throw e;
                } catch (Exception e) {
                    logger.error("Importing " + zipEntry.getName() + " was unsuccessfull!", e);
                    BusinessEntityImportException e1 = new BusinessEntityImportException("Processing the file " + zipEntry.getName() + " failed!", e);
                    e1.setFileName(zipEntry.getName());
                    throw e1;
                } finally {
                    logger.info("Processing " + zipEntry.getName() + " finished.");
                    // Closing the entry positions the stream so that the next getNextEntry call
                    // starts at the following entry.
                    zipInputStream.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new BaseException(e);
        } finally {
            // The stream is closed on success and on failure; an IOException from close replaces
            // any exception already on its way out.
            try {
                zipInputStream.close();
            } catch (IOException e) {
                throw new BaseException(e);
            }
        }

        // saveEntities iterates this id list, so an import where neither the caller nor
        // import.properties supplied it fails here, after parsing.
        if (!importContext.hasImportableEntityDescriptorIds()) {
            throw new BusinessEntityImportException("The list of the importable entity descriptor ids is missing!");
        }

        return infos;
    }

    /**
     * The id list sets the save order, so targets of non-one-to-one relations must be listed
     * before the entities that refer to them. Ids with no parsed entities are skipped, and
     * entities that already carry an id are not saved again.
     */
    private void saveEntities(Map<String, List<ImportedEntityInfo<?>>> allImportedEntityInfos, BusinessEntityImportContext importContext) {
        SaveParameters params = new SaveParameters();
        // One execution context, built from the importing user's id, is used for every save of
        // this import.
        MethodExecutionContext executionContext = new MethodExecutionContext(importContext.getUser().getId());
        
        for (String importableDescrId : importContext.getImportableEntityDescriptorIds()) {
            List<ImportedEntityInfo<?>> entityInfos = allImportedEntityInfos.get(importableDescrId);
            if (CollectionUtils.isEmpty(entityInfos)) {
                continue;
            }
            logger.info("Saving " + entityInfos.size() + " entities with descriptor id '" + importableDescrId + "'");

            for (ImportedEntityInfo<?> info : entityInfos) {
                if (info.getEntity().getId() == null) {
                    saveEntity(info, allImportedEntityInfos, params, executionContext);
                }
            }
        }

        // The final flush covers saves made after the last interval flush; for example, with an
        // interval of 100 and 250 saves it flushes at 100, at 200 and here.
        if (params.getSaveCount() > 0) {
            getEntityManager().flush();
            getEntityManager().clear();
        }
    }

    /**
     * Each dummy relation maps a property id to a target descriptor id and a dummy id. The target
     * is searched in that descriptor and then in its child descriptors, and the first info whose
     * dummy id matches wins.
     */
    private void saveEntity(ImportedEntityInfo<?> entityInfo, Map<String, List<ImportedEntityInfo<?>>> allImportedEntityInfos, SaveParameters params,
            MethodExecutionContext executionContext) {
        List<ImportedEntityInfo<?>> oneToOneRelatedEntitiesToUpdate = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(entityInfo.getDummyRelations())) {
            // Descriptor items for the relation property ids only; they are looked up by the
            // relation key below to get the field descriptor and relation type.
            final Map<String, BusinessEntityDescriptorItem> relationItems = BusinessEntityDescriptorItemCollector
                    .collectDescriptors(businessEntityManager.getBusinessEntityById(entityInfo.getBusinessEntityDescriptorId()), entityInfo.getDummyRelations().keySet(), null, false,
                            businessEntityManager).getItemDescriptors();

            for (Entry<String, DummyRelation> entry : entityInfo.getDummyRelations().entrySet()) {
                // The parent-plus-children list is cached in params, so the descriptor lookups
                // happen once per target descriptor id during one saveEntities call.
                List<BusinessEntityDescriptor> potentialRelatedEntityDescriptors = params.getParentWithChildDescriptors(
                        entry.getValue().getTargeEtityDescriptorId(), businessEntityManager);
                ImportedEntityInfo<?> relatedEntity = null;
                for (BusinessEntityDescriptor descr : potentialRelatedEntityDescriptors) {
                    List<ImportedEntityInfo<?>> potentialRelatedEntities = allImportedEntityInfos.get(descr.getId());
                    if (potentialRelatedEntities == null) {
                        continue;
                    }

                    for (ImportedEntityInfo<?> info : potentialRelatedEntities) {
                        if (entry.getValue().getDummyId().equals(info.getDummyEntityId())) {
                            relatedEntity = info;
                            break;
                        }
                    }
                    
                    if (relatedEntity != null) {
                        break;
                    }
                }

                // An unresolved dummy id fails the whole import, even if other entities have
                // already been saved.
                if (relatedEntity == null) {
                    throw new BusinessEntityImportException("Cannot find related entity with dummy id '" + entry.getValue().getDummyId() + "'!");
                }

                if (relatedEntity.getId() == null) {
                    // an unsaved one-to-one target is linked later from its own side
                    if (!BusinessEntityRelationType.ONE_TO_ONE.equals(((RelationFieldDescriptor) (relationItems.get(entry.getKey())).getDescriptor()).getRelationType())) {
                        throw new BusinessEntityImportException("Related entity '" + entry.getKey()
                                + "' must be saved before saving the entity (the entity's descriptor id is '" + entityInfo.getBusinessEntityDescriptorId() + "')!");
                    }
                } else {
                    // The relation property is set to the target's entity. For one-to-one
                    // relations the target is remembered, so that its reverse property can point
                    // back once this entity is saved.
                    MVELRuleUtil.setValueForBusinessEntityItem(entityInfo.getEntity(), relationItems.get(entry.getKey()), relatedEntity.getEntity());
                    final RelationFieldDescriptor fieldDescr = (RelationFieldDescriptor) (relationItems.get(entry.getKey())).getDescriptor();
                    if (BusinessEntityRelationType.ONE_TO_ONE.equals(fieldDescr.getRelationType())) {
                        oneToOneRelatedEntitiesToUpdate.add(relatedEntity);
                    }
                }
            }
        }

        // This entity is saved first so that the one-to-one partners updated next refer to a saved
        // entity.
        save((AuditedEntity) entityInfo.getEntity(), params, executionContext);
        updateRelatedOneToOneEntities(entityInfo, oneToOneRelatedEntitiesToUpdate, params, executionContext);
    }

    /**
     * For each one-to-one partner, this finds the partner's own dummy relation whose dummy id
     * equals this entity's dummy id, sets that property to this entity and saves the partner
     * again. Nothing is updated when this entity has no dummy id, and a partner with no such
     * back-reference is left unchanged.
     */
    private void updateRelatedOneToOneEntities(ImportedEntityInfo<?> entityInfo, List<ImportedEntityInfo<?>> oneToOneRelatedEntitiesToUpdate, SaveParameters params,
            MethodExecutionContext executionContext) {
        if (entityInfo.getDummyEntityId() != null) {
            for (ImportedEntityInfo<?> oneToOneRelatedEntity : oneToOneRelatedEntitiesToUpdate) {
                String propertyId = null;
                if (oneToOneRelatedEntity.getDummyRelations() != null) {
                    for (Entry<String, DummyRelation> entry : oneToOneRelatedEntity.getDummyRelations().entrySet()) {
                        if (entityInfo.getDummyEntityId().equals(entry.getValue().getDummyId())) {
                            propertyId = entry.getKey();
                            break;
                        }
                    }
                }
                
                if (propertyId != null) {
                    BusinessEntityDescriptorItem item = BusinessEntityDescriptorItemCollector.collectDescriptors(
                            businessEntityManager.getBusinessEntityById(oneToOneRelatedEntity.getBusinessEntityDescriptorId()),
                            Arrays.asList(propertyId), null, false, businessEntityManager).getItemDescriptors().get(propertyId);

                    MVELRuleUtil.setValueForBusinessEntityItem(oneToOneRelatedEntity.getEntity(), item, entityInfo.getEntity());
                    save((AuditedEntity) oneToOneRelatedEntity.getEntity(), params, executionContext);
                }
            }
        }
    }

    /**
     * This delegates to the inherited two-argument save and then counts the save. With an interval
     * of 100, the entity manager is flushed and cleared after saves 100, 200 and so on.
     */
    private AuditedEntity<?> save(AuditedEntity<?> entity, SaveParameters params, MethodExecutionContext context) {
        entity = save(entity, context);
        params.setSaveCount(params.getSaveCount() + 1);
        if (params.getSaveCount() % flushInterval == 0) {
            getEntityManager().flush();
            getEntityManager().clear();
        }

        return entity;
    }

    /**
     * Per-call state shared by all saves in one saveEntities run: the running save count and a
     * cache of descriptor lists keyed by parent descriptor id.
     */
    private static class SaveParameters {
        private int saveCount = 0;
        private Map<String, List<BusinessEntityDescriptor>> parentWithChildDescriptors;

        public int getSaveCount() {
            return saveCount;
        }

        public void setSaveCount(int saveCount) {
            this.saveCount = saveCount;
        }

        /**
         * On a cache miss this loads the parent and its children through getByParent and inserts
         * the parent at index 0 so that it is searched first. It relies on the list returned by
         * getByParent being modifiable.
         */
        public List<BusinessEntityDescriptor> getParentWithChildDescriptors(String parentBusinessEntityDescriptorId, BusinessEntityManager entityManager) {
            List<BusinessEntityDescriptor> descriptors = null;
            if (parentWithChildDescriptors == null) {
                parentWithChildDescriptors = new HashMap<>();
            } else {
                descriptors = parentWithChildDescriptors.get(parentBusinessEntityDescriptorId);
            }

            if (descriptors == null) {
                BusinessEntityDescriptor parentDescriptor = entityManager.getBusinessEntityById(parentBusinessEntityDescriptorId);
                descriptors = entityManager.getByParent(parentDescriptor);
                descriptors.add(0, parentDescriptor);
                parentWithChildDescriptors.put(parentBusinessEntityDescriptorId, descriptors);
            }

            return descriptors;
        }
    }

    /**
     * This splits on commas, trims each part and drops empty ones. It returns null rather than an
     * empty list, so " , " gives null.
     */
    private List<String> getImportableEntityDescriptorIdsFromProperty(String property) {
        if (property == null || (property = property.trim()).length() == 0) {
            return null;
        }

        String[] ids = property.split(",");
        List<String> idList;
        if (ids != null && ids.length > 0) {
            idList = new ArrayList<>(ids.length);
            for (String id : ids) {
                if (id != null && (id = id.trim()).length() > 0) {
                    idList.add(id);
                }
            }

            if (idList.size() > 0) {
                return idList;
            }
        }

        return null;
    }
}
