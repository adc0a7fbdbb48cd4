/*
 * Local view of the Outlook integration that adds uploading a mail to an entity.
 */
package hu.pridatra.webdp.api.outlook;

import hu.pridatra.webdp.model.outlook.MailDTO;

public interface OutlookIntegrationService extends OutlookIntegrationServiceRemote {

    void uploadMailToEntity(String businessEntityDescriptorId, String entityId, MailDTO mail, String description);

}
