/*
 * Converts screen component entities into the DTOs sent to the mobile client. convertToDTO
 * dispatches on the component type to the edit, list/grid, filter, chart or comment converter.
 * Edit and filter components walk their visual container tree recursively through
 * convertToContainer, which picks each container type with getContainerType and converts each
 * field with convertVisualField. Field paths are resolved against the BusinessEntityManager given
 * to the constructor. Chart components are read from their structure XML and mapped enum by enum,
 * and list and grid columns get their captions overridden from the list configuration XML.
 */
package hu.pridatra.webdp.ejb.mobile;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.mobile.api.model.page.CaptionContainer;
import hu.pridatra.webdp.mobile.api.model.page.Container;
import hu.pridatra.webdp.mobile.api.model.page.EditComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.FieldDTO;
import hu.pridatra.webdp.mobile.api.model.page.FilterComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.FormContainer;
import hu.pridatra.webdp.mobile.api.model.page.HorizontalContainer;
import hu.pridatra.webdp.mobile.api.model.page.ListComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.MobilePageComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.VerticalContainer;
import hu.pridatra.webdp.mobile.api.model.page.chart.ChartComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.chart.DoubleRateChartComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.chart.GroupedTimeChartComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.chart.RateChartComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.chart.TimeChartComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileChartDynamicFilterType;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileChartGroupingFunction;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileChartStackType;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileChartTimeRange;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileChartTimeUnit;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileChartZoomType;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileDoubleRateChartType;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileGroupedTimeChartBaseAxisData;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileGroupedTimeChartType;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileRateChartType;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileTimeChartType;
import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.GridComponentSettingsItem;
import hu.pridatra.webdp.model.businessentity.field.ListComponentSettingsItem;
import hu.pridatra.webdp.model.chart.AbstractChartModel;
import hu.pridatra.webdp.model.chart.DoubleRateChartModel;
import hu.pridatra.webdp.model.chart.GroupedTimeChartModel;
import hu.pridatra.webdp.model.chart.RateChartModel;
import hu.pridatra.webdp.model.chart.TimeChartModel;
import hu.pridatra.webdp.model.component.ChartComponentEntity;
import hu.pridatra.webdp.model.component.CustomComponentEntity;
import hu.pridatra.webdp.model.component.DocumentSettings;
import hu.pridatra.webdp.model.component.EditComponentEntity;
import hu.pridatra.webdp.model.component.EditComponentSettings;
import hu.pridatra.webdp.model.component.FilterComponentEntity;
import hu.pridatra.webdp.model.component.GridComponentEntity;
import hu.pridatra.webdp.model.component.ListComponentEntity;
import hu.pridatra.webdp.model.component.ScreenComponentEntity;
import hu.pridatra.webdp.model.page.DeviceType;
import hu.pridatra.webdp.model.pagecomponentid.PageChartComponentIdAndConfig;
import hu.pridatra.webdp.model.pagecomponentid.PageEditComponentIdAndConfig;
import hu.pridatra.webdp.model.pagecomponentid.PageFilterComponentIdAndConfig;
import hu.pridatra.webdp.model.pagecomponentid.PageGridComponentIdAndConfig;
import hu.pridatra.webdp.model.pagecomponentid.PageListComponentIdAndConfig;
import hu.pridatra.webdp.model.pagecomponentid.StaticPageComponentId;
import hu.pridatra.webdp.model.visualelement.VisualContainer;
import hu.pridatra.webdp.model.visualelement.VisualElement;
import hu.pridatra.webdp.model.visualelement.VisualPageComponent;
import hu.pridatra.webdp.model.visualelement.field.VisualCommentField;
import hu.pridatra.webdp.model.visualelement.field.VisualDocumentField;
import hu.pridatra.webdp.model.visualelement.field.VisualField;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.EntityUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Its only state is the manager, so one instance can serve many conversions; the static helpers
 * need no instance at all.
 */
public class ComponentDTOUtils {


    /**
     * Used by convertVisualField to resolve field paths to descriptor items, and passed to the
     * comment converter; set once in the constructor.
     */
    private BusinessEntityManager businessEntityManager;

    public ComponentDTOUtils(BusinessEntityManager businessEntityManager) {
        // Checks for null at construction, because every field conversion other than document and
        // comment fields looks its path up through this manager.
        Assert.notNull(businessEntityManager, "businessEntityManager must be not null");
        this.businessEntityManager = businessEntityManager;
    }

    /**
     * Casts the component to the entity class that matches its type, so the type must agree with
     * the runtime class or a ClassCastException follows. The result can be null, so callers must
     * check it: edit, list and grid components without structure, charts without structure XML,
     * and custom components other than the comment component all give null.
     */
    public MobilePageComponentDTO convertToDTO(ScreenComponentEntity component, DeviceType deviceType) {
        MobilePageComponentDTO componentDTO;
        switch (component.getType()) {
            case EDIT:
                componentDTO = convertToEditComponent((EditComponentEntity) component, deviceType);
                break;
            // LIST and GRID share one converter, which tells the two entity classes apart with
            // instanceof.
            case LIST:
                componentDTO = convertToListComponent(component);
                break;
            case FILTER:
                componentDTO = convertToFilterComponent((FilterComponentEntity) component, deviceType);
                break;
            case CHART:
                componentDTO = convertToChartComponent((ChartComponentEntity) component);
                break;
            case GRID:
                componentDTO = convertToListComponent(component);
                break;
            case CUSTOM:
                // Only the custom type commentPageComponent is converted; any other custom
                // component gives null rather than an exception.
                if ("commentPageComponent".equals(component.getCustomType())) {
                    componentDTO = CommentUtils.convertToCommentListComponent((CustomComponentEntity) component, businessEntityManager);
                } else {
                    componentDTO = null;
                }
                break;
            // Reached only for a type with no case above; the message names that type.
            default:
                throw new IllegalStateException("Invalid component type:" + component.getType().toString());
        }
        return componentDTO;
    }


    /**
     * Binds the main descriptor so that FluentIterable.transform can convert list columns. It runs
     * in list mode, which adds the sortable and filterable flags and passes no component id. Paths
     * that do not resolve produce null, and callers filter these out.
     */
    private Function<VisualField, FieldDTO> listFieldConverter(final BusinessEntityDescriptor mainDescriptor) {
        return new Function<VisualField, FieldDTO>() {
            @Override
            public FieldDTO apply(VisualField field) {
                return convertVisualField(mainDescriptor, field, true, null);
            }
        };
    }

    /**
     * Unlike edit and list conversion, a filter without structure still gives a DTO, just with no
     * filter fields set.
     */
    private FilterComponentDTO convertToFilterComponent(FilterComponentEntity filterComponentEntity, DeviceType deviceType) {
        FilterComponentDTO filterDTO = new FilterComponentDTO();
        filterDTO.setDisplayNameUniv(filterComponentEntity.getDisplayNameUniv());
        filterDTO.setDisplayTitle(filterComponentEntity.getDisplayTitle());
        filterDTO.setId(filterComponentEntity.getId());
        filterDTO.setReferenceName(filterComponentEntity.getReferenceName());
        filterDTO.setBusinessEntityDescriptorId(filterComponentEntity.getBusinessEntityDescriptor().getId());
        // The structure is built into a container tree, seeded with container. plus the reference
        // name as the first parent name, and then flattened. As a result, only fields that sit
        // inside form containers end up in the filter list.
        if (filterComponentEntity.getStructure() != null) {
            filterDTO.setFilterFields(getFieldsFromContainer(convertToContainer(filterComponentEntity.getBusinessEntityDescriptor(), (VisualContainer) filterComponentEntity.getStructure(), filterComponentEntity, Lists.newArrayList("container." + filterComponentEntity.getReferenceName()), deviceType)));
        }
        return filterDTO;
    }

    /**
     * Replaces each column's caption id with the display name from the component's list
     * configuration XML. The XML is cast to a list of settings items; empty XML or a null result
     * leaves the fields unchanged. Each item updates the first field whose name equals the item's
     * field name, and items with no matching field are skipped.
     */
    private static void convertListComponentSettingsItem(ScreenComponentEntity listComponentEntity, final ListComponentDTO listComponent) {
        if (listComponentEntity instanceof ListComponentEntity) {
            String listConfigXML = ((ListComponentEntity) listComponentEntity).getListConfigXML();
            if (StringUtils.isNotEmpty(listConfigXML)) {
                List<ListComponentSettingsItem> settingsItems = (List<ListComponentSettingsItem>) EntityUtils.fromXml(listConfigXML);
                if (settingsItems != null) {
                    for (final ListComponentSettingsItem settingsItem : settingsItems) {
                        // A linear scan for each item. If a field name appears twice among the
                        // columns, only the first of them is updated.
                        Optional<FieldDTO> optional = FluentIterable.from(listComponent.getFields())
                                .firstMatch(new Predicate<FieldDTO>() {
                                    @Override
                                    public boolean apply(FieldDTO input) {
                                        return input.getFieldName().equals(settingsItem.getFieldName());
                                    }
                                });
                        if (optional.isPresent()) {
                            optional.get().setUnivId(settingsItem.getDisplayNameUniv());
                        }
                    }
                }
            }

        } else if (listComponentEntity instanceof GridComponentEntity) {
            String listConfigXML = ((GridComponentEntity) listComponentEntity).getListConfigXML();
            if (StringUtils.isNotEmpty(listConfigXML)) {
                List<GridComponentSettingsItem> settingsItems = (List<GridComponentSettingsItem>) EntityUtils.fromXml(listConfigXML);
                if (settingsItems != null) {
                    for (final GridComponentSettingsItem settingsItem : settingsItems) {
                        Optional<FieldDTO> optional = FluentIterable.from(listComponent.getFields())
                                .firstMatch(new Predicate<FieldDTO>() {
                                    @Override
                                    public boolean apply(FieldDTO input) {
                                        return input.getFieldName().equals(settingsItem.getFieldName());
                                    }
                                });
                        if (optional.isPresent()) {
                            optional.get().setUnivId(settingsItem.getDisplayNameUniv());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null for a list or grid without structure before anything is built. The columns are
     * the structure's visual fields converted in list mode. Fields whose paths do not resolve are
     * removed by the notNull filter, so there can be fewer columns than structure entries. The
     * primary filter is passed on only as its id.
     */
    private ListComponentDTO convertToListComponent(ScreenComponentEntity listComponentEntity) {
        if (listComponentEntity instanceof ListComponentEntity && ((ListComponentEntity) listComponentEntity).getStructure() == null) {
            return null;
        } else if (listComponentEntity instanceof GridComponentEntity && ((GridComponentEntity) listComponentEntity).getStructure() == null) {
            return null;
        }
        ListComponentDTO listComponent = new ListComponentDTO();
        listComponent.setId(listComponentEntity.getId());
        listComponent.setReferenceName(listComponentEntity.getReferenceName());
        listComponent.setDisplayNameUniv(listComponentEntity.getDisplayNameUniv());
        listComponent.setDisplayTitle(listComponentEntity.getDisplayTitle());
        listComponent.setBusinessEntityDescriptorId(listComponentEntity.getBusinessEntityDescriptor().getId());
        Function<VisualField, FieldDTO> listFieldConverter = listFieldConverter(listComponentEntity.getBusinessEntityDescriptor());
        if (listComponentEntity instanceof ListComponentEntity) {
            List<VisualField> fields = (List<VisualField>) ((ListComponentEntity) listComponentEntity).getStructure();
            // Lists.newArrayList copies the lazy FluentIterable, so each field is converted once
            // here. The caption overrides that follow then change these stored FieldDTO objects.
            listComponent.setFields(Lists.newArrayList(FluentIterable.from(fields).transform(listFieldConverter).filter(Predicates.notNull())));
            if (((ListComponentEntity) listComponentEntity).getPrimaryFilter() != null) {
                listComponent.setPrimaryFilter(((ListComponentEntity) listComponentEntity).getPrimaryFilter().getId());
            }
            convertListComponentSettingsItem(listComponentEntity, listComponent);
        } else if (listComponentEntity instanceof GridComponentEntity) {
            List<VisualField> fields = (List<VisualField>) ((GridComponentEntity) listComponentEntity).getStructure();
            listComponent.setFields(Lists.newArrayList(FluentIterable.from(fields).transform(listFieldConverter).filter(Predicates.notNull())));
            EntityFilterEntity primaryFilter = ((GridComponentEntity) listComponentEntity).getPrimaryFilter();
            if (primaryFilter != null) {
                listComponent.setPrimaryFilter(primaryFilter.getId());
            }
            // Grid column captions are overridden from the grid's configuration XML. Each settings
            // item is matched to the first column with the same field name, and its display name
            // becomes that column's univ id.
            String listConfigXML = ((GridComponentEntity) listComponentEntity).getListConfigXML();
            if (StringUtils.isNotEmpty(listConfigXML)) {
                List<GridComponentSettingsItem> settingsItems = (List<GridComponentSettingsItem>) EntityUtils.fromXml(listConfigXML);
                if (settingsItems != null) {
                    for (final GridComponentSettingsItem settingsItem : settingsItems) {
                        Optional<FieldDTO> optional = FluentIterable.from(listComponent.getFields())
                                .firstMatch(new Predicate<FieldDTO>() {
                                    @Override
                                    public boolean apply(FieldDTO input) {
                                        return input.getFieldName().equals(settingsItem.getFieldName());
                                    }
                                });
                        if (optional.isPresent()) {
                            optional.get().setUnivId(settingsItem.getDisplayNameUniv());
                        }
                    }
                }
            }
            convertListComponentSettingsItem(listComponentEntity, listComponent);
            // Only grids carry a mobile tile style; list components leave it unset.
            listComponent.setTileStyle(((GridComponentEntity) listComponentEntity).getMobileTileStyle());
        } else {
            // Reached for a LIST or GRID typed component whose class is neither a list nor a grid
            // entity.
            throw new IllegalStateException("Cannot convert to list" + listComponentEntity.getClass());
        }
        return listComponent;
    }

    /**
     * Returns null when there is no structure. Otherwise the structure must be a VisualContainer
     * and becomes the root container, with container. plus the reference name as its first parent
     * container name. Document settings and link flags are applied to each field inside
     * convertToContainer.
     */
    private EditComponentDTO convertToEditComponent(EditComponentEntity editComponentEntity, DeviceType deviceType) {
        if (editComponentEntity.getStructure() == null) return null;
        EditComponentDTO editComponent = new EditComponentDTO();
        editComponent.setBusinessEntityDescriptorId(editComponentEntity.getBusinessEntityDescriptor().getId());
        editComponent.setDisplayNameUniv(editComponentEntity.getDisplayNameUniv());
        editComponent.setDisplayTitle(editComponentEntity.getDisplayTitle());
        editComponent.setId(editComponentEntity.getId());
        editComponent.setReferenceName(editComponentEntity.getReferenceName());
        if (editComponentEntity.getStructure() != null) {
            editComponent.setRoot(convertToContainer(editComponentEntity.getBusinessEntityDescriptor(), (VisualContainer) editComponentEntity.getStructure(), editComponentEntity, Lists.newArrayList("container." + editComponentEntity.getReferenceName()), deviceType));
        }
        return editComponent;
    }

    /**
     * Static because it needs no field lookups. A null component or empty structure XML gives
     * null. The XML is turned into a chart model whose class must match the chart type, or the
     * cast throws ClassCastException. The DTO for the specific chart type is built first, and the
     * common identity and axis settings are then copied onto it.
     */
    private static MobilePageComponentDTO convertToChartComponent(ChartComponentEntity component) {
        if (component == null || StringUtils.isEmpty(component.getStructureXml())) {
            return null;
        }
        AbstractChartModel model = (AbstractChartModel) EntityUtils.fromXml(component.getStructureXml());
        ChartComponentDTO componentDTO;
        switch (component.getChartType()) {
            case RATE:
                componentDTO = convertToRateChartComponent((RateChartModel) model);
                break;
            case DOUBLE_RATE:
                componentDTO = convertToDoubleRateChartComponent((DoubleRateChartModel) model);
                break;
            case TIME:
                componentDTO = convertToTimeChartComponent((TimeChartModel) model);
                break;
            case GROUPED_TIME:
                componentDTO = convertToGroupedTimeChartComponent((GroupedTimeChartModel) model);
                break;
            default:
                throw new IllegalStateException("Invalid chart component type:" + component.getChartType().toString());
        }
        componentDTO.setId(component.getId());
        componentDTO.setReferenceName(component.getReferenceName());
        componentDTO.setDisplayNameUniv(component.getDisplayNameUniv());
        componentDTO.setDisplayTitle(component.getDisplayTitle());
        componentDTO.setBusinessEntityDescriptorId(component.getBusinessEntityDescriptor().getId());
        componentDTO.setHintUniv(component.getHintUniv());
        // Enums are mapped into the mobile enums by constant name. The grouping function and
        // dynamic filter type are dereferenced directly, so the model must have both set.
        componentDTO.setGroupingFunction(MobileChartGroupingFunction.illegalValueSafeValueOf(model.getGroupingFunction().name()));
        componentDTO.setSumField(model.getSumField());
        componentDTO.setAxisXNameUniv(model.getAxisXNameUniv());
        componentDTO.setAxisYNameUniv(model.getAxisYNameUniv());
        componentDTO.setDynamicFilterType(MobileChartDynamicFilterType.illegalValueSafeValueOf(model.getDynamicFilterType().name()));
        componentDTO.setCodebaseFilterField(model.getCodebaseFilterField());
        componentDTO.setRotateLabels(model.getRotateLabels());
        componentDTO.setShowDataLabels(model.getShowDataLabels());
        return componentDTO;
    }


    /**
     * Maps chart type and stack type by enum name and copies the grouping fields and empty-group
     * flags unchanged. The model's chart type and dynamic stack type must be non-null.
     */
    private static DoubleRateChartComponentDTO convertToDoubleRateChartComponent(DoubleRateChartModel model) {
        return new DoubleRateChartComponentDTO(
                MobileDoubleRateChartType.illegalValueSafeValueOf(model.getChartType().name()),
                model.getGroupByField(),
                MobileChartStackType.illegalValueSafeValueOf(model.getDynamicStackType().name()),
                model.getPrimaryGroupingField(),
                model.getShowEmptyGroups(),
                model.getShowEmptyGroupsInPrimaryField()
        );
    }

    /**
     * Time range and both time units may be null and stay null in the DTO. Chart type, stack type
     * and base axis data are mapped without a check, so they must be set.
     */
    private static GroupedTimeChartComponentDTO convertToGroupedTimeChartComponent(GroupedTimeChartModel model) {
        return new GroupedTimeChartComponentDTO(
                model.getTimeField(),
                model.getTimeRange() != null ? MobileChartTimeRange.illegalValueSafeValueOf(model.getTimeRange().name()) : null,
                model.getTimeUnit() != null ? MobileChartTimeUnit.illegalValueSafeValueOf(model.getTimeUnit().name()) : null,
                model.getDynamicTimeUnit() != null ? MobileChartTimeUnit.illegalValueSafeValueOf(model.getDynamicTimeUnit().name()) : null,
                model.getDynamicTimeAmount(),
                model.getLastCompletePeriod(),
                MobileGroupedTimeChartType.illegalValueSafeValueOf(model.getChartType().name()),
                model.getGroupByField(),
                MobileChartStackType.illegalValueSafeValueOf(model.getDynamicStackType().name()),
                MobileGroupedTimeChartBaseAxisData.illegalValueSafeValueOf(model.getBaseAxisData().name()),
                model.getShowEmptyGroups()
        );
    }

    /**
     * The smallest chart variant: chart type, grouping field and the empty-groups flag only.
     */
    private static RateChartComponentDTO convertToRateChartComponent(RateChartModel model) {
        return new RateChartComponentDTO(
                MobileRateChartType.illegalValueSafeValueOf(model.getChartType().name()),
                model.getGroupByField(),
                model.getShowEmptyGroups()
        );
    }

    /**
     * Only the dynamic time unit is checked for null here. Time range, time unit, chart type and
     * zoom type must be set in the model.
     */
    private static TimeChartComponentDTO convertToTimeChartComponent(TimeChartModel model) {
        return new TimeChartComponentDTO(
                model.getTimeField(),
                MobileChartTimeRange.illegalValueSafeValueOf(model.getTimeRange().name()),
                MobileChartTimeUnit.illegalValueSafeValueOf(model.getTimeUnit().name()),
                model.getDynamicTimeUnit() != null ? MobileChartTimeUnit.illegalValueSafeValueOf(model.getDynamicTimeUnit().name()) : null,
                model.getDynamicTimeAmount(),
                model.getLastCompletePeriod(),
                MobileTimeChartType.illegalValueSafeValueOf(model.getChartType().name()),
                MobileChartZoomType.illegalValueSafeValueOf(model.getZoomType().name())
        );
    }

    /**
     * Recursively builds the mobile container for one visual container. The container type comes
     * from the layout class, and on MOBILE devices horizontal layouts become vertical so that
     * content stacks. Tab sheets and unknown classes create no container, and the method then
     * returns null, which drops that whole subtree. parentContainerNames is changed in place and
     * attached to this container's fields, while child containers receive copies.
     */
    private Container convertToContainer(BusinessEntityDescriptor mainDescriptor, VisualContainer visualContainer, ScreenComponentEntity screenComponentEntity, List<String> parentContainerNames, DeviceType deviceType) {
        Container container = null;
        Container.ContainerType containerType = getContainerType(visualContainer);

        if (containerType == Container.ContainerType.HORIZONTAL) {
            if (deviceType == DeviceType.MOBILE) {
                container = new VerticalContainer();
            } else {
                container = new HorizontalContainer();
            }
        } else if (containerType == Container.ContainerType.VERTICAL) {
            container = new VerticalContainer();
        } else if (containerType == Container.ContainerType.FORM) {
            container = new FormContainer();
        } else if (containerType == Container.ContainerType.CAPTION) {
            container = new CaptionContainer();
        }
        if (container != null) {
            container.setCaptionUnivId(visualContainer.getCaptionUnivId());
            if (visualContainer.getCollapsible() != null) {
                container.setCollapsible(Container.CollapsibleState.valueOf(visualContainer.getCollapsible().name()));
            }
            if (visualContainer.getNameInUIRule() != null) {
                container.setNameInUIRule(visualContainer.getNameInUIRule());
                // For example, an edit component with reference order holding a container whose
                // UI-rule name is address gives that container's fields the names container.order
                // and container.address.
                parentContainerNames.add("container." + visualContainer.getNameInUIRule());
            }
            // Document settings and link flags exist only for edit components. For filters this
            // stays null and both steps below are skipped.
            EditComponentSettings editComponentSettings = null;
            if (screenComponentEntity instanceof EditComponentEntity) {
                editComponentSettings = ((EditComponentEntity) screenComponentEntity).getComponentSettings();
            }

            // Content is visited in stored order, so field order in forms follows the visual
            // layout.
            for (VisualElement visualElement : visualContainer.getContent()) {
                if (visualElement instanceof VisualContainer) {
                    // The child gets a copy of the name list so that its own name does not leak
                    // into this container's list or into its siblings' lists.
                    Container res = convertToContainer(mainDescriptor, (VisualContainer) visualElement, screenComponentEntity, Lists.newArrayList(parentContainerNames), deviceType);
                    // Only horizontal and vertical containers keep child containers; a nested
                    // container under a form or caption is converted but not attached. A null
                    // child from a tab or unknown layout is still added, and it adds no fields
                    // when the tree is later flattened.
                    if (container instanceof HorizontalContainer || container instanceof VerticalContainer) {
                        container.getContent().add(res);
                    }
                } else if (visualElement instanceof VisualField) {
                    // Edit mode: fields carry the component id and no sortable or filterable
                    // flags. A null result means the path did not resolve, and the field is
                    // skipped.
                    FieldDTO field = convertVisualField(mainDescriptor, (VisualField) visualElement, false, screenComponentEntity.getId());
                    if (field != null) {
                        // A settings map is built only for document fields of an edit component
                        // that have an entry in its document settings. Only non-null values are
                        // put, so the client must cope with missing keys.
                        if (field.isDocument() && (screenComponentEntity instanceof EditComponentEntity) && editComponentSettings != null && editComponentSettings.getDocumentSettings() != null && editComponentSettings.getDocumentSettings().containsKey(field.getFieldName())) {
                            DocumentSettings documentSettings = (DocumentSettings) editComponentSettings.getDocumentSettings().get(field.getFieldName());
                            Map<String, Object> documentSettingsMap = new HashMap<>();
                            if (documentSettings.getDocumentDescrId() != null) {
                                documentSettingsMap.put("businessEntityDescriptorId", documentSettings.getDocumentDescrId());
                            }
                            if (documentSettings.getDocumentLanguage() != null) {
                                documentSettingsMap.put("language", documentSettings.getDocumentLanguage());
                            }
                            if (documentSettings.getDocumentTitle() != null) {
                                documentSettingsMap.put("title", documentSettings.getDocumentTitle());
                            }
                            if (documentSettings.getDocumentType() != null) {
                                documentSettingsMap.put("documentType", documentSettings.getDocumentType());
                            }
                            field.setSettings(documentSettingsMap);
                        }
                        // Every field of this container shares this one list object, which
                        // includes the name this container just added.
                        field.setParentContainerNames(parentContainerNames);
                        // Fields are attached only to form containers. A field directly inside a
                        // horizontal, vertical or caption container is converted but not placed in
                        // the tree.
                        if (container instanceof FormContainer) {
                            ((FormContainer) container).getContent().add(field);
                        }
                        if (editComponentSettings != null && editComponentSettings.getContentLinkSettings() != null) {
                            // The link settings map is keyed by field name. Only an explicit
                            // Boolean.TRUE marks the field as a link, so null or false leave the
                            // flag unset.
                            Boolean isLinkField = (Boolean) editComponentSettings.getContentLinkSettings().get(((VisualField) visualElement).getFieldName());
                            if (Boolean.TRUE.equals(isLinkField)) {
                                field.setLink(true);
                            }
                        }
                    }
                }
            }
        }
        return container;
    }

    private FieldDTO convertVisualField(BusinessEntityDescriptor mainDescriptor, VisualField visualField, boolean isListComponent, String componentId) {
        // Document and comment fields skip the path lookup and use the main descriptor's id with
        // the visual caption id.
        if (visualField instanceof VisualDocumentField) {
            FieldDTO fieldDTO = new FieldDTO(mainDescriptor.getId(), visualField.getFieldName(), visualField.getCaptionUnivId());
            fieldDTO.setDocument(true);
            return fieldDTO;
        } else if (visualField instanceof VisualCommentField) {
            FieldDTO fieldDTO = new FieldDTO(mainDescriptor.getId(), visualField.getFieldName(), visualField.getCaptionUnivId());
            fieldDTO.setComment(true);
            return fieldDTO;
        }
        // Any other field is resolved by path from the main descriptor, and an unknown path gives
        // null. The DTO then takes the id of the descriptor that owns the resolved item, not the
        // main descriptor's id.
        BusinessEntityDescriptorItem businessEntityDescriptorItem =
                businessEntityManager.getBusinessEntityItemByPath(mainDescriptor, visualField.getFieldName());
        if (businessEntityDescriptorItem == null) {
            return null;
        }
        // The field counts as sortable only when isSortableField is the Boolean.TRUE reference, so
        // null counts as not sortable.
        if (isListComponent) {
            return new FieldDTO(businessEntityDescriptorItem.getBusinessEntityDescriptor().getId(),
                    visualField.getFieldName(), visualField.getFieldUnivName(),
                    visualField.isSortableField() == Boolean.TRUE, isFilterable(businessEntityDescriptorItem));
        } else {
            FieldDTO fieldDTO = new FieldDTO(businessEntityDescriptorItem.getBusinessEntityDescriptor().getId(),
                    visualField.getFieldName(), visualField.getFieldUnivName());
            fieldDTO.setComponentId(componentId);
            return fieldDTO;
        }
    }

    /**
     * Builds a list column directly from a descriptor item. The column is always sortable, and
     * filterable only when the item is static.
     */
    public static FieldDTO convertBusinessEntityDescriptorItemToField(BusinessEntityDescriptorItem item) {
        return new FieldDTO(item.getBusinessEntityDescriptor().getId(),
                item.getReferenceName(), item.getDisplayNameUniv(), true, isFilterable(item));
    }

    /**
     * Only items of type STATIC count as filterable; every other item type does not.
     */
    private static boolean isFilterable(BusinessEntityDescriptorItem item) {
        return item.getType() == BusinessEntityDescriptorItem.BusinessEntityItemType.STATIC;
    }

    /**
     * Classifies a page component by the class of its id-and-config object, and grid and list
     * configs both become LIST. Static components are recognized by the fully qualified class name
     * stored in their id. The document grid maps to LIST and the notification component to EDIT.
     * Any other static or unrecognized component maps to CUSTOM.
     */
    public MobilePageComponentDTO.PageComponentType getPageComponentType(VisualPageComponent visualPageComponent) {
        if (visualPageComponent.getPageComponentIdAndConfig() instanceof PageEditComponentIdAndConfig) {
            return MobilePageComponentDTO.PageComponentType.EDIT;
        } else if (visualPageComponent.getPageComponentIdAndConfig() instanceof PageChartComponentIdAndConfig) {
            return MobilePageComponentDTO.PageComponentType.CHART;
        } else if (visualPageComponent.getPageComponentIdAndConfig() instanceof PageFilterComponentIdAndConfig) {
            return MobilePageComponentDTO.PageComponentType.FILTER;
        } else if (visualPageComponent.getPageComponentIdAndConfig() instanceof PageGridComponentIdAndConfig ||
                visualPageComponent.getPageComponentIdAndConfig() instanceof PageListComponentIdAndConfig) {
            return MobilePageComponentDTO.PageComponentType.LIST;
        } else if (visualPageComponent.getPageComponentIdAndConfig().getPageComponentId() instanceof StaticPageComponentId) {
            StaticPageComponentId staticPageComponentId = (StaticPageComponentId) visualPageComponent.getPageComponentIdAndConfig().getPageComponentId();
            if ("hu.pridatra.webdp.web.page.document.WebdpEntityDocumentGridComponent".equals(staticPageComponentId.getPageComponentClass())) {
                return MobilePageComponentDTO.PageComponentType.LIST;
            } else if ("hu.pridatra.webdp.web.page.notification.StreamlineNotificationComponent".equals(staticPageComponentId.getPageComponentClass())) {
                return MobilePageComponentDTO.PageComponentType.EDIT;
            } else {
                return MobilePageComponentDTO.PageComponentType.CUSTOM;
            }
        } else {
            return MobilePageComponentDTO.PageComponentType.CUSTOM;
        }
    }

    /**
     * Maps the stored layout class name to a container type. Form layouts become FORM; the
     * drag-and-drop vertical layout and both smart builder roots become VERTICAL. Horizontal
     * layouts become HORIZONTAL, tab sheets TAB, and the label CAPTION. Any other name, including
     * null, gives null, and convertToContainer builds no container for either TAB or null.
     */
    public Container.ContainerType getContainerType(VisualContainer container) {
        final String containerClass = container.getClazz();
        Container.ContainerType containerType = null;
        if ("hu.pridatra.webdp.web.ui.layout.WebdpFormLayout".equals(containerClass) || "hu.pridatra.webdp.web.ui.layout.dragdrop.WebdpDDFormLayout".equals(containerClass)) {
            containerType = Container.ContainerType.FORM;
        } else if ("hu.pridatra.webdp.web.ui.layout.dragdrop.WebdpDDVerticalLayout".equals(containerClass) ||
                "hu.pridatra.webdp.web.ui.smartbuilder.SmartBuilderScreenRoot".equals(containerClass) ||
                "hu.pridatra.webdp.web.ui.smartbuilder.filtercomp.FilterSmartBuilderScreenRoot".equals(containerClass)) {
            containerType = Container.ContainerType.VERTICAL;
        } else if ("hu.pridatra.webdp.web.ui.layout.WebdpHorizontalLayout".equals(containerClass) || "hu.pridatra.webdp.web.ui.layout.dragdrop.WebdpDDHorizontalLayout".equals(containerClass)) {
            containerType = Container.ContainerType.HORIZONTAL;
        } else if ("hu.pridatra.webdp.web.ui.layout.WebdpTabSheet".equals(containerClass) || "hu.pridatra.webdp.web.ui.layout.dragdrop.WebdpDDTabSheet".equals(containerClass)) {
            containerType = Container.ContainerType.TAB;
        } else if ("hu.pridatra.webdp.web.ui.control.WebdpLabel".equals(containerClass)) {
            containerType = Container.ContainerType.CAPTION;
        }

        return containerType;
    }

    /**
     * Flattens a container tree depth-first into the fields of its form containers, in content
     * order. Caption containers, a null container and null children add nothing. For example, a
     * vertical root holding two forms with two and three fields yields five fields.
     */
    public List<FieldDTO> getFieldsFromContainer(Container container) {
        List<FieldDTO> fields = new ArrayList<>();
        if (container instanceof FormContainer) {
            fields.addAll(((FormContainer) container).getContent());
        } else if ((container instanceof HorizontalContainer || container instanceof VerticalContainer) && container.getContent() != null) {
            for (Container childContainer : ((Container<Container>) container).getContent()) {
                fields.addAll(getFieldsFromContainer(childContainer));
            }
        }
        return fields;
    }

}
