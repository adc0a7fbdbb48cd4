package hu.pridatra.webdp.ejb.mobile;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.notification.NotificationManager;
import hu.pridatra.webdp.ejb.mobile.sorter.WebdpUnivUnicodeItemSort;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.FilterUtil;
import hu.pridatra.webdp.model.filter.OrderBy;
import hu.pridatra.webdp.model.notification.Notification;
import hu.pridatra.webdp.model.pagecomponentid.DynamicPageComponentId;
import hu.pridatra.webdp.model.visualelement.VisualPageComponent;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the mobile list of a configured grid of notifications on an entity page. Notifications
 * keep their own fields in a dynamic field map, so they are filtered, sorted and paged in memory
 * rather than by a database query.
 */
public class NotificationUtils {

    private NotificationUtils() {
    }

    /**
     * A configured (dynamic) list component whose entity is a notification type.
     */
    public static boolean isDynamicNotificationGridComponent(BusinessEntityDescriptor componentBusinessEntityDescriptor,
            VisualPageComponent visualPageComponent) {
        return componentBusinessEntityDescriptor != null && visualPageComponent != null
                && Notification.class.isAssignableFrom(componentBusinessEntityDescriptor.getJavaClass())
                && visualPageComponent.getPageComponentIdAndConfig().getPageComponentId() instanceof DynamicPageComponentId;
    }

    /**
     * Returns the notifications of the component's type raised on the given entity that pass the
     * filters: their total count and the requested page of rows, each row holding the values of the
     * selected properties in order. Rows are sorted by orderBy (ties by id descending, univ fields by
     * their text in the given language); without an entity there are no rows.
     */
    public static Pair<Integer, ArrayList<Object[]>> getNotificationByEntityIdAndDescriptor(
            BusinessEntityDescriptor componentBusinessEntityDescriptor, String entityBusinessEntityDescriptorId,
            String entityId, String language, List<String> selectedPropertyIds, List<Filter> filters, OrderBy orderBy,
            Integer offset, Integer limit) {
        List<Notification> notifications = new ArrayList<>();
        if (entityId != null) {
            for (Notification notification : EJBHelper.getInstance().getEjb(NotificationManager.class)
                    .getNotificationByEntityIdAndDescriptor(entityId, entityBusinessEntityDescriptorId)) {
                if (componentBusinessEntityDescriptor.getJavaClass().isInstance(notification)
                        && FilterUtil.passesFilters(filters, notification)) {
                    notifications.add(notification);
                }
            }
        }

        if (orderBy != null) {
            BusinessEntityManager businessEntityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
            Map<String, BusinessEntityDescriptorItem> itemDescriptors = new HashMap<>();
            itemDescriptors.put(orderBy.getPropertyId(),
                    businessEntityManager.getBusinessEntityItemByPath(componentBusinessEntityDescriptor, orderBy.getPropertyId()));
            WebdpUnivUnicodeItemSort<Notification> sorter = new WebdpUnivUnicodeItemSort<>(itemDescriptors, language);
            boolean ascending = OrderBy.SortingOrder.ASCENDING == orderBy.getDirection();
            if ("id".equals(orderBy.getPropertyId())) {
                sorter.setSortProperties(notifications, new String[]{"id"}, new boolean[]{ascending});
            } else {
                sorter.setSortProperties(notifications, new String[]{orderBy.getPropertyId(), "id"},
                        new boolean[]{ascending, false});
            }
            Collections.sort(notifications, sorter);
        }

        int from = offset != null && offset > 0 ? Math.min(offset, notifications.size()) : 0;
        int to = limit != null && limit > 0 ? Math.min(from + limit, notifications.size()) : notifications.size();
        ArrayList<Object[]> rows = new ArrayList<>();
        for (Notification notification : notifications.subList(from, to)) {
            Object[] row = new Object[selectedPropertyIds.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = FilterUtil.getValue(notification, selectedPropertyIds.get(i));
            }
            rows.add(row);
        }
        return new Pair<>(notifications.size(), rows);
    }
}
