/*
 * Plug-in contract for offline sync: one method takes client data and returns a sync result, and
 * the other supplies data for offline use.
 */
package hu.pridatra.webdp.api.mobile;

import hu.pridatra.webdp.mobile.api.model.SyncResultDTOIntf;

import java.util.Map;

public interface MobileSyncHandler {
    String PROP_MOBILE_SYNC_HANDLER = "mobile_sync_handler";

    SyncResultDTOIntf synchronize(final String token, final String username, final Map<String, Object> data, String entityName, String behaviourName, String modelVersion);
    Map<String, Object> getOfflineData(String token, String entityName, String behaviourName);
}
