/*
 * Collects notification-related string constants: five plain identifiers, the names of the
 * notification grids and editor, and an event type key for publishing notifications.
 */
package hu.pridatra.webdp.model.constants;

/**
 * Értesítés konstansok
 */
public class WebdpNotificationConstants {

    /**
     * Each of these values spells out its own field name, e.g. EMAIL is "EMAIL".
     */
    public static final String DEFAULT = "DEFAULT";
    public static final String EMAIL = "EMAIL";
    public static final String ENTITY = "ENTITY";
    public static final String SYSTEM = "SYSTEM";
    public static final String STREAMLINE = "STREAMLINE";

    public static final String NOTIFICATION_GRID_NAME = "NotificationList";
    public static final String ENTITY_NOTIFICATION_GRID_NAME = "EntityNotificationGrid";
    public static final String SYSTEM_NOTIFICATION_GRID_NAME = "SystemNotificationGrid";
    public static final String SYSTEM_NOTIFICATION_EDIT_NAME = "SystemNotificationEditor";
    public static final String NOTIFICATION_PUBLISHING_EVENT_TYPE = "notificationPublishing";
}
