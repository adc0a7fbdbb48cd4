/*
 * Declares document operations: lookup by id, by owning entity, by partner and for reports; saving
 * and deleting single documents or all documents of an entity; and handling the documents of a
 * transition. It extends CachingManager, so implementations must also provide that interface's
 * methods.
 */
package hu.pridatra.webdp.api.document;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.cache.CachingManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.model.document.DocumentListHolder;

import java.util.Collection;
import java.util.List;

public interface DocumentManagerRemote extends CachingManager {

    void handleTransitionDocuments(DocumentListHolder transition, BusinessEntityHolder<?> entityInstance, MethodExecutionContext methodExecutionContext);

    public DocumentEntity findDocument(Long id);

    /**
     * The owning entity's type is given either as a type string or as its descriptor; both
     * overloads take the entity id as a string.
     */
    public List<DocumentEntity> findByEntity(String entityId, String type);

    public List<DocumentEntity> findByEntity(String entityId, BusinessEntityDescriptor entityDescriptor);

    public void deleteDocuments(BusinessEntityHolder<?> entity, MethodExecutionContext methodExecutionContext);

    public DocumentEntity saveDocument(DocumentEntity document, MethodExecutionContext methodExecutionContext);

    List<DocumentEntity> findReportsByEntityDescriptor(String entityDescriptorId);

    /**
     * Reports can be found by entity holder or by explicit type and id strings.
     */
    List<DocumentEntity> findReportsByEntity(BusinessEntityHolder<?> entity);

    List<DocumentEntity> findReportsByEntity(String businessEntityType, String businessEntityId);

    void deleteDocument(DocumentEntity documentEntity, MethodExecutionContext methodExecutionContext);

    Collection<String> getAllDocumentEntityDescriptorIds();

    Collection<String> getDocumentChildDescriptorIds();

    List<DocumentEntity> findAllReports();

    List<DocumentEntity> findByPartner(BusinessEntityHolder<?> entityHolder);

    List<DocumentEntity> findByPartner(final String partnerDescriptorId, final String partnerId);

    List<DocumentEntity> getEntityPhotos(String entityType, String entityId);

}
