/*
 * Reads a page's layout and event wiring for a given device type. getConfigType picks which of the
 * page's desktop, tablet or mobile configurations applies, and the structure, master component and
 * event-binding getters all branch on it, so they read from the same configuration. The structure
 * tree is flattened into a map from component id to component, and bindings whose target is a page
 * component tell which component refreshes which; getRelationFieldItemInfo combines both to
 * describe the component refreshing a relation-field component.
 */
package hu.pridatra.webdp.util;

import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.page.DeviceType;
import hu.pridatra.webdp.model.page.eventbinding.PageComponentEventBinding;
import hu.pridatra.webdp.model.page.eventbinding.PageComponentEventTarget;
import hu.pridatra.webdp.model.page.eventbinding.PageEventDescriptor;
import hu.pridatra.webdp.model.pagecomponentid.DynamicPageComponentId;
import hu.pridatra.webdp.model.pagecomponentid.PageComponentId;
import hu.pridatra.webdp.model.pagecomponentid.PageComponentIdAndConfig;
import hu.pridatra.webdp.model.pagecomponentid.StaticPageComponentId;
import hu.pridatra.webdp.model.visualelement.VisualContainer;
import hu.pridatra.webdp.model.visualelement.VisualElement;
import hu.pridatra.webdp.model.visualelement.VisualPageComponent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for page data manipulation
 */
public final class PageUtils {

    /**
     * Private constructor
     */
    private PageUtils() {
    }

    /**
     * Result of getRelationFieldItemInfo: the refresher's business entity descriptor id, its name
     * (a dynamic component's id or a static component's class, depending on the id type) and, when
     * set, the relation field item id.
     */
    public static class RelationFieldItemInfo {

        /**
         * Relationfield descriptor item's Id
         */
        private String relationFieldItemId;

        /**
         * Refresher component descriptor id
         */
        private String refresherComponentDescriptorId;

        /**
         * Refresher component name
         */
        private String refresherComponentName;

        /**
         * Leaves the relation field item id null; getRelationFieldItemInfo fills it afterwards
         * through the setter when the component carries one.
         */
        public RelationFieldItemInfo(final String refresherComponentDescriptorId, final String refresherComponentName) {
            this(null, refresherComponentDescriptorId, refresherComponentName);
        }

        public RelationFieldItemInfo(final String relationFieldItemId, final String refresherComponentDescriptorId, final String refresherComponentName) {
            this.relationFieldItemId = relationFieldItemId;
            this.refresherComponentDescriptorId = refresherComponentDescriptorId;
            this.refresherComponentName = refresherComponentName;
        }

        public String getRelationFieldItemId() {
            return relationFieldItemId;
        }

        public void setRelationFieldItemId(final String relationFieldItemId) {
            this.relationFieldItemId = relationFieldItemId;
        }

        public String getRefresherComponentDescriptorId() {
            return refresherComponentDescriptorId;
        }

        public void setRefresherComponentDescriptorId(final String refresherComponentDescriptorId) {
            this.refresherComponentDescriptorId = refresherComponentDescriptorId;
        }

        public String getRefresherComponentName() {
            return refresherComponentName;
        }

        public void setRefresherComponentName(final String refresherComponentName) {
            this.refresherComponentName = refresherComponentName;
        }
    }

    /**
     * Null when there is no info or the info carries no item id.
     */
    public static String getRelationFieldItemId(final PageEntity page, final PageComponentId pageComponentId, final DeviceType deviceType) {
        RelationFieldItemInfo relationFieldItemInfo = getRelationFieldItemInfo(page, pageComponentId, deviceType);
        return relationFieldItemInfo != null ? relationFieldItemInfo.getRelationFieldItemId() : null;
    }

    /**
     * Refresher (targetId is the given pageComponentId) component is relevant here only. Refresher can be a table or repeater where relationfield's selected records are displayed.
     * The given component can be a relationfield's dropdown or a relation field view mode.
     *
     * @param page            {@link PageEntity}
     * @param pageComponentId {@link PageComponentId}
     * @param deviceType      type
     * @return Refresher page componentId's relationfield descriptor's item id which is responsibility for refresher
     */
    public static RelationFieldItemInfo getRelationFieldItemInfo(final PageEntity page, final PageComponentId pageComponentId, final DeviceType deviceType) {
        // A null page or id short-circuits to null; otherwise the component must exist in this
        // device's structure, else Assert.notNull rejects it.
        if (page != null && pageComponentId != null) {
            RelationFieldItemInfo info = null;
            Map<PageComponentId, VisualPageComponent> pageComponents = getPageComponents(page, deviceType);
            VisualPageComponent visualPageComponent = pageComponents.get(pageComponentId);
            Assert.notNull(visualPageComponent, "Component doesn't exists with id: " + pageComponentId);

            PageComponentIdAndConfig pageComponentIdAndConfig = visualPageComponent.getPageComponentIdAndConfig();
            // The refresher is whichever binding targeting this component comes first; see
            // getRefresherComponentId.
            PageComponentId refresherComponentId = getRefresherComponentId(page, pageComponentIdAndConfig.getPageComponentId(), deviceType);
            if (refresherComponentId != null) {
                VisualPageComponent refresherComponent = pageComponents.get(refresherComponentId);
                Assert.notNull(refresherComponent, "Component doesn't exists with id: " + refresherComponentId);
                PageComponentIdAndConfig refresherPageComponentIdAndConfig = refresherComponent.getPageComponentIdAndConfig();
                PageComponentId refresherPageComponentId = refresherPageComponentIdAndConfig.getPageComponentId();
                String refresherPageComponentDescriptorId = refresherPageComponentIdAndConfig.getBusinessEntityDescriptorId();
                // The name depends on the id type; an id that is neither dynamic nor static leaves
                // info null, so null is returned even though a refresher exists.
                if (refresherPageComponentId instanceof DynamicPageComponentId) {
                    info = new RelationFieldItemInfo(refresherPageComponentDescriptorId, ((DynamicPageComponentId) refresherPageComponentId).getPageComponentId());
                } else if (refresherPageComponentId instanceof StaticPageComponentId) {
                    info = new RelationFieldItemInfo(refresherPageComponentDescriptorId, ((StaticPageComponentId) refresherPageComponentId).getPageComponentClass());
                }
                // The item id is qualified with the refresher's descriptor id, e.g. descriptor id
                // orders and item id customer give orders/customer; without an item id on the
                // component it stays null.
                if(info != null && pageComponentIdAndConfig.getRelationFieldDescriptorItemId() != null) {
                    info.setRelationFieldItemId(refresherPageComponentDescriptorId + "/" + pageComponentIdAndConfig.getRelationFieldDescriptorItemId());
                }
            }
            // Also null when no binding targets the component.
            return info;
        }
        return null;
    }

    /**
     * Get ids of pagecomponents which are refreshed by the given source pageComponent
     *
     * @param pageEntity      {@link PageEntity}
     * @param sourceComponentId {@link PageComponentId}
     * @return the source componentid and the componentids refreshed by it
     */
    public static Set<PageComponentId> refreshedBy(final PageEntity pageEntity, final PageComponentId sourceComponentId, final DeviceType deviceType) {
        // The source itself is always included, so the set is never empty; targets are added only
        // from bindings whose source equals it, compared null-safely.
        Set<PageComponentId> result = Sets.newHashSet(sourceComponentId);
        for (PageComponentEventBinding eventBinding : getEventBindings(pageEntity, deviceType)) {
            if (eventBinding.getEventTarget() instanceof PageComponentEventTarget
                    && Objects.equal(eventBinding.getSourceComponentId(), sourceComponentId)) {
                result.add(((PageComponentEventTarget) eventBinding.getEventTarget()).getTargetComponentId());
            }
        }
        return result;
    }

    /**
     * Get the sourcecomponentid which refreshes the given componentid
     *
     * @param pageEntity  {@link PageEntity}
     * @param componentId {@link PageComponentId}
     * @param deviceType type
     * @return page component Id which refreshes the given component Id
     */
    public static PageComponentId getRefresherComponentId(final PageEntity pageEntity, final PageComponentId componentId, final DeviceType deviceType) {
        Set<PageComponentEventBinding> eventBindings = getEventBindings(pageEntity, deviceType);
        // getEventBindings never returns null, so this check only skips the loop for a page
        // without bindings.
        if (!CollectionUtils.isEmpty(eventBindings)) {
            for (PageComponentEventBinding eventBinding : eventBindings) {
                if (eventBinding.getEventTarget() instanceof PageComponentEventTarget
                        && Objects.equal(((PageComponentEventTarget) eventBinding.getEventTarget()).getTargetComponentId(), componentId)) {
                    // The first matching binding wins; since bindings come from a HashSet, which
                    // one is first is not fixed when several sources target the same component.
                    return eventBinding.getSourceComponentId();
                }
            }
        }
        return null;
    }

    /**
     * Get eventBindings of page
     *
     * @param pageEntity {@link PageEntity}
     * @return set of event bindings
     */
    public static Set<PageComponentEventBinding> getEventBindings(final PageEntity pageEntity, final DeviceType deviceType) {
        // Plain bindings and row-change bindings are merged into one set, so a binding present in
        // both appears once.
        Set<PageComponentEventBinding> result = new HashSet<>();
        PageEventDescriptor eventBindings = null;
        DeviceType configType = getConfigType(pageEntity, deviceType);
        // A tablet request that fell back to the mobile configuration reads the mobile bindings
        // here, matching the structure getVisualContainer returns.
        if (configType == DeviceType.TABLET) {
            eventBindings = pageEntity.getTabletEventBindings();
        } else if (configType == DeviceType.MOBILE) {
            eventBindings = pageEntity.getMobileEventBindings();
        } else {
            eventBindings = pageEntity.getEventBindings();
        }
        if (eventBindings != null) {
            if (eventBindings.getBindings() != null) {
                result.addAll(eventBindings.getBindings());
            }
            if (eventBindings.getRowChangeBindings() != null) {
                result.addAll(eventBindings.getRowChangeBindings());
            }
        }
        return result;
    }

    /**
     * Tablet applies only when requested and the tablet structure has content; mobile applies to a
     * mobile request, or a tablet request without tablet content, when the mobile structure has
     * content; all else, including a null device type, is desktop. Example: TABLET with an empty
     * tablet structure and a filled mobile one gives MOBILE, while MOBILE never yields TABLET. A
     * null page gives null.
     */
    public static DeviceType getConfigType(final PageEntity pageEntity, final DeviceType deviceType) {
        if (pageEntity == null) {
            return null;
        } else if (deviceType == DeviceType.TABLET && pageEntity.getTabletStructure() != null && !pageEntity.getTabletStructure().getContent().isEmpty()) {
            return DeviceType.TABLET;
        } else if ((deviceType == DeviceType.TABLET || deviceType == DeviceType.MOBILE) && pageEntity.getMobileStructure() != null && !pageEntity.getMobileStructure().getContent().isEmpty()) {
            return DeviceType.MOBILE;
        } else {
            return DeviceType.DESKTOP;
        }
    }

    /**
     * Uses the same configuration choice as the structure and bindings, so the master id belongs
     * to the structure getVisualContainer returns.
     */
    public static PageComponentId getMasterPageComponentId(final PageEntity pageEntity, final DeviceType deviceType) {
        if (pageEntity == null) {
            return null;
        }
        DeviceType configType = getConfigType(pageEntity, deviceType);
        if (configType == DeviceType.TABLET) {
            return pageEntity.getTabletMasterPageComponentId();
        } else if (configType == DeviceType.MOBILE) {
            return pageEntity.getMobileMasterPageComponentId();
        } else {
            return pageEntity.getMasterPageComponentId();
        }
    }

    public static VisualContainer getVisualContainer(final PageEntity pageEntity, final DeviceType deviceType) {
        if (pageEntity == null) {
            return null;
        }
        DeviceType configType = getConfigType(pageEntity, deviceType);
        if (configType == DeviceType.TABLET) {
            return pageEntity.getTabletStructure();
        } else if (configType == DeviceType.MOBILE) {
            return pageEntity.getMobileStructure();
        } else {
            return pageEntity.getStructure();
        }
    }

    /**
     * Gets pageComponents in a map by componentId
     *
     * @param page {@link PageEntity}
     * @return page componentIds with the pageComponent
     */
    public static Map<PageComponentId, VisualPageComponent> getPageComponents(final PageEntity page, final DeviceType deviceType) {
        // For a null page or a null structure the result is an empty map rather than null, because
        // the recursive builder ignores null.
        return getPageComponents(getVisualContainer(page, deviceType));
    }

    /**
     * Create a map with componentId and pageComponent if the element is VisualPageComponent, else start recurse with invoking all the elements in the container
     *
     * @param element {@link VisualElement}
     * @return map which includes the pageComponents by the id
     */
    private static Map<PageComponentId, VisualPageComponent> getPageComponents(final VisualElement element) {
        // Depth-first: a page component is recorded under its own id and not descended into; a
        // container contributes the union of its children's maps, a later child overwriting an
        // earlier one with the same id; any other element, or null, gives an empty map.
        Map<PageComponentId, VisualPageComponent> result = new HashMap<>();
        if (element instanceof VisualPageComponent) {
            result.put(((VisualPageComponent) element).getPageComponentIdAndConfig().getPageComponentId(), (VisualPageComponent) element);
        } else if (element instanceof VisualContainer) {
            for (VisualElement content : ((VisualContainer) element).getContent()) {
                result.putAll(getPageComponents(content));
            }
        }
        return result;
    }
}
