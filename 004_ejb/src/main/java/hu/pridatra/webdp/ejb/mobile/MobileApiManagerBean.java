package hu.pridatra.webdp.ejb.mobile;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import hu.pridatra.webdp.api.authentication.FacebookConstants;
import hu.pridatra.webdp.api.authentication.UserAuthenticationManager;
import hu.pridatra.webdp.api.authentication.exception.AuthenticationException;
import hu.pridatra.webdp.api.authorization.UserAuthorizationManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManager;
import hu.pridatra.webdp.api.chart.ChartDataManager;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.configuration.version.ConfigVersionManager;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSourceManager;
import hu.pridatra.webdp.api.document.DocumentManager;
import hu.pridatra.webdp.api.document.FileManager;
import hu.pridatra.webdp.api.entityFilter.EntityFilterDataManager;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.humantask.HumanTaskManager;
import hu.pridatra.webdp.api.icon.IconManager;
import hu.pridatra.webdp.api.menu.MenuManager;
import hu.pridatra.webdp.api.mobile.MobileApiManager;
import hu.pridatra.webdp.api.mobile.MobileApiManagerRemote;
import hu.pridatra.webdp.api.notification.NotificationManager;
import hu.pridatra.webdp.api.page.PageInfoManager;
import hu.pridatra.webdp.api.pagetemplatemanagement.PageTemplateDataManager;
import hu.pridatra.webdp.api.ruledata.RuleDataManager;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.screencomponentmanagement.ScreenComponentManager;
import hu.pridatra.webdp.api.statemachine.StateMachineEntityDataManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.statemachine.config.ConfigurationExecutionManager;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyNotFoundException;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.api.workflow.WorkflowEngineManager;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.ejb.user.UserDataUpdateManagerBean;
import hu.pridatra.webdp.ejb.user.UserManagerBean;
import hu.pridatra.webdp.mobile.api.model.BusinessEntityDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.BusinessEntityDescriptorItemDTO;
import hu.pridatra.webdp.mobile.api.model.BusinessModuleDTO;
import hu.pridatra.webdp.mobile.api.model.PagedResultDTO;
import hu.pridatra.webdp.mobile.api.model.UserDTO;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.comment.CommentEntity;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.model.page.DeviceType;
import hu.pridatra.webdp.model.page.OSType;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineException;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.user.UserData;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.JWTUtils;
import hu.pridatra.webdp.util.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless EJB behind the mobile API, exposed locally and remotely: it issues and rotates JWT
 * access and refresh tokens, records device push tokens, and lists modules and entity descriptors
 * as paged DTOs.
 */
@Stateless
@Local(MobileApiManager.class)
@Remote(MobileApiManagerRemote.class)
public class MobileApiManagerBean implements MobileApiManagerRemote {

    private static final Logger logger = LoggerFactory.getLogger(MobileApiManagerBean.class);

    private static final String TOKEN = "testToken";

    private static final String FIELD_ID = "id";
    private static final String FIELD_TEMPORARY_ID = "temporaryId";
    private static final String FIELD_BUSINESS_ENTITY_DESCRIPTOR_ID = "businessEntityDescriptorId";
    private static final String FIELD_STATE = "state";
    private static final String FIELD_LAST_TRANSITION = "lastTransition";
    private static final String FIELD_BUSINESSIDENTIFIERCAPTION = "businessIdentifierCaption";
    private static final String RELATION_MODIFICATIONS = "relationModifications";
    private static final String WIZARD_ENTITY_INFO = "wizardEntityInfo";
    public static final String PARENT_PAGE_COMP_URL_PARAM_NAME = "parentPageComponent";

    private static final String TRANSITION_TYPE_VIEW = "view";
    public static final String TRANSITION_TYPE_EDIT = "edit";

    private static final List<String> MANDATORY_FIELDS = ImmutableList.of(FIELD_ID, FIELD_BUSINESS_ENTITY_DESCRIPTOR_ID, FIELD_STATE);

    public static final String JWT_PARAM_NAME = "name";
    public static final String JWT_PARAM_DEVICE_ID = "deviceId";
    public static final String JWT_PARAM_LANG = "lang";

    public static final String DELETE_CONFIRMATION_UNIV = "wdp/areYouSureDelete";


    /**
     * Read once per bean instance from application properties, with defaults of 5 for access
     * tokens and 15 for refresh tokens; a non-numeric property value makes Integer.valueOf throw
     * while the bean is being created.
     */
    final Integer ACCESS_TOKEN_EXPIRATION_TIME = Integer.valueOf(ApplicationProperties.getProperty("access_token_expiration_time", "5"));
    final Integer REFRESH_TOKEN_EXPIRATION_TIME = Integer.valueOf(ApplicationProperties.getProperty("refresh_token_expiration_time", "15"));


    @EJB
    private BusinessEntityManager businessEntityManager;

    @EJB
    private UniversalLanguageManager universalLanguageManager;

    @EJB
    private CodeListManager codeListManager;

    @EJB
    private MenuManager menuManager;

    @EJB
    private BusinessModuleManager moduleManager;

    @EJB
    private ScreenComponentManager screenComponentManager;

    @EJB
    private PageTemplateDataManager pageTemplateDataManager;

    @EJB
    private UserAuthenticationManager userAuthenticationManager;

    @EJB
    private UserManager userManager;

    @EJB
    private PageInfoManager pageInfoManager;

    @EJB
    private ConfigVersionManager configVersionManager;

    @EJB
    private BusinessEntityDataSourceManager businessEntityDataSourceManager;

    @EJB
    private SystemPropertyManager systemPropertyManager;

    @EJB
    private StateMachineManager stateMachineManager;

    @EJB
    private StateMachineEntityDataManager stateMachineDataManager;

    @EJB
    private UserAuthorizationManager userAuthorizationManager;

    @EJB
    private ChartDataManager chartDataManager;

    @EJB
    private HumanTaskManager humanTaskManager;

    // looked up through EJBHelper in init() instead of being injected
    private WorkflowEngineManager workflowEngineManager;

    @EJB
    private ConfigurationExecutionManager configurationExecutionManager;

    @EJB
    private EntityFilterDataManager entityFilterDataManager;

    @EJB
    private FieldTypeProviderManager fieldTypeProviderManager;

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

    private ObjectMapper objectMapper;

    private ComponentDTOUtils componentDTOUtils;

    private MobilePageUtils mobilePageUtils;

    @PostConstruct
    private void init() {
        // Built here rather than in a field initializer because ComponentDTOUtils and
        // MobilePageUtils need the injected managers, which are only set once construction has
        // finished.
        objectMapper = new ObjectMapper();
        // NON_NULL drops null properties from serialized JSON instead of writing them as null.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Decimal JSON numbers are read as BigDecimal, so their digits are not rounded through
        // double.
        objectMapper.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);

        componentDTOUtils = new ComponentDTOUtils(businessEntityManager);
        // Must come after componentDTOUtils is created, since it receives that instance.
        mobilePageUtils = new MobilePageUtils(componentDTOUtils, businessEntityManager, screenComponentManager);

        workflowEngineManager = (WorkflowEngineManager) EJBHelper.getInstance().getEjb(WorkflowEngineManager.class);
    }

    /**
     * A missing system property is logged as a warning and gives null rather than an exception.
     */
    private String getDefaultInitTransitionIconKey() {
        try {
            return systemPropertyManager.getPropertyValueAsString("wdp", "mobile", "defaultInitTransitionIconKey");
        } catch (SystemPropertyNotFoundException e) {
            logger.warn("Cannot find system property wdp/mobile/defaultInitTransitionIconKey");
            return null;
        }
    }

    /**
     * Same rule as above: a missing property gives null after a warning.
     */
    private String getDefaultTransitionIconKey() {
        try {
            return systemPropertyManager.getPropertyValueAsString("wdp", "mobile", "defaultTransitionIconKey");
        } catch (SystemPropertyNotFoundException e) {
            logger.warn("Cannot find system property wdp/mobile/defaultTransitionIconKey");
            return null;
        }
    }

    /**
     * Same rule as above: a missing property gives null after a warning.
     */
    private String getDefaultMenuItemIconKey() {
        try {
            return systemPropertyManager.getPropertyValueAsString("wdp", "mobile", "defaultMenuItemIconKey");
        } catch (SystemPropertyNotFoundException e) {
            logger.warn("Cannot find system property wdp/mobile/defaultMenuItemIconKey");
            return null;
        }
    }

    /**
     * A non-null accessToken is passed on as a Facebook OAuth2 token; otherwise the parameter map
     * stays null and the password path is used. Without a deviceId no refresh token is stored, and
     * the returned DTO carries a null refresh token.
     */
    public UserDTO authenticate(String userName, String password, String accessToken, OSType osType, String deviceId) throws AuthenticationException {
        Map<String, Object> parameters;
        if (accessToken != null) {
            parameters = new HashMap<String, Object>();
            parameters.put(FacebookConstants.ACCESS_TOKEN, new OAuth2AccessToken(accessToken, null));
        } else {
            parameters = null;
        }

        User authenticatedUser = userAuthenticationManager.authenticate(userName, password, parameters);

        String refreshToken;
        if (deviceId != null) {
            refreshToken = updateRefreshToken(authenticatedUser.getId(), deviceId);
        } else {
            refreshToken = null;
        }

        String newAccessToken = generateNewAccessToken(authenticatedUser);

        return getAuthenticatedUserDTO(authenticatedUser, osType, newAccessToken, refreshToken);
    }

    /**
     * Keeps one refresh token per device id for a user. Issuing a token for a device replaces that
     * device's previous one, while tokens for other devices are left alone.
     */
    private String updateRefreshToken(Long userId, String deviceId) {
        User user = userManager.findUserById(userId);
        String newRefreshToken = generateNewRefreshToken(user, deviceId);
        user.getRefreshTokensByDeviceId().put(deviceId, newRefreshToken);
        userManager.saveUser(user, new MethodExecutionContext(user.getId()));
        return newRefreshToken;
    }

    /**
     * Rotates a refresh token and returns null on every failure. The token must validate, carry
     * both a login name and a device id, belong to an active user, and equal the token stored for
     * that device. Any exception is logged and also yields null.
     */
    public Map<String, String> refreshToken(String refreshToken) {

        if (refreshToken != null) {
            try {

                Map<String, Object> data = JWTUtils.validateToken(refreshToken);

                if (data == null) {
                    return null;
                }

                String loginName = (String) data.get(JWT_PARAM_NAME);
                String deviceId = (String) data.get(JWT_PARAM_DEVICE_ID);

                if (loginName == null || deviceId == null) {
                    return null;
                }

                User user = userManager.findUserByLoginName(loginName);

                // A null or false active flag rejects the request just as a missing user does.
                if (user == null || Boolean.TRUE != user.getActive()) {
                    return null;
                }

                String refreshTokenInDB = user.getRefreshTokensByDeviceId().get(deviceId);

                // Only the latest token issued for a device matches here, because each issue
                // overwrites the device's entry. A token that has already been exchanged once is
                // refused.
                if (!Objects.equal(refreshTokenInDB, refreshToken)) {
                    return null;
                }

                // A new refresh token is issued on every refresh, so the presented one stops
                // working from this point on.
                String newRefreshToken = updateRefreshToken(user.getId(), deviceId);
                String newAccessToken = generateNewAccessToken(user);

                HashMap<String, String> tokens = new HashMap<String, String>();
                tokens.put("access_token", newAccessToken);
                tokens.put("refresh_token", newRefreshToken);
                return tokens;

            } catch (Exception e) {
                logger.error("Could't generate access token", e);
                return null;
            }
        } else {
            return null;
        }

    }

    /**
     * The refresh token carries the login name and the device id; refreshToken later needs both
     * claims to find the stored copy.
     */
    private String generateNewRefreshToken(User user, String deviceId) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put(JWT_PARAM_NAME, user.getLoginName());
        data.put(JWT_PARAM_DEVICE_ID, deviceId);
        String refreshToken = JWTUtils.createToken(data, REFRESH_TOKEN_EXPIRATION_TIME);
        return refreshToken;
    }

    /**
     * The access token carries the login name and the language code but no device id.
     */
    private String generateNewAccessToken(User user) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put(JWT_PARAM_NAME, user.getLoginName());
        data.put(JWT_PARAM_LANG, user.getLanguageCode());
        String accessToken = JWTUtils.createToken(data, ACCESS_TOKEN_EXPIRATION_TIME);
        return accessToken;
    }

    private UserDTO getAuthenticatedUserDTO(User authenticatedUser, OSType osType, String accessToken, String refreshToken) {
        Assert.notNull(authenticatedUser, "authenticatedUser must be not null!");

        UserDTO user = new UserDTO(authenticatedUser.getLoginName(), authenticatedUser.getName(), authenticatedUser.getLanguageCode());

        // Only ANDROID and IOS get a Maps key; any other or null OS type leaves it null.
        String googleMapsApiKey = null;
        if (osType == OSType.ANDROID) {
            googleMapsApiKey = ApplicationProperties.getProperty("googleMapsApiKeyForAndroid");
        } else if (osType == OSType.IOS) {
            googleMapsApiKey = ApplicationProperties.getProperty("googleMapsApiKeyForIOS");
        }
        user.setGoogleMapsApiKey(googleMapsApiKey);

        user.setAccess_token(accessToken);
        user.setRefresh_token(refreshToken);
        return user;
    }

    /**
     * An unknown login name is ignored without an error. A blank push token leaves the stored
     * device tokens as they were. The device info is only overwritten when deviceType is given.
     */
    public void saveDeviceInfo(String userName, final DeviceType deviceType, final String deviceId, final String pushToken, final String osType) {
        Assert.notNull(userName);

        User user = userManager.findUserByLoginName(userName);
        if (user != null) {
            userDataUpdateManagerBean.updateUserData(user, new UserManagerBean.UserDataUpdate() {
                @Override
                public UserData update(UserData userData) {

                    if (!StringUtils.isEmpty(pushToken)) {

                        Map<String, String> deviceTokens = userData.getDeviceTokens() == null ? new HashMap<String, String>() : userData.getDeviceTokens();
                        // A null deviceId is stored under the empty-string key, so every device
                        // without an id shares that one slot and the newest push token wins.
                        deviceTokens.put(deviceId != null ? deviceId : "", pushToken);

                        userData.setDeviceTokens(deviceTokens);
                    }
                    if (deviceType != null) {
                        // The stored value is the deviceType constant name, followed by "/" and
                        // the osType text when osType is non-null.
                        String mobileDeviceInfo = deviceType.name();
                        if (osType != null) {
                            mobileDeviceInfo += "/" + osType;
                        }
                        userData.setMobileDeviceInfo(mobileDeviceInfo);
                    }

                    return userData;
                }
            });
        }
    }

    public PagedResultDTO<BusinessModuleDTO> getModules(String userName, Integer offset, Integer limit) {

        List<BusinessModuleDTO> businessModuleDTOList = new ArrayList<BusinessModuleDTO>();

        // The whole authorized, sorted module list is built before offset and limit are applied.
        for (BusinessModuleEntity businessModuleEntity : moduleManager.getAuthorizedSortedBusinessModules(getUser(userName).getId())) {
            BusinessModuleDTO businessModuleDTO = new BusinessModuleDTO();

            businessModuleDTO.setId(businessModuleEntity.getId());
            businessModuleDTO.setReferenceName(businessModuleEntity.getReferenceName());
            businessModuleDTO.setDescription(businessModuleEntity.getDescription());
            businessModuleDTO.setDisplayNameUniv(businessModuleEntity.getDisplayNameUniv());

            businessModuleDTOList.add(businessModuleDTO);
        }

        return MobilePageUtils.getPageResult(businessModuleDTOList, offset, limit);
    }

    public PagedResultDTO<BusinessEntityDescriptorDTO> getBusinessEntityDescriptors(Integer offset, Integer limit) {

        List<BusinessEntityDescriptorDTO> descriptorDTOList = new ArrayList<BusinessEntityDescriptorDTO>();

        for (BusinessEntityDescriptor descriptor : businessEntityManager.getAllBusinessEntity()) {
            // Non-system descriptors are always listed. System ones are listed only when they are
            // the two named task descriptors or map to comments, users or documents.
            if (!descriptor.getSystemEntity() || descriptor.getId().equals("wdp/HumanTaskInstance")
                    || descriptor.getId().equals("wdp/WebDPUserTask")
                    || Objects.equal(descriptor.getJavaClass(), CommentEntity.class)
                    || Objects.equal(descriptor.getJavaClass(), User.class)
                    || Objects.equal(descriptor.getJavaClass(), DocumentEntity.class)
                    ) {
                BusinessEntityDescriptorDTO descriptorDTO = new BusinessEntityDescriptorDTO();

                descriptorDTO.setId(descriptor.getId());
                descriptorDTO.setReferenceName(descriptor.getReferenceName());
                descriptorDTO.setDisplayNameUniv(descriptor.getDisplayNameUniv());
                descriptorDTO.setDescription(descriptor.getDescription());
                descriptorDTO.setModuleId(descriptor.getBusinessModuleEntity().getId());
                descriptorDTO.setActive(descriptor.getActive());
                descriptorDTO.setSystemFieldsPage(descriptor.getSystemFieldsPage());
                descriptorDTO.setDefaultPage(descriptor.getDefaultPage());
                descriptorDTO.setSelectorPage(descriptor.getSelectorPage());
                descriptorDTO.setRootId(businessEntityManager.getRootParent(descriptor).getId());
                descriptorDTO.setOfflinePageId(descriptor.getOfflineMobilePage());
                descriptorDTO.setOfflineSaving(descriptor.getOfflineSaving());

                // A descriptor counts as an offline hierarchy root only if it has an offline
                // mobile page and no parent.
                if (descriptor.getOfflineMobilePage() != null && descriptor.getParent() == null) {
                    descriptorDTO.setOfflineHierarchyRoot(true);
                }

                StateMachine stateMachine = stateMachineManager.getStateMachine(descriptor);
                // If the state machine is invalid, the error is logged and the start transition is
                // left unset, but the descriptor is still returned.
                try {
                    if (stateMachine != null && stateMachine.getInitialTransition() != null) {
                        descriptorDTO.setStartTransition(stateMachine.getInitialTransition().getId());
                    }
                } catch (StateMachineException sme) {
                    logger.error("Invalid stateMachine:" + descriptor.getId(), sme);
                }


                if (descriptor.getParent() != null) {
                    descriptorDTO.setParentId(descriptor.getParent().getId());
                }

                List<BusinessEntityDescriptorItemDTO> items = new ArrayList<BusinessEntityDescriptorItemDTO>();
                for (BusinessEntityDescriptorItem businessEntityDescriptorItem : businessEntityManager.getBusinessEntityItems(descriptor.getId())) {

                    // Items owned by a different descriptor are skipped, so each DTO lists only
                    // the fields its own descriptor declares.
                    if (!Objects.equal(descriptor.getId(), businessEntityDescriptorItem.getBusinessEntityDescriptor().getId())) {
                        continue;
                    }

                    BusinessEntityDescriptorItemDTO businessEntityDescriptorItemDTO = new BusinessEntityDescriptorItemDTO();

                    businessEntityDescriptorItemDTO.setId(businessEntityDescriptorItem.getId());
                    businessEntityDescriptorItemDTO.setReferenceName(businessEntityDescriptorItem.getReferenceName());
                    businessEntityDescriptorItemDTO.setDisplayNameUniv(businessEntityDescriptorItem.getDisplayNameUniv());
                    businessEntityDescriptorItemDTO.setDescription(businessEntityDescriptorItem.getDescription());
                    businessEntityDescriptorItemDTO.setDbMandatory(businessEntityDescriptorItem.getDbMandatory());
                    businessEntityDescriptorItemDTO.setDefaultValue(businessEntityDescriptorItem.getDefaultValue());
                    businessEntityDescriptorItemDTO.setFieldType(businessEntityDescriptorItem.getFieldType());
                    businessEntityDescriptorItemDTO.setOverridden(businessEntityDescriptorItem.getOverwride());
                    businessEntityDescriptorItemDTO.setDescriptor(createDTODescriptor(businessEntityDescriptorItem.getDescriptor()));
                    businessEntityDescriptorItemDTO.setHintUniv(businessEntityDescriptorItem.getHintUniv());
                    businessEntityDescriptorItemDTO.setSystemField(businessEntityDescriptorItem.getSystemField());
                    businessEntityDescriptorItemDTO.setVirtual(businessEntityDescriptorItem.getVirtual());
                    // Mapped by constant name, so both item-type enums must use the same names; an
                    // unmatched name makes valueOf throw IllegalArgumentException.
                    businessEntityDescriptorItemDTO.setType(BusinessEntityDescriptorItemDTO.BusinessEntityItemType.valueOf(businessEntityDescriptorItem.getType().name()));
                    businessEntityDescriptorItemDTO.setEditable(businessEntityDescriptorItem.getEditable());
                    businessEntityDescriptorItemDTO.setMandatory(businessEntityDescriptorItem.getMandatory());

                    items.add(businessEntityDescriptorItemDTO);
                }
                descriptorDTO.setItems(items);

                descriptorDTOList.add(descriptorDTO);
            }
        }

        // Paging runs in memory over the full filtered list.
        return MobilePageUtils.getPageResult(descriptorDTOList, offset, limit);
    }


}
