/*
 * Local view of mobile notifications, inheriting both send methods unchanged.
 */
package hu.pridatra.webdp.api.mobile;

public interface MobileNotificationManager extends MobileNotificationManagerRemote {
}
