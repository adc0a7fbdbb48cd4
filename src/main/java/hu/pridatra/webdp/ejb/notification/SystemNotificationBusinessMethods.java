/*
 * Declares the business methods of SystemNotification through the BusinessMethodContainer
 * annotation. Its single save operation, keyed saveBusinessEntityMethod, is an anonymous
 * WebdpOperationMethod whose doProcess passes the input and the current execution context to
 * NotificationManager.saveSystemNotification and returns that result.
 */
package hu.pridatra.webdp.ejb.notification;

import hu.pridatra.webdp.api.notification.NotificationManager;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.notification.SystemNotification;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;

@BusinessMethodContainer(businessEntityClass = SystemNotification.class)
public class SystemNotificationBusinessMethods implements Serializable {

    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<SystemNotification, SystemNotification> saveSystemNotification() {
        return new WebdpOperationMethod<SystemNotification, SystemNotification>("saveBusinessEntityMethod") {
            @Override
            protected SystemNotification doProcess(SystemNotification input) {
                // The manager is looked up on each doProcess call, so neither the serializable
                // container nor the method object holds an EJB reference.
                NotificationManager notificationManager = (NotificationManager) EJBHelper.getInstance().getEjb(NotificationManager.class);
                return notificationManager.saveSystemNotification(input, getExecutionContext());
            }
        };
    }

}
