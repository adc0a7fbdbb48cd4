package hu.pridatra.webdp.ejb.mobile;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import hu.pridatra.webdp.api.authorization.UserAuthorizationManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.document.DocumentManager;
import hu.pridatra.webdp.api.document.FileManager;
import hu.pridatra.webdp.api.icon.IconManager;
import hu.pridatra.webdp.api.mobile.MobileApiManager;
import hu.pridatra.webdp.api.mobile.MobileApiManagerRemote;
import hu.pridatra.webdp.api.mobile.MobileSyncHandler;
import hu.pridatra.webdp.api.notification.NotificationManager;
import hu.pridatra.webdp.api.pagetemplatemanagement.PageTemplateDataManager;
import hu.pridatra.webdp.api.ruledata.RuleDataManager;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.ejb.user.UserDataUpdateManagerBean;
import hu.pridatra.webdp.ejb.user.UserManagerBean;
import hu.pridatra.webdp.mobile.api.model.DocumentDTO;
import hu.pridatra.webdp.mobile.api.model.IconDTO;
import hu.pridatra.webdp.mobile.api.model.ListPageDataDTO;
import hu.pridatra.webdp.mobile.api.model.PagedResultDTO;
import hu.pridatra.webdp.mobile.api.model.ResultScope;
import hu.pridatra.webdp.mobile.api.model.SyncResultDTOIntf;
import hu.pridatra.webdp.mobile.api.model.UIRuleResultDTO;
import hu.pridatra.webdp.mobile.api.model.uirule.UIModificationDTO;
import hu.pridatra.webdp.model.IconEntity;
import hu.pridatra.webdp.model.authorization.BusinessEntityAccessAuthorizable;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.model.document.FileEntity;
import hu.pridatra.webdp.model.filter.FilterUtil;
import hu.pridatra.webdp.model.notification.Notification;
import hu.pridatra.webdp.model.notification.StreamlineNotification;
import hu.pridatra.webdp.model.notification.SystemNotification;
import hu.pridatra.webdp.model.page.DeviceType;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.WizardEntityInfo;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.user.UserData;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.BeanUtils;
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
import java.util.Set;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import org.jsoup.Jsoup;

@Stateless
@Local(MobileApiManager.class)
@Remote(MobileApiManagerRemote.class)
public class MobileApiManagerBean implements MobileApiManagerRemote {

    @EJB
    private BusinessEntityManager businessEntityManager;

    @EJB
    private CodeListManager codeListManager;

    @EJB
    private PageTemplateDataManager pageTemplateDataManager;

    @EJB
    private UserManager userManager;

    @EJB
    private StateMachineManager stateMachineManager;

    @EJB
    private UserAuthorizationManager userAuthorizationManager;

    @EJB
    private CrudManager crudManager;

    @EJB
    private UserDataUpdateManagerBean userDataUpdateManagerBean;

    @EJB
    private DocumentManager documentManager;

    @EJB
    private FileManager fileManager;

    @EJB
    private RuleExecutor ruleExecutor;

    @EJB
    private NotificationManager notificationManager;

    @EJB
    private IconManager iconManager;

    @EJB
    private RuleDataManager ruleDataManager;

    private MobilePageUtils mobilePageUtils;

    private UIRuleResultDTO runUiRule(
            String businessEntityDescriptorId,
            String entityId,
            String pageId,
            String componentId,
            String transitionId,
            Map<String, Object> entityMap,
            String uiRuleChangedFieldName,
            String userName,
            DeviceType deviceType,
            boolean allTabsData,
            String parentPageComponentName,
            String parentPageName,
            boolean isCommentListComponent
    ) {
        User user = getUser(userName);
        PageEntity pageEntity = pageTemplateDataManager.getPageEntity(pageId);
        BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
        String comment = (String) entityMap.get("_special-comment_");
        if (entityId != null) {
            entityMap.put("id", entityId);
        }
        AuditedEntity entity = (AuditedEntity) convertToEntity(entityMap, businessEntityDescriptor, user).getFirst();
        List<WizardEntityInfo> wizardEntityInfo = getWizardEntityInfoFromEntityMap(entityMap, user);

        if (wizardEntityInfo != null) {
            entity = (AuditedEntity) businessEntityManager.processWizardEntityInfo(entity, wizardEntityInfo, user.getId());
        }

        Map<String,Object> entityDataFromPage = Maps.newHashMap();
        List<UIModificationDTO> uiModificationDTOList = Lists.newArrayList();

        List<PageDataInfo> pageDataInfos = getPageDataInfo(pageEntity, componentId, businessEntityDescriptor, deviceType, null,allTabsData);
        if (CollectionUtils.isNotEmpty(pageDataInfos)) {
            for (PageDataInfo pageDataInfo : pageDataInfos) {
                UIModificationHelper uiModificationHelper = new UIModificationHelper(
                        pageDataInfo,
                        mobilePageUtils,
                        businessEntityManager,
                        codeListManager,
                        ruleExecutor,
                        deviceType,
                        comment
                );
                uiModificationDTOList.addAll(uiModificationHelper.collectEditUIModifications(
                        entity,
                        transitionId,
                        null,
                        uiRuleChangedFieldName,
                        user,
                        deviceType,
                        parentPageComponentName,
                        parentPageName,
                        isCommentListComponent
                ));
                entityDataFromPage.putAll(getEntityDataFromPage(pageDataInfo, entity, user.getLanguageCode()));
            }
        }

        crudManager.getEntityManager().clear();

        return new UIRuleResultDTO(
                uiModificationDTOList,
                entityDataFromPage
        );
    }

    public SyncResultDTOIntf syncOfflineData(
            String pageId,
            String collectionId,
            Map<String, Object> entityMap,
            String userName,
            String parentPageComponentName,
            String parentPageName
    ) {
        MobileSyncHandler mobileSyncHandler = getMobileSyncHandler();
        if (mobileSyncHandler != null) {
            return mobileSyncHandler.synchronize(pageId, collectionId, entityMap, userName, parentPageComponentName, parentPageName);
        }
        return null;
    }

    private MobileSyncHandler getMobileSyncHandler() {
        String mobileSyncHandlerClass = ApplicationProperties.getProperty("mobile_sync_handler");
        MobileSyncHandler mobileSyncHandler = null;
        try {
            if(mobileSyncHandlerClass == null){
                throw new BaseException("Mobile synchronization is not enabled");
            }
            mobileSyncHandler = (MobileSyncHandler) BeanUtils
                    .instantiate(Class.forName(mobileSyncHandlerClass));
        } catch (Exception e) {
            throw new BaseException("Couldn't instantiate mobileSyncHandler handler");
        }

        return mobileSyncHandler;
    }

    public void savePushToken(String userName, final String deviceId, final String pushToken) {
        Assert.notNull(userName);
        if (!StringUtils.isEmpty(pushToken)) {
            User user = userManager.findUserByLoginName(userName);
            if (user != null) {
                userDataUpdateManagerBean.updateUserData(
                        user,
                        new UserManagerBean.UserDataUpdate() {
                            @Override
                            public UserData update(UserData userData) {
                                Map<String, String> deviceTokens = userData.getDeviceTokens() == null ?
                                        new HashMap<String, String>() :
                                        userData.getDeviceTokens();
                                deviceTokens.put(deviceId != null ? deviceId : "", pushToken);

                                userData.setDeviceTokens(deviceTokens);

                                return userData;
                            }
                        }
                );
            }
        }
    }

    public void removePushToken(String userName, final String deviceId) {
        Assert.notNull(userName);

        User user = userManager.findUserByLoginName(userName);
        if (user != null) {
            userDataUpdateManagerBean.updateUserData(
                    user,
                    new UserManagerBean.UserDataUpdate() {
                        @Override
                        public UserData update(UserData userData) {
                            Map<String, String> deviceTokens = userData.getDeviceTokens() == null ?
                                    new HashMap<String, String>() :
                                    userData.getDeviceTokens();

                            deviceTokens.remove(deviceId != null ? deviceId : "");
                            userData.setDeviceTokens(deviceTokens);

                            return userData;
                        }
                    }
            );
        }
    }

    public Long uploadDocument(Map<String, Object> parameters, byte[] fileContent, String userName) {
        User user = getUser(userName);

        String documentBusinessEntityDescriptorId = (String) parameters.get("documentBusinessEntityDescriptorId");
        if (documentBusinessEntityDescriptorId == null) {
            documentBusinessEntityDescriptorId = businessEntityManager.getBusinessEntity(DocumentEntity.class).getId();
        }
        BusinessEntityDescriptor documentBusinessEntityDescriptor = businessEntityManager.getBusinessEntityById(documentBusinessEntityDescriptorId);

        String businessEntityDescriptorId = (String) parameters.get("businessEntityDescriptorId");
        Object entityId = parameters.get("entityId");
        String documentLang = (String) parameters.get("documentLang");
        String documentType = (String) parameters.get("documentType");
        String title = (String) parameters.get("title");
        String fileName = (String) parameters.get("fileName");
        String description = (String) parameters.get("description");
        String meta = (String) parameters.get("meta");
        String partnerId = (String) parameters.get("partnerId");
        String partnerBusinessEntityDescriptor = (String) parameters.get("partnerBusinessEntityDescriptor");

        DocumentEntity documentEntity = (DocumentEntity) businessEntityManager.createNewEntity(documentBusinessEntityDescriptor, new WebdpConversionContext(user.getLanguageCode()));
        StateMachineTransition initialTransition = stateMachineManager.getStateMachine(documentBusinessEntityDescriptor).getInitialTransition();
        documentEntity.setState(initialTransition.getFinalNode().getId());
        documentEntity.setLastTransition(initialTransition.getId());

        if (businessEntityDescriptorId != null) {
            documentEntity.setBusinessEntityDescriptor(businessEntityManager.getBusinessEntityById(businessEntityDescriptorId));
        }
        if (entityId != null) {
            documentEntity.setEntityId(entityId.toString());
        }
        documentEntity.setDocumentType(documentType);
        documentEntity.setLanguage(documentLang);
        documentEntity.setTitle(title);
        documentEntity.setFileName(fileName);
        documentEntity.setDescription(description);
        documentEntity.setUnsavedFile(fileContent);
        documentEntity.setMetaData(meta);
        documentEntity.setPartnerId(partnerId);
        if (partnerBusinessEntityDescriptor != null) {
            documentEntity.setPartnerBusinessEntityDescriptor(businessEntityManager.getBusinessEntityById(partnerBusinessEntityDescriptor));
        }

        return documentManager.saveDocument(documentEntity, new MethodExecutionContext(user.getId())).getId();
    }

    public Pair<DocumentEntity, FileEntity> downloadDocument(Long documentId, String userName, DeviceType deviceType) {
        Assert.notNull(documentId, "documentId must be not null");
        Assert.notNull(userName, "userName must be not null");

        User user = getUser(userName);

        DocumentEntity document = documentManager.findDocument(documentId);
        if (document != null) {
            // security check: the user must be allowed to access the owning entity
            if (document.getMainEntityDescriptorId() != null && document.getMainEntityId() != null) {
                RuleFiringContextImpl ruleFiringContext = createRuleFiringContext(user.getId(), deviceType);
                Serializable entityId = businessEntityManager.getCastedId(
                        businessEntityManager.getBusinessEntityById(document.getMainEntityDescriptorId()),
                        document.getMainEntityId()
                );
                userAuthorizationManager.authorizeBusinessEntity(new BusinessEntityAccessAuthorizable(document.getMainEntityDescriptorId()), user.getId(), entityId, document.getMainEntityDescriptorId(), ruleFiringContext);
            }

            if (document.getStorageKey() != null) {
                FileEntity fileEntity = fileManager.getFileByKey(document.getStorageKey());

                return new Pair<>(document, fileEntity);
            }
        }

        return null;
    }

    private RuleFiringContextImpl createRuleFiringContext(Long userId, DeviceType deviceType) {
        RuleFiringContextImpl ruleFiringContext = new RuleFiringContextImpl(userId);
        ruleFiringContext.setDeviceType(deviceType);

        return ruleFiringContext;
    }

    private boolean isDateField(BusinessEntityDescriptorItem businessEntityDescriptorItem) {
        return "DateField".equals(businessEntityDescriptorItem.getFieldType()) || "TimeField".equals(businessEntityDescriptorItem.getFieldType());
    }

    private User getUser(String userName) {
        User user = userManager.findUserByLoginName(userName);
        Assert.notNull(user);
        return user;
    }

    public Map<String, Object> getOfflineData(String businessEntityDescriptorId, String entityId, String userName) {
        MobileSyncHandler mobileSyncHandler = getMobileSyncHandler();
        Map<String, Object> offlineData;

        if (mobileSyncHandler != null) {
            offlineData = mobileSyncHandler.getOfflineData(businessEntityDescriptorId, entityId, userName);
        } else {
            offlineData = getOfflineDataWithoutRelations(businessEntityDescriptorId, entityId, userName);
        }

        if (offlineData != null) {
            AuditedEntity entity = businessEntityManager.getEntityByDescriptorAndId(businessEntityDescriptorId, entityId);
            if (entity != null) {
                User user = getUser(userName);

                String businessIdentifierCaption = ruleDataManager.getBusinessIdentifierRuleResult(
                        entity,
                        createRuleFiringContext(
                                user.getId(),
                                DeviceType.MOBILE
                        )
                );

                if (StringUtils.isNotEmpty(businessIdentifierCaption) && !offlineData.containsKey("businessIdentifierCaption")) {
                    offlineData.put("businessIdentifierCaption", businessIdentifierCaption);
                }
            }
        }

        return offlineData;
    }

    public Map<String, Object> getOfflineDataWithoutRelations(String businessEntityDescriptorId, String entityId, String userName) {
        AuditedEntity entity = businessEntityManager.getEntityByDescriptorAndId(businessEntityDescriptorId, entityId);
        Map<String, Object> result = getEntityDataWithoutRelations(entity);

        return result;
    }

    public Map<String, Object> getEntityDataWithoutRelations(AuditedEntity entity) {
        Set<BusinessEntityDescriptorItem> businessEntityItems = businessEntityManager.getBusinessEntityItems(entity.getBusinessEntityDescriptorId());
        HashMap<String, Object> result = new HashMap<>();

        for (BusinessEntityDescriptorItem businessEntityItem : businessEntityItems) {
            if (!FieldType.RelationField.name().equals(businessEntityItem.getFieldType())) {
                result.put(businessEntityItem.getReferenceName(), FilterUtil.getValue(entity, businessEntityItem.getReferenceName()));
            }
        }

        return result;
    }

    public List<DocumentDTO> getDocuments(String businessEntityDescriptorId, String entityId, String userName) {
        List<DocumentEntity> documents = documentManager.findByEntity(entityId, businessEntityDescriptorId);
        List<DocumentDTO> documentDTOs = new ArrayList<DocumentDTO>();
        for (DocumentEntity document : documents) {
            documentDTOs.add(new DocumentDTO(document.getId(), document.getFileName()));
        }

        return documentDTOs;
    }

    public ListPageDataDTO getStreamlineNotificationData(ResultScope resultScope, Integer offset, Integer limit, DeviceType deviceType, String userName) {
        Assert.notNull(resultScope, "resultScope must be not null!");
        Assert.notNull(offset, "offset must be not null!");
        Assert.notNull(limit, "limit must be not null!");
        Assert.hasText(userName, "userName is null or has zero length!");

        final List<String> fields = Lists.newArrayList("id",
                "businessEntityDescriptorId",
                "title",
                "subject",
                "message",
                "createUser",
                "createTime",
                "eventDescriptorId",
                "eventEntityId");

        User user = getUser(userName);

        ListPageDataDTO listPageData = null;

        if (ResultScope.NO_DATA != resultScope) {
            List<Notification> result = new ArrayList<>();

            List<StreamlineNotification> streamlineNotifications = notificationManager.getStreamlineNotificationsByUserId(user.getId());
            List<SystemNotification> systemNotifications = notificationManager.getActiveSystemNotifications();

            if (systemNotifications != null) {
                result.addAll(systemNotifications);
            }

            if (streamlineNotifications != null) {
                result.addAll(streamlineNotifications);
            }

            Function<Object, Object[]> convertNotificationData = new Function<Object, Object[]>() {
                @Override
                public Object[] apply(Object input) {
                    Object[] objects = new Object[fields.size()];

                    for (int i = 0; i < fields.size(); i++) {
                        String propertyName = fields.get(i);
                        Object value = FilterUtil.getValue(input, propertyName);
                        objects[i] = "message".equals(propertyName) ? Jsoup.parse((String) value).text() : value;
                    }

                    return objects;
                }
            };

            if (offset > result.size()-1) {
                return new ListPageDataDTO(
                        Collections.<Object[]>emptyList(),
                        offset,
                        limit,
                        0,
                        result.size()
                );
            }

            if (offset > 0 && limit > 0) {
                List<Object[]> subList = Lists.newArrayList(Iterables.transform(result.subList(offset, Math.min(result.size(), offset + limit)), convertNotificationData));
                listPageData = new ListPageDataDTO(subList, offset, limit, subList.size(), result.size());
            } else if (offset > 0) {
                List<Object[]> subList = Lists.newArrayList(
                        Iterables.transform(result.subList(offset, result.size()), convertNotificationData)
                );
                listPageData = new ListPageDataDTO(subList, offset, null, subList.size(), result.size());
            } else if (limit > 0) {
                List<Object[]> subList = Lists.newArrayList(Iterables.transform(result.subList(0, Math.min(limit, result.size())), convertNotificationData));
                listPageData = new ListPageDataDTO(subList, null, limit, subList.size(), result.size());
            } else {
                listPageData = new ListPageDataDTO(
                        Lists.newArrayList(
                                Iterables.transform(
                                        result,
                                        convertNotificationData
                                )
                        ),
                        null,
                        null,
                        result.size(),
                        result.size()
                );
            }
        }

        if (listPageData == null) {
            listPageData = new ListPageDataDTO();
        }
        if (resultScope != ResultScope.DATA_ONLY) {
            listPageData.setFields(fields);
        }

        listPageData.setButtons(null);

        return listPageData;
    }

    public PagedResultDTO<IconDTO> getIcons(Integer offset, Integer limit) {
        List<IconDTO> iconDTOList = new ArrayList<>();
        for (IconEntity iconEntity : iconManager.getCachedList()) {
            iconDTOList.add(new IconDTO(iconEntity.getIconKey(), iconEntity.getIconBytes()));
        }

        return MobilePageUtils.getPageResult(iconDTOList, offset, limit);
    }
}
