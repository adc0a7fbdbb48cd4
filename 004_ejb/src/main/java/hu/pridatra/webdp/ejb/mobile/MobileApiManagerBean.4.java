package hu.pridatra.webdp.ejb.mobile;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import hu.pridatra.webdp.api.authorization.UserAuthorizationManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntitySelectHelper;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSourceManager;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.api.entityFilter.EntityFilterDataManager;
import hu.pridatra.webdp.api.humantask.HumanTaskManager;
import hu.pridatra.webdp.api.mobile.MobileApiManager;
import hu.pridatra.webdp.api.mobile.MobileApiManagerRemote;
import hu.pridatra.webdp.api.pagetemplatemanagement.PageTemplateDataManager;
import hu.pridatra.webdp.api.queryrow.QueryRowUtil;
import hu.pridatra.webdp.api.rule.EntityTypeSelectorRuleUtil;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.workflow.WorkflowEngineManager;
import hu.pridatra.webdp.mobile.api.model.ListPageDataDTO;
import hu.pridatra.webdp.mobile.api.model.ResultScope;
import hu.pridatra.webdp.mobile.api.model.page.EntityTypeDTO;
import hu.pridatra.webdp.mobile.api.model.page.ListComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.TypeSelectorButtonDTO;
import hu.pridatra.webdp.mobile.api.model.uirule.UIModificationDTO;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.comment.CommentEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityHolderReference;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.OrderBy;
import hu.pridatra.webdp.model.page.DeviceType;
import hu.pridatra.webdp.model.queryrow.QueryRow;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.visualelement.VisualPageComponent;
import hu.pridatra.webdp.model.workflow.WorkflowType;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.StringUtils;
import hu.pridatra.webdp.util.context.WebdpConversionContext;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

@Stateless
@Local(MobileApiManager.class)
@Remote(MobileApiManagerRemote.class)
public class MobileApiManagerBean implements MobileApiManagerRemote {

    private static final List<String> MANDATORY_FIELDS = ImmutableList.of("id", "businessEntityDescriptorId", "state");

    @EJB
    private BusinessEntityManager businessEntityManager;

    @EJB
    private UniversalLanguageManager universalLanguageManager;

    @EJB
    private CodeListManager codeListManager;

    @EJB
    private PageTemplateDataManager pageTemplateDataManager;

    @EJB
    private BusinessEntityDataSourceManager businessEntityDataSourceManager;

    @EJB
    private StateMachineManager stateMachineManager;

    @EJB
    private UserAuthorizationManager userAuthorizationManager;

    @EJB
    private HumanTaskManager humanTaskManager;

    private WorkflowEngineManager workflowEngineManager;

    @EJB
    private EntityFilterDataManager entityFilterDataManager;

    @EJB
    private RuleExecutor ruleExecutor;

    private MobilePageUtils mobilePageUtils;

    @Override
    public ListPageDataDTO getListData(String pageId, String componentId, String entityId, Map<String, Object> entityMap, String userName,
                                       ResultScope resultScope, boolean selector, String filters, String additionalFilter, String transition,
                                       String additionalFields, OrderBy orderBy, Integer offset, DeviceType deviceType, Integer limit,
                                       String relationItem) {
        User user = getUser(userName);

        // The task list page is served without a page template lookup. Its descriptor depends on
        // which workflow engine is configured.
        if ("wdp/Task/taskList".equals(pageId)) {
            String businessEntityDescId = WorkflowType.PRIDATRA.equals(humanTaskManager.getWorkflowType()) ? "wdp/HumanTaskInstance" : "wdp/WebDPUserTask";
            return TaskUtils.getTaskListData(user, resultScope, orderBy, convertToFilters(filters, businessEntityDescId),
                    offset, limit, humanTaskManager, workflowEngineManager, businessEntityManager, entityFilterDataManager,
                    universalLanguageManager, deviceType);
        }

        final PageEntity pageEntity = pageTemplateDataManager.getPageEntity(pageId);
        if (pageEntity == null) {
            throw new BaseException("Page entity not exits with id " + pageId);
        }

        PageDataInfo pageDataInfo = getPageDataInfo(pageEntity, componentId, pageEntity.getBusinessEntityDescriptor(), deviceType, relationItem);
        // A page with no matching list component gives a null result, not an exception.
        if (pageDataInfo == null) {
            return null;
        }

        final VisualPageComponent visualListPageComponent = pageDataInfo.getVisualPageComponent();

        BusinessEntityDescriptor componentBusinessEntityDescriptor = pageDataInfo.getComponentBusinessEntityDescriptor();
        boolean dynamicNotificationGridComponent = NotificationUtils.isDynamicNotificationGridComponent(componentBusinessEntityDescriptor, visualListPageComponent);
        String pageComponentId = mobilePageUtils.getPageComponentId(visualListPageComponent);

        ListComponentDTO listComponent;
        // The document list uses a fixed component rather than the one stored for the descriptor.
        if ("wdp/DocumentEntity/documentList".equals(pageComponentId)) {
            listComponent = DocumentUtils.getDocumentListComponent(businessEntityManager);
        } else {
            listComponent = (ListComponentDTO) mobilePageUtils.getScreenComponentDTO(pageComponentId, componentBusinessEntityDescriptor, deviceType);
        }
        if (listComponent == null) {
            throw new BaseException("Component does not exists with id:" + pageDataInfo.getComponentId());
        }

        // The descriptor is swapped only after the list component was resolved with the page's own
        // descriptor. The filters, count, query and type selector button below then all use the
        // comment entity.
        final boolean isCommentListComponent = isCommentComponent(visualListPageComponent);
        if (isCommentListComponent) {
            componentBusinessEntityDescriptor = businessEntityManager.getBusinessEntity(CommentEntity.class);
        }

        // Each result row is an Object[] whose positions follow this list. The mandatory id,
        // businessEntityDescriptorId and state always take the first three slots, and the client
        // reads rows by the same list sent back in fields. Example: component fields [name, state]
        // and additionalFields "state,owner" give [id, businessEntityDescriptorId, state, name,
        // owner].
        final List<String> selectedPropertyIds = Lists.newArrayList(MANDATORY_FIELDS);

        Iterable<String> fieldNames = Lists.transform(listComponent.getFields(), FIELD_TO_NAME_CONVERTER);
        // Splitter keeps entries exactly as written, so "a, b" yields " b" with its leading space,
        // and "a,,b" yields an empty property id.
        Iterable<String> additionalFieldNames = !StringUtils.isEmpty(additionalFields) ? Splitter.on(",").split(additionalFields) : Collections.<String>emptyList();
        for (String field : Iterables.concat(fieldNames, additionalFieldNames)) {
            // Duplicates are skipped so that each property id has exactly one column.
            if (!selectedPropertyIds.contains(field)) {
                selectedPropertyIds.add(field);
            }
        }

        DataSourceContext dataSourceContext = new DataSourceContext(user.getId(), user.getLanguageCode());
        List<Filter> listFilters = getListFilters(pageEntity, pageDataInfo, entityId, listComponent, filters,
                additionalFilter, dataSourceContext, user.getId(), componentBusinessEntityDescriptor, !dynamicNotificationGridComponent, selector);

        ListPageDataDTO listPageData = new ListPageDataDTO();
        final List<Object[]> resultList = new ArrayList<Object[]>();
        // With NO_DATA the query is skipped, and result, total, size, offset and limit stay unset
        // on the DTO.
        if (resultScope != ResultScope.NO_DATA) {
            List<Object[]> dbResult;
            int count;
            // a relation list without a parent entity has no rows unless it is opened as a selector
            if (entityId == null && pageDataInfo.getRelationItem() != null && !selector) {
                dbResult = Collections.emptyList();
                count = 0;
            } else {
                if (!dynamicNotificationGridComponent) {
                    // The count uses the same filters as the query but no offset or limit, so
                    // total is every matching row while size is only this page. Example: 45
                    // matches with offset 40 and limit 20 give a total of 45 and a size of 5.
                    count = businessEntityDataSourceManager.count(null, componentBusinessEntityDescriptor.getId(), listFilters,
                            new HashMap<>(), null, dataSourceContext);

                    List<OrderBy> orderByList = new ArrayList<OrderBy>();
                    // Ties on the requested sort key are broken by id descending so that paging
                    // with offset and limit stays stable. When no orderBy is given, an empty list
                    // is passed and the data source decides the order.
                    if (orderBy != null) {
                        orderByList.add(orderBy);
                        if (!Objects.equal("id", orderBy.getPropertyId())) {
                            orderByList.add(new OrderBy("id", OrderBy.SortingOrder.DESCENDING));
                        }
                    }

                    Map<String, BusinessEntityDescriptorItem> itemDescriptors = businessEntityManager.collectDescriptors(
                            componentBusinessEntityDescriptor, selectedPropertyIds, false).getItemDescriptors();

                    QueryRow.QueryRowContext queryRowContext = QueryRowUtil.createQueryRowContext(componentBusinessEntityDescriptor, itemDescriptors, selectedPropertyIds);
                    dbResult = businessEntityDataSourceManager.find(queryRowContext.getQuerySelectParameters(), componentBusinessEntityDescriptor.getId(), listFilters,
                            new HashMap(), orderByList, null, dataSourceContext, offset, limit);

                    for (Object[] row : dbResult) {
                        QueryRow<Serializable> queryRow = new QueryRow(row, queryRowContext);
                        Object[] rowData = new Object[selectedPropertyIds.size()];
                        for (int i = 0; i < selectedPropertyIds.size(); i++) {
                            String propertyId = selectedPropertyIds.get(i);
                            Object value = queryRow.getValue(propertyId);
                            // The raw lastTransition value is replaced by its display text in the
                            // user's language, so this column holds text rather than a transition
                            // id.
                            rowData[i] = "lastTransition".equals(propertyId) ? getUnivValueToTransitionId(componentBusinessEntityDescriptor.getId(), user.getLanguageCode(), (String) value) : value;
                        }
                        resultList.add(rowData);
                    }
                } else {
                    // Notification rows arrive already ordered by selectedPropertyIds, so they are
                    // added as they are, without the QueryRow mapping.
                    Pair<Integer, ArrayList<Object[]>> notificationData = NotificationUtils.getNotificationByEntityIdAndDescriptor(
                            componentBusinessEntityDescriptor, pageEntity.getBusinessEntityDescriptor().getId(), entityId,
                            user.getLanguageCode(), selectedPropertyIds, listFilters, orderBy, offset, limit);
                    count = notificationData.getFirst();
                    dbResult = notificationData.getSecond();

                    resultList.addAll(dbResult);
                }
            }

            listPageData.setResult(resultList);
            listPageData.setTotal(count);
            listPageData.setSize(dbResult.size());
            listPageData.setOffset(offset);
            listPageData.setLimit(limit);
        }

        // DATA_ONLY returns rows without the field list, and the buttons are set to null instead
        // of being left as an empty list.
        if (resultScope != ResultScope.DATA_ONLY) {
            listPageData.setFields(selectedPropertyIds);

            String relationItemId = pageDataInfo.getRelationItem() != null ? pageDataInfo.getRelationItem().getId() : null;
            BusinessEntityHolder relationEntity = null;
            if (pageDataInfo.getRelationItem() != null) {
                BusinessEntityDescriptor relationBusinessEntityDescriptor = pageDataInfo.getRelationItem().getBusinessEntityDescriptor();
                // With a parent id, the parent entity is loaded, and a missing one fails the
                // assert. Without one, a new entity is built so the type selector rules still have
                // an entity to evaluate.
                if (entityId != null) {
                    relationEntity = businessEntityManager.getEntityByClassAndId(relationBusinessEntityDescriptor.getJavaClass(),
                            businessEntityManager.getCastedId(pageEntity.getBusinessEntityDescriptor().getId(),
                                    entityId));
                    Assert.notNull(relationEntity, "Entity" + relationBusinessEntityDescriptor.getId() + "doesn't exists with id " + entityId);
                } else {
                    relationEntity = businessEntityManager.createNewEntity(relationBusinessEntityDescriptor, new WebdpConversionContext(user.getLanguageCode()));
                }
            }
            TypeSelectorButtonDTO typeSelectorButton = getTypeSelectorButton(componentBusinessEntityDescriptor.getId(),
                    user.getLoginName(), deviceType, relationItemId, relationEntity);
            if (typeSelectorButton != null) {
                listPageData.getButtons().add(typeSelectorButton);
            }

        } else {
            listPageData.setButtons(null);
        }

        // UI modifications are computed only when the page has a UI rule for this device type. The
        // posted entityMap is converted against the page's descriptor.
        if (pageDataInfo.getPageEntity() != null && UIModificationHelper.getUiRule(pageEntity, deviceType) != null) {
            UIModificationHelper uiModificationHelper = new UIModificationHelper(
                    pageDataInfo, mobilePageUtils, businessEntityManager,
                    codeListManager, ruleExecutor, deviceType, null);

            BusinessEntityHolder<?> entity = (BusinessEntityHolder<?>) convertToEntity(
                    entityMap, pageEntity.getBusinessEntityDescriptor(), user).getFirst();
            List<UIModificationDTO> uiModifications = uiModificationHelper.collectListUIModifications(entity, null,
                    listPageData.getButtons(), null, user, deviceType, isCommentListComponent);

            listPageData.setUiModifications(uiModifications);
        }

        return listPageData;
    }

    /**
     * Returns null when the create transition is not enabled or no descriptor is left after
     * filtering. Otherwise the button carries the initial transition and one entry per allowed
     * entity type.
     */
    private TypeSelectorButtonDTO getTypeSelectorButton(String businessEntityDescriptorId, String userName,
                                                        DeviceType deviceType, String relationItem, BusinessEntityHolder entity) {
        User user = getUser(userName);
        RuleFiringContextImpl ruleFiringContext = createRuleFiringContext(user.getId(), deviceType);

        BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
        Assert.notNull(businessEntityDescriptor, "businessEntityDescriptor not exists with id:");

        BusinessEntityDescriptorItem relationField = !StringUtils.isEmpty(relationItem) ? businessEntityManager.getBusinessEntityDescriptorItemById(relationItem) : null;

        BusinessEntityHolderReference relationEntityRef = entity != null ? new BusinessEntityHolderReference(
                entity.getBusinessEntityDescriptorId(), entity.getId()) : null;

        // The mapped-by name of the relation is what the create transition check uses to link a
        // new entity to the parent reference.
        String relationFieldName = relationField != null && ((RelationFieldDescriptor) relationField.getDescriptor()).getTargetMappedBy() != null ? ((RelationFieldDescriptor) relationField.getDescriptor()).getTargetMappedBy() : null;

        boolean createTransitionEnabled = stateMachineManager.isCreateTransitionEnabled(businessEntityDescriptor.getId(),
                null, relationFieldName, relationEntityRef, ruleFiringContext);
        if (createTransitionEnabled) {
            StateMachine stateMachine = stateMachineManager.getStateMachine(businessEntityDescriptor);

            List<BusinessEntityDescriptor> availableBusinessEntityDescriptors = new BusinessEntitySelectHelper(user.getId(), businessEntityManager, userAuthorizationManager).getAvailableBusinessEntityDescriptors(
                    businessEntityDescriptor.getBusinessModuleEntity(), Collections.singletonList(businessEntityDescriptor), null, false, true,
                    BusinessEntitySelectHelper.AuthorizationCheck.ENTITY_AND_INIT_TRANSITION);

            List<BusinessEntityDescriptor> finalDescriptors = new ArrayList<BusinessEntityDescriptor>();
            if (relationField != null) {
                Assert.notNull(relationField, "Relation " + relationItem + " doesn't exists");
                String typeSelectorRuleName = ((RelationFieldDescriptor) relationField.getDescriptor()).getEntityTypeSelectorRuleName();
                if (typeSelectorRuleName != null) {
                    // With contains true, only the accepted ids are kept; with false, they are
                    // excluded. Example: available [A, B, C] and accepted [B] give [B] in the
                    // first case and [A, C] in the second.
                    Pair<List<String>, Boolean> descriptorsAndContains = EntityTypeSelectorRuleUtil.getFilteredBusinessEntityDescriptorsByRule(typeSelectorRuleName, entity, ruleFiringContext);

                    List<String> acceptedDescriptorIds = descriptorsAndContains.getFirst();
                    boolean contains = descriptorsAndContains.getSecond();
                    for (BusinessEntityDescriptor entityDescriptor : availableBusinessEntityDescriptors) {
                        if (contains) {
                            if (acceptedDescriptorIds.contains(entityDescriptor.getId())) {
                                finalDescriptors.add(entityDescriptor);
                            }
                        } else {
                            if (!acceptedDescriptorIds.contains(entityDescriptor.getId())) {
                                finalDescriptors.add(entityDescriptor);
                            }
                        }
                    }
                } else {
                    finalDescriptors.addAll(availableBusinessEntityDescriptors);
                }
            } else {
                finalDescriptors.addAll(availableBusinessEntityDescriptors);
            }

            if (!CollectionUtils.isEmpty(finalDescriptors)) {
                TypeSelectorButtonDTO typeSelectorButtonDTO = new TypeSelectorButtonDTO();
                StateMachineTransition initialTransition = stateMachine.getInitialTransition();
                // The mobile name takes precedence over the general name, and a missing icon falls
                // back to the default init transition icon.
                typeSelectorButtonDTO.setDisplayNameUniv(StringUtils.isNotEmpty(initialTransition.getMobileNameUniv()) ? initialTransition.getMobileNameUniv() : initialTransition.getNameUniv());
                typeSelectorButtonDTO.setIconKey(StringUtils.isNotEmpty(initialTransition.getIconKey()) ?  initialTransition.getIconKey() : getDefaultInitTransitionIconKey());
                typeSelectorButtonDTO.setTransitionId(initialTransition.getId());
                for (BusinessEntityDescriptor entityDescriptor : finalDescriptors) {
                    EntityTypeDTO entityTypeDTO = new EntityTypeDTO();
                    entityTypeDTO.setBusinessEntityId(entityDescriptor.getId());
                    entityTypeDTO.setDisplayNameUniv(entityDescriptor.getDisplayNameUniv());
                    typeSelectorButtonDTO.getEntityTypes().add(entityTypeDTO);
                }
                return typeSelectorButtonDTO;
            }
        }
        return null;
    }

    @Override
    public TypeSelectorButtonDTO getTypeSelectorButton(String businessEntityDescriptorId, String userName,
                                                       DeviceType deviceType, String relationItem, Map<String, Object> entityData) {
        BusinessEntityHolder entity = null;
        // An entity is built only when both entityData and relationItem are given. The data is
        // converted against the descriptor that owns the relation field.
        if (entityData != null && !StringUtils.isEmpty(relationItem)) {
            BusinessEntityDescriptorItem relationField = businessEntityManager.getBusinessEntityDescriptorItemById(relationItem);
            entity = (BusinessEntityHolder) convertToEntity(entityData,
                    relationField.getBusinessEntityDescriptor(), getUser(userName)).getFirst();
        }
        return getTypeSelectorButton(businessEntityDescriptorId, userName, deviceType, relationItem, entity);
    }

    /**
     * Prefers the transition's mobile name over its general name and returns the text in the given
     * language.
     */
    private String getUnivValueToTransitionId(String businessEntityDescriptorId, String langCode, String transitionId) {
        StateMachine stateMachine = stateMachineManager.getStateMachine(businessEntityDescriptorId);
        StateMachineTransition tr = stateMachine.getTransition(transitionId);
        return universalLanguageManager.getValue(StringUtils.isNotEmpty(tr.getMobileNameUniv()) ? tr.getMobileNameUniv() : tr.getNameUniv(), langCode);
    }

    private boolean isCompositeAndViewMode(String transition, BusinessEntityDescriptorItem relationItem) {
        return "view".equals(transition) && relationItem != null && ((RelationFieldDescriptor) relationItem.getDescriptor()).getRelationKind() == RelationFieldDescriptor.BusinessEntityRelationKind.COMPOSITION;
    }

}
