/*
 * Local EJB view of the notification manager, same remote contract.
 */
package hu.pridatra.webdp.api.notification;

import javax.ejb.Local;

@Local
public interface NotificationManager extends NotificationManagerRemote {

}
