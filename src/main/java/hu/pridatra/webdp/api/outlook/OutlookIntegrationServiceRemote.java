/*
 * Operations on mails linked to business entities. Each call names the entity by descriptor id and
 * a string entity id.
 */
package hu.pridatra.webdp.api.outlook;

import hu.pridatra.webdp.api.suggestion.BusinessEntitySuggestion;
import hu.pridatra.webdp.model.outlook.MailDTO;

/**
 * {@link org.jboss.errai.bus.server.annotations.Remote}
 * {@link org.jboss.errai.bus.server.annotations.security.RequireAuthentication}
 */
public interface OutlookIntegrationServiceRemote {

    /**
     * Identifies the mail by attachment id, while the upload check uses a mail id.
     */
    void removeMailFromEntity(String businessEntityDescriptorId, String attachmentId, String entityId, String description);

    /**
     * Looks up entity suggestions from a mail DTO, narrowed to one descriptor.
     */
    Iterable<BusinessEntitySuggestion> searchByMail(MailDTO mailDTO, String businessEntityDescriptorId);

    boolean isMailUploadedToEntity(String businessEntityDescriptorId, String mailId, String entityId);

}
