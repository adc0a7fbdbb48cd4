/*
 * Stores DocumentEntity records that are attached to an owning business entity. A save stores any
 * pending file through FileManager and numbers the version per file name. It then sets the report
 * flag and a partner link, persists the record and fires a thumbnail event. A delete removes the
 * stored file by its key before the record. init binds two descriptor caches and reads the allowed
 * photo extensions. loadCaches then fills those caches from the DocumentEntity descriptor and its
 * children. The finders query by owner, partner or report id.
 */
package hu.pridatra.webdp.ejb.document;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.cache.AbstractCacheLoader;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.document.DocumentManager;
import hu.pridatra.webdp.api.document.DocumentManagerRemote;
import hu.pridatra.webdp.api.document.FileManager;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyNotFoundException;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.model.document.DocumentListHolder;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.enterprise.event.Event;
import javax.inject.Inject;

@Stateless
@Local(DocumentManager.class)
@Remote(DocumentManagerRemote.class)
public class DocumentManagerBean extends AbstractManager implements DocumentManager {


    /**
     * Keyed by descriptor id. loadCaches puts the DocumentEntity descriptor and all of its child
     * descriptors here.
     */
    private WebdpCache<String, BusinessEntityDescriptor> documentDescriptorCache;


    /**
     * Keyed by descriptor id and filled only with the child descriptors, never the DocumentEntity
     * descriptor itself.
     */
    private WebdpCache<String, BusinessEntityDescriptor> documentChildDescriptorCache;

    @EJB
    private WebdpCacheManager cacheManager;

    /**
     * Looked up in the constructor through EJBHelper rather than injected, so it is already set
     * when init runs.
     */
    private FileManager fileManager;

    @EJB
    private BusinessEntityManager businessEntityManager;

    /**
     * Fired once after every save in this bean, carrying the saved document.
     */
    @Inject
    Event<ThumbnailMessage> thumbnailEvent;

    @EJB
    private SystemPropertyManager systemPropertyManager;

    /**
     * A Fejlesztői jellemzőkbe beírt extension-ök
     */
    private Set<String> enabledPhotoExtensions;



    /**
     * Only the EJBHelper lookup happens here, because the injected fields are not yet set during
     * construction.
     */
    public DocumentManagerBean() {
        fileManager = EJBHelper.getInstance().getEjb(FileManager.class);
    }

    @PostConstruct
    private void init() {
        documentDescriptorCache = cacheManager.getCache("Document Descriptors");
        documentChildDescriptorCache = cacheManager.getCache("Document Child Descriptors");

        // These defaults are used when the property is missing, empty, or its lookup throws
        // SystemPropertyNotFoundException.
        Set<String> defaultPhotoExtensions = Sets.newHashSet("png", "jpg", "jpeg");

        try {
            SystemPropertyEntity enabledPhotoExtensionsSystemProperty = systemPropertyManager.getSystemProperty(
                    "wdp", "document", "enabledPhotoExtensions");
            if(enabledPhotoExtensionsSystemProperty != null && !StringUtils.isEmpty(enabledPhotoExtensionsSystemProperty.getValue())) {
                // The value is split on commas and each entry is kept exactly as written, without
                // trimming or lowercasing. getEntityPhotos compares the entries against lowercased
                // file names.
                enabledPhotoExtensions = Sets.newHashSet(enabledPhotoExtensionsSystemProperty.getValue().split(","));
            } else {
                enabledPhotoExtensions = defaultPhotoExtensions;
            }
        } catch (SystemPropertyNotFoundException e) {
            enabledPhotoExtensions = defaultPhotoExtensions;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleTransitionDocuments(DocumentListHolder documents, BusinessEntityHolder<?> entity, MethodExecutionContext methodExecutionContext) {
        // Only documents reported as dirty can be saved. A document with a positive id, no unsaved
        // file and no storage key is passed over.
        for (DocumentEntity documentEntity : documents.getDirtyDocuments()) {
            boolean negativeId = false;
            // A negative id marks a document that has not been persisted yet. For example, id -3
            // becomes null, so the save inserts it and it is saved even without a file.
            if (documentEntity.getId() != null && documentEntity.getId() < 0) {
                documentEntity.setId(null);
                negativeId = true;
            }
            if (negativeId || documentEntity.getUnsavedFile() != null || documentEntity.getStorageKey() != null) {
                // The owner link is filled from the entity only when either part is missing. This
                // must happen before versioning and the partner lookup, because both of them query
                // by entityId and descriptor.
                if (documentEntity.getBusinessEntityDescriptor() == null || documentEntity.getEntityId() == null) {
                    documentEntity.setBusinessEntityDescriptor(businessEntityManager.getBusinessEntity(entity));
                    documentEntity.setEntityId(entity.getId().toString());
                }

                // A new upload gets a storage key and the next version for its file name. A new
                // record without an upload starts at version 1, and an existing one keeps its
                // version.
                if (documentEntity.getUnsavedFile() != null) {
                    String fileStoreKey = fileManager.storeFile(documentEntity.getUnsavedFile(), methodExecutionContext);
                    documentEntity.setStorageKey(fileStoreKey);

                    documentEntity.setVersion(getVersionNumber(documentEntity));
                } else if (documentEntity.getId() == null) {
                    documentEntity.setVersion(1);
                }

                // Documents without a state start in CREATED.
                if(StringUtils.isEmpty(documentEntity.getState())) {
                    documentEntity.setState(DefaultStateMachine.Status.CREATED.name());
                }

                // A document counts as a report exactly when its reportId is non-empty.
                documentEntity.setReportDocument(StringUtils.isNotEmpty(documentEntity.getReportId()));
                Pair<BusinessEntityDescriptor, String> partnerId = getPartnerId(documentEntity);
                if (partnerId != null) {
                    documentEntity.setPartnerBusinessEntityDescriptor(partnerId.getFirst());
                    documentEntity.setPartnerId(partnerId.getSecond());
                }

                // The event carries the saved instance, so listeners see the persisted id and
                // version.
                DocumentEntity savedDocument = save(documentEntity, methodExecutionContext);
                thumbnailEvent.fire(new ThumbnailMessage(savedDocument));
            }
        }
        // For each deleted document the stored file is removed before the record, and documents
        // without a storage key only lose the record.
        for (DocumentEntity documentEntity : documents.getDeletedDocuments()) {
            if (!StringUtils.isEmpty(documentEntity.getStorageKey())) {
                fileManager.deleteFileByKey(documentEntity.getStorageKey(), methodExecutionContext);
            }
            delete(documentEntity, methodExecutionContext);
        }
    }

    @Override
    public DocumentEntity saveDocument(DocumentEntity documentEntity, MethodExecutionContext methodExecutionContext) {
        // Follows the same steps as the saving branch of handleTransitionDocuments, but without
        // the negative-id reset, the owner fill or the default state. The caller must set the
        // owner beforehand for versioning and the partner link to use it.
        if (documentEntity.getUnsavedFile() != null) {
            String fileStoreKey = fileManager.storeFile(documentEntity.getUnsavedFile(), methodExecutionContext);
            documentEntity.setStorageKey(fileStoreKey);

            documentEntity.setVersion(getVersionNumber(documentEntity));
        } else if (documentEntity.getId() == null) {
            documentEntity.setVersion(1);
        }

        documentEntity.setReportDocument(StringUtils.isNotEmpty(documentEntity.getReportId()));
        Pair<BusinessEntityDescriptor, String> partnerId = getPartnerId(documentEntity);
        if (partnerId != null) {
            documentEntity.setPartnerBusinessEntityDescriptor(partnerId.getFirst());
            documentEntity.setPartnerId(partnerId.getSecond());
        }

        DocumentEntity savedDocument = save(documentEntity, methodExecutionContext);
        thumbnailEvent.fire(new ThumbnailMessage(savedDocument));

        return savedDocument;
    }

    @Override
    public DocumentEntity findDocument(Long id) {
        Assert.notNull(id, "id must be not null!");

        return find(DocumentEntity.class, id);
    }

    /**
     * {@inheritDoc}
     * */
    @Override
    public List<DocumentEntity> findByEntity(String entityId, String businessEntityDescriptorId) {
        // A null entityId gives an empty list here, whereas the descriptor overload rejects it
        // through Assert.
        if(entityId == null) {
            return new ArrayList<>();
        }
        return findByEntity(entityId, businessEntityManager.getBusinessEntityById(businessEntityDescriptorId));
    }

    /**
     * The positional parameters bind entityId first and the descriptor second.
     */
    public List<DocumentEntity> findByEntity(String entityId, BusinessEntityDescriptor entityDescriptor) {
        Assert.notNull(entityId);
        Assert.notNull(entityDescriptor);

        return runJPQLQuery("SELECT d FROM DocumentEntity d WHERE d.entityId = ? AND d.businessEntityDescriptor = ?",
                DocumentEntity.class, entityId, entityDescriptor);
    }

    /**
     * The entity's id must be non-null. Its descriptor is resolved from the stored descriptor id,
     * falling back to the entity class, and then looked up again by id in the string overload.
     */
    public List<DocumentEntity> findReportsByEntity(BusinessEntityHolder<?> entity) {
        Assert.notNull(entity);

        return findReportsByEntity(entity.getId().toString(),
                businessEntityManager.getBusinessEntityByIdOrClass(entity.getBusinessEntityDescriptorId(), entity.getClass()).getId());
    }


    /**
     * Only the descriptor id is asserted, so a null entityId is bound into the query as given.
     */
    public List<DocumentEntity> findReportsByEntity(String entityId, String entityDescriptorId) {
        Assert.notNull(entityDescriptorId);
        BusinessEntityDescriptor descriptor = businessEntityManager.getBusinessEntityById(entityDescriptorId);

        return runJPQLQuery("SELECT d FROM DocumentEntity d WHERE d.entityId = ? AND " +
                "d.businessEntityDescriptor = ? AND d.reportId is not null",
                DocumentEntity.class, entityId, descriptor);
    }

    /**
     * Returns report documents of every owner, since only reportId is tested.
     */
    public List<DocumentEntity> findAllReports() {
        return runJPQLQuery("SELECT d FROM DocumentEntity d WHERE d.reportId is not null", DocumentEntity.class);
    }

    public List<DocumentEntity> findByPartner(BusinessEntityHolder<?> entity) {
        Assert.notNull(entity);
        return findByPartner(entity.getId().toString(), entity.getBusinessEntityDescriptorId());
    }

    /**
     * Matches the partner fields that getPartnerId fills during a save. Both ids must contain
     * text.
     */
    public List<DocumentEntity> findByPartner(String partnerId, String businessEntityDescriptorId) {
        Assert.hasText(partnerId);
        Assert.hasText(businessEntityDescriptorId);

        BusinessEntityDescriptor descriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
        return runJPQLQuery("SELECT d FROM DocumentEntity d WHERE d.partnerId = ? AND d.partnerBusinessEntityDescriptor = ?",
                DocumentEntity.class, partnerId, descriptor);
    }

    public List<DocumentEntity> findReportsByEntityDescriptor(String entityDescriptorId) {
        Assert.notNull(entityDescriptorId);

        BusinessEntityDescriptor descriptor = businessEntityManager.getBusinessEntityById(entityDescriptorId);

        // Binds with the numbered form ?1, while the other queries here use plain ?.
        return runJPQLQuery("SELECT d FROM DocumentEntity d WHERE d.businessEntityDescriptor = ?1 AND d.reportId is not null",
                DocumentEntity.class, descriptor);
    }

    /**
     * {@inheritDoc}
     * */
    @Override
    public void deleteDocuments(BusinessEntityHolder<?> entity, MethodExecutionContext methodExecutionContext) {
        // For each of the entity's documents, the stored file is removed before the record is
        // deleted.
        for(DocumentEntity documentEntity : findByEntity(entity.getId().toString(), entity.getBusinessEntityDescriptorId())) {
            if(!StringUtils.isEmpty(documentEntity.getStorageKey())) {
                fileManager.deleteFileByKey(documentEntity.getStorageKey(), methodExecutionContext);
            }
            delete(documentEntity, methodExecutionContext);
        }
    }

    @Override
    public void deleteDocument(DocumentEntity documentEntity, MethodExecutionContext methodExecutionContext) {
        Assert.notNull(documentEntity);
        // Same order as deleteDocuments: the file first, then the record. A document with an empty
        // storage key only loses the record.
        if(StringUtils.isNotEmpty(documentEntity.getStorageKey())){
            fileManager.deleteFileByKey(documentEntity.getStorageKey(), methodExecutionContext);
        }
        delete(documentEntity, methodExecutionContext);
    }

    @Override
    public Collection<String> getAllDocumentEntityDescriptorIds() {
        // Copies the keys into a new set, so changes to the result do not affect the cache.
        Set<String> result = Sets.newHashSet();
        result.addAll(documentDescriptorCache.getKeys());
        return result;
    }

    public Collection<String> getDocumentChildDescriptorIds() {
        Set<String> result = Sets.newHashSet();
        result.addAll(documentChildDescriptorCache.getKeys());
        return result;
    }

    @Override
    public void loadCaches() {
        // The same loader is set on both caches and run once at once, so a reload of either cache
        // refills both.
        AbstractCacheLoader cacheLoader = new AbstractCacheLoader() {
            @Override
            public void load() {
                BusinessEntityDescriptor documentEntityDescriptor = businessEntityManager.getBusinessEntity(DocumentEntity.class);
                // If DocumentEntity has no descriptor, both caches are left as they were, not
                // cleared.
                if (documentEntityDescriptor != null) {
                    List<BusinessEntityDescriptor> documentDescriptors = Lists.newArrayList();
                    documentDescriptors.addAll(businessEntityManager.getAllChildBusinessEntityDescriptors(documentEntityDescriptor));

                    // The caches are cleared before refilling, so descriptors that no longer exist
                    // do not stay behind.
                    documentDescriptorCache.clear();
                    documentChildDescriptorCache.clear();

                    documentDescriptorCache.put(documentEntityDescriptor.getId(), documentEntityDescriptor);
                    for(BusinessEntityDescriptor documentDescriptor : documentDescriptors) {
                        documentDescriptorCache.put(documentDescriptor.getId(), documentDescriptor);
                        documentChildDescriptorCache.put(documentDescriptor.getId(), documentDescriptor);
                    }
                }
            }
        };
        documentDescriptorCache.setCacheLoader(cacheLoader);
        documentChildDescriptorCache.setCacheLoader(cacheLoader);
        cacheLoader.load();
    }

    /**
     * A fájlhoz rendelt verziószám beállítása: az adott entitáshoz
     * csatolt dokumentumok verzión számmal megegyező nevű elemeire figyel
     *
     * @param documentEntity a dokumentum, amelynak a verzión számát állítom
     * @return a dokumentum verzió száma
     */
    private int getVersionNumber(DocumentEntity documentEntity) {
        Assert.notNull(documentEntity, "documentEntity must be not null!");

        // Falls back to 1 when the file name is empty or no earlier document matches.
        int versionNumber = 1;

        if (StringUtils.isNotEmpty(documentEntity.getFileName())) {
            // Takes the highest version among documents with the same owner and file name. For
            // example, existing versions 1 and 2 of "a.pdf" give 3. If this document is already
            // stored under that name, its own version counts as well.
            Integer max = runJPQLQueryWithSingleResult(
                    "SELECT max(d.version) FROM DocumentEntity d WHERE d.entityId = ? AND d.businessEntityDescriptor = ? AND d.fileName = ?",
                    documentEntity.getEntityId(), documentEntity.getBusinessEntityDescriptor(), documentEntity.getFileName());
            if (max != null) {
                versionNumber = max + 1;
            }
        }

        return versionNumber;
    }

    /**
     * Megkeresi documentEntity-hez tartozó business entity-t a partnerId-val együtt.
     * @param documentEntity
     * @return business entity és partnerId
     */
    private Pair<BusinessEntityDescriptor, String> getPartnerId(DocumentEntity documentEntity) {
        Assert.notNull(documentEntity);

        // The descriptor is fetched again by its id from the business entity manager, rather than
        // taken from the document as it is.
        BusinessEntityDescriptor businessEntityDescriptor = (documentEntity.getBusinessEntityDescriptor() != null ?
                businessEntityManager.getBusinessEntityById(documentEntity.getBusinessEntityDescriptor().getId()) : null);

        if (businessEntityDescriptor != null && StringUtils.isNotEmpty(documentEntity.getEntityId())) {
            String clientDefinition = businessEntityDescriptor.getClientDefinition();
            if (StringUtils.isNotEmpty(clientDefinition)) {

                // The client definition is a dot-separated path of properties. For example, "a.b"
                // on class X builds "select a.businessEntityDescriptorId, a.id,
                // b.businessEntityDescriptorId, b.id from X be left join be.a a left join a.b b
                // where be.id = ?".
                String[] properties = clientDefinition.split("\\.");
                String prevProperty = "be";
                StringBuilder jpql = new StringBuilder("select ");

                for (int i = 0; i < properties.length; i++) {
                    String property = properties[i];
                    jpql.append(property).append(".businessEntityDescriptorId");
                    jpql.append(", ").append(property).append(".id");
                    if (i < properties.length - 1) jpql.append(", ");
                }

                // The simple class name is used as the JPQL entity name, and the root alias is
                // "be".
                jpql.append(" from ").append(businessEntityDescriptor.getJavaClass().getSimpleName()).append(" ").append(prevProperty);
                for (String property : properties) {
                    jpql.append(" left join ").append(prevProperty).append(".").append(property).append(" ").append(property);
                    prevProperty = property;
                }

                jpql.append(" where be.id = ?");

                // entityId is parsed as a Long, so a non-numeric id throws NumberFormatException.
                Object result = runJPQLQueryWithSingleResult(jpql.toString(), Long.valueOf(documentEntity.getEntityId()));
                // With at least one path step the query selects two or more columns, so the result
                // is an array. Any other result gives null.
                if (result instanceof Object[]) {
                    Object[] resultArray = (Object[]) result;
                    if (resultArray.length > 1) {
                        int length = resultArray.length;
                        // The last two columns belong to the final path step, so the partner is
                        // the entity at the end of the path.
                        String partnerDescriptorId = (String) resultArray[length - 2];
                        String partnerId = resultArray[length - 1] != null ? resultArray[length - 1].toString() : null;
                        // A null descriptor id or an empty partner id means there is no partner,
                        // and null is returned.
                        if (partnerDescriptorId != null && StringUtils.isNotEmpty(partnerId)) {
                            return new Pair<>(businessEntityManager.getBusinessEntityById(partnerDescriptorId), partnerId);
                        }
                    }
                }
            }
        }

        return null;
    }

    @Override
    public List<DocumentEntity> getEntityPhotos(String businessEntityDescriptorId, String entityId) {
        List<DocumentEntity> photos = new ArrayList<>();
        // A null entityId yields no documents through the string overload of findByEntity.
        List<DocumentEntity> documents = findByEntity(entityId, businessEntityDescriptorId);
        for(DocumentEntity document : documents) {
            for(String ext : enabledPhotoExtensions) {
                // Matching is a suffix test on the dot and the extension. For example, "jpg"
                // matches "photo.JPG" after lowercasing.
                if(document.getFileName() != null && document.getFileName().toLowerCase().endsWith("." + ext)) {
                    photos.add(document);
                }
            }
        }
        return photos;
    }
}
