/*
 * Converts a stored page and its visual layout for one device type into mobile page DTOs, and
 * resolves the string ids by which mobile clients address page components.
 * convertPageToMobileFormat picks a converter by page type. Each converter fetches the layout tree
 * through PageUtils, flattens it into page components, and fills list, edit, tabbed, wizard or
 * chart DTOs with component ids, types, configs and relation info. Relation info comes from the
 * relation field item that PageUtils reports for a component, loaded through the business entity
 * manager. getPageResult is a static helper that pages an in-memory list into a PagedResultDTO.
 */
package hu.pridatra.webdp.ejb.mobile;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.screencomponentmanagement.ScreenComponentManager;
import hu.pridatra.webdp.mobile.api.model.PagedResultDTO;
import hu.pridatra.webdp.mobile.api.model.page.ChartPageDTO;
import hu.pridatra.webdp.mobile.api.model.page.Container;
import hu.pridatra.webdp.mobile.api.model.page.EditPageDTO;
import hu.pridatra.webdp.mobile.api.model.page.ListPageDTO;
import hu.pridatra.webdp.mobile.api.model.page.MobilePageComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.PageDTO;
import hu.pridatra.webdp.mobile.api.model.page.RelationInfo;
import hu.pridatra.webdp.mobile.api.model.page.SimpleEditPageDTO;
import hu.pridatra.webdp.mobile.api.model.page.Tab;
import hu.pridatra.webdp.mobile.api.model.page.TabbedEditPageDTO;
import hu.pridatra.webdp.mobile.api.model.page.WizardPageDTO;
import hu.pridatra.webdp.mobile.api.model.page.WizardStepDTO;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.component.ScreenComponentEntity;
import hu.pridatra.webdp.model.page.DeviceType;
import hu.pridatra.webdp.model.page.eventbinding.PageComponentEventBinding;
import hu.pridatra.webdp.model.page.eventbinding.PageComponentEventTarget;
import hu.pridatra.webdp.model.pagecomponentid.DynamicPageComponentId;
import hu.pridatra.webdp.model.pagecomponentid.PageComponentId;
import hu.pridatra.webdp.model.pagecomponentid.PageComponentIdAndConfig;
import hu.pridatra.webdp.model.pagecomponentid.PageFilterComponentIdAndConfig;
import hu.pridatra.webdp.model.pagecomponentid.PageListComponentIdAndConfig;
import hu.pridatra.webdp.model.pagecomponentid.StaticPageComponentId;
import hu.pridatra.webdp.model.visualelement.UIRuleLayout;
import hu.pridatra.webdp.model.visualelement.VisualContainer;
import hu.pridatra.webdp.model.visualelement.VisualElement;
import hu.pridatra.webdp.model.visualelement.VisualPageComponent;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.PageUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class to facilitate conversion of backend entities to mobile DTOs
 */
public class MobilePageUtils {
    /**
     * Prefix of the string id built for static page components; the component's class name follows
     * it.
     */
    public static final String STATIC_PAGE_COMPONENT_PREFIX = "static/";
    /**
     * Container class name that marks a direct child of a wizard layout as a wizard step; other
     * children of the wizard root are ignored.
     */
    public static final String WIZARD_STEP_CLASS = "hu.pridatra.webdp.web.ui.layout.dragdrop.WebdpDDWizardStep";

    private final ComponentDTOUtils componentDTOUtils;
    private final BusinessEntityManager businessEntityManager;
    private final ScreenComponentManager screenComponentManager;

    /**
     * Maps a visual component to its page component id; Guava applies it lazily while
     * getEnabledComponentIdsOnMobile fills its id set.
     */
    private Function<VisualPageComponent, PageComponentId> VISUALCOMPONENT_TO_PAGECOMPONENT_ID = new Function<VisualPageComponent, PageComponentId>() {
        @Override
        public PageComponentId apply(VisualPageComponent component) {
            return component.getPageComponentIdAndConfig().getPageComponentId();
        }
    };

    /**
     * EDIT and MOBILE_CUSTOM both become edit pages, and CUSTOM becomes a chart page. A null page,
     * a type not listed here, or a converter that finds no layout for the device yields null. Id
     * and universal title are copied only after a converter returns a DTO, so the converters leave
     * them unset.
     */
    public PageDTO convertPageToMobileFormat(PageEntity pageEntity, DeviceType deviceType) {
        PageDTO pageDTO = null;
        if (pageEntity != null) {
            switch (pageEntity.getPageType()) {
                case LIST:
                    pageDTO = convertListPageToMobile(pageEntity, deviceType);
                    break;
                case EDIT:
                case MOBILE_CUSTOM:
                    pageDTO = convertEditPageToMobile(pageEntity, deviceType);
                    break;
                case WIZARD:
                    pageDTO = convertWizardPageToMobile(pageEntity, deviceType);
                    break;
                case CUSTOM:
                    pageDTO = convertChartPageToMobile(pageEntity, deviceType);
                    break;
            }
        }
        // pageEntity is non-null here, because pageDTO can only be set inside the null check
        // above.
        if (pageDTO != null) {
            pageDTO.setId(pageEntity.getId());
            pageDTO.setTitleUniv(pageEntity.getDisplayNameUniv());
        }
        return pageDTO;
    }

    /**
     * Builds one step for each direct child of the layout root whose container class equals
     * WIZARD_STEP_CLASS, in layout order. A step is kept only when its first child is a page
     * component, and its id and relation info come from that component. With no kept steps the
     * method returns null, so the whole page converts to null.
     */
    private PageDTO convertWizardPageToMobile(PageEntity pageEntity, DeviceType deviceType) {
        VisualContainer structure = PageUtils.getVisualContainer(pageEntity, deviceType);
        if (structure == null) {
            return null;
        }
        List<WizardStepDTO> steps = new ArrayList<WizardStepDTO>();
        for (VisualElement visualElement : structure.getContent()) {
            if (visualElement instanceof VisualContainer && WIZARD_STEP_CLASS.equals(((VisualContainer) visualElement).getClazz())) {
                WizardStepDTO stepDTO = new WizardStepDTO();
                stepDTO.setStepNameUniv(visualElement.getCaptionUnivId());
                stepDTO.setNameInUIRule(((VisualContainer) visualElement).getNameInUIRule());
                // Only the first element of the step container is read, so a step whose first
                // element is a nested container is dropped even if components follow it.
                VisualElement component = Iterables.getFirst(((VisualContainer) visualElement).getContent(), null);
                if (component instanceof VisualPageComponent) {
                    String pageComponentId = getPageComponentId((VisualPageComponent) component);
                    stepDTO.setPageComponentId(pageComponentId);
                    RelationInfo relationInfo = getRelationInfo((VisualPageComponent) component, pageEntity, pageComponentId, deviceType);
                    stepDTO.setRelationInfo(relationInfo);
                    steps.add(stepDTO);
                }
            }
        }
        if (!steps.isEmpty()) {
            WizardPageDTO wizardPageDTO = new WizardPageDTO();
            wizardPageDTO.setSteps(steps);
            wizardPageDTO.setFinalScreenIconKey(pageEntity.getFinalScreenIconKey());
            wizardPageDTO.setFinalScreenUniv(pageEntity.getFinalScreenUniv());
            return wizardPageDTO;
        } else {
            return null;
        }
    }

    /**
     * All three collaborators are required. Assert.notNull rejects null at construction, so the
     * other methods use the fields without null checks.
     */
    public MobilePageUtils(final ComponentDTOUtils componentDTOUtils, final BusinessEntityManager businessEntityManager, final ScreenComponentManager screenComponentManager) {
        Assert.notNull(componentDTOUtils, "componentDTOUtils must be not null");
        Assert.notNull(businessEntityManager, "businessEntityManager must be not null");
        Assert.notNull(screenComponentManager, "screenComponentManager must be not null");
        this.businessEntityManager = businessEntityManager;
        this.componentDTOUtils = componentDTOUtils;
        this.screenComponentManager = screenComponentManager;
    }

    /**
     * Returns null when the device has no layout. Otherwise it returns a chart page DTO, which
     * stays empty when the layout holds no components.
     */
    private PageDTO convertChartPageToMobile(PageEntity pageEntity, DeviceType deviceType) {
        ChartPageDTO chartPageDTO = new ChartPageDTO();
        VisualContainer structure = PageUtils.getVisualContainer(pageEntity, deviceType);
        if (structure == null) {
            return null;
        }
        List<VisualPageComponent> pageComponents = getPageComponents(structure);
        if (!CollectionUtils.isEmpty(pageComponents)) {
            // The filter is taken only from the very first component in layout order; a filter
            // appearing later is not used.
            if (componentDTOUtils.getPageComponentType(pageComponents.get(0)) == MobilePageComponentDTO.PageComponentType.FILTER) {
                chartPageDTO.setFilter(getPageComponentId(pageComponents.get(0)));
            }
            // Every chart component goes into the first column in depth-first layout order. For
            // example, components [filter F, chart A, table T, chart B] give filter F and column 1
            // [A, B].
            List<String> chartComponentIds = new ArrayList<String>();
            for (VisualPageComponent pageComponent : pageComponents) {
                if (componentDTOUtils.getPageComponentType(pageComponent) == MobilePageComponentDTO.PageComponentType.CHART) {
                    chartComponentIds.add(getPageComponentId(pageComponent));
                }
            }
            chartPageDTO.setColumn1ChartComponents(chartComponentIds);
        }
        return chartPageDTO;
    }

    /**
     * Uses the tabbed form when the first top-level element of the layout is a container of type
     * TAB. Otherwise it builds a simple edit page from the first component of the whole layout.
     */
    private EditPageDTO convertEditPageToMobile(PageEntity pageEntity, DeviceType deviceType) {
        VisualContainer structure = PageUtils.getVisualContainer(pageEntity, deviceType);
        if (structure == null) {
            return null;
        }
        List<VisualPageComponent> pageComponents = getPageComponents(structure);
        // Ids are collected from all components on the page, across every tab, so the membership
        // checks below compare against the whole layout.
        Set<PageComponentId> enabledComponentIdsOnMobile = getEnabledComponentIdsOnMobile(pageEntity, pageComponents, deviceType);
        VisualElement firstElement = Iterables.getFirst(structure.getContent(), null);
        if (firstElement instanceof VisualContainer && componentDTOUtils.getContainerType((VisualContainer) firstElement) == Container.ContainerType.TAB) {
            TabbedEditPageDTO dto = new TabbedEditPageDTO();
            VisualContainer visualContainer = (VisualContainer) firstElement;
            dto.setNameInUIRule(visualContainer.getNameInUIRule());
            // The tab location is mapped by enum constant name, so the DTO enum must declare each
            // name the layout can hold, or valueOf throws IllegalArgumentException.
            if (visualContainer.getTabLocation() != null) {
                dto.setTabLocation(TabbedEditPageDTO.TabLocation.valueOf(visualContainer.getTabLocation().name()));
            }
            if (visualContainer.getVerticalTabSize() != null) {
                dto.setVerticalTabSize(visualContainer.getVerticalTabSize().getWidth());
            }
            List<Tab> tabs = new ArrayList<Tab>();
            // Each direct child of the tab container becomes at most one tab, and tabs are added
            // in layout order.
            for (VisualElement tabContent : ((VisualContainer) firstElement).getContent()) {
                Tab tab = new Tab();
                tab.setTabNameUniv(tabContent.getCaptionUnivId());
                if (tabContent instanceof VisualContainer) {
                    tab.setTabIconKey(((VisualContainer) tabContent).getTabIconKey());
                }
                // The two instanceof checks are independent, so a tab child can receive an icon
                // key, a rule name, both or neither.
                if (tabContent instanceof UIRuleLayout) {
                    tab.setNameInUIRule(((UIRuleLayout) tabContent).getNameInUIRule());
                }
                List<VisualPageComponent> tabComponents = getPageComponents(tabContent);
                // A tab child with no page components is skipped and never added.
                if (tabComponents.isEmpty()) {
                    continue;
                }
                VisualPageComponent firstComponent = tabComponents.get(0);
                String firstComponentId = getPageComponentId(firstComponent);
                // The tab is kept only when its first component resolves to a string id and that
                // id is the fixed document list id or its page component id is in the page's id
                // set. Otherwise the tab is dropped.
                if (firstComponentId != null && (("wdp/DocumentEntity/documentList".equals(firstComponentId)
                        || enabledComponentIdsOnMobile.contains(firstComponent.getPageComponentIdAndConfig().getPageComponentId())))) {
                    // A filter is paired with the next component only when the tab has at least
                    // two components. A lone filter falls to the else branch and becomes the tab's
                    // own component.
                    if (tabComponents.size() > 1 && componentDTOUtils.getPageComponentType(firstComponent) == MobilePageComponentDTO.PageComponentType.FILTER) {
                        // Filter-type components are expected to carry a
                        // PageFilterComponentIdAndConfig; the cast throws ClassCastException
                        // otherwise.
                        PageFilterComponentIdAndConfig filterComponentIdAndConfig = (PageFilterComponentIdAndConfig) firstComponent.getPageComponentIdAndConfig();
                        String filterComponentId = firstComponentId;
                        tab.setFilterComponent(filterComponentId);
                        // When the filter does not list the second component as filterable, the
                        // tab keeps only the filter id, with no main component id, type or
                        // relation info.
                        if (filterComponentIdAndConfig.getFilterablePageComponentIds().contains(tabComponents.get(1).getPageComponentIdAndConfig().getPageComponentId())) { // try use filtered component if it's filterable by the previews component
                            String componentId = getPageComponentId(tabComponents.get(1));
                            // Configs from all tabs are gathered into one map on the tabbed DTO,
                            // keyed by component string id, so two tabs holding the same component
                            // write the same key.
                            addComponentConfig(dto, tabComponents.get(1));
                            tab.setPageComponentId(componentId);
                            tab.setPageComponentType(componentDTOUtils.getPageComponentType(tabComponents.get(1)));
                            RelationInfo relationInfo = getRelationInfo(tabComponents.get(1), pageEntity, componentId, deviceType);
                            tab.setRelationInfo(relationInfo);
                        }
                    } else {
                        tab.setPageComponentId(firstComponentId);
                        tab.setPageComponentType(componentDTOUtils.getPageComponentType(firstComponent));
                        RelationInfo relationInfo = getRelationInfo(firstComponent, pageEntity, firstComponentId, deviceType);
                        tab.setRelationInfo(relationInfo);
                        addComponentConfig(dto, firstComponent);
                    }
                    tabs.add(tab);
                }
            }
            dto.setTabs(tabs);
            return dto;
        } else {
            // Only the first component of the whole layout is considered, and only when its id is
            // in the page's id set. Otherwise the simple page is returned with no component set.
            EditPageDTO editPageDTO = new SimpleEditPageDTO();
            if (!CollectionUtils.isEmpty(pageComponents)) {
                VisualPageComponent pageComponent = pageComponents.get(0);
                PageComponentId componentId = pageComponent.getPageComponentIdAndConfig().getPageComponentId();
                if (enabledComponentIdsOnMobile.contains(componentId)) {
                    ((SimpleEditPageDTO) editPageDTO).setPageComponentId(getPageComponentId(pageComponent));
                    ((SimpleEditPageDTO) editPageDTO).setPageComponentType(componentDTOUtils.getPageComponentType(pageComponent));
                    RelationInfo relationInfo = getRelationInfo(pageComponent, pageEntity, getPageComponentId(pageComponent), deviceType);
                    ((SimpleEditPageDTO) editPageDTO).setRelationInfo(relationInfo);
                    addComponentConfig(editPageDTO, pageComponent);
                }
            }
            return editPageDTO;
        }
    }

    /**
     * Builds a hash set of the page component ids of the given components. Duplicates collapse,
     * which relies on PageComponentId equality and hashing.
     */
    private Set<PageComponentId> getEnabledComponentIdsOnMobile(PageEntity pageEntity, List<VisualPageComponent> pageComponents, DeviceType deviceType) {
        Set<PageComponentId> pageComponentIds = Sets.newHashSet(Iterables.transform(pageComponents, VISUALCOMPONENT_TO_PAGECOMPONENT_ID));
        return pageComponentIds;
    }

    /**
     * True when there is no page or when its mobile event binding collection is null. An empty
     * collection counts as not empty.
     */
    private static boolean isMobileEventBindingsEmpty(PageEntity pageEntity) {
        return pageEntity == null || pageEntity.getMobileEventBindings() == null;
    }

    /**
     * Records the component's config id under its string id. Nothing is added when the component,
     * its id-and-config, or the config id is null.
     */
    private void addComponentConfig(EditPageDTO editPageDTO, VisualPageComponent component) {
        if (component != null && component.getPageComponentIdAndConfig() != null) {
            String configId = component.getPageComponentIdAndConfig().getConfigId();
            if (configId != null) {
                String pageComponentId = getPageComponentId(component);
                editPageDTO.getComponentConfigs().put(pageComponentId, configId);
            }
        }
    }

    /**
     * Returns null unless PageUtils reports relation field info for the component. With a relation
     * field item id, the info is built from that descriptor item: reference name, composite flag,
     * owning descriptor id, refresher component and target entity id. Without an item id, document
     * components get a relation to DocumentEntity owned by the page's descriptor, and any other
     * component gets null.
     */
    private RelationInfo getRelationInfo(VisualPageComponent component, PageEntity pageEntity, String componentId, DeviceType deviceType) {
        RelationInfo relationInfo = null;
        PageUtils.RelationFieldItemInfo relationFieldItemInfo = PageUtils.getRelationFieldItemInfo(pageEntity, component.getPageComponentIdAndConfig().getPageComponentId(), deviceType);
        if (relationFieldItemInfo != null) {
            String relationFieldItemId = relationFieldItemInfo.getRelationFieldItemId();
            if (StringUtils.isNotEmpty(relationFieldItemId)) {
                BusinessEntityDescriptorItem relationItem = businessEntityManager.getBusinessEntityDescriptorItemById(relationFieldItemId);
                // The item's descriptor is expected to be a RelationFieldDescriptor; the cast
                // throws ClassCastException for any other field type.
                RelationFieldDescriptor relationFieldDescriptor = (RelationFieldDescriptor) relationItem.getDescriptor();
                relationInfo = new RelationInfo(
                        relationItem.getReferenceName(),
                        relationFieldDescriptor.isComposite(),
                        relationItem.getBusinessEntityDescriptor().getId(),
                        relationFieldItemInfo.getRefresherComponentName(),
                        relationFieldItemInfo.getRefresherComponentDescriptorId(),
                        relationFieldDescriptor.getTargetBusinessEntityId());
            } else if ("wdp/DocumentEntity/documentList".equals(componentId) || "wdp/DocumentEntity".equals(component.getPageComponentIdAndConfig().getBusinessEntityDescriptorId())) {
                // Reuses the refresher data from the same relation field info. The page must have
                // a business entity descriptor, because it is dereferenced here.
                relationInfo = new RelationInfo();
                relationInfo.setDescriptorId(pageEntity.getBusinessEntityDescriptor().getId());
                relationInfo.setRelationDescriptorId("wdp/DocumentEntity");
                relationInfo.setRefresherComponentName(relationFieldItemInfo.getRefresherComponentName());
                relationInfo.setRefresherComponentDescriptorId(relationFieldItemInfo.getRefresherComponentDescriptorId());
            }
        }
        return relationInfo;
    }

    /**
     * Resolves the id without a mobile screen component lookup, so dynamic components always get
     * the descriptor/component form.
     */
    public String getPageComponentId(VisualPageComponent visualPageComponent) {
        return getPageComponentId(visualPageComponent, null);
    }

    /**
     * Builds the string id a mobile client uses for a component. A dynamic id becomes the
     * descriptor id, a slash and the dynamic id. When a page descriptor id is given and a mobile
     * screen component is found under that name, that component's id replaces it. DocumentEntity
     * list components map to the fixed document list id, and static ids map to
     * STATIC_PAGE_COMPONENT_PREFIX plus the class name. Anything else, including non-list document
     * components and a null component, gives null.
     */
    public String getPageComponentId(VisualPageComponent visualPageComponent, String pageBusinessEntityDescriptor) {
        if (visualPageComponent != null) {
            PageComponentId pageComponentId = visualPageComponent.getPageComponentIdAndConfig().getPageComponentId();
            if (pageComponentId instanceof DynamicPageComponentId) {
                PageComponentIdAndConfig pageComponentIdAndConfig = visualPageComponent.getPageComponentIdAndConfig();
                // For example, descriptor id "a/B" and dynamic id "c" give "a/B/c".
                String pageComponentIdStr = pageComponentIdAndConfig.getBusinessEntityDescriptorId() + "/" + ((DynamicPageComponentId) pageComponentIdAndConfig.getPageComponentId()).getPageComponentId();
                if (pageBusinessEntityDescriptor != null) {
                    // getScreenComponentDTO keeps only the text after the last slash and looks it
                    // up in the page's business entity, always for the MOBILE device type
                    // regardless of the caller's device.
                    MobilePageComponentDTO dto = getScreenComponentDTO(((DynamicPageComponentId) visualPageComponent.getPageComponentIdAndConfig().getPageComponentId()).getPageComponentId(),
                            businessEntityManager.getBusinessEntityById(pageBusinessEntityDescriptor), DeviceType.MOBILE);
                    if (dto != null) {
                        pageComponentIdStr = dto.getId();
                    }
                }
                return pageComponentIdStr;
            } else if ("wdp/DocumentEntity".equals(visualPageComponent.getPageComponentIdAndConfig().getBusinessEntityDescriptorId())) {
                MobilePageComponentDTO.PageComponentType componentType = componentDTOUtils.getPageComponentType(visualPageComponent);
                if (componentType == MobilePageComponentDTO.PageComponentType.LIST) {
                    return "wdp/DocumentEntity/documentList";
                }
            } else if (pageComponentId instanceof StaticPageComponentId) {
                return STATIC_PAGE_COMPONENT_PREFIX + ((StaticPageComponentId) pageComponentId).getPageComponentClass();
            }
        }
        return null;
    }

    /**
     * Maps component ids to components, either for the element itself or for those direct children
     * of a container that are page components. Child containers are not descended into. A later
     * component with an equal id replaces an earlier one.
     */
    private Map<PageComponentId, VisualPageComponent> getPageComponentsMap(VisualElement visualElement) {
        Map<PageComponentId, VisualPageComponent> pageComponents = new HashMap<PageComponentId, VisualPageComponent>();
        if (visualElement instanceof VisualContainer) {
            for (VisualElement element : ((VisualContainer) visualElement).getContent()) {
                if (element instanceof VisualPageComponent) {
                    pageComponents.putAll(getPageComponentsMap(element));
                }
            }
        } else if (visualElement instanceof VisualPageComponent) {
            pageComponents.put(((VisualPageComponent) visualElement).getPageComponentIdAndConfig().getPageComponentId(), (VisualPageComponent) visualElement);
        }
        return pageComponents;
    }

    /**
     * Returns null without a layout. Otherwise it returns a list page DTO that stays empty unless
     * the master component named by PageUtils is in the map and is a LIST component.
     */
    private ListPageDTO convertListPageToMobile(PageEntity pageEntity, DeviceType deviceType) {
        VisualContainer structure = PageUtils.getVisualContainer(pageEntity, deviceType);
        if (structure == null) {
            return null;
        }
        ListPageDTO listPageDTO = new ListPageDTO();
        Map<PageComponentId, VisualPageComponent> pageComponentsMap = getPageComponentsMap(structure);

        VisualPageComponent masterComponent = pageComponentsMap.get(PageUtils.getMasterPageComponentId(pageEntity, deviceType));
        if (masterComponent != null && MobilePageComponentDTO.PageComponentType.LIST == componentDTOUtils.getPageComponentType(masterComponent)) {
            // Resolved with the page's descriptor id, so the list id may be the id of the matching
            // mobile screen component rather than the descriptor/component form.
            listPageDTO.setListComponent(getPageComponentId(masterComponent, pageEntity.getBusinessEntityDescriptor().getId()));

            if (masterComponent.getPageComponentIdAndConfig() instanceof PageListComponentIdAndConfig) {
                listPageDTO.setTransitionsDisabled(((PageListComponentIdAndConfig) masterComponent.getPageComponentIdAndConfig()).getTransitionsDisabled());
            }

            // find out which component filters the masterComponent
            for (PageComponentEventBinding eventBinding : PageUtils.getEventBindings(pageEntity, deviceType)) { // all event bindings
                // A binding counts when its target equals the master's id. Its source is looked up
                // in the same map, and when several filter sources qualify, the last one processed
                // wins.
                if (eventBinding.getEventTarget() instanceof PageComponentEventTarget &&
                        Objects.equal(((PageComponentEventTarget) eventBinding.getEventTarget()).getTargetComponentId(), masterComponent.getPageComponentIdAndConfig().getPageComponentId())) {
                    VisualPageComponent targetComponent = pageComponentsMap.get(eventBinding.getSourceComponentId());
                    if (targetComponent != null && componentDTOUtils.getPageComponentType(targetComponent) == MobilePageComponentDTO.PageComponentType.FILTER) { // target is the filter
                        listPageDTO.setFilter(getPageComponentId(targetComponent));
                    }
                }
            }

        }

        return listPageDTO;
    }



    /**
     * Flattens the tree depth-first in content order. A component yields itself, a container
     * yields the components of all its descendants, and anything else, including null, yields an
     * empty list. For example, container [A, container [B, C], D] gives [A, B, C, D].
     */
    private List<VisualPageComponent> getPageComponents(VisualElement element) {
        List<VisualPageComponent> componentDTOList = new ArrayList<VisualPageComponent>();
        if (element instanceof VisualPageComponent) { // this is a single component
            componentDTOList.add((VisualPageComponent) element);
        } else if (element instanceof VisualContainer) { // extract children that are visual components
            for (VisualElement content : ((VisualContainer) element).getContent()) {
                componentDTOList.addAll(getPageComponents(content));
            }
        }
        return componentDTOList;
    }

    /**
     * Searches linearly by the string id from the one-argument getPageComponentId, so dynamic
     * components match only the descriptor/component form, and the first match wins. A null
     * componentId matches the first component whose id resolves to null.
     */
    public VisualPageComponent getPageComponent(PageEntity pageEntity, String componentId, DeviceType deviceType) {
        for (VisualPageComponent visualPageComponent : getPageComponents(PageUtils.getVisualContainer(pageEntity, deviceType))) {
            if (Objects.equal(componentId, getPageComponentId(visualPageComponent))) {
                return visualPageComponent;
            }
        }
        return null;
    }

    /**
     * A null list gives null. An offset at or past the size gives an empty page that still reports
     * the total, for example 10 items with offset 12. An empty list with offset 0 also lands here.
     */
    public static PagedResultDTO getPageResult(List<?> collection, Integer offset, Integer limit) {
        if (collection == null) {
            return null;
        } else if (offset != null && offset >= collection.size()) {
            return new PagedResultDTO(Collections.emptyList(), offset, limit, 0, collection.size());
        } else if (offset != null && offset > 0 && limit != null && limit > 0) {
            // Offset and limit are applied only when positive, so zero or negative values mean no
            // paging on that side and are returned as null in the result. For example, with 10
            // items, offset 4 and limit 3 give subList(4, 7) and a count of 3. The page is a
            // serializable copy of the sublist, as it is sent to remote callers.
            List<?> subList = new ArrayList<>(collection.subList(offset, Math.min(collection.size(), offset + limit)));
            return new PagedResultDTO(subList, offset, limit, subList.size(), collection.size());
        } else if (offset != null && offset > 0) {
            // An offset without a usable limit takes the rest of the list. For example, 10 items
            // with offset 4 give items 4 to 9, a count of 6 and a null limit.
            List<?> subList = new ArrayList<>(collection.subList(offset, collection.size()));
            return new PagedResultDTO(subList, offset, null, subList.size(), collection.size());
        } else if (limit != null && limit > 0) {
            // A limit without an offset takes the head, capped at the size. On 10 items, limit 3
            // gives 3 items and limit 20 gives all 10.
            List<?> subList = new ArrayList<>(collection.subList(0, Math.min(limit, collection.size())));
            return new PagedResultDTO(subList, null, limit, subList.size(), collection.size());
        } else {
            // When neither applies, the original list itself is the page, with offset and limit
            // both null.
            return new PagedResultDTO(collection, null, null, collection.size(), collection.size());
        }
    }

    /**
     * Three fixed document and comment ids are served by DocumentUtils and CommentUtils. Any other
     * id is cut to the text after its last slash, or kept whole when it has no slash, and looked
     * up by that name in the given business entity. The result is null when no screen component
     * has that name. screenComponentId must not be null, since substring is called on it.
     */
    public MobilePageComponentDTO getScreenComponentDTO(String screenComponentId, BusinessEntityDescriptor businessEntityDescriptor, DeviceType deviceType) {
        if ("wdp/DocumentEntity/documentEdit".equals(screenComponentId)) {
            return DocumentUtils.getDocumentEditComponent(businessEntityManager);
        } else if ("wdp/DocumentEntity/documentList".equals(screenComponentId)) {
            return DocumentUtils.getDocumentListComponent(businessEntityManager);
        } else if ("wdp/CommentEntity/commentEdit".equals(screenComponentId)) {
            return CommentUtils.getCommentEditComponent(businessEntityManager);
        }
        String componentReferenceName = screenComponentId.substring(screenComponentId.lastIndexOf("/") + 1);
        ScreenComponentEntity screenComponentEntity = screenComponentManager.getScreenComponentByName(componentReferenceName, businessEntityDescriptor);
        if (screenComponentEntity == null) {
            return null;
        } else {
            return componentDTOUtils.convertToDTO(screenComponentEntity, deviceType);
        }
    }
}
