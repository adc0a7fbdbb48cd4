/*
 * Builds two lookup tables from classes found on the classpath: one maps notification type strings
 * to Notification subclasses, the other maps Notification subclasses to handler instances. The
 * private constructor fills both through ScannerUtils with this class's class loader, scanning
 * types before handlers. A duplicate key stops construction with a BaseException. An annotated
 * class of the wrong kind is logged and skipped. The maps are written only during construction,
 * and the two public getters only read them.
 */
package hu.pridatra.webdp.api.notification;

import com.google.common.collect.Maps;

import hu.pridatra.webdp.model.annotation.NotificationType;
import hu.pridatra.webdp.model.notification.Notification;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.ScannerUtils;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is holding the notification annotated classes collected from classpath.
 */
public class NotificationAnnotationScanner {

    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationAnnotationScanner.class);

    /**
     * Created eagerly during class initialization, so a BaseException thrown by either scan makes
     * initialization of this class fail.
     */
    private static final NotificationAnnotationScanner INSTANCE = new NotificationAnnotationScanner();

    public static NotificationAnnotationScanner getInstance() {
        return INSTANCE;
    }

    /**
     * Keyed by the type() value of each class's NotificationType annotation.
     */
    private Map<String, Class<? extends Notification>> notificationTypes = Maps.newHashMap();
    /**
     * Holds one handler instance per notification class, and every caller of
     * getNotificationHandler shares that instance.
     */
    private Map<Class<? extends Notification>, NotificationHandlerIntf> notificationHandlers = Maps.newHashMap();

    private NotificationAnnotationScanner() {
        scanNotificationTypes();
        scanNotificationHandlers();
    }
    
    /**
     * A class annotated with NotificationHandler is registered only if it implements
     * NotificationHandlerIntf; its annotation's notificationClass() becomes the key.
     */
    private void scanNotificationHandlers() {
        List<Class<?>> annotatedHandlers = ScannerUtils.getClassesWithAnnotation(NotificationHandler.class, getClass().getClassLoader());
        for (Class<?> annotatedHandler : annotatedHandlers) {
            if (NotificationHandlerIntf.class.isAssignableFrom(annotatedHandler)) {
                NotificationHandler notificationTypeAnnotation = annotatedHandler.getAnnotation(NotificationHandler.class);
                try {
                    // When two handlers declare the same notification class, the one earlier in
                    // the scanned list is kept and the second one raises an error naming both.
                    if (notificationHandlers.containsKey(notificationTypeAnnotation.notificationClass())) {
                        throw new BaseException("wdp/notificationHandlerUniquenessError", new Object[]{notificationHandlers.get(notificationTypeAnnotation.notificationClass()).getClass(), notificationTypeAnnotation.notificationClass()});
                    }
                    // newInstance needs an accessible no-argument constructor;
                    // InstantiationException and IllegalAccessException are rethrown as
                    // BaseException.
                    notificationHandlers.put(notificationTypeAnnotation.notificationClass(), (NotificationHandlerIntf) annotatedHandler.newInstance());
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new BaseException(e.getMessage(), e);
                }
            } else {
                LOGGER.warn("The class {} is not NotificationHandler", annotatedHandler);
            }
        }
    }
    
    private void scanNotificationTypes() {
        List<Class<?>> annotatedNotifications = ScannerUtils.getClassesWithAnnotation(NotificationType.class, getClass().getClassLoader());
        for (Class annotatedPage : annotatedNotifications) {
            if (Notification.class.isAssignableFrom(annotatedPage)) {
                final NotificationType notificationTypeAnnotation = (NotificationType) annotatedPage.getAnnotation(NotificationType.class);
                // A repeated type string fails and names the class registered first, so the order
                // of the scan decides which class is reported.
                if (notificationTypes.containsKey(notificationTypeAnnotation.type())) {
                    throw new BaseException("wdp/notificationTypeUniquenessError", notificationTypeAnnotation.type(), new Object[]{notificationTypes.get(notificationTypeAnnotation.type()).getName()});
                } else {
                    notificationTypes.put(notificationTypeAnnotation.type(), annotatedPage);
                }
            } else {
                LOGGER.warn("The class {} is not Notification", annotatedPage);
            }
        }
    }

    /**
     * Matches the exact class key, so a subclass of a registered notification gets no handler;
     * returns null when nothing matches.
     */
    public NotificationHandlerIntf getNotificationHandler(Class<? extends Notification> notificationClass) {
        return notificationHandlers.get(notificationClass);
    }

    /**
     * Unchecked cast: the caller chooses T, and a mismatch only shows up where the result is used.
     * Returns null for an unknown type string.
     */
    public <T extends Notification> Class<T> getNotificationClass(String notificationType) {
        return (Class<T>) notificationTypes.get(notificationType);
    }

}
