/*
 * Deletes list screen components and, when the current transition is "convertToGridComponent",
 * turns that delete into a list-to-grid conversion. Before the delete, beforeDelete scans every
 * page for placements of this list that carry an implementation id and, unless the warning was
 * already accepted, raises a validation warning naming those pages. doDelete takes a grid copy of
 * the list, deletes the list through the parent delete, saves the grid, then rewrites each page.
 * In each page, list placements become grid placements, and filter targets, event bindings and the
 * master component id are moved to the new id before the page is saved. A placement matches the
 * list by component class and reference name, and its business entity descriptor must share a
 * parent with the list's descriptor.
 */
package hu.pridatra.webdp.ejb.admin.component;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.pagetemplatemanagement.PageTemplateDataManager;
import hu.pridatra.webdp.api.screencomponentmanagement.ScreenComponentManager;
import hu.pridatra.webdp.ejb.businessmethod.BaseDeleteMethod;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.component.GridComponentEntity;
import hu.pridatra.webdp.model.component.ListComponentEntity;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.message.InformationMessage;
import hu.pridatra.webdp.model.page.eventbinding.PageComponentEventBinding;
import hu.pridatra.webdp.model.page.eventbinding.PageComponentEventTarget;
import hu.pridatra.webdp.model.page.eventbinding.PageEventDescriptor;
import hu.pridatra.webdp.model.pagecomponentid.DynamicPageComponentId;
import hu.pridatra.webdp.model.pagecomponentid.PageComponentId;
import hu.pridatra.webdp.model.pagecomponentid.PageComponentIdAndConfig;
import hu.pridatra.webdp.model.pagecomponentid.PageFilterComponentIdAndConfig;
import hu.pridatra.webdp.model.pagecomponentid.PageGridComponentIdAndConfig;
import hu.pridatra.webdp.model.pagecomponentid.PageListComponentIdAndConfig;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.model.visualelement.VisualContainer;
import hu.pridatra.webdp.model.visualelement.VisualElement;
import hu.pridatra.webdp.model.visualelement.VisualPageComponent;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.EntityUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

/**
 * Binds these operations to ListComponentEntity, so this delete is used for lists instead of the
 * generic screen component delete.
 */
@BusinessMethodContainer(
        businessEntityClass = ListComponentEntity.class
)
public class ListComponentBusinessMethod {

    /**
     * Same method key and confirmation settings as the generic delete, but returns the
     * list-specific subclass that handles grid conversion.
     */
    @BusinessMethodDescriptor(
            methodKey = "deleteBusinessEntityMethod",
            type = BusinessMethodType.OPERATION,
            nameUniv = "wdp/15501",
            confirmationRequired = true,
            confirmationMessageUniv = "wdp/areYouSureDelete"
    )
    BaseDeleteMethod<ListComponentEntity> deleteScreenComponent() {
        return new ListComponentBaseDeleteMethod();
    }

    public static class ListComponentBaseDeleteMethod extends ScreenComponentBusinessMethod.ScreenComponentBaseDeleteMethod<ListComponentEntity> {

        /**
         * Looked up once when the instance is built and shared by the warning scan, the grid
         * conversion and the per-page rewrite.
         */
        private final PageTemplateDataManager pageTemplateDataManager = EJBHelper.getInstance().getEjb(PageTemplateDataManager.class);

        @Override
        protected ListComponentEntity beforeDelete(ListComponentEntity entity) {
            // A plain delete skips the scan and goes straight to the parent beforeDelete.
            if (isToGridConversion(entity)) {
                final String warningUnivId = "wdp/listToGridConvImplementationWarn";
                // Once the user has accepted this warning id, the scan is skipped and the
                // conversion proceeds.
                if (!getExecutionContext().isWarningAccepted(warningUnivId)) {
                    final List<PageEntity> pages = pageTemplateDataManager.getAllPageEntities();
                    final List<String> pageIds = Lists.newArrayList();
                    for (final PageEntity page : pages) {
                        final VisualContainer structure = page.getStructure();
                        if (structure != null) {
                            // Matching list placements are reduced to their configs, and only
                            // those with a dynamic id holding a non-null implementation id are
                            // kept; grid configs never get here because the matching predicate
                            // rejects them.
                            final Iterable<PageListComponentIdAndConfig> pageListComponentIdAndConfigs = FluentIterable.from(getPageListComponentIdAndConfigs(structure, entity))
                                    .transform(new Function<VisualPageComponent, PageComponentIdAndConfig>() {
                                        @Override
                                        public PageComponentIdAndConfig apply(VisualPageComponent input) {
                                            return input.getPageComponentIdAndConfig();
                                        }
                                    })
                                    .filter(PageListComponentIdAndConfig.class)
                                    .filter(new Predicate<PageListComponentIdAndConfig>() {
                                        @Override
                                        public boolean apply(PageListComponentIdAndConfig input) {
                                            return (input.getPageComponentId() instanceof DynamicPageComponentId)
                                                    && (((DynamicPageComponentId) input.getPageComponentId()).getImplementationId() != null);
                                        }
                                    });
                            // A page id is added once per page however many placements match, e.g.
                            // page A with two hits and page B with none give ["A"].
                            if (!Iterables.isEmpty(pageListComponentIdAndConfigs)) {
                                pageIds.add(page.getId());
                            }
                        }
                    }
                    if (!pageIds.isEmpty()) {
                        // Page ids are joined with commas, e.g. "A,C", and passed with the warning
                        // id to throwThis, so the delete does not reach super.beforeDelete.
                        new ValidationException(new ValidationResult(warningUnivId, true, new Object[] { Joiner.on(",").join(pageIds) })).throwThis();
                    }
                }
            }
            return super.beforeDelete(entity);
        }

        /**
         * The order matters: the grid copy must be taken before the list is deleted, and the pages
         * can only point to the grid after it is saved.
         */
        protected void doDelete(ListComponentEntity entity) {
            final boolean isGridConversion = isToGridConversion(entity);
            GridComponentEntity grid = null;
            if (isGridConversion) {
                // The copy is marked CREATED so it is saved as a new component rather than keeping
                // the list's state.
                grid = entity.getGridComponentCopy();
                grid.setState(DefaultStateMachine.Status.CREATED.name());
            }
            super.doDelete(entity);
            if (isGridConversion) {
                // The returned entity is not used; the page rewrite below reads the reference name
                // from this local grid object.
                EJBHelper.getInstance().getEjb(ScreenComponentManager.class).saveScreenComponent(grid, getExecutionContext());
                // Despite the variable name, every page is visited, and pages with no matching
                // placement are left unsaved.
                final List<PageEntity> pagesForBusinessEntity = pageTemplateDataManager.getAllPageEntities();
                for (final PageEntity page : pagesForBusinessEntity) {
                    replaceListToGridInPage(entity, page, grid);
                }
                // Added once per conversion, after all pages are processed.
                getExecutionContext().getInformationMessages().add(new InformationMessage("wdp/messageAfterListToGridConversion"));
            }
        }

        /**
         * Rewrites one page in memory and saves it only if at least one placement was converted; a
         * page without a structure is skipped.
         */
        private void replaceListToGridInPage(ListComponentEntity entity, PageEntity page, GridComponentEntity grid) {
            final VisualContainer structure = page.getStructure();
            if (structure == null) {
                return;
            }
            final Iterable<VisualPageComponent> pageComponents = getPageListComponentIdAndConfigs(structure, entity);
            final Map<PageComponentId, PageFilterComponentIdAndConfig> filters = getFilters(structure, entity);
            // Maps each old list id to its new grid id; the same map later redirects event binding
            // sources and targets and the master component id.
            final Map<PageComponentId, PageComponentId> pageComponentIdChanges = Maps.newHashMap();
            for (final VisualPageComponent pageComponent : pageComponents) {
                final PageListComponentIdAndConfig pageListComponentIdAndConfig = (PageListComponentIdAndConfig) pageComponent.getPageComponentIdAndConfig();
                if (pageListComponentIdAndConfig.getPageComponentId() instanceof DynamicPageComponentId) {
                    // The id is copied so the old id stays intact as a lookup key for filters,
                    // bindings and the master id; only the copy gets the grid reference name and
                    // class.
                    final DynamicPageComponentId newPageComponentId = (DynamicPageComponentId) pageListComponentIdAndConfig.getPageComponentId().copy();
                    newPageComponentId.setPageComponentId(grid.getReferenceName());
                    newPageComponentId.setComponentClass(GridComponentEntity.class);
                    final PageGridComponentIdAndConfig pageGridComponentIdAndConfig = new PageGridComponentIdAndConfig(newPageComponentId);
                    // Carries over every listed setting of the list placement so the grid starts
                    // with the same paging, filters, buttons and bindings.
                    pageGridComponentIdAndConfig.setAutoSelected(pageListComponentIdAndConfig.getAutoSelected());
                    pageGridComponentIdAndConfig.setDefaultPageSize(pageListComponentIdAndConfig.getDefaultPageSize());
                    pageGridComponentIdAndConfig.setDefaultUserFilterId(pageListComponentIdAndConfig.getDefaultUserFilterId());
                    pageGridComponentIdAndConfig.setPageButtons(pageListComponentIdAndConfig.getPageButtons());
                    pageGridComponentIdAndConfig.setConfigId(pageListComponentIdAndConfig.getConfigId());
                    pageGridComponentIdAndConfig.setBusinessEntityDescriptorId(pageListComponentIdAndConfig.getBusinessEntityDescriptorId());
                    pageGridComponentIdAndConfig.setRelationFieldDescriptorItemId(pageListComponentIdAndConfig.getRelationFieldDescriptorItemId());
                    pageGridComponentIdAndConfig.setDynamicEntityMappingId(pageListComponentIdAndConfig.getDynamicEntityMappingId());
                    pageGridComponentIdAndConfig.setTransitionsDisabled(pageListComponentIdAndConfig.getTransitionsDisabled());
                    pageGridComponentIdAndConfig.setUserFilterIds(pageListComponentIdAndConfig.getUserFilterIds());
                    // Filters are keyed by the old list id. Every filter whose target list holds
                    // the old id swaps it for the new one.
                    if (filters.containsKey(pageListComponentIdAndConfig.getPageComponentId())) {
                        // The whole structure is walked again because a single filter may target
                        // several components.
                        for (final VisualElement filterElement : structure) {
                            if ((filterElement instanceof VisualPageComponent) && (((VisualPageComponent) filterElement).getPageComponentIdAndConfig() instanceof PageFilterComponentIdAndConfig)) {
                                final List<PageComponentId> filterableIds = ((PageFilterComponentIdAndConfig) ((VisualPageComponent) filterElement).getPageComponentIdAndConfig()).getFilterablePageComponentIds();
                                // The new id is added only where the old one was removed, and it
                                // goes to the end, e.g. [X, L] and [L, X] both become [X, G].
                                if (filterableIds.remove(pageListComponentIdAndConfig.getPageComponentId())) {
                                    filterableIds.add(pageGridComponentIdAndConfig.getPageComponentId());
                                }
                            }
                        }
                    }
                    // Replaces the config in place, so the structure object already holds the grid
                    // when it is serialized below.
                    pageComponent.setPageComponentIdAndConfig(pageGridComponentIdAndConfig);
                    pageComponentIdChanges.put(pageListComponentIdAndConfig.getPageComponentId(), newPageComponentId);
                }
            }
            // Nothing is serialized or saved when no placement on this page was converted.
            if (!pageComponentIdChanges.isEmpty()) {
                // The structure is written back as XML after all changes, since the page keeps it
                // in that form.
                page.setStructureXml(EntityUtils.toXml(structure));
                final PageEventDescriptor eventBindings = page.getEventBindings();
                // Regular and row-change bindings are handled together; a null list counts as
                // empty.
                for (final PageComponentEventBinding pageComponentEventBinding : Iterables.concat(eventBindings.getBindings() != null ? eventBindings.getBindings() : Collections.<PageComponentEventBinding>emptyList(),
                        eventBindings.getRowChangeBindings() != null ? eventBindings.getRowChangeBindings() : Collections.<PageComponentEventBinding>emptyList())) {
                    if (pageComponentIdChanges.containsKey(pageComponentEventBinding.getSourceComponentId())) {
                        pageComponentEventBinding.setSourceComponentId(pageComponentIdChanges.get(pageComponentEventBinding.getSourceComponentId()));
                    }
                    // Only component targets carry an id to redirect; other target kinds are left
                    // unchanged.
                    if (pageComponentEventBinding.getEventTarget() instanceof PageComponentEventTarget) {
                        final PageComponentId targetComponentId = ((PageComponentEventTarget) pageComponentEventBinding.getEventTarget()).getTargetComponentId();
                        if (pageComponentIdChanges.containsKey(targetComponentId)) {
                            ((PageComponentEventTarget) pageComponentEventBinding.getEventTarget()).setTargetComponentId(pageComponentIdChanges.get(targetComponentId));
                        }
                    }
                }
                // Event bindings are serialized again even when no single binding referred to a
                // converted list.
                page.setEventBindingsXml(EntityUtils.toXml(eventBindings));
                final PageComponentId masterPageComponentId = page.getMasterPageComponentId();
                // The master component id changes only if it was one of the converted list ids.
                if (pageComponentIdChanges.containsKey(masterPageComponentId)) {
                    final PageComponentId newMasterComponentId = pageComponentIdChanges.get(masterPageComponentId);
                    page.setMasterPageComponentIdXml(EntityUtils.toXml(newMasterComponentId));
                }
                pageTemplateDataManager.saveEntity(page, getExecutionContext());
            }
        }

        /**
         * False for a null entity; otherwise true only when the running transition is the grid
         * conversion transition.
         */
        protected boolean isToGridConversion(ListComponentEntity entity) {
            return (entity != null) && "convertToGridComponent".equals(getExecutionContext().getTransitionExecutionContext().getTransitionId());
        }

        /**
         * Walks the container as an Iterable, keeps elements that match the predicate and narrows
         * them to VisualPageComponent.
         */
        public static Iterable<VisualPageComponent> getPageListComponentIdAndConfigs(VisualContainer container, final ListComponentEntity listComponentEntity) {
            return FluentIterable.from(container).filter(findVisualComponentByListComponentEntity(listComponentEntity)).filter(VisualPageComponent.class);
        }

        /**
         * Maps each filterable id that points to this list by class and reference name to the
         * filter config that holds it; unlike the placement match, it does not check business
         * entity descriptors.
         */
        public static Map<PageComponentId, PageFilterComponentIdAndConfig> getFilters(VisualContainer container, final ListComponentEntity listComponentEntity) {
            final Map<PageComponentId, PageFilterComponentIdAndConfig> result = new HashMap<>();
            StreamSupport.stream(container.spliterator(), false).forEach(visualElement -> {
                if (!(visualElement instanceof VisualPageComponent) || !(((VisualPageComponent) visualElement).getPageComponentIdAndConfig() instanceof PageFilterComponentIdAndConfig) ) {
                    return;
                }
                final PageFilterComponentIdAndConfig pageFilterComponentIdAndConfig =
                        (PageFilterComponentIdAndConfig)((VisualPageComponent) visualElement).getPageComponentIdAndConfig();
                List<PageComponentId> filterablePageComponentIds = pageFilterComponentIdAndConfig.getFilterablePageComponentIds();
                // Only dynamic ids can refer to a list component, so any other id kind is skipped.
                filterablePageComponentIds.stream().filter(pageComponentId -> {
                    if (!(pageComponentId instanceof DynamicPageComponentId)) {
                        return false;
                    }
                    return Objects.equal(((DynamicPageComponentId) pageComponentId).getComponentClass(), listComponentEntity.getClass())
                            && Objects.equal(((DynamicPageComponentId) pageComponentId).getPageComponentId(), listComponentEntity.getReferenceName());
                }).forEach(pageComponentId -> {
                    // When two filters target the same id, the one met later in the walk replaces
                    // the earlier one in the map.
                    PageFilterComponentIdAndConfig config = result.put(pageComponentId, pageFilterComponentIdAndConfig);
                });

            });
            return result;
        }

        /**
         * The BusinessEntityManager is fetched once when the predicate is built and reused for
         * each element tested.
         */
        private static Predicate<VisualElement> findVisualComponentByListComponentEntity(final ListComponentEntity listComponentEntity) {
            final BusinessEntityManager bem = (BusinessEntityManager) EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
            return new Predicate<VisualElement>() {
                @Override
                public boolean apply(VisualElement vel) {
                    if ((vel instanceof VisualPageComponent) && (((VisualPageComponent) vel).getPageComponentIdAndConfig() instanceof PageListComponentIdAndConfig)) {
                        final PageListComponentIdAndConfig pageListComponentIdAndConfig = (PageListComponentIdAndConfig) ((VisualPageComponent) vel).getPageComponentIdAndConfig();
                        // Grid configs are also list configs, so they are rejected here; a grid
                        // placement is never converted again.
                        if (pageListComponentIdAndConfig instanceof PageGridComponentIdAndConfig) {
                            return false;
                        }
                        final PageComponentId pageComponentId = pageListComponentIdAndConfig.getPageComponentId();
                        // A descriptor id that resolves to no descriptor makes the placement fail
                        // the match.
                        BusinessEntityDescriptor businessEntityDescriptor = bem.getBusinessEntityById(pageListComponentIdAndConfig.getBusinessEntityDescriptorId());
                        // All conditions must hold: a dynamic id, a known descriptor sharing a
                        // parent with the list's descriptor, and the same component class and
                        // reference name.
                        if ((pageComponentId instanceof DynamicPageComponentId)
                                && businessEntityDescriptor != null
                                && bem.hasCommonParent(businessEntityDescriptor, listComponentEntity.getBusinessEntityDescriptor())
                                && Objects.equal(((DynamicPageComponentId) pageComponentId).getComponentClass(), listComponentEntity.getClass())
                                && Objects.equal(((DynamicPageComponentId) pageComponentId).getPageComponentId(), listComponentEntity.getReferenceName())) {
                            return true;
                        }
                    }
                    return false;
                }
            };
        }
    }

}
