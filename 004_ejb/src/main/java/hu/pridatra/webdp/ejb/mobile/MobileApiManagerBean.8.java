package hu.pridatra.webdp.ejb.mobile;
import com.google.common.collect.Lists;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.configuration.version.ConfigVersionManager;
import hu.pridatra.webdp.api.humantask.HumanTaskManager;
import hu.pridatra.webdp.api.mobile.MobileApiManager;
import hu.pridatra.webdp.api.mobile.MobileApiManagerRemote;
import hu.pridatra.webdp.api.pagetemplatemanagement.PageTemplateDataManager;
import hu.pridatra.webdp.api.ruledata.RuleDataManager;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.statemachine.config.ConfigurationExecutionManager;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageProperties;
import hu.pridatra.webdp.api.workflow.WorkflowEngineManager;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.mobile.api.model.AboutDTO;
import hu.pridatra.webdp.mobile.api.model.EditDataDTO;
import hu.pridatra.webdp.mobile.api.model.LanguageDTO;
import hu.pridatra.webdp.mobile.api.model.PagedResultDTO;
import hu.pridatra.webdp.mobile.api.model.UIRuleResultDTO;
import hu.pridatra.webdp.mobile.api.model.page.DeleteButtonDTO;
import hu.pridatra.webdp.mobile.api.model.page.TransitionButtonDTO;
import hu.pridatra.webdp.mobile.api.model.uirule.ButtonModificationDTO;
import hu.pridatra.webdp.mobile.api.model.uirule.UIModificationDTO;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.model.page.DeviceType;
import hu.pridatra.webdp.model.page.WebdpPageId;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.StringUtils;
import java.util.ArrayList;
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
  @EJB
  private BusinessEntityManager businessEntityManager;

  @EJB
  private UniversalLanguageManager universalLanguageManager;

  @EJB
  private CodeListManager codeListManager;

  @EJB
  private PageTemplateDataManager pageTemplateDataManager;

  @EJB
  private ConfigVersionManager configVersionManager;

  @EJB
  private SystemPropertyManager systemPropertyManager;

  @EJB
  private StateMachineManager stateMachineManager;

  @EJB
  private HumanTaskManager humanTaskManager;

  private WorkflowEngineManager workflowEngineManager;

  @EJB
  private ConfigurationExecutionManager configurationExecutionManager;

  @EJB
  private CrudManager crudManager;

  @EJB
  private RuleExecutor ruleExecutor;

  @EJB
  private RuleDataManager ruleDataManager;

  private MobilePageUtils mobilePageUtils;

  @Override
  public AboutDTO getAboutData() {
    AboutDTO about = new AboutDTO();
    List<String> defaultUnivs = Lists.newArrayList(
        "wdp/mobil/sync", "wdp/userPassword", "wdp/loginName", "wdp/mobil/serverURLCancel", "wdp/about", "wdp/loginError", "wdp/no",
        "wdp/mobil/resetPassword", "wdp/mobil/areyousurequit", "wdp/mobil/serverURLChange", "wdp/yes", "wdp/mobil/serverURL", "wdp/login",
        "wdp/mobil/areyousuresynd", "wdp/110", "wdp/mobil/close", "wdp/mobil/config", "wdp/mobil/forgetpass", "wdp/mobil/error", "wdp/mobil/loginerror",
        "wdp/mobil/badUrl", "wdp/mobil/timeoutException",
        "wdp/mobil/FingerPrint","wdp/mobil/OneTouchSignIn","wdp/mobil/UnassignYourFingerprint","wdp/mobil/fastWithFingerPrint","wdp/mobil/DeviceDoesntSupportFingerPrint",
        "wdp/mobil/AuthenticPermission","wdp/mobil/RegisterWithFingerPrint","wdp/mobil/LockScreenSecurityEnabled","wdp/mobil/ConfirmToContinue",
        "wdp/mobil/TouchSensor","wdp/mobil/NotRecognized","wdp/mobil/Recognized","wdp/mobil/SignWithFingerPrint","wdp/mobil/RegisterFingerPrint",
        "wdp/mobil/Camera", "wdp/mobil/Gallery", "wdp/mobil/Loading",
        "wdp/mobil/PhotoDetails", "wdp/mobil/Title","wdp/mobil/Description","wdp/mobil/Save","wdp/mobil/Cancel", "wdp/mobil/PhotoDetailEdit",
        "wdp/mobil/Clear","wdp/mobil/Ok", "wdp/mobil/FieldisRequired", "wdp/mobil/ValidationError", "wdp/mobil/ChooseaFile", "wdp/mobil/ComponentMissing",
        "wdp/mobil/MissingComponent:", "wdp/mobil/FatalError", "wdp/mobil/Missingcomponentorinternalservererror", "wdp/mobil/DocumentUpload",
        "wdp/mobil/DownloadDocument", "wdp/mobil/TransitionFinished",
        "wdp/mobil/Signinwithfingerprint", "wdp/mobil/SomethingWentWrong",
        "wdp/mobil/NoPageId", "wdp/mobil/Map",
        "wdp/mobil/Thisconfigurationversionisup-to-date", "wdp/1210", "wdp/1220",
        "wdp/about",
        "wdp/mobil/LocalStorage",
        "wdp/mobil/addlocalstoreitem",
        "wdp/mobil/create",
        "wdp/mobil/delete",
        "wdp/mobil/enterlstoreitem",
        "wdp/mobil/modify",
        "wdp/mobil/name",
        "wdp/mobil/OTHER",
        "wdp/mobil/QuickSynchronization",
        "wdp/mobil/Notification",
        "wdp/mobil/AppVersion",
        "wdp/mobil/nonetworktitle",
        "wdp/mobil/nonetworkmessage",
        "wdp/mobil/exit",
        "wdp/mobil/Advancedsearch",
        "wdp/mobil/Clearconditions",
        "wdp/mobil/Collection",
        "wdp/mobil/Contain",
        "wdp/mobil/Equals",
        "wdp/mobil/Filter",
        "wdp/mobil/Lessthan",
        "wdp/mobil/Moretha",
        "wdp/mobil/Newitem",
        "wdp/mobil/Orderby",
        "wdp/mobil/Saveoffline",
        "wdp/mobil/View",
        "wdp/mobil/no_data",
        "wdp/facebookLogin",
        "wdp/system",
        "wdp/assocList_itemStatus_Removed",
        "wdp/assocList_itemStatus_Added",
        "wdp/undoDeleteRelation",
        "wdp/createRelation",
        "wdp/assocList_itemStatus_None",
        "wdp/assocList_itemStatusHeader",
        "wdp/deleteRelation",
        "wdp/mobil/CannotConvertPageEntity",
        "wdp/mobil/syncFinished",
        "wdp/fingerprintAssignError"
    );
    // Ids with no stored text are skipped, so the client gets only those found, in list order.
    for(String univId : defaultUnivs) {
      UniversalLanguage univ = universalLanguageManager.getUniversalLanguageById(univId);
      if(univ != null) {
        about.getDefaultUnivs().add(convertUnivToDTO(univ));
      }
    }
    about.setHumanTask(taskHandlingEnabled());
    about.setHumanTaskPageId("wdp/Task/taskList");
    about.setAppVersion(configVersionManager.getActiveConfigVersionInfo().getVersion());
    about.setEmail(systemPropertyManager.getPropertyValueAsString("wdp", "about_window", "aboutEmail"));
    about.setServerURL(systemPropertyManager.getPropertyValueAsString("wdp", "server", "server_url"));
    about.setWebPage(systemPropertyManager.getPropertyValueAsString("wdp", "about_window", "aboutWebpage"));
    about.setPhone(systemPropertyManager.getPropertyValueAsString("wdp", "about_window", "aboutPhone"));
    // Offline sync counts as enabled whenever the property exists, whatever its value.
    about.setOfflineSyncEnabled(ApplicationProperties.getProperty("mobile_sync_handler") != null);

    // First page and theme are set only when their properties exist; otherwise the DTO defaults
    // remain.
    SystemPropertyEntity firstPageOnMobile = systemPropertyManager.getSystemProperty("wdp", "mobile", "firstPage");
    CodeElement theme = systemPropertyManager.getPropertyValueAsCodeElement("wdp", "theme", "systemTheme");
    if(theme != null) {
      about.setSystemTheme(theme.getReferenceName());
    }

    if(firstPageOnMobile != null) {
      about.setFirstPage(firstPageOnMobile.getValue());
    }

    String coordinateField_default_location = ApplicationProperties.getProperty("coordinateField_default_location");
    // Null or empty map defaults are not sent, leaving the DTO values unset.
    if (!StringUtils.isEmpty(coordinateField_default_location)) about.setCoordinateField_default_location(coordinateField_default_location);
    String coordinateField_default_zoom = ApplicationProperties.getProperty("coordinateField_default_zoom");
    if (!StringUtils.isEmpty(coordinateField_default_zoom)) about.setCoordinateField_default_zoom(coordinateField_default_zoom);

    // One entry per configured language, pairing its code with its display text id.
    for(UniversalLanguageProperties universalLanguageProperties : universalLanguageManager.getLanguages()) {
      LanguageDTO langDTO = new LanguageDTO();
      langDTO.setLanguageCode(universalLanguageProperties.getLanguage());
      langDTO.setLanguageUniv(universalLanguageProperties.getUniv());

      about.getLanguages().add(langDTO);
    }
    return about;
  }


  @Override
  public PagedResultDTO<TransitionButtonDTO> getTransitions(String businessEntityDescriptorId, String entityId, String userName, DeviceType deviceType, String pageId, String componentId, boolean viewMode) {
    // Both ids are checked before the task branches, so null ids fail for tasks too.
    Assert.notNull(businessEntityDescriptorId, "businessEntityDescriptorId must be not null");
    Assert.notNull(entityId, "entityId must be not null");

    User user = getUser(userName);

    // Task descriptors are answered by TaskUtils and skip the state machine path; pageId,
    // componentId and viewMode are not used for them.
    if("wdp/WebDPUserTask".equals(businessEntityDescriptorId)) {
      return TaskUtils.getUserTaskTransitions(entityId, user, getDefaultTransitionIconKey(), businessEntityManager, workflowEngineManager, stateMachineManager);
    } else if("wdp/HumanTaskInstance".equals(businessEntityDescriptorId)) {
      return TaskUtils.getHumanTaskTransitions(entityId, user, getDefaultTransitionIconKey(), businessEntityManager, humanTaskManager, stateMachineManager);
    }

    BusinessEntityHolder entity = businessEntityManager.getEntityByDescriptorAndId(businessEntityDescriptorId, entityId);

    return getTransitions(businessEntityDescriptorId, entity, user, deviceType, false, pageId, componentId, viewMode);
  }


  @Override
  public PagedResultDTO<TransitionButtonDTO> getCompositeTransitions(String businessEntityDescriptorId, Map<String, Object> entityData, String userName, DeviceType deviceType) {
    User user = getUser(userName);
    // The entity is built from the sent data, not loaded by id, so unsaved values count when rules
    // decide which transitions are enabled.
    AuditedEntity entity = (AuditedEntity)convertToEntity(entityData, businessEntityManager.getBusinessEntityById(businessEntityDescriptorId), user).getFirst();

    return getTransitions(businessEntityDescriptorId, entity, user, deviceType, true, null, null, false);
  }


  private PagedResultDTO<TransitionButtonDTO> getTransitions(String businessEntityDescriptorId, BusinessEntityHolder entity, User user, DeviceType deviceType, boolean composite, String pageId, String componentId, boolean viewMode) {
    RuleFiringContextImpl ruleFiringContext = createRuleFiringContext(user.getId(), deviceType);
    ruleFiringContext.setClearEntityManager(true);
    StateMachine stateMachine = stateMachineManager.getStateMachine(businessEntityDescriptorId);
    List<String> enabledTransitionIds = new ArrayList<>();
    // Only transitions that are both enabled and visible become buttons.
    for(String transitionId : stateMachineManager.getEnabledTransitionIds(businessEntityDescriptorId, entity, null, ruleFiringContext)) {
      StateMachineTransition transition = stateMachine.getTransition(transitionId);
      if(transition.getVisible() == Boolean.TRUE) {
        enabledTransitionIds.add(transitionId);
      }
    }
    // The page entity is looked up only when a page id is given; otherwise it stays null.
    PageEntity pageEntity = StringUtils.isNotEmpty(pageId) ? pageTemplateDataManager.getPageEntity(pageId) : null;
    // Comment components on a comment entity get no buttons when not in view mode. In view mode a
    // UI rule on the page's own descriptor, fired with a null id, decides: a hidden or disabled
    // "comment.actionButton" removes every transition button.
    if("wdp/CommentEntity".equals(businessEntityDescriptorId) && isCommentComponent(pageEntity, componentId, deviceType)) {
      if(!viewMode) {
        // An empty result with both counts 0 tells the client to show no buttons.
        return new PagedResultDTO<>(new ArrayList<TransitionButtonDTO>(0), null, null, 0, 0);
      } else {
        Map<String, Object> entityMap = new HashMap<>();
        entityMap.put("businessEntityDescriptor", businessEntityManager.getBusinessEntityById(pageEntity.getBusinessEntityDescriptor().getId()));
        entityMap.put("id", null);
        UIRuleResultDTO uiRuleResultDTO = runUiRule(pageEntity.getBusinessEntityDescriptor().getId(), null, pageId, componentId, null, entityMap, null, user.getLoginName(), deviceType, false, null, null, true);
        if(CollectionUtils.isNotEmpty(uiRuleResultDTO.getUiModifications())) {
          for(UIModificationDTO uiModification : uiRuleResultDTO.getUiModifications()) {
            if(uiModification instanceof ButtonModificationDTO && "comment.actionButton".equals(uiModification.getId())) {
              ButtonModificationDTO buttonModificationDTO = (ButtonModificationDTO)uiModification;
              if(!buttonModificationDTO.getVisible() || !buttonModificationDTO.getEnabled()) {
                return new PagedResultDTO<>(new ArrayList<TransitionButtonDTO>(0), null, null, 0, 0);
              }
            }
          }
        }
      }
    }
    if(composite) {
      // add only self transitions for get composite transitions
      List<String> selfTransitionIds = new ArrayList<>();
      for(String enabledTransitionId : enabledTransitionIds) {
        if(stateMachine.getTransition(enabledTransitionId).isSelfTransition()) {
          selfTransitionIds.add(enabledTransitionId);
        }
      }
      enabledTransitionIds = selfTransitionIds;
    }

    List<TransitionButtonDTO> buttons = createTransitionButtons(enabledTransitionIds, businessEntityDescriptorId);

    // Results are not paged, so both counts equal the number of buttons, 0 when none remain.
    return new PagedResultDTO<TransitionButtonDTO>(buttons, null, null, buttons.size(), buttons.size());
  }


  private List<TransitionButtonDTO> createTransitionButtons(List<String> transitionIds, String businessEntityDescriptorId) {
    List<TransitionButtonDTO> buttons = new ArrayList<>();
    if(transitionIds != null) {
      StateMachine stateMachine = stateMachineManager.getStateMachine(businessEntityDescriptorId);

      // create transition buttons, skipping web method transitions other than document download
      for(String enabledTransitionId : transitionIds) {
        StateMachineTransition transition = stateMachine.getTransition(enabledTransitionId);
        TransitionConfiguration configuration = transition.getConfiguration();
        // Transitions bound to a web method are dropped, except the document download on document
        // entities.
        if(transition.getWebMethodId() == null || isDocumentDownloadTransition(transition, businessEntityDescriptorId)) {
          // Delete transitions use the DeleteButtonDTO subtype so the client can tell them apart.
          TransitionButtonDTO o = transition.isDeleteTransition() ? new DeleteButtonDTO() : new TransitionButtonDTO();
          o.setBusinessEntityDescriptorId(businessEntityDescriptorId);
          // Download buttons carry the fixed id "download" instead of the transition id.
          o.setTransitionId(isDocumentDownloadTransition(transition, businessEntityDescriptorId) ? "download" : transition.getId());
          // The mobile name is preferred; the general name is used when it is empty.
          o.setDisplayNameUniv(StringUtils.isNotEmpty(transition.getMobileNameUniv()) ? transition.getMobileNameUniv() : transition.getNameUniv());
          // An empty icon key falls back to the default transition icon.
          o.setIconKey(StringUtils.isNotEmpty(transition.getIconKey()) ? transition.getIconKey() : getDefaultTransitionIconKey());

          // Confirmation and success texts are sent only when the configuration opens no page.
          o.setConfirmationUniv(configuration != null && StringUtils.isEmpty(configuration.getPageId()) ? configuration.getConfirmationUniv() : null);
          o.setSuccessUniv(configuration != null && StringUtils.isEmpty(configuration.getPageId()) ? configuration.getSuccessUniv() : null);
          // Delete transitions fall back to a default confirmation only when no configuration
          // exists or its confirmation text is empty; a configured text that was dropped above
          // because a page is set does not trigger the default.
          if(transition.isDeleteTransition() && (configuration == null || StringUtils.isEmpty(configuration.getConfirmationUniv()))) {
            o.setConfirmationUniv("wdp/areYouSureDelete");
          }

          buttons.add(o);
        }
      }
    }
    return buttons;
  }


  private boolean isDocumentDownloadTransition(StateMachineTransition transition, String businessEntityDescriptorId) {
    BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
    // Takes the text after the last slash of the web method id, e.g.
    // "wdp/downloadDocumentWebMethod" gives "downloadDocumentWebMethod". Ids without a slash give
    // null and so never count as a download, even if they equal the method name.
    String webMethodReferenceName = transition.getWebMethodId() != null && transition.getWebMethodId().indexOf("/") > -1 ? transition.getWebMethodId().substring(transition.getWebMethodId().lastIndexOf("/") + 1) : null;
    return DocumentEntity.class.isAssignableFrom(businessEntityDescriptor.getJavaClass()) && "downloadDocumentWebMethod".equals(webMethodReferenceName);
  }


  @Override
  public EditDataDTO startTransition(String transitionId, String businessEntityDescriptorId, String entityId,
                                     Map<String, Object> entityMap, String userName, DeviceType deviceType,
                                     String parentPageComponentName, String parentPageName) {
    StateMachine stateMachine = stateMachineManager.getStateMachine(businessEntityDescriptorId);
    StateMachineTransition transition = stateMachine.getTransition(transitionId);
    Assert.notNull(transition, "Transition " + transitionId + " does not exist on entity " + businessEntityDescriptorId);
    BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
    User user = getUser(userName);
    // A given entity id overwrites any id in the map; the caller's map is changed in place.
    if(entityId != null) {
      entityMap.put("id", entityId);
    }
    // Only the first element of the conversion result is used as the entity.
    AuditedEntity entity = (AuditedEntity)convertToEntity(entityMap, businessEntityDescriptor, user).getFirst();

    RuleFiringContextImpl ruleFiringContext = createRuleFiringContext(user.getId(), deviceType);
    ruleFiringContext.setParentPageName(parentPageName);
    ruleFiringContext.setParentPageComponentName(parentPageComponentName);

    // choose page for edit
    WebdpPageId webdpPageId;
    TransitionConfiguration transitionConfiguration = transition.getConfiguration();
    // A page is chosen only when the configuration names a page or a page rule; otherwise the
    // result holds no page, buttons, data or mapping, only the caption.
    if(transitionConfiguration != null && (StringUtils.isNotEmpty(transitionConfiguration.getPageId()) || StringUtils.isNotEmpty(transitionConfiguration.getPageRuleId()))) {
      webdpPageId = configurationExecutionManager.choosePage(transitionId, entity, stateMachine.getStatMachineEntityId(),
          ruleFiringContext, true);
    } else {
      webdpPageId = null;
    }

    EditDataDTO editData = new EditDataDTO();
    if(webdpPageId != null) {
      PageEntity pageEntity = pageTemplateDataManager.getPageEntityByName(businessEntityDescriptorId, webdpPageId.getPageEntityName());

      // create component mapping
      Map<String, String> componentMapping = getComponentMapping(businessEntityDescriptor, pageEntity, deviceType);

      PageDataInfo pageDataInfo = getPageDataInfo(pageEntity, null, businessEntityDescriptor, deviceType, null);

      // Buttons must be set before collecting UI modifications, since the same list is passed on
      // and the modifications are built against it.
      editData.setButtons(createSaveAndCancelButtons(transition, businessEntityDescriptorId));
      UIModificationHelper uiModificationHelper = new UIModificationHelper(pageDataInfo, mobilePageUtils, businessEntityManager, codeListManager, ruleExecutor, deviceType, null);
      List<UIModificationDTO> uiModifications = uiModificationHelper.collectEditUIModifications(entity, transitionId, editData.getButtons(), null, user, deviceType, parentPageComponentName, parentPageName, false);
      editData.setUiModifications(uiModifications);

      Map<String, Object> entityDataFromPage = getEntityDataFromPage(pageDataInfo, entity, user.getLanguageCode());
      editData.setData(entityDataFromPage);

      // use the dedicated edit page for document and comment entities
      if(businessEntityDescriptorId.equals("wdp/DocumentEntity")) {
        editData.setPageId("wdp/DocumentEntity/editPage");
      } else if(businessEntityDescriptorId.equals("wdp/CommentEntity")) {
        editData.setPageId("wdp/CommentEntity/editPage");
      } else {
        editData.setPageId(pageEntity.getId());
      }

      // An empty mapping is not set, leaving the DTO's default.
      if(componentMapping != null && !componentMapping.isEmpty()) {
        editData.setComponentMapping(componentMapping);
      }
    }

    editData.setBusinessIdentifierCaption(ruleDataManager.getBusinessIdentifierRuleResult(entity, ruleFiringContext));
    // Runs after the caption is computed, because that rule reads the entity. Clearing detaches
    // everything loaded or converted in this call, so unflushed changes made while building the
    // edit data are discarded.
    crudManager.getEntityManager().clear();

    return editData;
  }

}
