package hu.pridatra.webdp.ejb.mobile;
import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import hu.pridatra.webdp.api.authorization.UserAuthorizationManager;
import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.authorization.filter.expression.ExpressionUtils;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.api.entityFilter.EntityFilterDataManager;
import hu.pridatra.webdp.api.entityFilter.FilterExpressionOwner;
import hu.pridatra.webdp.api.entityFilter.FilterStringOwner;
import hu.pridatra.webdp.api.mobile.MobileApiManager;
import hu.pridatra.webdp.api.mobile.MobileApiManagerRemote;
import hu.pridatra.webdp.api.page.PageInfoManager;
import hu.pridatra.webdp.api.pagetemplatemanagement.PageTemplateDataManager;
import hu.pridatra.webdp.api.ruledata.RuleDataManager;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.mobile.api.model.EditDataDTO;
import hu.pridatra.webdp.mobile.api.model.ResultScope;
import hu.pridatra.webdp.mobile.api.model.page.ButtonDTO;
import hu.pridatra.webdp.mobile.api.model.page.EditComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.EditPageDTO;
import hu.pridatra.webdp.mobile.api.model.page.FieldDTO;
import hu.pridatra.webdp.mobile.api.model.page.ListComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.MobilePageComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.PageDTO;
import hu.pridatra.webdp.mobile.api.model.page.SimpleEditPageDTO;
import hu.pridatra.webdp.mobile.api.model.page.Tab;
import hu.pridatra.webdp.mobile.api.model.page.TabbedEditPageDTO;
import hu.pridatra.webdp.mobile.api.model.page.WizardPageDTO;
import hu.pridatra.webdp.mobile.api.model.page.WizardStepDTO;
import hu.pridatra.webdp.mobile.api.model.uirule.UIModificationDTO;
import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.model.authorization.BusinessEntityAccessAuthorizable;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.component.CustomComponentEntity;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.page.DeviceType;
import hu.pridatra.webdp.model.page.PageInfo;
import hu.pridatra.webdp.model.pagecomponentid.DynamicPageComponentId;
import hu.pridatra.webdp.model.pagecomponentid.PageComponentIdAndConfig;
import hu.pridatra.webdp.model.pagecomponentid.PageListComponentIdAndConfig;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.visualelement.VisualPageComponent;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

@Stateless
@Local(value = MobileApiManager.class)
@Remote(value = MobileApiManagerRemote.class)
public class MobileApiManagerBean implements MobileApiManagerRemote {

    @EJB
    private BusinessEntityManager businessEntityManager;

    @EJB
    private CodeListManager codeListManager;

    @EJB
    private PageTemplateDataManager pageTemplateDataManager;

    @EJB
    private PageInfoManager pageInfoManager;

    @EJB
    private StateMachineManager stateMachineManager;

    @EJB
    private UserAuthorizationManager userAuthorizationManager;

    @EJB
    private EntityFilterDataManager entityFilterDataManager;

    @EJB
    private CrudManager crudManager;

    @EJB
    private RuleExecutor ruleExecutor;

    @EJB
    private RuleDataManager ruleDataManager;

    private ComponentDTOUtils componentDTOUtils;

    private MobilePageUtils mobilePageUtils;

    private List<Filter> getListFilters(PageEntity pageEntity, PageDataInfo pageDataInfo, String entityId,
                                        ListComponentDTO listComponent, String filters, String additionalFilter,
                                        DataSourceContext dataSourceContext,
                                        Long userId, BusinessEntityDescriptor componentBusinessEntityDescriptor,
                                        boolean addRelationFilter, boolean selector) {
        List<Filter> filterList = new ArrayList<>();
        Set<EntityFilterEntity> entityFilterEntities = new HashSet<>();
        if (listComponent.getPrimaryFilter() != null) {
            entityFilterEntities.add(entityFilterDataManager.getEntityFilterEntity(listComponent.getPrimaryFilter()));
        }
        PageComponentIdAndConfig pageComponentIdAndConfig = pageDataInfo.getVisualPageComponent().getPageComponentIdAndConfig();
        if (pageComponentIdAndConfig instanceof PageListComponentIdAndConfig) {
            String defaultUserFilterId = ((PageListComponentIdAndConfig) pageComponentIdAndConfig).getDefaultUserFilterId();
            if (defaultUserFilterId != null) {
                entityFilterEntities.add(entityFilterDataManager.getEntityFilterEntity(defaultUserFilterId));
            }
        }
        Pair<Expression, Map<String, Object>> primaryFilterExpression = null;
        if (!entityFilterEntities.isEmpty()) {
            primaryFilterExpression = entityFilterDataManager.createFilterExpressionsFromMultipleFilters(Lists.newArrayList(entityFilterEntities), userId);
        }
        if (!StringUtils.isEmpty(additionalFilter)) {
            FilterExpressionOwner filter = new FilterStringOwner("filterFromUiRule", additionalFilter, null, listComponent.getBusinessEntityDescriptorId(), null);
            Pair<Expression, Map<String, Object>> filterExpressionsFromOwner =
                    entityFilterDataManager.createFilterExpressionsFromOwner(filter, userId);
            if (primaryFilterExpression == null) {
                primaryFilterExpression = filterExpressionsFromOwner;
            } else {
                Map<String, Object> parameters = new HashMap<>();
                if (primaryFilterExpression.getSecond() != null) {
                    parameters.putAll(primaryFilterExpression.getSecond());
                }
                if (filterExpressionsFromOwner.getSecond() != null) {
                    parameters.putAll(filterExpressionsFromOwner.getSecond());
                }
                primaryFilterExpression = new Pair<Expression, Map<String, Object>>(ExpressionUtils.and(primaryFilterExpression.getFirst(), filterExpressionsFromOwner.getFirst()), parameters);
            }
        }
        if (primaryFilterExpression != null) {
            dataSourceContext.setPrimaryFilter(primaryFilterExpression);
        }

        Filter relationFilter = addRelationFilter ? getRelationFilter(
                pageEntity.getBusinessEntityDescriptor(), entityId, pageDataInfo, userId, selector, dataSourceContext
        ) : null;
        if (relationFilter != null) {
            filterList.add(relationFilter);
        }

        String businessEntityDescriptorId = componentBusinessEntityDescriptor != null ? componentBusinessEntityDescriptor.getId() : pageEntity.getBusinessEntityDescriptor().getId();
        filterList.addAll(convertToFilters(filters, businessEntityDescriptorId));

        Expression authorizationFilter = userAuthorizationManager.getFilterExpression(userId, new BusinessEntityAccessAuthorizable(businessEntityDescriptorId), businessEntityDescriptorId);
        dataSourceContext.setAuthorizationFilter(authorizationFilter);

        return filterList;
    }

    @Override
    public EditDataDTO getEditData(String pageId, String componentId, String businessEntityDescriptorId, String entityId, String userName, ResultScope resultScope, DeviceType deviceType, String parentPageComponentName, String parentPageName) {
        User user = getUser(userName);
        RuleFiringContextImpl ruleContext = createRuleFiringContext(user.getId(), deviceType);
        ruleContext.setParentPageName(parentPageName);
        ruleContext.setParentPageComponentName(parentPageComponentName);
        BusinessEntityDescriptor entityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
        List<String> enabledTransitionIds = null;
        AuditedEntity entity;
        PageEntity pageEntity;
        if (pageId != null && componentId != null) {
            pageEntity = pageTemplateDataManager.getPageEntity(pageId);
            entity = businessEntityManager.getEntityByDescriptorAndId(businessEntityDescriptorId, entityId);
        } else {
            PageInfo pageInfo = pageInfoManager.getPageInfo(businessEntityDescriptorId, entityId, null, null, ruleContext);
            pageEntity = pageInfo.getPageId() != null ?
                    pageTemplateDataManager.getPageEntityByName(businessEntityDescriptorId, pageInfo.getPageId().getPageEntityName()) : null;
            entity = (AuditedEntity) pageInfo.getEntity();
            enabledTransitionIds = pageInfo.getEnabledTransitionIds();
            if ("wdp/DocumentEntity".equals(businessEntityDescriptorId)) {
                pageId = "wdp/DocumentEntity/editPage";
            } else if ("wdp/CommentEntity".equals(businessEntityDescriptorId)) {
                pageId = "wdp/CommentEntity/editPage";
            } else if (pageEntity != null) {
                pageId = pageEntity.getId();
            }
        }
        if (entity == null) {
            return null;
        }
        Map<String, String> componentMapping = getComponentMapping(entityDescriptor, pageEntity, deviceType);
        PageDataInfo pageDataInfo = getPageDataInfo(pageEntity, componentId, entityDescriptor, deviceType, null);
        if (pageDataInfo == null) {
            return null;
        }
        RuleFiringContextImpl ruleFiringContext = createRuleFiringContext(getUser(userName).getId(), deviceType);
        AuditedEntity componentEntity;
        if (pageDataInfo.getRelationItem() != null) {
            componentEntity = (AuditedEntity) businessEntityManager.getEntityFieldValueByPath(entity, pageDataInfo.getRelationItem().getReferenceName());
            if (componentEntity != null) {
                ruleFiringContext.setClearEntityManager(true);
                enabledTransitionIds = stateMachineManager.getEnabledTransitionIds(componentEntity.getBusinessEntityDescriptorId(), componentEntity, null, ruleFiringContext);
            }
        } else {
            componentEntity = entity;
            if (enabledTransitionIds == null) {
                enabledTransitionIds = stateMachineManager.getEnabledTransitionIds(componentEntity.getBusinessEntityDescriptorId(), componentEntity, null, ruleFiringContext);
            }
        }
        EditDataDTO editDataDTO = new EditDataDTO();
        if (resultScope != ResultScope.DATA_ONLY) {
            editDataDTO.setPageId(pageId);
            if (componentEntity != null) {
                List<? extends ButtonDTO> transitionButtons = createTransitionButtons(enabledTransitionIds, componentEntity.getBusinessEntityDescriptorId());
                editDataDTO.setButtons(transitionButtons);
            }
        }
        if (resultScope != ResultScope.NO_DATA) {
            UIModificationHelper uiModificationHelper = new UIModificationHelper(pageDataInfo, mobilePageUtils, businessEntityManager, codeListManager, ruleExecutor, deviceType, null);
            List<UIModificationDTO> uiModifications = uiModificationHelper.collectEditUIModifications(entity, null, editDataDTO.getButtons(), null, user, deviceType, parentPageComponentName, parentPageName, false);
            editDataDTO.setUiModifications(uiModifications);
            Map<String, Object> entityDataFromPage = getEntityDataFromPage(pageDataInfo, componentEntity, user.getLanguageCode());
            editDataDTO.setData(entityDataFromPage);
        }
        if (componentMapping != null && !componentMapping.isEmpty()) {
            editDataDTO.setComponentMapping(componentMapping);
        }
        editDataDTO.setBusinessIdentifierCaption(ruleDataManager.getBusinessIdentifierRuleResult(entity, ruleFiringContext));
        // detach the entities loaded while assembling the edit data
        crudManager.getEntityManager().clear();
        return editDataDTO;
    }

    private Map<String, Object> getEntityDataFromPage(PageDataInfo pageDataInfo, AuditedEntity entity, String langCode) {
        HashSet<String> fieldNames = Sets.newHashSet(Iterables.transform(pageDataInfo.getFieldsFromPage().values(), FIELD_TO_NAME_CONVERTER));
        Map<String, Object> entityDataFromPage = convertEntityToMap(entity, fieldNames, langCode);
        return entityDataFromPage;
    }

    private Map<String, FieldDTO> getFieldsFromPage(PageDTO pageDTO, BusinessEntityDescriptor pageEntityDescriptor, DeviceType deviceType, String componentId) {
        Map<String, FieldDTO> fields = new HashMap<>();
        List<String> pageComponentIds = Lists.newArrayList();
        if (pageDTO instanceof EditPageDTO) {
            if (pageDTO instanceof TabbedEditPageDTO) {
                for (Tab tab : ((TabbedEditPageDTO) pageDTO).getTabs()) {
                    if (tab.getPageComponentType() == MobilePageComponentDTO.PageComponentType.EDIT &&
                            ((componentId == null && tab.getRelationInfo() == null) || (componentId != null && Objects.equal(componentId, tab.getPageComponentId())))) {
                        pageComponentIds.add(tab.getPageComponentId());
                    }
                }
            } else {
                pageComponentIds.add(((SimpleEditPageDTO) pageDTO).getPageComponentId());
            }
        } else if (pageDTO instanceof WizardPageDTO) {
            for (WizardStepDTO stepDTO : ((WizardPageDTO) pageDTO).getSteps()) {
                pageComponentIds.add(stepDTO.getPageComponentId());
            }
        }
        for (String pageComponentId : pageComponentIds) {
            EditComponentDTO editComponent = (EditComponentDTO) mobilePageUtils.getScreenComponentDTO(pageComponentId, pageEntityDescriptor, deviceType);
            if (editComponent != null) {
                List<FieldDTO> fieldsFromPage = componentDTOUtils.getFieldsFromContainer(editComponent.getRoot());
                for (FieldDTO fieldDTO : fieldsFromPage) {
                    fields.put(fieldDTO.getFieldName(), fieldDTO);
                }
            }
        }
        return fields;
    }

    private boolean isCommentComponent(PageEntity pageEntity, String componentId, DeviceType deviceType) {
        if (pageEntity != null && !StringUtils.isEmpty(componentId)) {
            PageDataInfo pageDataInfo = getPageDataInfo(pageEntity, componentId, pageEntity.getBusinessEntityDescriptor(), deviceType, null);
            if (pageDataInfo == null) {
                return false;
            }
            VisualPageComponent visualPageComponent = pageDataInfo.getVisualPageComponent();
            return visualPageComponent != null && isCommentComponent(visualPageComponent);
        }
        return false;
    }

    private boolean isCommentComponent(VisualPageComponent visualPageComponent) {
        return visualPageComponent.getPageComponentIdAndConfig() != null
                && visualPageComponent.getPageComponentIdAndConfig().getPageComponentId() != null
                && visualPageComponent.getPageComponentIdAndConfig().getPageComponentId() instanceof DynamicPageComponentId
                && CustomComponentEntity.class.isAssignableFrom(((DynamicPageComponentId) visualPageComponent.getPageComponentIdAndConfig().getPageComponentId()).getComponentClass());
    }

    private PageDataInfo getPageDataInfo(PageEntity pageEntity, String componentId, BusinessEntityDescriptor entityDescriptor, DeviceType deviceType, String relationItemId) {
        List<PageDataInfo> pageDataInfo = getPageDataInfo(pageEntity, componentId, entityDescriptor, deviceType, relationItemId, false);
        return CollectionUtils.isNotEmpty(pageDataInfo) ? pageDataInfo.get(0) : null;
    }

}
