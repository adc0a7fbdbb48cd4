/*
 * Sends a titled text message with extra data to one user, chosen either by user name or by
 * numeric id.
 */
package hu.pridatra.webdp.api.mobile;

import java.util.Map;

public interface MobileNotificationManagerRemote {

    String sendMessageToUser(String username, String title, String text, final Map<String, Object> data);
    String sendMessageToUser(Long userId, String title, String text, final Map<String, Object> data);
}
