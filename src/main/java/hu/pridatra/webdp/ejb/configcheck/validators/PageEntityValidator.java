/*
 * Checks a dynamic page configuration with two steps added to the inherited ones. The first
 * requires desktop structure XML. The second applies when the mobile layout holds no components,
 * and tests whether the desktop layout can be shown on mobile instead. To do this it walks the
 * page's visual tree with PageElementsVisitor, which collects dynamic components by screen
 * component type, static components, and containers keyed by their simple class name; each
 * container remembers its parent and its own direct components. Static or mobile-unsupported
 * components give an error; otherwise the collected shape is matched against the layouts allowed
 * for the page type, and a warning is returned when none fits.
 */
package hu.pridatra.webdp.ejb.configcheck.validators;

import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.mobile.MobileApiManager;
import hu.pridatra.webdp.ejb.configcheck.ConfigValidator;
import hu.pridatra.webdp.ejb.configcheck.Severity;
import hu.pridatra.webdp.ejb.configcheck.ValidationConfig;
import hu.pridatra.webdp.ejb.configcheck.ValidationContext;
import hu.pridatra.webdp.ejb.configcheck.ValidationMessage;
import hu.pridatra.webdp.ejb.configcheck.ValidationStep;
import hu.pridatra.webdp.ejb.configcheck.ValidationType;
import hu.pridatra.webdp.ejb.configcheck.ValidationUtils;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.ScreenComponentType;
import hu.pridatra.webdp.model.component.ChartComponentEntity;
import hu.pridatra.webdp.model.component.CustomComponentEntity;
import hu.pridatra.webdp.model.component.EditComponentEntity;
import hu.pridatra.webdp.model.component.FilterComponentEntity;
import hu.pridatra.webdp.model.component.GridComponentEntity;
import hu.pridatra.webdp.model.component.HighlighterComponentEntity;
import hu.pridatra.webdp.model.component.ListComponentEntity;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.component.ScreenComponentEntity;
import hu.pridatra.webdp.model.component.cardlist.CardListComponentEntity;
import hu.pridatra.webdp.model.component.kanban.KanbanComponentEntity;
import hu.pridatra.webdp.model.component.pivot.PivotComponentEntity;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetComponentEntity;
import hu.pridatra.webdp.model.component.summarizedvalueviewer.SummarizedValueViewerComponentEntity;
import hu.pridatra.webdp.model.pagecomponentid.DynamicPageComponentId;
import hu.pridatra.webdp.model.pagecomponentid.PageComponentId;
import hu.pridatra.webdp.model.pagecomponentid.StaticPageComponentId;
import hu.pridatra.webdp.model.visualelement.VisualContainer;
import hu.pridatra.webdp.model.visualelement.VisualElement;
import hu.pridatra.webdp.model.visualelement.VisualPageComponent;
import hu.pridatra.webdp.util.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Dynamic page config validator
 *
 */
public class PageEntityValidator extends ConfigValidator<PageEntity> {

    public PageEntityValidator(ValidationConfig validationConfig) {
        super(validationConfig);
    }

    /**
     * Adds this validator's two steps to the list the base class returns, so they run in this
     * order after any inherited steps.
     */
    @Override
    public List<ValidationStep<PageEntity>> getValidationSteps() {
        //register own steps
        List<ValidationStep<PageEntity>> validationSteps = super.getValidationSteps();
        validationSteps.add(CHECK_CONFIG_EXISTS);
        validationSteps.add(CHECK_MOBILE_CONFIG);
        return validationSteps;
    }

    /**
     * Instance field initialisers run after the super constructor, so getValidationConfig() is
     * called only after ConfigValidator has received the config; the step returns null when the
     * check passes.
     */
    private ValidationStep<PageEntity> CHECK_CONFIG_EXISTS = new ValidationStep<PageEntity>("CHECK_CONFIG_EXISTS", getValidationConfig()) {
        @Override
        public ValidationMessage execute(PageEntity e, ValidationContext context) {
            // Empty structure XML means the page has no desktop layout at all, reported as an
            // ERROR of type OWN with a link to the page's view.
            if (StringUtils.isEmpty(e.getStructureXml()))    {
                return new ValidationMessage(ValidationType.OWN, Severity.ERROR, "wdp/configCheckValidationNotConfigured",
                        ValidationUtils.generateViewLink((AuditedEntity) e), null);
            }
            return null;
        }
    };

    /**
     * Returns at most one message. It gives an ERROR when the desktop layout cannot appear on
     * mobile at all, a WARNING when it fits none of the accepted mobile layouts, and null
     * otherwise, including whenever the mobile structure already has components.
     */
    private ValidationStep<PageEntity> CHECK_MOBILE_CONFIG = new ValidationStep<PageEntity>("CHECK_MOBILE_CONFIG", getValidationConfig()) {
        @Override
        public ValidationMessage execute(PageEntity e, ValidationContext context) {
            // Runs only when a mobile structure object exists and desktop XML is present; without
            // desktop XML there is nothing to fall back to, and CHECK_CONFIG_EXISTS already
            // reports that case.
            if (e.getMobileStructure() != null && StringUtils.isNotEmpty(e.getStructureXml())) {
                // When the mobile structure is empty, check whether the desktop structure is usable on mobile
                PageElementsVisitor mobilePageElementsVisitor = new PageElementsVisitor();
                // Passing true makes the visitor walk getMobileStructure() instead of the desktop
                // structure.
                mobilePageElementsVisitor.visit(e, true);
                ListMultimap<String, PageElementsVisitor.VisualContainerInfo> mobileContainers = mobilePageElementsVisitor.getContainers();
                ListMultimap<ScreenComponentType, VisualPageComponent> mobileDynamicPageComponents = mobilePageElementsVisitor.getPageComponents();
                PageElementsVisitor.VisualContainerInfo mobileContainerInfo = null;
                if (!mobileContainers.values().isEmpty()) {
                    // The value is only read when there is exactly one container, so taking any
                    // single value is enough.
                    mobileContainerInfo = mobileContainers.values().iterator().next();
                }
                // Counts as empty when the tree holds just the root container and no dynamic
                // components; static components are not counted here. Short-circuit evaluation
                // keeps mobileContainerInfo from being dereferenced while it is still null.
                boolean mobileStructureIsEmpty = mobileContainers.values().size() == 1
                        && mobileContainerInfo.isDndRootContainer() && mobileDynamicPageComponents.isEmpty();
                if (mobileStructureIsEmpty) {
                    PageElementsVisitor pageElementsVisitor = new PageElementsVisitor();
                    // A separate visitor keeps the mobile results intact, because visit clears and
                    // refills the same collections that the getters hand out.
                    pageElementsVisitor.visit(e, false);
                    ListMultimap<String, PageElementsVisitor.VisualContainerInfo> containers = pageElementsVisitor.getContainers();

                    ListMultimap<ScreenComponentType, VisualPageComponent> dynamicPageComponents = pageElementsVisitor.getPageComponents();
                    Set<ScreenComponentType> screenComponentTypes = dynamicPageComponents.keySet();
                    ScreenComponentType screenComponentType = null;
                    if (!screenComponentTypes.isEmpty()) {
                        // screenComponentType is only compared where the set has exactly one type,
                        // so taking the first element picks that type.
                        screenComponentType = screenComponentTypes.iterator().next();
                    }
                    PageElementsVisitor.VisualContainerInfo containerInfo = null;
                    if (!containers.values().isEmpty()) {
                        containerInfo = containers.values().iterator().next();
                    }

                    // Collects each distinct desktop component type that is missing from the
                    // mobile API's supported set.
                    List<ScreenComponentType> unsupportedComponentTypes = Lists.newArrayList(
                            Iterables.filter(dynamicPageComponents.keySet(), new Predicate<ScreenComponentType>() {
                                @Override
                                public boolean apply(ScreenComponentType input) {
                                    return !MobileApiManager.SUPPORTED_SCREEN_COMPONENT_TYPES.contains(input);
                                }
                            }));

                    // Any static component or unsupported dynamic type makes the desktop layout
                    // unusable on mobile, so this is an ERROR rather than the WARNING used below
                    // for layouts that merely fit no accepted shape.
                    if (!pageElementsVisitor.getStaticPageComponents().isEmpty() || !unsupportedComponentTypes.isEmpty()) {
                        return new ValidationMessage(ValidationType.MOBILE, Severity.ERROR,
                                "wdp/configCheckValidationPageErrorOnMobile",
                                ValidationUtils.generateViewLink((AuditedEntity) e), null);
                    }

                    // Each case sets isValid only for the shapes it accepts; a page type not
                    // handled by the switch leaves it false and yields the warning.
                    boolean isValid = false;
                    switch (e.getPageType()) {
                        // A LIST page must be a single root container holding exactly one LIST or
                        // one GRID component, or exactly one FILTER plus exactly one LIST or GRID.
                        // For example, one FILTER with two GRIDs fails: there are two types, but
                        // GRID has two elements.
                        case LIST:
                            if (containers.values().size() == 1 && containerInfo.isDndRootContainer()) {
                                isValid = true;
                            }
                            if (isValid) {
                                isValid = false;
                                // isValid is reset here, so the container test above only gates
                                // this component test.
                                if (screenComponentTypes.size() == 1 && (ScreenComponentType.LIST == screenComponentType
                                        || ScreenComponentType.GRID == screenComponentType)
                                        && dynamicPageComponents.get(screenComponentType).size() == 1) {
                                    isValid = true;
                                } else if (screenComponentTypes.size() == 2 &&
                                        hasOneElement(dynamicPageComponents, ScreenComponentType.FILTER) && (
                                        hasOneElement(dynamicPageComponents, ScreenComponentType.LIST) ||
                                                hasOneElement(dynamicPageComponents, ScreenComponentType.GRID))) {
                                    isValid = true;
                                }
                            }
                            break;
                        // EDIT and MOBILE_CUSTOM pages share rules. Either a single root container
                        // holds one EDIT component and nothing else, or a tab sheet sits directly
                        // under the root and each of its tabs holds an allowed combination.
                        case EDIT:
                        case MOBILE_CUSTOM:
                            // Read up front for both branches; the first tab's components are
                            // compared against this id.
                            String pageDescriptorId = e.getBusinessEntityDescriptor().getId();
                            if (containers.values().size() == 1 && containerInfo.isDndRootContainer() &&
                                    screenComponentTypes.size() == 1
                                    && hasOneElement(dynamicPageComponents, ScreenComponentType.EDIT)) {
                                isValid = true;
                            } else if (containers.values().size() > 1 && containers.get("WebdpDDTabSheet").size() == 1
                                    && containers.get("WebdpDDTabSheet").get(0).isParentDndRootContainer()
                                    && !screenComponentTypes.contains(ScreenComponentType.CHART)) {
                                // Assumed valid until a tab fails, so if no container sits
                                // directly inside a tab sheet the loop never clears it. A CHART
                                // anywhere on the page rules out this branch entirely.
                                isValid = true;
                                boolean firstTabSheet = true;
                                // Every container is visited, but only those whose parent is a tab
                                // sheet, that is the tabs, are checked; the loop stops at the
                                // first failing tab.
                                for (PageElementsVisitor.VisualContainerInfo visualContainerInfo : containers.values()) {
                                    ListMultimap<ScreenComponentType, VisualPageComponent> containerPageComponents =
                                            visualContainerInfo.getPageComponents();
                                    Set<ScreenComponentType> containerScreenComponents = containerPageComponents.keySet();

                                    // TAB_SHEET_CONTAINER_NAME holds the same text as the key
                                    // looked up above, so this selects the tab containers.
                                    if (PageElementsVisitor.VisualContainerInfo.TAB_SHEET_CONTAINER_NAME.equals(visualContainerInfo.getParentType())) {
                                        isValid = false;
                                        // A tab passes with exactly one component of a single type
                                        // among EDIT, LIST, GRID and CUSTOM, or with exactly one
                                        // FILTER plus exactly one LIST or GRID. Only the tab's
                                        // direct components count, because the visitor records
                                        // each component on its immediate container alone.
                                        if (containerScreenComponents.size() == 1 &&
                                                (
                                                        hasOneElement(containerPageComponents, ScreenComponentType.EDIT) ||
                                                                hasOneElement(containerPageComponents, ScreenComponentType.LIST) ||
                                                                hasOneElement(containerPageComponents, ScreenComponentType.GRID) ||
                                                                hasOneElement(containerPageComponents, ScreenComponentType.CUSTOM))) {
                                            // Only the first tab met in iteration must use the
                                            // page's own business entity; later tabs may use any.
                                            if (firstTabSheet) {
                                                // The single type holds exactly one component, so
                                                // get(0) is that component.
                                                String componentDescriptorId =containerPageComponents.
                                                        get(containerScreenComponents.iterator().next()).get(0).getPageComponentIdAndConfig()
                                                        .getBusinessEntityDescriptorId();
                                                if (pageDescriptorId.equals(componentDescriptorId)) {
                                                    isValid = true;
                                                }
                                            } else {
                                                isValid = true;
                                            }
                                        } else if (containerScreenComponents.size() == 2 &&
                                                hasOneElement(containerPageComponents, ScreenComponentType.FILTER) && (
                                                hasOneElement(containerPageComponents, ScreenComponentType.LIST) ||
                                                        hasOneElement(containerPageComponents, ScreenComponentType.GRID))) {
                                            if (firstTabSheet) {
                                                // each of the two component types holds exactly one component
                                                Iterator<ScreenComponentType> typeIterator = containerScreenComponents.iterator();
                                                // Both ids must equal the page's. For example, a
                                                // FILTER and a GRID on the page's descriptor pass,
                                                // while a GRID on another descriptor fails the first
                                                // tab.
                                                String componentDescriptorId1 = containerPageComponents
                                                        .get(typeIterator.next()).get(0)
                                                        .getPageComponentIdAndConfig()
                                                        .getBusinessEntityDescriptorId();
                                                String componentDescriptorId2 = containerPageComponents
                                                        .get(typeIterator.next()).get(0)
                                                        .getPageComponentIdAndConfig()
                                                        .getBusinessEntityDescriptorId();

                                                if (pageDescriptorId.equals(componentDescriptorId1) &&
                                                        pageDescriptorId.equals(componentDescriptorId2)) {
                                                    isValid = true;
                                                }
                                            } else {
                                                isValid = true;
                                            }
                                        }
                                        // Cleared after the first tab whether it passed or not, so
                                        // only that tab faces the descriptor check.
                                        firstTabSheet = false;
                                        if (!isValid) {
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        case CUSTOM:
                            // A CUSTOM page may hold only CHART and FILTER components, with at
                            // most one FILTER. Three charts with one filter pass, a chart with two
                            // filters fails, and a page with no dynamic components also passes
                            // because the loop never clears the flag.
                            boolean hasOnlyChartOrFilterComponents = true;
                            for (ScreenComponentType componentType : screenComponentTypes) {
                                if (!(ScreenComponentType.CHART == componentType
                                        || ScreenComponentType.FILTER == componentType)) {
                                    hasOnlyChartOrFilterComponents = false;
                                    break;
                                }
                            }
                            if (hasOnlyChartOrFilterComponents &&
                                    (!dynamicPageComponents.containsKey(ScreenComponentType.FILTER)
                                            || hasOneElement(dynamicPageComponents, ScreenComponentType.FILTER))) {
                                isValid = true;
                            }
                            break;
                    }
                    // A layout that fits no accepted shape is only a WARNING, since the check
                    // above has already shown that it contains nothing the mobile API rejects.
                    if (!isValid) {
                        return new ValidationMessage(ValidationType.MOBILE, Severity.WARNING,
                                "wdp/configCheckValidationPageWarningOnMobile",
                                ValidationUtils.generateViewLink((AuditedEntity) e), null);
                    }
                }
            }
            return null;
        }

        // True only when the type maps to exactly one component. A null map or an absent type
        // gives false, so zero elements and two or more elements are treated alike.
        private boolean hasOneElement(ListMultimap<ScreenComponentType, VisualPageComponent> dynamicPageComponents,
                                      ScreenComponentType screenComponentType) {
            if (dynamicPageComponents != null) {
                return dynamicPageComponents.containsKey(screenComponentType) &&
                        dynamicPageComponents.get(screenComponentType).size() == 1;
            }
            return false;
        }
    };

    /**
     * Walks a visual element tree depth first and collects what it contains. Each call to
     * visit(PageEntity, boolean) replaces the previous results, and the getters return the live
     * collections themselves.
     */
    private static class PageElementsVisitor {
        /**
         * All dynamic components on the page by type, across every container.
         */
        private final ListMultimap<ScreenComponentType, VisualPageComponent> pageComponents = ArrayListMultimap.create();
        /**
         * Containers keyed by simple class name; one key can hold several containers, in the order
         * they were visited.
         */
        private final ListMultimap<String, VisualContainerInfo> containers = ArrayListMultimap.create();
        /**
         * Components with a static id, which the mobile check treats as an error.
         */
        private final List<VisualPageComponent> staticPageComponents = Lists.newArrayList();

        /**
         * A null page leaves all three collections empty.
         */
        public void visit(PageEntity page, boolean mobile) {
            pageComponents.clear();
            containers.clear();
            staticPageComponents.clear();
            if (page != null) {
                // The root element gets no parent info, which is what makes it count as the DnD
                // root container.
                visit(mobile ? page.getMobileStructure() : page.getStructure(), null);
            }
        }

        /**
         * Null elements inside containers are skipped, and elements that are neither containers
         * nor page components are ignored.
         */
        private void visit(VisualElement element, VisualContainerInfo visualContainerInfo) {
            if (element instanceof VisualContainer) {
                VisualContainer container = (VisualContainer) element;
                VisualContainerInfo containerInfo = new VisualContainerInfo(container, visualContainerInfo);
                // The info is created before the children are visited, so each nested element
                // receives it as its parent.
                containers.put(containerInfo.getType(), containerInfo);
                if (container.getContent() != null) {
                    for (VisualElement ve : container.getContent()) {
                        if (ve != null) {
                            visit(ve, containerInfo);
                        }
                    }
                }
            } else if (element instanceof VisualPageComponent) {
                VisualPageComponent pageComponent = (VisualPageComponent) element;
                // Components are sorted by id kind: dynamic ids are counted by screen component
                // type, static ids go to their own list, and any other id kind is dropped.
                PageComponentId pageComponentId = pageComponent.getPageComponentIdAndConfig().getPageComponentId();
                if (pageComponentId instanceof DynamicPageComponentId) {
                    ScreenComponentType componentType = getComponentType((DynamicPageComponentId) pageComponentId);
                    pageComponents.put(componentType, pageComponent);
                    // Recorded only on the immediate container, not on its ancestors; a component
                    // with no enclosing container is counted only page-wide.
                    if (visualContainerInfo != null) {
                        visualContainerInfo.getPageComponents().put(componentType, pageComponent);
                    }
                } else if (pageComponentId instanceof StaticPageComponentId) {
                    staticPageComponents.add(pageComponent);
                }
            }
        }

        public ListMultimap<ScreenComponentType, VisualPageComponent> getPageComponents() {
            return pageComponents;
        }

        public ListMultimap<String, VisualContainerInfo> getContainers() {
            return containers;
        }

        public List<VisualPageComponent> getStaticPageComponents() {
            return staticPageComponents;
        }

        /**
         * Checks run in this order with isAssignableFrom, so subclasses map to their listed base
         * type and the first matching entry wins.
         */
        private ScreenComponentType getComponentType(DynamicPageComponentId pageComponentId) {
            Class<? extends ScreenComponentEntity> componentClass = pageComponentId.getComponentClass();
            if (ChartComponentEntity.class.isAssignableFrom(componentClass)) {
                return ScreenComponentType.CHART;
            } else if (FilterComponentEntity.class.isAssignableFrom(componentClass)) {
                return ScreenComponentType.FILTER;
            } else if (ListComponentEntity.class.isAssignableFrom(componentClass)) {
                return ScreenComponentType.LIST;
            } else if (CustomComponentEntity.class.isAssignableFrom(componentClass)) {
                return ScreenComponentType.CUSTOM;
            } else if (HighlighterComponentEntity.class.isAssignableFrom(componentClass)) {
                return ScreenComponentType.HIGHLIGHTER;
            } else if (EditComponentEntity.class.isAssignableFrom(componentClass)) {
                return ScreenComponentType.EDIT;
            } else if (GridComponentEntity.class.isAssignableFrom(componentClass)) {
                return ScreenComponentType.GRID;
            } else if (PivotComponentEntity.class.isAssignableFrom(componentClass)) {
                return ScreenComponentType.PIVOT;
            } else if (KanbanComponentEntity.class.isAssignableFrom(componentClass)) {
                return ScreenComponentType.KANBAN;
            } else if (SummarizedValueViewerComponentEntity.class.isAssignableFrom(componentClass)) {
                return ScreenComponentType.SUMMARIZED_VALUE_VIEWER;
            } else if (SpreadsheetComponentEntity.class.isAssignableFrom(componentClass)) {
                return ScreenComponentType.SPREADSHEET;
            } else if (CardListComponentEntity.class.isAssignableFrom(componentClass)) {
                return ScreenComponentType.CARD_LIST;
            }
            // A class matching none of the listed types yields null, which then becomes the key in
            // the multimaps.
            return null;
        }

        /**
         * Pairs a container with the info of the container it sits in, forming a parent chain up
         * to the root, and collects the dynamic components placed directly in it.
         */
        private class VisualContainerInfo {
            /**
             * Compared against getParentType() to recognise tabs, that is containers placed
             * directly inside a tab sheet.
             */
            public static final String TAB_SHEET_CONTAINER_NAME = "WebdpDDTabSheet";
            private VisualContainer container;
            private VisualContainerInfo parentContainerInfo;
            private final ListMultimap<ScreenComponentType, VisualPageComponent> pageComponents = ArrayListMultimap.create();

            public VisualContainerInfo(VisualContainer container, VisualContainerInfo parentContainerInfo) {
                this.container = container;
                this.parentContainerInfo = parentContainerInfo;
            }

            public VisualContainer getContainer() {
                return container;
            }

            public void setContainer(VisualContainer container) {
                this.container = container;
            }

            public VisualContainerInfo getParentContainerInfo() {
                return parentContainerInfo;
            }

            public void setParentContainerInfo(VisualContainerInfo parentContainerInfo) {
                this.parentContainerInfo = parentContainerInfo;
            }

            public ListMultimap<ScreenComponentType, VisualPageComponent> getPageComponents() {
                return pageComponents;
            }

            public String getType() {
                // A null container or a null class name gives a null type.
                return container != null ? getType(container.getClazz()) : null;
            }

            public String getParentType() {
                return parentContainerInfo != null ? parentContainerInfo.getType() : null;
            }

            /**
             * Only the root of the walked tree is created without a parent.
             */
            private boolean isDndRootContainer() {
                return parentContainerInfo == null;
            }

            /**
             * True for containers placed directly in the root; used to require the tab sheet to
             * sit at the top level.
             */
            private boolean isParentDndRootContainer() {
                return parentContainerInfo != null && parentContainerInfo.isDndRootContainer();
            }

            /**
             * Keeps the part after the last dot, so "a.b.WebdpDDTabSheet" gives "WebdpDDTabSheet".
             * With no dot, lastIndexOf returns -1 and the whole name is kept.
             */
            private String getType(String className) {
                return className != null ? className.substring(className.lastIndexOf(".") + 1) : null;
            }
        }
    }
}
