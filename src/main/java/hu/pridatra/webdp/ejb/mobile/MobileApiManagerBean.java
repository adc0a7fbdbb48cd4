/*
 * Serves the back end of the mobile client as a stateless bean. It signs users in and issues and
 * rotates JWT access and refresh tokens, and it sends bulk metadata (modules, entity descriptors,
 * translated texts, codebases, menus, screen components, pages and icons) through
 * MobilePageUtils.getPageResult. It also returns list and edit data for pages and drives state
 * machine transitions, UI rules, charts, documents and offline sync. Entity data travels as maps
 * keyed by field path: convertToEntity loads the entity by its "id" or creates one, copies only
 * the sent fields onto it and turns "relationModifications" into association info, while
 * convertEntityToMap builds the reply map and always reads id, businessEntityDescriptorId and
 * state. The JSON mapper and the two page helpers are built in init after injection and are shared
 * by every call on the instance, and finishTransition runs the state machine under COMMIT flush
 * mode and restores the previous mode in a finally block.
 */
package hu.pridatra.webdp.ejb.mobile;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;

import hu.pridatra.webdp.api.authentication.FacebookConstants;
import hu.pridatra.webdp.api.authentication.UserAuthenticationManager;
import hu.pridatra.webdp.api.authentication.exception.AuthenticationException;
import hu.pridatra.webdp.api.authorization.UserAuthorizationManager;
import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.authorization.filter.expression.ExpressionUtils;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntitySelectHelper;
import hu.pridatra.webdp.api.businessentity.BusinessEntityUtils;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManager;
import hu.pridatra.webdp.api.chart.ChartDataManager;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.configuration.version.ConfigVersionManager;
import hu.pridatra.webdp.api.data.valueconverter.ValueConversionException;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSourceManager;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.api.document.DocumentManager;
import hu.pridatra.webdp.api.document.FileManager;
import hu.pridatra.webdp.api.entityFilter.EntityFilterDataManager;
import hu.pridatra.webdp.api.entityFilter.FilterExpressionOwner;
import hu.pridatra.webdp.api.entityFilter.FilterStringOwner;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.humantask.HumanTaskManager;
import hu.pridatra.webdp.api.icon.IconManager;
import hu.pridatra.webdp.api.menu.MenuManager;
import hu.pridatra.webdp.api.menu.WebdpMenuPageMethodDescriptor;
import hu.pridatra.webdp.api.mobile.MobileApiManager;
import hu.pridatra.webdp.api.mobile.MobileApiManagerRemote;
import hu.pridatra.webdp.api.mobile.MobileSyncHandler;
import hu.pridatra.webdp.api.mobile.exception.InvalidFilterException;
import hu.pridatra.webdp.api.notification.NotificationManager;
import hu.pridatra.webdp.api.page.PageInfoManager;
import hu.pridatra.webdp.api.pagetemplatemanagement.PageTemplateDataManager;
import hu.pridatra.webdp.api.queryrow.QueryRowUtil;
import hu.pridatra.webdp.api.rule.EntityTypeSelectorRuleUtil;
import hu.pridatra.webdp.api.ruledata.RuleDataManager;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.screencomponentmanagement.ScreenComponentManager;
import hu.pridatra.webdp.api.statemachine.StateMachineEntityDataManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.statemachine.TransitionExecutionContext;
import hu.pridatra.webdp.api.statemachine.config.ConfigurationExecutionManager;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyNotFoundException;
import hu.pridatra.webdp.api.univ.LanguageConstansRepository;
import hu.pridatra.webdp.api.univ.UniversalLanguageHelper;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageProperties;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.api.workflow.WorkflowEngineManager;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.ejb.menu.StaticMenuPageMethodScanner;
import hu.pridatra.webdp.ejb.user.UserDataUpdateManagerBean;
import hu.pridatra.webdp.ejb.user.UserManagerBean;
import hu.pridatra.webdp.mobile.api.model.AboutDTO;
import hu.pridatra.webdp.mobile.api.model.BusinessEntityDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.BusinessEntityDescriptorItemDTO;
import hu.pridatra.webdp.mobile.api.model.BusinessModuleDTO;
import hu.pridatra.webdp.mobile.api.model.CodeBaseDTO;
import hu.pridatra.webdp.mobile.api.model.CodeElementDTO;
import hu.pridatra.webdp.mobile.api.model.ConfigVersionDTO;
import hu.pridatra.webdp.mobile.api.model.CustomMenuDTO;
import hu.pridatra.webdp.mobile.api.model.DocumentDTO;
import hu.pridatra.webdp.mobile.api.model.EditDataDTO;
import hu.pridatra.webdp.mobile.api.model.FilterOperator;
import hu.pridatra.webdp.mobile.api.model.IconDTO;
import hu.pridatra.webdp.mobile.api.model.LanguageDTO;
import hu.pridatra.webdp.mobile.api.model.ListPageDataDTO;
import hu.pridatra.webdp.mobile.api.model.MenuItemDTO;
import hu.pridatra.webdp.mobile.api.model.PagedResultDTO;
import hu.pridatra.webdp.mobile.api.model.RelationModificationDTO;
import hu.pridatra.webdp.mobile.api.model.ResultScope;
import hu.pridatra.webdp.mobile.api.model.SyncResultDTOIntf;
import hu.pridatra.webdp.mobile.api.model.ThumbnailDTO;
import hu.pridatra.webdp.mobile.api.model.TransitionExecutionRequestDTO;
import hu.pridatra.webdp.mobile.api.model.TransitionResultDTO;
import hu.pridatra.webdp.mobile.api.model.UIRuleResultDTO;
import hu.pridatra.webdp.mobile.api.model.UniversalLanguageDTO;
import hu.pridatra.webdp.mobile.api.model.UserDTO;
import hu.pridatra.webdp.mobile.api.model.ValidationResultDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.BooleanFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.CalculatedFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.CodeBaseFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.CoordinateFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.DateFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.DateResolution;
import hu.pridatra.webdp.mobile.api.model.descriptor.DateValidation;
import hu.pridatra.webdp.mobile.api.model.descriptor.DecimalFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.IntegerFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.ItemDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.LinkFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.MaskedFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.MultiSelectCodeBaseFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.NumberFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.PercentageFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.RegExpFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.RelationFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.StateFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.StringFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.descriptor.TimeFieldDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.page.ButtonDTO;
import hu.pridatra.webdp.mobile.api.model.page.CancelButtonDTO;
import hu.pridatra.webdp.mobile.api.model.page.DeleteButtonDTO;
import hu.pridatra.webdp.mobile.api.model.page.EditComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.EditPageDTO;
import hu.pridatra.webdp.mobile.api.model.page.EntityTypeDTO;
import hu.pridatra.webdp.mobile.api.model.page.FieldDTO;
import hu.pridatra.webdp.mobile.api.model.page.ListComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.ListPageDTO;
import hu.pridatra.webdp.mobile.api.model.page.MobilePageComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.PageDTO;
import hu.pridatra.webdp.mobile.api.model.page.SaveButtonDTO;
import hu.pridatra.webdp.mobile.api.model.page.SimpleEditPageDTO;
import hu.pridatra.webdp.mobile.api.model.page.Tab;
import hu.pridatra.webdp.mobile.api.model.page.TabbedEditPageDTO;
import hu.pridatra.webdp.mobile.api.model.page.TransitionButtonDTO;
import hu.pridatra.webdp.mobile.api.model.page.TypeSelectorButtonDTO;
import hu.pridatra.webdp.mobile.api.model.page.WizardPageDTO;
import hu.pridatra.webdp.mobile.api.model.page.WizardStepDTO;
import hu.pridatra.webdp.mobile.api.model.page.chart.ChartDataDTO;
import hu.pridatra.webdp.mobile.api.model.page.chart.enums.MobileChartComponentType;
import hu.pridatra.webdp.mobile.api.model.uirule.ButtonModificationDTO;
import hu.pridatra.webdp.mobile.api.model.uirule.FieldModificationDTO;
import hu.pridatra.webdp.mobile.api.model.uirule.UIModificationDTO;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.model.IconEntity;
import hu.pridatra.webdp.model.MenuItem;
import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.model.association.AssociationModificationInfo;
import hu.pridatra.webdp.model.authorization.BusinessEntityAccessAuthorizable;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.VisualFieldConfiguration;
import hu.pridatra.webdp.model.businessentity.field.descriptor.BooleanFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CalculatedFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CodeBaseFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CoordinateFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DecimalFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.IntegerFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.ItemDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.LinkFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.MaskedFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.MultiSelectCodeBaseFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.NumberFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.PercentageFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RegExpFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.StateFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.StringFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.TimeFieldDescriptor;
import hu.pridatra.webdp.model.chart.AbstractChartModel;
import hu.pridatra.webdp.model.chart.ChartComponentType;
import hu.pridatra.webdp.model.chart.DoubleRateChartModel;
import hu.pridatra.webdp.model.chart.GroupByFieldHolder;
import hu.pridatra.webdp.model.chart.GroupedTimeChartModel;
import hu.pridatra.webdp.model.chart.RateChartModel;
import hu.pridatra.webdp.model.chart.TimeChartModel;
import hu.pridatra.webdp.model.comment.CommentEntity;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityHolderReference;
import hu.pridatra.webdp.model.common.DynamicBaseEntityIntf;
import hu.pridatra.webdp.model.common.PageType;
import hu.pridatra.webdp.model.component.ChartComponentEntity;
import hu.pridatra.webdp.model.component.CustomComponentEntity;
import hu.pridatra.webdp.model.component.EditComponentConfigurationItemEntity;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.component.ScreenComponentEntity;
import hu.pridatra.webdp.model.configuration.version.ConfigVersion;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.model.document.FileEntity;
import hu.pridatra.webdp.model.filter.And;
import hu.pridatra.webdp.model.filter.Compare;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.FilterUtil;
import hu.pridatra.webdp.model.filter.Filters;
import hu.pridatra.webdp.model.filter.InFilter;
import hu.pridatra.webdp.model.filter.Like;
import hu.pridatra.webdp.model.filter.OrderBy;
import hu.pridatra.webdp.model.humantask.HumanTaskInstance;
import hu.pridatra.webdp.model.notification.Notification;
import hu.pridatra.webdp.model.notification.StreamlineNotification;
import hu.pridatra.webdp.model.notification.SystemNotification;
import hu.pridatra.webdp.model.page.DeviceType;
import hu.pridatra.webdp.model.page.OSType;
import hu.pridatra.webdp.model.page.PageInfo;
import hu.pridatra.webdp.model.page.WebdpPageId;
import hu.pridatra.webdp.model.pagecomponentid.DynamicPageComponentId;
import hu.pridatra.webdp.model.pagecomponentid.PageComponentIdAndConfig;
import hu.pridatra.webdp.model.pagecomponentid.PageListComponentIdAndConfig;
import hu.pridatra.webdp.model.queryrow.QueryRow;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineException;
import hu.pridatra.webdp.model.statemachine.StateMachineState;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.pridatra.webdp.model.statemachine.WizardEntityInfo;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;
import hu.pridatra.webdp.model.statemachine.transexecution.TransitionExecutionRequest;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.user.UserData;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.model.visualelement.VisualPageComponent;
import hu.pridatra.webdp.model.workflow.WebDPUserTask;
import hu.pridatra.webdp.model.workflow.WorkflowType;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.EntityUtils;
import hu.pridatra.webdp.util.JWTUtils;
import hu.pridatra.webdp.util.PageUtils;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.ReflectionUtils;
import hu.pridatra.webdp.util.StringUtils;
import hu.pridatra.webdp.util.comparator.ValueListComparator;
import hu.pridatra.webdp.util.context.WebdpConversionContext;
import hu.pridatra.webdp.util.context.WebdpValidationContext;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.persistence.FlushModeType;
import javax.ws.rs.QueryParam;
import org.apache.commons.lang3.ArrayUtils;
import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.collect.FluentIterable.from;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Lists.transform;
import static hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor.BusinessEntityRelationType.isToOneRelationType;

/**
 * Stateless session bean published under the local MobileApiManager view and the remote
 * MobileApiManagerRemote view, and it implements the remote interface directly. It keeps no
 * per-client state between calls beyond the helpers built in init, so every request carries the
 * login name, device type and entity data it needs.
 */
@Stateless
@Local(MobileApiManager.class)
@Remote(MobileApiManagerRemote.class)
public class MobileApiManagerBean implements MobileApiManagerRemote {

    private static final Logger logger = LoggerFactory.getLogger(MobileApiManagerBean.class);

    private static final String TOKEN = "testToken";

    /**
     * Keys of the entity maps exchanged with the client. The methods below mostly spell these keys
     * as string literals rather than through the constants, so the literals and the constants must
     * stay equal.
     */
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

    /**
     * Fields that every list row and every converted entity map starts with, so the client can
     * identify a record, its concrete descriptor and its state. The list is immutable: getListData
     * copies it into an ArrayList and convertEntityToMap copies it into a HashSet before adding to
     * it.
     */
    private static final List<String> MANDATORY_FIELDS = ImmutableList.of(FIELD_ID, FIELD_BUSINESS_ENTITY_DESCRIPTOR_ID, FIELD_STATE);

    /**
     * Claim names in the JWTs. The access token carries name and lang, the refresh token carries
     * name and deviceId, and refreshToken reads name and deviceId back from a presented token.
     */
    public static final String JWT_PARAM_NAME = "name";
    public static final String JWT_PARAM_DEVICE_ID = "deviceId";
    public static final String JWT_PARAM_LANG = "lang";

    public static final String DELETE_CONFIRMATION_UNIV = "wdp/areYouSureDelete";


    /**
     * Token lifetimes, read once per bean instance from application properties, with defaults of 5
     * for access tokens and 15 for refresh tokens. The unit is whatever JWTUtils.createToken
     * expects. A non-numeric property value makes Integer.valueOf throw while the instance is
     * being created.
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

    /**
     * Shared JSON mapper, configured in init. It parses filter strings, converts relation
     * modifications and performs the map-to-object round trip in convertData.
     */
    private ObjectMapper objectMapper;

    /**
     * Helpers for converting pages and components to the mobile format. Both need injected
     * managers and are therefore created in init, with mobilePageUtils built on top of
     * componentDTOUtils.
     */
    private ComponentDTOUtils componentDTOUtils;

    private MobilePageUtils mobilePageUtils;

    /**
     * Runs once per bean instance after injection. Order matters only because mobilePageUtils
     * takes the componentDTOUtils instance created just before it.
     */
    @PostConstruct
    private void init() {
        objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Floating-point JSON numbers are read as BigDecimal instead of Double, so decimal filter
        // values parsed in convertToFilters keep their exact digits: 0.1 arrives as BigDecimal 0.1
        // rather than the nearest double.
        objectMapper.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);

        componentDTOUtils = new ComponentDTOUtils(businessEntityManager);
        mobilePageUtils = new MobilePageUtils(componentDTOUtils, businessEntityManager, screenComponentManager);

        // Looked up from EJBHelper rather than injected, and the cast relies on the lookup
        // returning a WorkflowEngineManager. TaskUtils calls and executeUserTaskTransition use
        // this reference.
        workflowEngineManager = (WorkflowEngineManager) EJBHelper.getInstance().getEjb(WorkflowEngineManager.class);
    }

    /**
     * Fallback icon for the initial (create) transition button. A missing system property is
     * logged as a warning and null is returned, so the button goes out without an icon key. The
     * property is read again on every call.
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
     * Fallback icon for transition buttons that have no icon of their own. createTransitionButtons
     * and the task transition helpers call it once for each button that needs it.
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
     * Fallback icon for menu items with an empty icon key, evaluated per item while
     * convertMenuItem walks the menu tree.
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
     * Signs a user in either with user name and password or with an external access token, then
     * issues tokens. A given accessToken is wrapped as an OAuth2AccessToken with no raw response
     * under the ACCESS_TOKEN key and passed as the parameter map; otherwise the parameter map is
     * null. A refresh token is created and stored only when the client sends a deviceId, while a
     * fresh access token is created on every successful call.
     */
    public UserDTO authenticate(String userName, String password, String accessToken, OSType osType, String deviceId) throws AuthenticationException {
        Map<String, Object> parameters;
        if (accessToken != null) {
            parameters = new HashMap<String, Object>();
            parameters.put(FacebookConstants.ACCESS_TOKEN, new OAuth2AccessToken(accessToken, null));
        } else {
            parameters = null;
        }

        // The returned user is dereferenced at once for the refresh token and asserted non-null in
        // getAuthenticatedUserDTO, so a failed sign-in has to surface as an exception or assertion
        // from here on.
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
     * Re-reads the user, creates a refresh token for the device and stores it in the user's
     * per-device map before saving, with the user itself as the executing user. The put replaces
     * any earlier token for the same deviceId, which is what makes the old token stop matching in
     * refreshToken.
     */
    private String updateRefreshToken(Long userId, String deviceId) {
        User user = userManager.findUserById(userId);
        String newRefreshToken = generateNewRefreshToken(user, deviceId);
        user.getRefreshTokensByDeviceId().put(deviceId, newRefreshToken);
        userManager.saveUser(user, new MethodExecutionContext(user.getId()));
        return newRefreshToken;
    }

    /**
     * Rotates tokens. The presented refresh token must validate, carry both name and deviceId
     * claims, belong to an active user and equal the token stored for that device. Only then is a
     * new refresh token stored and a new access token issued, returned under access_token and
     * refresh_token. For example, with T1 stored for device A, presenting T1 stores and returns
     * T2, and presenting T1 again fails the equality check. Every failure yields null.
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

                // Only an active flag that is Boolean.TRUE passes; false and null both reject the
                // user.
                if (user == null || Boolean.TRUE != user.getActive()) {
                    return null;
                }

                String refreshTokenInDB = user.getRefreshTokensByDeviceId().get(deviceId);

                // Objects.equal also covers a device with no stored token: null never equals the
                // non-null token presented here.
                if (!Objects.equal(refreshTokenInDB, refreshToken)) {
                    return null;
                }

                String newRefreshToken = updateRefreshToken(user.getId(), deviceId);
                String newAccessToken = generateNewAccessToken(user);

                HashMap<String, String> tokens = new HashMap<String, String>();
                tokens.put("access_token", newAccessToken);
                tokens.put("refresh_token", newRefreshToken);
                return tokens;

            } catch (Exception e) {
                // Exceptions are logged and turned into null, the same answer as an invalid token,
                // so callers cannot tell the two apart.
                logger.error("Could't generate access token", e);
                return null;
            }
        } else {
            return null;
        }

    }

    /**
     * Refresh token claims are the login name and the device id, with lifetime
     * REFRESH_TOKEN_EXPIRATION_TIME. The device id inside the token is what lets refreshToken find
     * the stored copy to compare against.
     */
    private String generateNewRefreshToken(User user, String deviceId) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put(JWT_PARAM_NAME, user.getLoginName());
        data.put(JWT_PARAM_DEVICE_ID, deviceId);
        String refreshToken = JWTUtils.createToken(data, REFRESH_TOKEN_EXPIRATION_TIME);
        return refreshToken;
    }

    /**
     * Access token claims are the login name and the user's language code, with lifetime
     * ACCESS_TOKEN_EXPIRATION_TIME. No device id is included.
     */
    private String generateNewAccessToken(User user) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put(JWT_PARAM_NAME, user.getLoginName());
        data.put(JWT_PARAM_LANG, user.getLanguageCode());
        String accessToken = JWTUtils.createToken(data, ACCESS_TOKEN_EXPIRATION_TIME);
        return accessToken;
    }

    /**
     * Builds the sign-in reply from the user's login name, display name and language code, plus
     * both tokens. The maps API key comes from a platform-specific application property for
     * ANDROID or IOS; any other osType, or null, leaves it null. refreshToken is null when
     * authenticate received no deviceId.
     */
    private UserDTO getAuthenticatedUserDTO(User authenticatedUser, OSType osType, String accessToken, String refreshToken) {
        Assert.notNull(authenticatedUser, "authenticatedUser must be not null!");

        UserDTO user = new UserDTO(authenticatedUser.getLoginName(), authenticatedUser.getName(), authenticatedUser.getLanguageCode());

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
     * Records device data in the user's UserData through updateUserData and an update callback. An
     * unknown login name does nothing. The push token is stored only when non-empty, keyed by
     * deviceId or by the empty string when deviceId is null. The device info is written only when
     * deviceType is given, as the type name optionally followed by a slash and osType: MOBILE with
     * osType ios gives MOBILE/ios.
     */
    public void saveDeviceInfo(String userName, final DeviceType deviceType, final String deviceId, final String pushToken, final String osType) {
        Assert.notNull(userName);

        User user = userManager.findUserByLoginName(userName);
        if (user != null) {
            userDataUpdateManagerBean.updateUserData(user, new UserManagerBean.UserDataUpdate() {
                @Override
                public UserData update(UserData userData) {

                    if (!StringUtils.isEmpty(pushToken)) {

                        // A user without a token map gets a new one; an existing map is changed in
                        // place and set back.
                        Map<String, String> deviceTokens = userData.getDeviceTokens() == null ? new HashMap<String, String>() : userData.getDeviceTokens();
                        deviceTokens.put(deviceId != null ? deviceId : "", pushToken);

                        userData.setDeviceTokens(deviceTokens);
                    }
                    if (deviceType != null) {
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

    /**
     * Lists the business modules the user may access, in the order moduleManager returns them,
     * then pages the complete list in memory. getUser asserts that the login name exists.
     */
    public PagedResultDTO<BusinessModuleDTO> getModules(String userName, Integer offset, Integer limit) {

        List<BusinessModuleDTO> businessModuleDTOList = new ArrayList<BusinessModuleDTO>();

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

    /**
     * Sends the descriptors of all non-system entities plus five system ones: the human task and
     * user task descriptors by id, and the comment, user and document descriptors by Java class.
     * For each it adds root id, parent id, offline page settings, the initial transition id and
     * the descriptor's own items. The whole list is built before paging, so offset and limit do
     * not reduce the work done.
     */
    public PagedResultDTO<BusinessEntityDescriptorDTO> getBusinessEntityDescriptors(Integer offset, Integer limit) {

        List<BusinessEntityDescriptorDTO> descriptorDTOList = new ArrayList<BusinessEntityDescriptorDTO>();

        for (BusinessEntityDescriptor descriptor : businessEntityManager.getAllBusinessEntity()) {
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

                // Only a descriptor that has an offline page and no parent is flagged as the root
                // of an offline hierarchy; children with offline pages are not flagged.
                if (descriptor.getOfflineMobilePage() != null && descriptor.getParent() == null) {
                    descriptorDTO.setOfflineHierarchyRoot(true);
                }

                // A broken state machine is logged and the descriptor is still sent, just without
                // a start transition.
                StateMachine stateMachine = stateMachineManager.getStateMachine(descriptor);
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

                    // getBusinessEntityItems can return items owned by other descriptors. Only
                    // items declared on this descriptor are sent; the client can reach the rest
                    // through parentId.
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
                    // Enum conversion by name requires the model and DTO enums to share constant
                    // names. An unmatched name throws IllegalArgumentException and fails the whole
                    // call.
                    businessEntityDescriptorItemDTO.setType(BusinessEntityDescriptorItemDTO.BusinessEntityItemType.valueOf(businessEntityDescriptorItem.getType().name()));
                    businessEntityDescriptorItemDTO.setEditable(businessEntityDescriptorItem.getEditable());
                    businessEntityDescriptorItemDTO.setMandatory(businessEntityDescriptorItem.getMandatory());

                    items.add(businessEntityDescriptorItemDTO);
                }
                descriptorDTO.setItems(items);

                descriptorDTOList.add(descriptorDTO);
            }
        }

        return MobilePageUtils.getPageResult(descriptorDTOList, offset, limit);
    }

    // ------------------------------------------------------------------------ //
    // ItemDescriptors

    private ItemDescriptorDTO createDTODescriptor(ItemDescriptor descriptor) {
        // Maps each model field descriptor to its DTO counterpart through an instanceof chain,
        // copying the configuration values and converting model enums to DTO enums by constant
        // name. A null descriptor gives null, and an unhandled descriptor type throws
        // BaseException. Nullable enums are guarded by null checks. The unguarded ones (link
        // target, string field size, relation type and kind, time precision) must be set, since
        // calling name() on null throws NullPointerException.
        if (descriptor == null) {
            return null;
        }

        if (descriptor instanceof BooleanFieldDescriptor) {
            return new BooleanFieldDescriptorDTO(((BooleanFieldDescriptor) descriptor).isUseComboBox());
        } else if (descriptor instanceof CalculatedFieldDescriptor) {
            return new CalculatedFieldDescriptorDTO(((CalculatedFieldDescriptor) descriptor).getExpression());
        } else if (descriptor instanceof CodeBaseFieldDescriptor) {
            return new CodeBaseFieldDescriptorDTO(((CodeBaseFieldDescriptor) descriptor).getCodeBaseCode(),
                    ((CodeBaseFieldDescriptor) descriptor).getListDisplayMode() != null ? CodeBaseFieldDescriptorDTO.CodeElementDisplayMode.valueOf(((CodeBaseFieldDescriptor) descriptor).getListDisplayMode().name()) : null,
                    ((CodeBaseFieldDescriptor) descriptor).getFormDisplayMode() != null ? CodeBaseFieldDescriptorDTO.CodeElementDisplayMode.valueOf(((CodeBaseFieldDescriptor) descriptor).getFormDisplayMode().name()) : null,
                    ((CodeBaseFieldDescriptor) descriptor).getAdditionalHintMode() != null ? CodeBaseFieldDescriptorDTO.CodeElementDisplayMode.valueOf(((CodeBaseFieldDescriptor) descriptor).getAdditionalHintMode().name()) : null,
                    ((CodeBaseFieldDescriptor) descriptor).isEnumBased());
        } else if (descriptor instanceof CoordinateFieldDescriptor) {
            CoordinateFieldDescriptor coordinateFieldDescriptor = (CoordinateFieldDescriptor) descriptor;
            return new CoordinateFieldDescriptorDTO(coordinateFieldDescriptor.getAddressGetterRuleId(),
                    coordinateFieldDescriptor.getAddressSetterRuleId(),
                    coordinateFieldDescriptor.getType() != null ? CoordinateFieldDescriptorDTO.Type.valueOf(coordinateFieldDescriptor.getType().name()) : null
            );
        } else if (descriptor instanceof DateFieldDescriptor) {
            return new DateFieldDescriptorDTO(((DateFieldDescriptor) descriptor).getFormat(),
                    ((DateFieldDescriptor) descriptor).getResolution() != null ? DateResolution.valueOf(((DateFieldDescriptor) descriptor).getResolution().name()) : null,
                    ((DateFieldDescriptor) descriptor).getYearMinimalValue(),
                    ((DateFieldDescriptor) descriptor).getYearMaximalValue(),
                    ((DateFieldDescriptor) descriptor).getAdditionalValidation() != null ? DateValidation.valueOf(((DateFieldDescriptor) descriptor).getAdditionalValidation().name()) : null,
                    ((DateFieldDescriptor) descriptor).isUseSysdateAsDefault()
            );
        } else if (descriptor instanceof DecimalFieldDescriptor) {
            return new DecimalFieldDescriptorDTO();
        } else if (descriptor instanceof IntegerFieldDescriptor) {
            return new IntegerFieldDescriptorDTO(((IntegerFieldDescriptor) descriptor).getMinValue(),
                    ((IntegerFieldDescriptor) descriptor).getMaxValue(),
                    ((IntegerFieldDescriptor) descriptor).getDbLength(),
                    ((IntegerFieldDescriptor) descriptor).isGroupingEnabled(),
                    ((IntegerFieldDescriptor) descriptor).getDivisors());
        } else if (descriptor instanceof LinkFieldDescriptor) {
            return new LinkFieldDescriptorDTO(((LinkFieldDescriptor) descriptor).getLength(),
                    ((LinkFieldDescriptor) descriptor).getDbLength(),
                    ((LinkFieldDescriptor) descriptor).getDefaultValue(),
                    ((LinkFieldDescriptor) descriptor).getFieldSize() != null ? StringFieldDescriptorDTO.StringFieldSize.valueOf(((LinkFieldDescriptor) descriptor).getFieldSize().name()) : null,
                    ((LinkFieldDescriptor) descriptor).getDynamicSize(),
                    ((LinkFieldDescriptor) descriptor).getMaxRows(),
                    ((LinkFieldDescriptor) descriptor).getShowSuggestions(),
                    ((LinkFieldDescriptor) descriptor).getLinkCaption(),
                    LinkFieldDescriptorDTO.LinkFieldTarget.valueOf(((LinkFieldDescriptor) descriptor).getTarget().name())
            );
        } else if (descriptor instanceof MaskedFieldDescriptor) {
            return new MaskedFieldDescriptorDTO(((MaskedFieldDescriptor) descriptor).getMask(),
                    ((MaskedFieldDescriptor) descriptor).getRegex(),
                    ((MaskedFieldDescriptor) descriptor).getValidationErrorMessage());
        } else if (descriptor instanceof MultiSelectCodeBaseFieldDescriptor) {
            return new MultiSelectCodeBaseFieldDescriptorDTO(((MultiSelectCodeBaseFieldDescriptor) descriptor).getCodeBaseCode(),
                    ((MultiSelectCodeBaseFieldDescriptor) descriptor).isEnumBased());
        } else if (descriptor instanceof PercentageFieldDescriptor) {
            // Percentage descriptors are tested before plain number descriptors, so a descriptor
            // that matches both branches takes this one. Moving the number branch above it would
            // send such fields as plain numbers.
            return new PercentageFieldDescriptorDTO(((PercentageFieldDescriptor) descriptor).getMinValue(),
                    ((PercentageFieldDescriptor) descriptor).getMaxValue(),
                    ((PercentageFieldDescriptor) descriptor).getDbLength(),
                    ((PercentageFieldDescriptor) descriptor).isGroupingEnabled(),
                    ((PercentageFieldDescriptor) descriptor).getDbScale(),
                    ((PercentageFieldDescriptor) descriptor).getDisplayScale());
        } else if (descriptor instanceof NumberFieldDescriptor) {
            return new NumberFieldDescriptorDTO(((NumberFieldDescriptor) descriptor).getMinValue(),
                    ((NumberFieldDescriptor) descriptor).getMaxValue(),
                    ((NumberFieldDescriptor) descriptor).getDbLength(),
                    ((NumberFieldDescriptor) descriptor).isGroupingEnabled(),
                    ((NumberFieldDescriptor) descriptor).getDbScale(),
                    ((NumberFieldDescriptor) descriptor).getDisplayScale());
        } else if (descriptor instanceof RegExpFieldDescriptor) {
            return new RegExpFieldDescriptorDTO(((RegExpFieldDescriptor) descriptor).getRegExpPattern());
        } else if (descriptor instanceof RelationFieldDescriptor) {
            // Relation type and kind are converted without null checks, while field type and
            // direction may be null and stay null.
            return new RelationFieldDescriptorDTO( RelationFieldDescriptorDTO.BusinessEntityRelationType.valueOf(((RelationFieldDescriptor) descriptor).getRelationType().name()),
                RelationFieldDescriptorDTO.BusinessEntityRelationKind.valueOf(((RelationFieldDescriptor) descriptor).getRelationKind().name()),
                                                    ((RelationFieldDescriptor) descriptor).getRelationFieldType()!= null? RelationFieldDescriptorDTO.RelationFieldType.valueOf(((RelationFieldDescriptor) descriptor).getRelationFieldType().name()): null,
                                                    ((RelationFieldDescriptor) descriptor).getOrderByDescriptorItemId(),
                                                    ((RelationFieldDescriptor) descriptor).getRelationDirection() != null? RelationFieldDescriptorDTO.BusinessEntityRelationDirection.valueOf(((RelationFieldDescriptor) descriptor).getRelationDirection().name()):null,
                                                     ((RelationFieldDescriptor) descriptor).getTargetBusinessEntityId(),
                                                     ((RelationFieldDescriptor) descriptor).getTargetDescriptorItemIds(),
                                                     ((RelationFieldDescriptor) descriptor).getOverriddenRelation(),
                                                     ((RelationFieldDescriptor) descriptor).getTargetMappedBy(),
                                                     ((RelationFieldDescriptor) descriptor).getSelectorFilterId(),
                                                     ((RelationFieldDescriptor) descriptor).getEntityTypeSelectorRuleName(),
                                                    ((RelationFieldDescriptor) descriptor).getCustomFilterString(),
                                                    ((RelationFieldDescriptor) descriptor).getMinMultiplicity(),
                                                    ((RelationFieldDescriptor) descriptor).getMaxMultiplicity(),
                                                    ((RelationFieldDescriptor) descriptor).isHasJoinColumn(),
                                                    ((RelationFieldDescriptor) descriptor).isAllowAssociationHandling(),
                                                    ((RelationFieldDescriptor) descriptor).isAllowCreateButton());
        } else if (descriptor instanceof StateFieldDescriptor) {
            return new StateFieldDescriptorDTO();
        } else if (descriptor instanceof StringFieldDescriptor) {
            return new StringFieldDescriptorDTO(((StringFieldDescriptor) descriptor).getLength(),
                    ((StringFieldDescriptor) descriptor).getDbLength(),
                    ((StringFieldDescriptor) descriptor).getDefaultValue(),
                    StringFieldDescriptorDTO.StringFieldSize.valueOf(((StringFieldDescriptor) descriptor).getFieldSize().name()),
                    ((StringFieldDescriptor) descriptor).getDynamicSize(),
                    ((StringFieldDescriptor) descriptor).getMaxRows(),
                    ((StringFieldDescriptor) descriptor).getShowSuggestions());
        } else if (descriptor instanceof TimeFieldDescriptor) {
            return new TimeFieldDescriptorDTO(((TimeFieldDescriptor) descriptor).getMinValue(),
                    ((TimeFieldDescriptor) descriptor).getMaxValue(),
                    ((TimeFieldDescriptor) descriptor).getDbLength(),
                    ((TimeFieldDescriptor) descriptor).isGroupingEnabled(),
                    ((TimeFieldDescriptor) descriptor).getDbScale(),
                    ((TimeFieldDescriptor) descriptor).getDisplayScale(),
                    TimeFieldDescriptorDTO.TimePrecision.valueOf(((TimeFieldDescriptor) descriptor).getPrecision().name())
            );
        } else {
            throw new BaseException("Invalid item descriptor type" + descriptor);
        }
    }

    // ------------------------------------------------------------------------ //
    // UniversalLanguage

    @Override
    public PagedResultDTO<UniversalLanguageDTO> getUnivs(Integer offset, Integer limit) {

        // Sends every translated text entry with all its language columns, paged in memory after
        // the whole list is built.
        List<UniversalLanguageDTO> universalLanguageDTOList = new ArrayList<UniversalLanguageDTO>();

        for (UniversalLanguage universalLanguage : universalLanguageManager.findAllUniv()) {
            UniversalLanguageDTO universalLanguageDTO = convertUnivToDTO(universalLanguage);
            universalLanguageDTOList.add(universalLanguageDTO);
        }
        return MobilePageUtils.getPageResult(universalLanguageDTOList, offset, limit);
    }

    /**
     * Copies each language column one to one. The module id is set only when the entry belongs to
     * a module; otherwise it stays null.
     */
    private UniversalLanguageDTO convertUnivToDTO(UniversalLanguage universalLanguage) {
        UniversalLanguageDTO universalLanguageDTO = new UniversalLanguageDTO();
        universalLanguageDTO.setId(universalLanguage.getId());
        if (universalLanguage.getModule() != null)
            universalLanguageDTO.setModuleId(universalLanguage.getModule().getId());
        universalLanguageDTO.setHu(universalLanguage.getHu());
        universalLanguageDTO.setEn(universalLanguage.getEn());
        universalLanguageDTO.setBs(universalLanguage.getBs());
        universalLanguageDTO.setCz(universalLanguage.getCz());
        universalLanguageDTO.setDe(universalLanguage.getDe());
        universalLanguageDTO.setHr(universalLanguage.getHr());
        universalLanguageDTO.setRo(universalLanguage.getRo());
        universalLanguageDTO.setRu(universalLanguage.getRu());
        universalLanguageDTO.setSk(universalLanguage.getSk());
        universalLanguageDTO.setSl(universalLanguage.getSl());
        universalLanguageDTO.setSr(universalLanguage.getSr());
        universalLanguageDTO.setUa(universalLanguage.getUa());
        return universalLanguageDTO;
    }

    // ------------------------------------------------------------------------ //
    // CodeBase

    /*TODO implement filtering*/
    @Override
    public PagedResultDTO<CodeBaseDTO> getCodebases(@QueryParam("$offset") Integer offset, @QueryParam("$limit") Integer limit) {

        // Sends all codebases with only their active elements, followed by synthetic codebases:
        // one per non-system root descriptor, listing its descriptor hierarchy, and one per listed
        // system entity, listing its states. Paging runs over the combined list, so a large offset
        // can land entirely in the synthetic part.
        List<CodeBaseDTO> codeBaseDTOList = new ArrayList<CodeBaseDTO>();

        for (CodeBase codeBase : codeListManager.findAllCodeBase()) {
            CodeBaseDTO codeBaseDTO = new CodeBaseDTO();
            codeBaseDTO.setId(codeBase.getId());
            codeBaseDTO.setReferenceName(codeBase.getReferenceName());
            if (codeBase.getModule() != null)
                codeBaseDTO.setModuleId(codeBase.getModule().getId());
            codeBaseDTO.setDisplayNameUniv(codeBase.getDisplayNameUniv());
            codeBaseDTO.setDescription(codeBase.getDescription());
            List<CodeElementDTO> codeElementDTOList = new ArrayList<CodeElementDTO>();
            for (CodeElement codeElement : codeBase.getCodeElements()) {
                // Only elements whose active flag is true are sent.
                if (codeElement.getActive()) {
                    CodeElementDTO codeElementDTO = new CodeElementDTO();
                    codeElementDTO.setId(codeElement.getId());
                    codeElementDTO.setReferenceName(codeElement.getReferenceName());
                    codeElementDTO.setDisplayNameUniv(codeElement.getDisplayNameUniv());
                    codeElementDTO.setDescription(codeElement.getDescription());
                    codeElementDTOList.add(codeElementDTO);
                }
            }
            codeBaseDTO.setCodeElements(codeElementDTOList);
            codeBaseDTOList.add(codeBaseDTO);
        }
        // create synthetic codebases from the descriptors
        codeBaseDTOList.addAll(createDescriptorsCodeBases());
        codeBaseDTOList.addAll(createStateCodeBaseForSystemEntities());
        return MobilePageUtils.getPageResult(codeBaseDTOList, offset, limit);
    }

    /**
     * Creates one codebase per non-system root descriptor, whose elements are the root and all its
     * descendant descriptors. Ids are derived from the root id. For a root mod/Order, the codebase
     * id and reference name are mod/OrderDescriptors, and the element for child mod/RushOrder gets
     * id mod/OrderDescriptors/mod/RushOrder and reference name mod/RushOrder.
     */
    private List<CodeBaseDTO> createDescriptorsCodeBases() {
        List<CodeBaseDTO> results = new ArrayList<CodeBaseDTO>();
        // one codebase per non-system root descriptor, listing it and all its child descriptors
        for (BusinessEntityDescriptor businessEntityDescriptor : businessEntityManager.getRootBusinessEntityDescriptors()) {
            if (businessEntityDescriptor.getSystemEntity()) {
                continue;
            }
            CodeBaseDTO descriptorsCodeBase = new CodeBaseDTO();
            descriptorsCodeBase.setModuleId(businessEntityDescriptor.getBusinessModuleEntity().getId());
            descriptorsCodeBase.setDescription(businessEntityDescriptor.getId());
            descriptorsCodeBase.setId(businessEntityDescriptor.getId()+"Descriptors");
            descriptorsCodeBase.setReferenceName(businessEntityDescriptor.getId()+"Descriptors");
            List<CodeElementDTO> codeElements = new ArrayList<CodeElementDTO>();
            List<BusinessEntityDescriptor> descriptorsInHierarchy = Lists.newArrayList(businessEntityDescriptor);
            descriptorsInHierarchy.addAll(businessEntityManager.getAllChildBusinessEntityDescriptors(businessEntityDescriptor));
            for (BusinessEntityDescriptor descriptor : descriptorsInHierarchy) {
                CodeElementDTO codeElementDTO = new CodeElementDTO();
                codeElementDTO.setId(descriptorsCodeBase.getId()+"/"+descriptor.getId());
                codeElementDTO.setDisplayNameUniv(descriptor.getDisplayNameUniv());
                codeElementDTO.setReferenceName(descriptor.getId());
                codeElementDTO.setDescription(descriptor.getDescription());
                codeElements.add(codeElementDTO);
            }
            descriptorsCodeBase.setCodeElements(codeElements);
            results.add(descriptorsCodeBase);
        }
        return results;
    }

    /**
     * Builds a state codebase for the document, comment, user task and human task entities. The
     * class set is a HashSet, so the order of these codebases in the result is unspecified. Each
     * of the four descriptors must have a state machine, because its states are read without a
     * null check.
     */
    private List<CodeBaseDTO> createStateCodeBaseForSystemEntities() {
        List<CodeBaseDTO> result = new ArrayList<>();
        Set<Class<? extends BusinessEntityHolder<? extends Serializable>>> classes = Sets.newHashSet(
                DocumentEntity.class,
                CommentEntity.class,
                WebDPUserTask.class,
                HumanTaskInstance.class);

        for (Class<? extends BusinessEntityHolder<? extends Serializable>> entityClass : classes) {
            BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntity(entityClass);

            StateMachine stateMachine = stateMachineManager.getStateMachine(businessEntityDescriptor);

            String codeBaseReferenceName = businessEntityDescriptor.getReferenceName() + "States";
            CodeBaseDTO stateCodeBase = new CodeBaseDTO();
            // The id prefixes the reference name with the module id: module m and reference name
            // Doc give m/DocStates, and each state element id appends /stateId to that.
            stateCodeBase.setId(businessEntityDescriptor.getBusinessModuleEntity().getId() + "/" + codeBaseReferenceName);
            stateCodeBase.setReferenceName(codeBaseReferenceName);
            stateCodeBase.setModuleId(businessEntityDescriptor.getBusinessModuleEntity().getId());
            String valueHU = getDescriptorName(businessEntityDescriptor, "hu") + " állapotok";
            String valueEN = getDescriptorName(businessEntityDescriptor, "en") + " states";
            stateCodeBase.setReferenceName(codeBaseReferenceName);
            // The display name is created anew on every call from a Hungarian and an English
            // label. Each label is the descriptor's translated name, or its reference name, plus a
            // fixed suffix, created under the system default language and the system user.
            stateCodeBase.setDisplayNameUniv(universalLanguageManager.createUniv(businessEntityDescriptor,
                    valueHU, valueEN, universalLanguageManager.getSystemDefaultLanguage(), new MethodExecutionContext(User.SYSTEM_USER)));
            List<CodeElementDTO> codeElementDTOList = new ArrayList<>();
            stateCodeBase.setCodeElements(codeElementDTOList);
            for (StateMachineState stateMachineState : stateMachine.getStates()) {
                CodeElementDTO stateCodeElementDTO = new CodeElementDTO();
                stateCodeElementDTO.setDisplayNameUniv(stateMachineState.getNameUniv());
                stateCodeElementDTO.setReferenceName(stateMachineState.getId());
                stateCodeElementDTO.setId(stateCodeBase.getId() + "/" + stateMachineState.getId());
                codeElementDTOList.add(stateCodeElementDTO);
            }

            result.add(stateCodeBase);
        }

        return result;
    }

    /**
     * Returns the descriptor's translated display name when the language is available, otherwise
     * its reference name. The availability check goes through a fresh EJBHelper lookup, while the
     * translation uses the injected manager.
     */
    private String getDescriptorName(BusinessEntityDescriptor businessEntityDescriptor, String language) {
        if (EJBHelper.getInstance().getEjb(UniversalLanguageManager.class).isAvailableLanguage(language)) {
            return universalLanguageManager.getValue(businessEntityDescriptor.getDisplayNameUniv(), language);
        } else {
            return businessEntityDescriptor.getReferenceName();
        }
    }

    /**
     * Returns the user's mobile menu tree, or null rather than an empty page when the login name
     * is null or unknown. Only root items with the mobile flag are paged; children are nested
     * inside them. Afterwards the first root in sorted order that has a page id is flagged as the
     * default item, and submenus are never flagged.
     */
    @Override
    public PagedResultDTO<MenuItemDTO> getMenus(String userName, Integer offset, Integer limit) {
        if (userName == null) {
            return null;
        }
        User userByLoginName = userManager.findUserByLoginName(userName);
        if (userByLoginName == null) {
            return null;
        }
        List<MenuItem> menuItemList = menuManager.getMenuStructure(userByLoginName, true);
        List<MenuItemDTO> menuItems = buildMenuHierarchy(menuItemList);
        PagedResultDTO pageResult = MobilePageUtils.getPageResult(menuItems, offset, limit);

        for (MenuItemDTO menuItem : menuItems) {
            if (menuItem.getPageId() != null) {
                menuItem.setDefaultMenuItem(true);
                break;
            }
        }

        return pageResult;
    }

    /**
     * Roots are the mobile items whose parent is null. Lists.transform is a lazy view, so it is
     * copied into an ArrayList to run each conversion once rather than on every access.
     */
    private List<MenuItemDTO> buildMenuHierarchy(List<MenuItem> menuItems) {
        List<MenuItem> roots = filterMenuItemByParent(menuItems, null);
        return Lists.newArrayList(Lists.transform(roots, convertMenuItem()));
    }

    /**
     * Keeps items whose parent equals parentId and whose mobile flag is set, then sorts them by
     * MenuItem's natural order. It is only called with null here, which selects the root items.
     */
    private List<MenuItem> filterMenuItemByParent(List<MenuItem> menuItems, Long parentId) {
        List<MenuItem> result = new ArrayList<>();
        for (MenuItem menuItem : menuItems) {
            if (Objects.equal(parentId, menuItem.getParent()) && menuItem.getMobile()) {
                result.add(menuItem);
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Converts a menu item and, recursively, its children into DTOs. Children are not filtered by
     * the mobile flag. They are de-duplicated through a HashSet, which relies on MenuItem
     * equality, and then sorted. A page id of module/entityKey/viewConfigId is set only when all
     * three parts are present: crm, Order and list give crm/Order/list.
     */
    private Function<MenuItem, MenuItemDTO> convertMenuItem() {
        return new Function<MenuItem, MenuItemDTO>() {
            @Override
            public MenuItemDTO apply(MenuItem menuItem) {

                MenuItemDTO menuItemDTO = new MenuItemDTO();
                menuItemDTO.setDisplayNameUniv(menuItem.getText());
                // An empty or null icon key falls back to the system-wide menu item icon, which
                // may itself be null.
                menuItemDTO.setIconKey(StringUtils.isNotEmpty(menuItem.getIconKey()) ? menuItem.getIconKey() :
                        getDefaultMenuItemIconKey());
                menuItemDTO.setCustomSystemPage(menuItem.getCustomSystemPage());
                menuItemDTO.setBusinessEntityDescriptorId(menuItem.getSelectedEntityDescriptorId());
                List<MenuItem> children = menuItem.getChildren() != null ? new ArrayList<>(new HashSet<>(menuItem.getChildren()))
                        : new ArrayList<MenuItem>();
                if (children != null) {
                    Collections.sort(children);
                    menuItemDTO.setSubMenus(Lists.newArrayList(Lists.transform(children, convertMenuItem())));
                }

                if (menuItem.getBusinessModuleName() != null && menuItem.getBusinessEntityKey() != null &&
                        menuItem.getViewConfigId() != null) {
                    menuItemDTO.setPageId(menuItem.getBusinessModuleName() + "/" + menuItem.getBusinessEntityKey() + "/" +
                            menuItem.getViewConfigId());
                }
                return menuItemDTO;
            }
        };
    }

    /**
     * Sends the screen components the mobile client can render: only those whose type is in
     * SUPPORTED_SCREEN_COMPONENT_TYPES, skipping any that convertToDTO turns into null. Synthetic
     * components are then appended: a task list unless the workflow type is NONE, the document
     * list and edit components, and the comment edit component.
     */
    @Override
    public PagedResultDTO<MobilePageComponentDTO> getComponents(Integer offset, Integer limit, DeviceType deviceType) {
        List<MobilePageComponentDTO> components = Lists.newArrayList();

        List<ScreenComponentEntity> screenComponentEntities = screenComponentManager.getAllScreenComponents();
        for (ScreenComponentEntity screenComponentEntity : screenComponentEntities) {
            if (SUPPORTED_SCREEN_COMPONENT_TYPES.contains(screenComponentEntity.getType())) {
                MobilePageComponentDTO mobilePageComponent = componentDTOUtils.convertToDTO(
                        screenComponentEntity, deviceType);
                if (mobilePageComponent != null) {
                    components.add(mobilePageComponent);
                }
            }
        }

        // Add workflow component
        WorkflowType workflowType = humanTaskManager.getWorkflowType();
        if (!WorkflowType.NONE.equals(workflowType)) {
            components.add(TaskUtils.createTaskListComponent(workflowType, businessEntityManager, deviceType));
        }

        // Add document component
        components.add(DocumentUtils.getDocumentListComponent(businessEntityManager));
        components.add(DocumentUtils.getDocumentEditComponent(businessEntityManager));

        // Add comment component
        components.add(CommentUtils.getCommentEditComponent(businessEntityManager));

        return MobilePageUtils.getPageResult(components, offset, limit);
    }

    /**
     * Sends mobile page definitions for every page except dashboards, then appends the synthetic
     * task list page when task handling is enabled, plus the document and comment edit pages. An
     * offline edit page also gets its UI rule's modifications evaluated up front against a blank
     * entity. A failure on any page is logged and rethrown as a BaseException carrying the page
     * id, so a single bad page fails the whole request.
     */
    @Override
    public PagedResultDTO<PageDTO> getPages(Integer offset, Integer limit, DeviceType deviceType, String username) {
        List<PageDTO> pages = Lists.newArrayList();

        List<PageEntity> pageEntities = pageTemplateDataManager.getAllPageEntities();
        for (PageEntity pageEntity : pageEntities) {
            if (pageEntity.getPageType() == PageType.DASHBOARD) {
                continue;
            }

            PageDTO pageDTO;
            try {
                pageDTO = convertPageEntityToDTO(pageEntity, deviceType);
                // A page is the offline page when its id equals the offline mobile page of its
                // descriptor.
                boolean isOfflinePage = pageEntity.getId().equals(
                        pageEntity.getBusinessEntityDescriptor().getOfflineMobilePage()
                );

                if (isOfflinePage && pageDTO instanceof EditPageDTO) {
                    // The blank entity map names only the descriptor and a null id, so
                    // convertToEntity creates a new entity. The rule runs as the given user, or as
                    // SYSTEM when none was passed.
                    Map<String, Object> entityMap = new HashMap<>();
                    entityMap.put("businessEntityDescriptor", businessEntityManager.getBusinessEntityById(pageEntity.getBusinessEntityDescriptor().getId()));
                    entityMap.put("id", null);

                    UIRuleResultDTO uiRuleResultDTO =
                            runUiRule(pageEntity.getBusinessEntityDescriptor().getId(), null, pageEntity.getId(),
                                    null, null, entityMap, null, StringUtils.isNotEmpty(username) ? username : "SYSTEM", deviceType,
                                    null, null);

                    ((EditPageDTO) pageDTO).setUiModifications(uiRuleResultDTO.getUiModifications());
                }

            } catch (Exception e) {
                logger.error("Cannot convert page entity to DTO: " + pageEntity.getId(), e);
                throw new BaseException("Cannot convert page entity to DTO!", "wdp/mobil/CannotConvertPageEntity",
                        new Object[]{pageEntity.getId()});
            }
            if (pageDTO != null) {
                pages.add(pageDTO);
            }
        }

        // Add task page
        if (taskHandlingEnabled()) {
            // The task list page uses one id for both the page and its list component; getListData
            // and getAboutData recognise the same string.
            PageDTO pageDTO = new ListPageDTO();
            pageDTO.setId("wdp/Task/taskList");
            ((ListPageDTO) pageDTO).setTitleUniv("wdp/workbasket");
            ((ListPageDTO) pageDTO).setListComponent("wdp/Task/taskList");
            pages.add(pageDTO);
        }

        // Add document edit page
        pages.add(DocumentUtils.createDocumentEditPage());

        // Add comment edit page
        pages.add(CommentUtils.createCommentEditPage());
        return MobilePageUtils.getPageResult(pages, offset, limit);
    }

    /**
     * True when a workflow_type property exists with any value, or when enable_human_workflow
     * parses as true. Parsing ignores case, so TRUE also counts.
     */
    private Boolean taskHandlingEnabled() {
        return ApplicationProperties.getProperty("workflow_type") != null ||
                Boolean.parseBoolean(ApplicationProperties.getProperty("enable_human_workflow", "false"));
    }

    private PageDTO convertPageEntityToDTO(PageEntity pageEntity, DeviceType deviceType) {
        // Only edit, list, custom, mobile custom and wizard pages are converted. Null pages and
        // other types give null, which callers drop or treat as missing.
        if (pageEntity != null && EnumSet.of(PageType.EDIT, PageType.LIST, PageType.CUSTOM, PageType.MOBILE_CUSTOM, PageType.WIZARD)
                .contains(pageEntity.getPageType())) {
            return mobilePageUtils.convertPageToMobileFormat(pageEntity, deviceType);
        }
        return null;
    }

    /**
     * Returns one page of rows for a list component, plus, depending on resultScope, field names,
     * a type selector button and list UI modifications. The task list is delegated to TaskUtils.
     * Otherwise the component is resolved from the page, and the selected columns are the
     * mandatory fields followed by the component's fields and any extra fields. getListFilters
     * assembles the filters, and rows come either from the data source or, for a dynamic
     * notification grid, from NotificationUtils.
     */
    @Override
    public ListPageDataDTO getListData(String pageId, String componentId, String entityId, Map<String, Object> entityMap, String userName,
                                       ResultScope resultScope, boolean selector, String filters, String additionalFilter, String transition,
                                       String additionalFields, OrderBy orderBy, Integer offset, DeviceType deviceType, Integer limit,
                                       String relationItem) {
        User user = getUser(userName);

        if ("wdp/Task/taskList".equals(pageId)) {
            // The task entity depends on the configured workflow engine: PRIDATRA uses
            // HumanTaskInstance and any other type uses WebDPUserTask. Client filters are parsed
            // against that descriptor.
            String businessEntityDescId = WorkflowType.PRIDATRA.equals(humanTaskManager.getWorkflowType()) ? "wdp/HumanTaskInstance" : "wdp/WebDPUserTask";
            return TaskUtils.getTaskListData(user, resultScope, orderBy, convertToFilters(filters, businessEntityDescId),
                    offset, limit, humanTaskManager, workflowEngineManager, businessEntityManager, entityFilterDataManager,
                    universalLanguageManager, deviceType);
        }

        final PageEntity pageEntity = pageTemplateDataManager.getPageEntity(pageId);
        if (pageEntity == null) {
            throw new BaseException("Page entity not exits with id " + pageId);
        }

        // Resolves the visual component, its descriptor and any relation field. A component that
        // cannot be resolved yields a null result rather than an error.
        PageDataInfo pageDataInfo = getPageDataInfo(pageEntity, componentId, pageEntity.getBusinessEntityDescriptor(), deviceType, relationItem);
        if (pageDataInfo == null) {
            return null;
        }

        final VisualPageComponent visualListPageComponent = pageDataInfo.getVisualPageComponent();

        BusinessEntityDescriptor componentBusinessEntityDescriptor = pageDataInfo.getComponentBusinessEntityDescriptor();
        // For a dynamic notification grid the rows come from NotificationUtils, and no relation
        // filter is added to the data source filters.
        boolean dynamicNotificationGridComponent = NotificationUtils.isDynamicNotificationGridComponent(componentBusinessEntityDescriptor, visualListPageComponent);
        String pageComponentId = mobilePageUtils.getPageComponentId(visualListPageComponent);

        ListComponentDTO listComponent;
        // The document list id is served by the synthetic DocumentUtils component instead of a
        // stored screen component.
        if ("wdp/DocumentEntity/documentList".equals(pageComponentId)) {
            listComponent = DocumentUtils.getDocumentListComponent(businessEntityManager);
        } else {
            listComponent = (ListComponentDTO) mobilePageUtils.getScreenComponentDTO(pageComponentId, componentBusinessEntityDescriptor, deviceType);
        }
        if (listComponent == null) {
            throw new BaseException("Component does not exists with id:" + pageDataInfo.getComponentId());
        }

        // Comment list components query the comment descriptor, whatever descriptor is configured
        // on the component.
        final boolean isCommentListComponent = isCommentComponent(visualListPageComponent);
        if (isCommentListComponent) {
            componentBusinessEntityDescriptor = businessEntityManager.getBusinessEntity(CommentEntity.class);
        }

        // Columns are the mandatory fields, then the component's fields, then the comma-separated
        // extra fields, each name kept at its first occurrence. With component fields name,id and
        // additionalFields state,code, the order is id, businessEntityDescriptorId, state, name,
        // code. Rows are arrays in exactly this order, and the same list is sent as fields so the
        // client can map columns to names.
        final List<String> selectedPropertyIds = Lists.newArrayList(MANDATORY_FIELDS);

        Iterable<String> fieldNames = Lists.transform(listComponent.getFields(), FIELD_TO_NAME_CONVERTER);
        Iterable<String> additionalFieldNames = !StringUtils.isEmpty(additionalFields) ? Splitter.on(",").split(additionalFields) : Collections.<String>emptyList();
        for (String field : Iterables.concat(fieldNames, additionalFieldNames)) {
            if (!selectedPropertyIds.contains(field)) {
                selectedPropertyIds.add(field);
            }
        }

        // getListFilters stores the primary and authorization filters on this context as side
        // effects, so this same context object must be passed to count and find below.
        DataSourceContext dataSourceContext = new DataSourceContext(user.getId(), user.getLanguageCode());
        // Relation filtering is switched off for notification grids, whose helper receives
        // entityId directly instead.
        List<Filter> listFilters = getListFilters(pageEntity, pageDataInfo, entityId, listComponent, filters,
                additionalFilter, dataSourceContext, user.getId(), componentBusinessEntityDescriptor, !dynamicNotificationGridComponent, selector);

        ListPageDataDTO listPageData = new ListPageDataDTO();
        final List<Object[]> resultList = new ArrayList<Object[]>();
        // NO_DATA skips the query entirely; result, total, size, offset and limit are then left
        // unset.
        if (resultScope != ResultScope.NO_DATA) {
            List<Object[]> dbResult;
            int count;
            // a relation list without a parent entity has no rows unless it is opened as a selector
            if (entityId == null && pageDataInfo.getRelationItem() != null && !selector) {
                dbResult = Collections.emptyList();
                count = 0;
            } else {
                if (!dynamicNotificationGridComponent) {
                    // The count uses the same filters without paging, so total reflects all
                    // matching rows while size reflects only the current page.
                    count = businessEntityDataSourceManager.count(null, componentBusinessEntityDescriptor.getId(), listFilters,
                            new HashMap<>(), null, dataSourceContext);

                    // A client sort gets id descending as a tie-breaker unless it already sorts by
                    // id, so rows with equal sort values keep a stable order across pages. Without
                    // a client sort the list stays empty and the data source's default order
                    // applies.
                    List<OrderBy> orderByList = new ArrayList<OrderBy>();
                    if (orderBy != null) {
                        orderByList.add(orderBy);
                        if (!Objects.equal("id", orderBy.getPropertyId())) {
                            orderByList.add(new OrderBy("id", OrderBy.SortingOrder.DESCENDING));
                        }
                    }

                    // Resolves the selected paths to descriptor items. The QueryRowContext built
                    // from them maps each path to its position in the raw query result.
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
                            // lastTransition holds a transition id and is replaced by the
                            // transition's translated name in the user's language; an unknown id
                            // passes through unchanged.
                            rowData[i] = "lastTransition".equals(propertyId) ? getUnivValueToTransitionId(componentBusinessEntityDescriptor.getId(), user.getLanguageCode(), (String) value) : value;
                        }
                        resultList.add(rowData);
                    }
                } else {
                    // The notification helper returns the total count and rows already shaped, so
                    // the rows are added without conversion.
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

        // Unless only data was requested, the column names and a type selector button are added.
        // For a relation list the owning entity is loaded by entityId, or created fresh when there
        // is none, so the create-enabled check can see the parent.
        if (resultScope != ResultScope.DATA_ONLY) {
            listPageData.setFields(selectedPropertyIds);

            String relationItemId = pageDataInfo.getRelationItem() != null ? pageDataInfo.getRelationItem().getId() : null;
            BusinessEntityHolder relationEntity = null;
            if (pageDataInfo.getRelationItem() != null) {
                BusinessEntityDescriptor relationBusinessEntityDescriptor = pageDataInfo.getRelationItem().getBusinessEntityDescriptor();
                if (entityId != null) {
                    // The id is cast with the page's descriptor, while the entity is loaded
                    // through the Java class of the relation field's owning descriptor.
                    relationEntity = businessEntityManager.getEntityByClassAndId(relationBusinessEntityDescriptor.getJavaClass(),
                            businessEntityManager.getCastedId(pageEntity.getBusinessEntityDescriptor().getId(),
                                    entityId));
                    Assert.notNull(relationEntity, "Entity" + relationBusinessEntityDescriptor.getId() + "doesn't exists with id " + entityId);
                } else {
                    // Without a parent id, a new unsaved entity of the relation's owning
                    // descriptor is created for the rule checks.
                    relationEntity = businessEntityManager.createNewEntity(relationBusinessEntityDescriptor, new WebdpConversionContext(user.getLanguageCode()));
                }
            }
            TypeSelectorButtonDTO typeSelectorButton = getTypeSelectorButton(componentBusinessEntityDescriptor.getId(),
                    user.getLoginName(), deviceType, relationItemId, relationEntity);
            if (typeSelectorButton != null) {
                listPageData.getButtons().add(typeSelectorButton);
            }

        } else {
            // With DATA_ONLY the buttons list is set to null rather than left empty.
            listPageData.setButtons(null);
        }

        // List UI modifications are computed only when the page has a UI rule for the device. The
        // entity given to the rule comes from entityMap through convertToEntity, which loads it by
        // its id, or creates a new one when the map has no id or is null.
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
     * Builds the create button for a list. It returns null unless the state machine allows the
     * create transition in the given relation context and at least one descriptor in the entity's
     * module passes the entity and initial transition authorization. When the relation field names
     * an entity type selector rule, the rule returns descriptor ids and a flag: true keeps only
     * the listed ids, false removes them. For example, ids [A,B] with false and available
     * descriptors [A,C] leave only C.
     */
    private TypeSelectorButtonDTO getTypeSelectorButton(String businessEntityDescriptorId, String userName,
                                                        DeviceType deviceType, String relationItem, BusinessEntityHolder entity) {
        User user = getUser(userName);
        RuleFiringContextImpl ruleFiringContext = createRuleFiringContext(user.getId(), deviceType);

        BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
        Assert.notNull(businessEntityDescriptor, "businessEntityDescriptor not exists with id:");

        // relationItem must name a relation field, because its descriptor is cast to
        // RelationFieldDescriptor below.
        BusinessEntityDescriptorItem relationField = !StringUtils.isEmpty(relationItem) ? businessEntityManager.getBusinessEntityDescriptorItemById(relationItem) : null;

        // The parent entity is passed as a reference (descriptor id and id) together with the
        // mappedBy field name, so the state machine can decide whether a child may be created
        // under it.
        BusinessEntityHolderReference relationEntityRef = entity != null ? new BusinessEntityHolderReference(
                entity.getBusinessEntityDescriptorId(), entity.getId()) : null;

        String relationFieldName = relationField != null && ((RelationFieldDescriptor) relationField.getDescriptor()).getTargetMappedBy() != null ? ((RelationFieldDescriptor) relationField.getDescriptor()).getTargetMappedBy() : null;

        // createTransitionEnabled decides first; the descriptor list and the type rule are
        // evaluated only when creation is allowed.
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
                    // The type selector rule sees the parent entity, which is null for lists
                    // without a relation context.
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
                // The button label prefers the initial transition's mobile name, then its regular
                // name. The icon falls back to the system default initial transition icon.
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

    /**
     * Public variant that takes the parent as a map. When both entityData and relationItem are
     * given, the map is converted into an entity of the relation field's owning descriptor;
     * otherwise no parent entity is used.
     */
    @Override
    public TypeSelectorButtonDTO getTypeSelectorButton(String businessEntityDescriptorId, String userName,
                                                       DeviceType deviceType, String relationItem, Map<String, Object> entityData) {
        BusinessEntityHolder entity = null;
        if (entityData != null && !StringUtils.isEmpty(relationItem)) {
            BusinessEntityDescriptorItem relationField = businessEntityManager.getBusinessEntityDescriptorItemById(relationItem);
            entity = (BusinessEntityHolder) convertToEntity(entityData,
                    relationField.getBusinessEntityDescriptor(), getUser(userName)).getFirst();
        }
        return getTypeSelectorButton(businessEntityDescriptorId, userName, deviceType, relationItem, entity);
    }

    /**
     * Translates a transition id into its display name in langCode: the mobile name if set, else
     * the regular name. A null id, or an id not on the descriptor's state machine, is returned
     * unchanged.
     */
    private String getUnivValueToTransitionId(String businessEntityDescriptorId, String langCode, String transitionId) {
        StateMachine stateMachine = stateMachineManager.getStateMachine(businessEntityDescriptorId);
        StateMachineTransition tr = transitionId != null ? stateMachine.getTransition(transitionId) : null;
        if (tr == null) {
            return transitionId;
        }
        return universalLanguageManager.getValue(StringUtils.isNotEmpty(tr.getMobileNameUniv()) ? tr.getMobileNameUniv() : tr.getNameUniv(), langCode);
    }

    /**
     * True only for the view transition type on a relation of composition kind; the relation
     * item's descriptor must be a RelationFieldDescriptor.
     */
    private boolean isCompositeAndViewMode(String transition, BusinessEntityDescriptorItem relationItem) {
        return "view".equals(transition) && relationItem != null && ((RelationFieldDescriptor) relationItem.getDescriptor()).getRelationKind() == RelationFieldDescriptor.BusinessEntityRelationKind.COMPOSITION;
    }

    /**
     * Builds the filters for a list query. The component's primary filter and the page's default
     * user filter are combined, a filter string from a UI rule is ANDed onto them, and the result
     * becomes the context's primary filter. Then come the optional relation filter and the client
     * filters, parsed against the component's descriptor, and the user's authorization filter is
     * stored on the context. The primary filter must be set before getRelationFilter runs, because
     * that method ANDs a selector filter onto it.
     */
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
            // Both filter entities are evaluated for the user and joined into one expression with
            // its parameter map.
            primaryFilterExpression = entityFilterDataManager.createFilterExpressionsFromMultipleFilters(Lists.newArrayList(entityFilterEntities), userId);
        }
        if (!StringUtils.isEmpty(additionalFilter)) {
            FilterExpressionOwner filter = new FilterStringOwner("filterFromUiRule", additionalFilter, null, listComponent.getBusinessEntityDescriptorId(), null);
            Pair<Expression, Map<String, Object>> filterExpressionsFromOwner =
                    entityFilterDataManager.createFilterExpressionsFromOwner(filter, userId);
            if (primaryFilterExpression == null) {
                primaryFilterExpression = filterExpressionsFromOwner;
            } else {
                // The parameter maps are merged with the UI rule filter's parameters put last, so
                // on a clashing name its value wins.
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
        // Without any configured or rule filter, the context's primary filter is left as it was.
        if (primaryFilterExpression != null) {
            dataSourceContext.setPrimaryFilter(primaryFilterExpression);
        }

        Filter relationFilter = addRelationFilter ? getRelationFilter(
                pageEntity.getBusinessEntityDescriptor(), entityId, pageDataInfo, userId, selector, dataSourceContext
        ) : null;
        if (relationFilter != null) {
            filterList.add(relationFilter);
        }

        // Client filters and the authorization check use the component's descriptor, which differs
        // from the page's descriptor for relation and comment lists.
        String businessEntityDescriptorId = componentBusinessEntityDescriptor != null ? componentBusinessEntityDescriptor.getId() : pageEntity.getBusinessEntityDescriptor().getId();
        filterList.addAll(convertToFilters(filters, businessEntityDescriptorId));

        // The authorization filter is always computed for that descriptor and stored on the
        // context separately from the primary filter.
        Expression authorizationFilter = userAuthorizationManager.getFilterExpression(userId, new BusinessEntityAccessAuthorizable(businessEntityDescriptorId), businessEntityDescriptorId);
        dataSourceContext.setAuthorizationFilter(authorizationFilter);

        return filterList;
    }

    /**
     * Returns an existing entity's edit data: page id, transition buttons, UI modifications, the
     * field values shown on the page, component mapping and business identifier caption. When both
     * pageId and componentId are given, the page and entity are loaded directly. Otherwise
     * pageInfoManager picks the page and entity and supplies the enabled transitions. A missing
     * entity or an unresolved component yields null.
     */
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
            // pageInfoManager decides the page, entity and enabled transitions from the descriptor
            // and entity id, under the rule context that carries the parent page names.
            PageInfo pageInfo = pageInfoManager.getPageInfo(businessEntityDescriptorId, entityId, null, null, ruleContext);
            pageEntity = pageInfo.getPageId() != null ?
                    pageTemplateDataManager.getPageEntityByName(businessEntityDescriptorId, pageInfo.getPageId().getPageEntityName()) : null;
            entity = (AuditedEntity) pageInfo.getEntity();
            enabledTransitionIds = pageInfo.getEnabledTransitionIds();
            // Documents and comments are answered with their synthetic page ids, whatever page was
            // chosen.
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
        // A second rule context, without parent page names, is used for the transition and caption
        // checks; ruleContext above served only to choose the page.
        RuleFiringContextImpl ruleFiringContext = createRuleFiringContext(getUser(userName).getId(), deviceType);
        AuditedEntity componentEntity;
        // When the component shows a relation, its data and buttons come from the related entity,
        // read by the relation's reference name, and its transitions are recomputed for it. A null
        // related entity leaves the buttons unset.
        if (pageDataInfo.getRelationItem() != null) {
            componentEntity = (AuditedEntity) businessEntityManager.getEntityFieldValueByPath(entity, pageDataInfo.getRelationItem().getReferenceName());
            if (componentEntity != null) {
                ruleFiringContext.setClearEntityManager(true);
                enabledTransitionIds = stateMachineManager.getEnabledTransitionIds(componentEntity.getBusinessEntityDescriptorId(), componentEntity, null, ruleFiringContext);
            }
        } else {
            componentEntity = entity;
            // Transitions supplied by pageInfoManager are reused; they are computed here only when
            // the page and component were given explicitly.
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
        // UI modifications are evaluated on the main entity, while the data map is read from the
        // component entity. Under DATA_ONLY the helper receives null buttons.
        if (resultScope != ResultScope.NO_DATA) {
            UIModificationHelper uiModificationHelper = new UIModificationHelper(pageDataInfo, mobilePageUtils, businessEntityManager, codeListManager, ruleExecutor, deviceType, null);
            List<UIModificationDTO> uiModifications = uiModificationHelper.collectEditUIModifications(entity, null, editDataDTO.getButtons(), null, user, deviceType, parentPageComponentName, parentPageName, false);
            editDataDTO.setUiModifications(uiModifications);
            Map<String, Object> entityDataFromPage = getEntityDataFromPage(pageDataInfo, componentEntity, user.getLanguageCode());
            editDataDTO.setData(entityDataFromPage);
        }
        // Only mappings that differ from the page's own component ids are present, so an empty map
        // is not sent.
        if (componentMapping != null && !componentMapping.isEmpty()) {
            editDataDTO.setComponentMapping(componentMapping);
        }
        // The caption comes from the business identifier rule on the main entity, not the
        // component entity.
        editDataDTO.setBusinessIdentifierCaption(ruleDataManager.getBusinessIdentifierRuleResult(entity, ruleFiringContext));
        // detach the entities loaded while assembling the edit data
        crudManager.getEntityManager().clear();
        return editDataDTO;
    }

    /**
     * Reads the values of every field shown on the page's edit components. convertEntityToMap adds
     * the mandatory fields and expands relation fields.
     */
    private Map<String, Object> getEntityDataFromPage(PageDataInfo pageDataInfo, AuditedEntity entity, String langCode) {
        HashSet<String> fieldNames = Sets.newHashSet(Iterables.transform(pageDataInfo.getFieldsFromPage().values(), FIELD_TO_NAME_CONVERTER));
        Map<String, Object> entityDataFromPage = convertEntityToMap(entity, fieldNames, langCode);
        return entityDataFromPage;
    }

    /**
     * Collects the fields of the edit components behind a page, keyed by field name. A tabbed page
     * uses its edit tabs: with no componentId only tabs without relation info, otherwise just the
     * tab with that id. A simple edit page uses its single component whatever componentId is, and
     * a wizard uses every step. When two components share a field name, the later one wins.
     */
    private Map<String, FieldDTO> getFieldsFromPage(PageDTO pageDTO, BusinessEntityDescriptor pageEntityDescriptor, DeviceType deviceType, String componentId) {
        Map<String, FieldDTO> fields = new HashMap<>();
        List<String> pageComponentIds = Lists.newArrayList();
        if (pageDTO instanceof EditPageDTO) {
            if (pageDTO instanceof TabbedEditPageDTO) {
                for (Tab tab : ((TabbedEditPageDTO) pageDTO).getTabs()) {
                    // A tab counts only when its component type is EDIT, so list tabs add no
                    // fields.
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

    /**
     * False for a missing page, an empty component id or an unresolved component; otherwise the
     * same check as the overload below.
     */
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

    /**
     * A component counts as a comment component when its id is a DynamicPageComponentId whose
     * component class is CustomComponentEntity or a subclass. List, filter and transition code use
     * this to switch to the comment entity.
     */
    private boolean isCommentComponent(VisualPageComponent visualPageComponent) {
        return visualPageComponent.getPageComponentIdAndConfig() != null
                && visualPageComponent.getPageComponentIdAndConfig().getPageComponentId() != null
                && visualPageComponent.getPageComponentIdAndConfig().getPageComponentId() instanceof DynamicPageComponentId
                && CustomComponentEntity.class.isAssignableFrom(((DynamicPageComponentId) visualPageComponent.getPageComponentIdAndConfig().getPageComponentId()).getComponentClass());
    }

    /**
     * Single-component form: resolves one component only and returns the first result, or null
     * when nothing resolved.
     */
    private PageDataInfo getPageDataInfo(PageEntity pageEntity, String componentId, BusinessEntityDescriptor entityDescriptor, DeviceType deviceType, String relationItemId) {
        List<PageDataInfo> pageDataInfo = getPageDataInfo(pageEntity, componentId, entityDescriptor, deviceType, relationItemId, false);
        return CollectionUtils.isNotEmpty(pageDataInfo) ? pageDataInfo.get(0) : null;
    }

	/**
	 * Resolves which components of a page to serve and, for each, the visual component, the
	 * descriptor its data belongs to, any relation field, the edit fields and the configuration
	 * items. Comment and document entities without a page get their synthetic edit pages. When
	 * componentId is null, the default comes from the page: the first non-relation tab of an edit
	 * page (all of them when allTabsData is set on a tabbed page), the list component of a list
	 * page, or the first wizard step.
	 */
	private List<PageDataInfo> getPageDataInfo(final PageEntity pageEntity,
			String componentId,
			final BusinessEntityDescriptor entityDescriptor,
			final DeviceType deviceType,
			final String relationItemId,
			final boolean allTabsData) {
		final List<PageDataInfo> result = Lists.newArrayList();

		// Checked before the general path because comment and document edits may arrive with no
		// stored page; a null pageEntity would otherwise reach convertPageEntityToDTO and produce
		// no component.
		if ("wdp/CommentEntity".equals(entityDescriptor.getId()) && pageEntity
				== null) {

			final PageDTO pageDTO = CommentUtils.createCommentEditPage();
			final SimpleEditPageDTO editPageDTO = (SimpleEditPageDTO) pageDTO;
			final Map<String, FieldDTO> fieldsFromPage = getFieldsFromPage(
					editPageDTO, businessEntityManager.getBusinessEntityById(
							"wdp/CommentEntity"), deviceType, componentId);

			return Lists.newArrayList(new PageDataInfo(pageEntity, pageDTO,
					"wdp/CommentEntity/commentEdit", null, entityDescriptor,
					null, fieldsFromPage, null));
		}

		// Document entities without a page get the synthetic document edit page and its fields.
		if ("wdp/DocumentEntity".equals(entityDescriptor.getId())
				&& pageEntity == null) {

			final PageDTO pageDTO = DocumentUtils.createDocumentEditPage();
			final SimpleEditPageDTO editPageDTO = (SimpleEditPageDTO) pageDTO;
			final Map<String, FieldDTO> fieldsFromPage = getFieldsFromPage(
					editPageDTO, businessEntityManager.getBusinessEntityById(
							"wdp/DocumentEntity"), deviceType, componentId);

			return Lists.newArrayList(new PageDataInfo(pageEntity, pageDTO,
					"wdp/DocumentEntity/documentEdit", null, entityDescriptor,
					null, fieldsFromPage, null));
		}

		if ("wdp/CommentEntity".equals(entityDescriptor.getId()) && pageEntity
				== null) {

			final PageDTO pageDTO = CommentUtils.createCommentEditPage();
			final SimpleEditPageDTO editPageDTO = (SimpleEditPageDTO) pageDTO;
			final Map<String, FieldDTO> fieldsFromPage = getFieldsFromPage(
					editPageDTO, businessEntityManager.getBusinessEntityById(
							"wdp/CommentEntity"), deviceType, componentId);

			return Lists.newArrayList(new PageDataInfo(pageEntity, pageDTO,
					"wdp/CommentEntity/commentEdit", null, entityDescriptor,
					null, fieldsFromPage, null));
		}

		// From here on the page comes from storage. convertPageEntityToDTO gives null for
		// unsupported page types, which leaves no default component.
		final PageDTO pageDTO = convertPageEntityToDTO(pageEntity, deviceType);

		List<String> pageComponentIds = Lists.newArrayList();
		if (componentId == null) {
			if (pageDTO instanceof EditPageDTO) {
				// Collecting every non-relation tab lets runUiRule evaluate the rule on all edit
				// tabs at once.
				if (allTabsData && pageDTO instanceof TabbedEditPageDTO) {
					pageComponentIds = getTabbedEditPageComponentIds(
							(TabbedEditPageDTO) pageDTO);
				} else {
					componentId = getEditPageComponentId(
							(EditPageDTO) pageDTO);
				}
			} else if (pageDTO instanceof ListPageDTO)  {
				componentId = ((ListPageDTO) pageDTO).getListComponent();
			} else if (pageDTO instanceof WizardPageDTO) {
				// Wizard pages start at their first step; a wizard without steps throws on get(0).
				componentId = ((WizardStepDTO) ((WizardPageDTO) pageDTO).getSteps().get(0)).
						getPageComponentId();
			}
		}
		// No default component means there is nothing to serve for a single-component request.
		// With allTabsData the method goes on and may return an empty list.
		if (componentId == null && !allTabsData) {
			return null;
		}

		if (componentId != null) {
			pageComponentIds.add(componentId);
		}

		for (final String pageComponentId : pageComponentIds) {
			final VisualPageComponent visualPageComponent = mobilePageUtils.getPageComponent(
					pageEntity, pageComponentId, deviceType);

			// An unresolved component aborts the whole lookup with null, discarding the results
			// already built for earlier tabs.
			if (visualPageComponent == null) {
				return null;
			}

			BusinessEntityDescriptorItem relationItem = null;
			// An explicit relation item id must exist. Otherwise the relation is taken from the
			// component's configuration on the page, if it has one.
			if (relationItemId != null) {
				relationItem = businessEntityManager.getBusinessEntityDescriptorItemById(
						relationItemId);
				Assert.notNull(relationItem, "Item " + relationItemId + " doesn't exists");
			} else {
				if (visualPageComponent.getPageComponentIdAndConfig()
						.getRelationFieldDescriptorItemId() != null) {
					final String relationFieldItemId = PageUtils.getRelationFieldItemId(
							pageEntity, visualPageComponent.getPageComponentIdAndConfig().
									getPageComponentId(), deviceType);
					if (relationFieldItemId != null) {
						relationItem = businessEntityManager.getBusinessEntityDescriptorItemById(
								relationFieldItemId);
					}
				}
			}

			final BusinessEntityDescriptor componentBusinessEntityDescriptor;

			// The component's descriptor is, in order: the descriptor configured on the component
			// (using the passed descriptor when the configured one equals the page's, so a child
			// descriptor passed in is kept); else the relation's target descriptor; else the
			// passed descriptor.
			if (visualPageComponent.getPageComponentIdAndConfig().getBusinessEntityDescriptorId()
					!= null) {
				if (Objects.equal(pageEntity.getBusinessEntityDescriptor().getId(),
						visualPageComponent.getPageComponentIdAndConfig().getBusinessEntityDescriptorId())) {
					componentBusinessEntityDescriptor = entityDescriptor;
				} else {
					componentBusinessEntityDescriptor =
							businessEntityManager.getBusinessEntityById(
									visualPageComponent.getPageComponentIdAndConfig().
											getBusinessEntityDescriptorId());
				}
			} else {
				// Without a configured descriptor, a relation component shows rows of the
				// relation's target descriptor.
				if (relationItem != null) {
					final RelationFieldDescriptor relationFieldDescriptor =
							(RelationFieldDescriptor) relationItem.getDescriptor();
					componentBusinessEntityDescriptor =
							businessEntityManager.getBusinessEntityById(
									relationFieldDescriptor.getTargetBusinessEntityId());

				} else {
					componentBusinessEntityDescriptor = entityDescriptor;
				}
			}

			Map<String, FieldDTO> fieldsFromPage = null;
			// Field maps are built only for edit and wizard pages; list pages leave them null.
			if (pageDTO instanceof EditPageDTO || pageDTO instanceof WizardPageDTO) {
				fieldsFromPage = getFieldsFromPage(pageDTO, componentBusinessEntityDescriptor,
						deviceType, pageComponentId);
			}

			// Each result carries the page, its mobile DTO, the component id, what was resolved
			// above and the configuration items of the page's components.
			result.add(new PageDataInfo(pageEntity, pageDTO, pageComponentId,
					visualPageComponent, componentBusinessEntityDescriptor, relationItem,
					fieldsFromPage, getConfigItems(pageDTO)));
		}

		return result;
	}

	/**
	 * Returns the simple page's component or the first tab without a relation name, else null.
	 */
	private String getEditPageComponentId(final EditPageDTO pageDTO) {
		if (pageDTO instanceof SimpleEditPageDTO) {
			return ((SimpleEditPageDTO) pageDTO).getPageComponentId();
		} else if (pageDTO instanceof TabbedEditPageDTO) {
			for (final Tab tab : ((TabbedEditPageDTO) pageDTO).getTabs()) {
				if (tab.getRelationInfo() != null && tab.getRelationInfo()
						.getRelationName() != null) {
					continue;
				}
				return tab.getPageComponentId();
			}
		}
		return null;
	}

	/**
	 * All tab component ids except relation tabs, in tab order.
	 */
	private List<String> getTabbedEditPageComponentIds(
			final TabbedEditPageDTO pageDTO) {
		final List<String> componentIds = new ArrayList<>(
				pageDTO.getTabs().size());
		for (final Tab tab : pageDTO.getTabs()) {
			if (tab.getRelationInfo() != null && tab.getRelationInfo()
					.getRelationName() != null) {
				continue;
			}
			componentIds.add(tab.getPageComponentId());
		}
		return componentIds;
	}

	/**
	 * Loads the edit component configuration items of each component config on an edit page, keyed
	 * by (component id, item reference name). Config id c of component x is looked up as x/c.
	 * Non-edit pages give an empty map.
	 */
	private Map<Pair<String, String>, EditComponentConfigurationItemEntity>
			getConfigItems(final PageDTO pageDTO) {
		final Map<Pair<String, String>, EditComponentConfigurationItemEntity> result =
				new HashMap<>();
		if (pageDTO instanceof EditPageDTO) {
			final EditPageDTO editPageDTO = (EditPageDTO) pageDTO;

			if (editPageDTO.getComponentConfigs() != null) {
				for (final Map.Entry<String, String> entry : editPageDTO.getComponentConfigs()
						.entrySet()) {
					final String componentId = entry.getKey();
					final String configId = entry.getValue();
					// The lookup key for configuration items is componentId/configId; a null
					// result adds nothing.
					List<EditComponentConfigurationItemEntity> editComponentConfigurationItems =
							screenComponentManager.getEditComponentConfigurationItems(
									componentId, componentId + "/" + configId);

					if (editComponentConfigurationItems != null) {
						for (final EditComponentConfigurationItemEntity configItem :
								editComponentConfigurationItems) {
							result.put(new Pair<String, String>(componentId,
									configItem.getReferenceName()), configItem);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Tells the client which component actually serves each component the page references: an
	 * entry maps the page's component id to the resolved component's id, only when the two differ.
	 * List and simple edit pages have at most one entry. Tabbed pages check each tab's filter and
	 * page component, resolving relation tabs against the relation's descriptor. Documents and any
	 * other page type give an empty map.
	 */
	private Map<String, String> getComponentMapping(
			final BusinessEntityDescriptor businessEntityDescriptor,
			final PageEntity pageEntity, final DeviceType deviceType) {
		final Map<String, String> mapping = new HashMap<>();

		if ("wdp/DocumentEntity".equals(businessEntityDescriptor.getId())) {
			return mapping;
		}

		final PageDTO pageDTO = mobilePageUtils.convertPageToMobileFormat(pageEntity, deviceType);

		if (pageDTO instanceof ListPageDTO) {
			final MobilePageComponentDTO result = mobilePageUtils.getScreenComponentDTO(
					((ListPageDTO) pageDTO).getListComponent(), businessEntityDescriptor,
					deviceType);
			if (result != null && !Objects.equal(((ListPageDTO) pageDTO).getListComponent(),
					result.getId())) {
				mapping.put(((ListPageDTO) pageDTO).getListComponent(), result.getId());
			}
		} else if (pageDTO instanceof SimpleEditPageDTO) {
			final MobilePageComponentDTO result = mobilePageUtils.getScreenComponentDTO(
					((SimpleEditPageDTO) pageDTO).getPageComponentId(), businessEntityDescriptor,
					deviceType);
			if (result != null && !Objects.equal(((SimpleEditPageDTO) pageDTO).getPageComponentId(), result.getId())) {
				mapping.put(((SimpleEditPageDTO) pageDTO).getPageComponentId(), result.getId());
			}
		}  else if (pageDTO instanceof TabbedEditPageDTO) {
			for (final Tab tab : ((TabbedEditPageDTO) pageDTO).getTabs()) {
				final BusinessEntityDescriptor tabBusinessEntityDescriptor;
				if (tab.getRelationInfo() != null && tab.getRelationInfo()
						.getRelationDescriptorId() != null) {
					tabBusinessEntityDescriptor =
							businessEntityManager.getBusinessEntityById(
									tab.getRelationInfo().getRelationDescriptorId());
				} else {
					tabBusinessEntityDescriptor = businessEntityDescriptor;
				}
				if (tab.getFilterComponent() != null) {
					final MobilePageComponentDTO result =
							mobilePageUtils.getScreenComponentDTO(tab.getFilterComponent(),
									tabBusinessEntityDescriptor, deviceType);
					if (result != null && !Objects.equal(tab.getFilterComponent(), result.getId())) {
						mapping.put(tab.getFilterComponent(), result.getId());
					}
				}
				if (tab.getPageComponentId() != null) {
					final MobilePageComponentDTO result =
							mobilePageUtils.getScreenComponentDTO(tab.getPageComponentId(),
									tabBusinessEntityDescriptor, deviceType);
					if (result != null && !Objects.equal(tab.getPageComponentId(), result.getId())) {
						mapping.put(tab.getPageComponentId(), result.getId());
					}
				}
			}
		}

		return mapping;
	}

	/**
	 * Builds the filter that ties list rows to their parent. For a relation list with a parent id,
	 * rows must have targetMappedBy.id equal to the cast parent id; no mappedBy means no filter.
	 * For the document list and for comment components, rows must match the parent id as a string
	 * and the parent's actual descriptor id. In selector mode, a relation's selector filter is
	 * ANDed onto the context's primary filter.
	 */
	private Filter getRelationFilter(final BusinessEntityDescriptor entityDescriptor,
			final String entityId,
			final PageDataInfo pageDataInfo,
			final Long userId, final boolean selector,
			final DataSourceContext dataSourceContext) {
		Filter filter = null;

		final BusinessEntityDescriptorItem relationItem = pageDataInfo.getRelationItem();
		final String componentId = pageDataInfo.getComponentId();

		if (relationItem != null && entityId != null) {
			final RelationFieldDescriptor relationFieldDescriptor =
					(RelationFieldDescriptor) relationItem.getDescriptor();
			final String targetMappedBy = relationFieldDescriptor.getTargetMappedBy();
			// For example, mappedBy order and parent id 42 give the condition order.id = 42, with
			// 42 cast to the descriptor's id type.
			if (targetMappedBy != null) {
				filter = new Compare.Equal(targetMappedBy + ".id",
						businessEntityManager.getCastedId(entityDescriptor, entityId));
			}
		} else if (entityId != null && Objects.equal(
				"wdp/DocumentEntity/documentList", componentId)) {
			// The parent is loaded only to read its actual descriptor id, which for a subtype
			// differs from the page's descriptor id.
			final Serializable castedId = businessEntityManager.getCastedId(
					entityDescriptor, entityId);
			final AuditedEntity mainEntity = businessEntityManager.getEntityByClassAndId(
					entityDescriptor.getJavaClass(), castedId);
			filter = new And(
					new Compare.Equal("entityId", entityId),
					new Compare.Equal("businessEntityDescriptor.id",
							mainEntity.getBusinessEntityDescriptorId()));
		} else if (entityId != null && isCommentComponent(pageDataInfo.getVisualPageComponent())) {
			final Serializable castedId = businessEntityManager.getCastedId(
					entityDescriptor, entityId);
			final AuditedEntity mainEntity = businessEntityManager.getEntityByClassAndId(
					entityDescriptor.getJavaClass(), castedId);
			filter = new And(
					new Compare.Equal("entityId", entityId),
					new Compare.Equal("businessEntityDescriptor.id",
							mainEntity.getBusinessEntityDescriptorId()));
		}

		// Selector mode narrows the candidates offered for a relation with the filter configured
		// on the relation field, when it names one; that id must resolve to a filter entity.
		if (selector && relationItem != null) {
			final RelationFieldDescriptor relationFieldDescriptor =
					(RelationFieldDescriptor) relationItem.getDescriptor();
			if (relationFieldDescriptor.getSelectorFilterId() != null) {
				final EntityFilterEntity entityFilterEntity = entityFilterDataManager.getEntityFilterEntity(
						relationFieldDescriptor.getSelectorFilterId());
				Assert.notNull(entityFilterEntity, "Entity filter doesn't exists "
						+ relationFieldDescriptor.getSelectorFilterId());

				final Pair<Expression, Map<String, Object>> relationFilterExpression =
						entityFilterDataManager.createFilterExpressions(entityFilterEntity, userId);

				// The parameter maps of both expressions are merged, with the selector filter's
				// put last so its values win on clashing names.
				if (dataSourceContext.getPrimaryFilter() != null) {

					final Expression finalExpression = ExpressionUtils.and(
							dataSourceContext.getPrimaryFilter().getFirst(),
							relationFilterExpression.getFirst());

					final Map<String, Object> finalExpressionParams = new HashMap<>();
					finalExpressionParams.putAll(dataSourceContext.getPrimaryFilter()
							.getSecond());
					finalExpressionParams.putAll(relationFilterExpression.getSecond());

					dataSourceContext.setPrimaryFilter(new Pair<Expression, Map<String, Object>>(
							finalExpression, finalExpressionParams));
				} else {
					dataSourceContext.setPrimaryFilter(relationFilterExpression);
				}
			}
		}

		return filter;
	}

    /**
     * Computes chart data for a chart component found by reference name on the descriptor. The
     * chart model is read from the component's XML. For models with a group-by field the
     * translated group labels are collected, adding those of the primary grouping field for
     * double-rate charts. Data comes from chartDataManager according to the model type, is ordered
     * by the grouping fields' comparators and converted by ChartDataUtils. A model of none of the
     * four handled types yields a DTO with no data.
     */
    @Override
    public ChartDataDTO getChartData(String businessEntityDescriptorId, String chartReferenceName, boolean forceUpdate,
                                     String filterString, String userName)
    {
        Assert.hasText(businessEntityDescriptorId);
        Assert.hasText(chartReferenceName);
        Assert.hasText(userName);

        User user = getUser(userName);
        String languageCode = user.getLanguageCode();

        BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
        ScreenComponentEntity<?> screenComponentEntity = screenComponentManager.getScreenComponentByName(chartReferenceName,
                businessEntityDescriptor);
        // Any other component type fails the assertion, so the reference name must name a chart.
        Assert.isTrue(screenComponentEntity instanceof  ChartComponentEntity, "screenComponentEntity must be ChartComponentEntity");

        ChartComponentEntity chartComponent = (ChartComponentEntity) screenComponentEntity;
        ChartComponentType chartType = chartComponent.getChartType();
        AbstractChartModel chartModel = (AbstractChartModel) EntityUtils.fromXml(chartComponent.getStructureXml());
        Map<String, String> groupNames = null;
        // The mobile chart type is chosen by the model enum's constant name, so the two enums must
        // share names.
        ChartDataDTO chartData = new ChartDataDTO(chartComponent.getId(), MobileChartComponentType.valueOf(chartType.name()));

        // Group labels are gathered only for models that group by a field and have that field set.
        if ((chartModel instanceof GroupByFieldHolder) && StringUtils.isNotEmpty(((GroupByFieldHolder) chartModel).getGroupByField()))
        {
            groupNames = getGroupNames(businessEntityDescriptor, languageCode, ((GroupByFieldHolder) chartModel).getGroupByField());

            if (chartModel instanceof DoubleRateChartModel)
            {
                groupNames.putAll(getGroupNames(businessEntityDescriptor, languageCode,
                        ((DoubleRateChartModel) chartModel).getPrimaryGroupingField()));
            }
        }

        List<Filter> filtersList = convertToFilters(filterString, businessEntityDescriptorId);
        // Filters are wrapped only when there are any; otherwise null is passed to the data
        // manager.
        Filters filters = CollectionUtils.isNotEmpty(filtersList) ? new Filters(filtersList, Maps.newHashMap()) : null;

        // Each model type gets its own data call, ordering and label conversion; rate charts are
        // tested before double-rate charts.
        if (chartModel instanceof RateChartModel)
        {
            Map<String, BigDecimal> rateChartData = chartDataManager.getRateChartData((RateChartModel) chartModel,
                businessEntityDescriptor, null, filters, null, forceUpdate, user.getId());

            Map<String, BigDecimal> orderedRateChartData = orderChartData(rateChartData, businessEntityDescriptor,
                ((RateChartModel) chartModel).getGroupByField(), user.getLanguageCode());

            chartData.setSimpleChartData(ChartDataUtils.getRateChartData(orderedRateChartData, groupNames));
        }
        else if (chartModel instanceof DoubleRateChartModel)
        {
            DoubleRateChartModel doubleRateChartModel = (DoubleRateChartModel) chartModel;
            Map<String, Map<String, BigDecimal>> doubleRateChartData = chartDataManager.getDoubleRateChartData(
                doubleRateChartModel, businessEntityDescriptor, null, filters, null, forceUpdate, user.getId());

            // Every series receives every category key, with zero where it had none.
            Map<String, Map<String, BigDecimal>> doubleRateChartDataWithDefaultValue =
                    fillDoubleChartDataWithDefaultValue(doubleRateChartData);

            Map<String, Map<String, BigDecimal>> orderedDoubleRateChartData = orderDoubleChartData(doubleRateChartDataWithDefaultValue,
                    businessEntityDescriptor, doubleRateChartModel.getPrimaryGroupingField(),
                    doubleRateChartModel.getGroupByField(), user.getLanguageCode());

            chartData.setComplexChartData(ChartDataUtils.getDoubleRateChartData(orderedDoubleRateChartData, groupNames));
        }
        else if (chartModel instanceof TimeChartModel)
        {
            Map<String, BigDecimal> timeChartData = chartDataManager.getTimeChartData((TimeChartModel) chartModel,
                    businessEntityDescriptor, null, filters, null, forceUpdate, user.getId());

            Map<String, BigDecimal> orderedTimeChartData = orderChartData(timeChartData, businessEntityDescriptor,
                ((TimeChartModel) chartModel).getTimeField(), user.getLanguageCode());

            // Time chart data goes out ordered but without label conversion, unlike the other
            // types.
            chartData.setSimpleChartData(orderedTimeChartData);
        }
        else if (chartModel instanceof GroupedTimeChartModel)
        {
            Map<String, Map<String, BigDecimal>> groupedTimeChartData =
                    chartDataManager.getGroupedTimeChartData((GroupedTimeChartModel) chartModel, businessEntityDescriptor,
                    null, filters, null, forceUpdate, user.getId());

            Map<String, Map<String, BigDecimal>> orderedGroupedTimeChartData = orderDoubleChartData(groupedTimeChartData,
                    businessEntityDescriptor, ((GroupedTimeChartModel) chartModel).getTimeField(),
                    ((GroupedTimeChartModel) chartModel).getGroupByField(), user.getLanguageCode());

            chartData.setComplexChartData(ChartDataUtils.getGroupedTimeChartData(orderedGroupedTimeChartData, groupNames));
        }

        return chartData;
    }

    /**
     * Fills missing categories with zero: every inner map receives every key found in any inner
     * map. The maps are modified in place and the same outer map is returned. For example
     * {a:{x:1}, b:{y:2}} becomes {a:{x:1,y:0}, b:{x:0,y:2}}.
     */
    private Map<String, Map<String, BigDecimal>> fillDoubleChartDataWithDefaultValue(
            Map<String, Map<String, BigDecimal>> doubleRateChartData)
    {
        // set default values
        final Set<String> possibleValues = new HashSet<String>();

        // The first pass collects the union of category keys across all series.
        for (Map<String, BigDecimal> resultMap : doubleRateChartData.values())
        {
            possibleValues.addAll(resultMap.keySet());
        }

        for (Map<String, BigDecimal> resultMap : doubleRateChartData.values())
        {
            for (String value : possibleValues)
            {
                if (!resultMap.containsKey(value))
                {
                    resultMap.put(value, BigDecimal.ZERO);
                }
            }
        }

        return doubleRateChartData;
    }

    /**
     * Re-sorts the chart data into a TreeMap ordered by the grouping field's comparator. An
     * unresolved field gives a null comparator and thus natural string order. Keys that the
     * comparator reports as equal collapse into one entry, with the later value winning.
     */
    private Map<String, BigDecimal> orderChartData(Map<String, BigDecimal> chartData, BusinessEntityDescriptor descriptor,
                                                   String groupingField1,
                                                   String lang)
    {

        BusinessEntityDescriptorItem groupingItem1 = businessEntityManager.getBusinessEntityItemByPath(descriptor,
                groupingField1);

        // The TreeMap copies the data and sorts it by the comparator; a null comparator means
        // natural ordering of the keys.
        TreeMap<String, BigDecimal> result = new TreeMap<>(getGroupingFieldComparator(groupingItem1, lang));
        result.putAll(chartData);

        return result;
    }

    /**
     * Two-level ordering: outer keys follow the first grouping field, and each inner map is copied
     * into its own TreeMap ordered by the second.
     */
    private Map<String, Map<String, BigDecimal>> orderDoubleChartData(
        Map<String, Map<String, BigDecimal>> chartData,
        BusinessEntityDescriptor descriptor,
        String groupingField1,
        String groupingField2,
        String lang)
    {
        BusinessEntityDescriptorItem groupingItem1 = businessEntityManager.getBusinessEntityItemByPath(descriptor, groupingField1);
        BusinessEntityDescriptorItem groupingItem2 = businessEntityManager.getBusinessEntityItemByPath(descriptor, groupingField2);

        TreeMap<String, Map<String, BigDecimal>> result = new TreeMap<>(getGroupingFieldComparator(groupingItem1, lang));

        for (Map.Entry<String, Map<String, BigDecimal>> entry : chartData.entrySet())
        {
            TreeMap<String, BigDecimal> valueMap = new TreeMap<>(getGroupingFieldComparator(groupingItem2, lang));
            valueMap.putAll(entry.getValue());

            result.put(entry.getKey(), valueMap);
        }

        return result;
    }

    /**
     * Chooses the order for a grouping field. Codebase fields follow their codebase's element
     * order, the descriptor id field follows the descriptor and its descendants sorted by
     * translated display name, and the state field follows the state machine's states. Any other
     * field uses natural string order. The collected lists become a ValueListComparator, and a
     * null item gives null, which TreeMap treats as natural ordering.
     */
    private Comparator<String> getGroupingFieldComparator(BusinessEntityDescriptorItem item, String lang)
    {
        if (item == null)
        {
            return null;
        }
        List<String> valueList = null;
        // The field type is compared by its enum constant name, as stored on the item.
        if (FieldType.CodeBaseField.name().equals(item.getFieldType()))
        {
            CodeBase codeBase = codeListManager.getCodeBaseByDescriptorItem(item);
            List<String> refNames = new ArrayList<String>();
            for (CodeElement codeElement : codeBase.getOrderedCodeElements())
            {
                refNames.add(codeElement.getReferenceName());
            }
            valueList = refNames;
        }
        else
        {
            if ("businessEntityDescriptorId".equals(item.getReferenceName()))
            {
                List<BusinessEntityDescriptor> descriptors = Lists.newArrayList();
                descriptors.add(item.getBusinessEntityDescriptor());
                descriptors.addAll(businessEntityManager.getAllChildBusinessEntityDescriptors(item.getBusinessEntityDescriptor()));

                // Descriptor ids are ordered by their translated display name in lang, so the
                // order changes with the user's language.
                UniversalLanguageHelper.listSort(descriptors, "displayNameUniv", lang, universalLanguageManager);

                List<String> descriptorIds = Lists.newArrayList();
                for (BusinessEntityDescriptor descriptor : descriptors)
                {
                    descriptorIds.add(descriptor.getId());
                }
                valueList = descriptorIds;
            }
            else
            {
                if ("state".equals(item.getReferenceName()))
                {
                    List<String> refNames = new ArrayList<String>();
                    for (CodeElement codeElement : stateMachineDataManager
                            .getAllStateMachineStates(item.getBusinessEntityDescriptor().getId(), null))
                    {
                        refNames.add(codeElement.getReferenceName());
                    }
                    valueList = refNames;
                }
                else
                {
                    // Any other field compares by toString in natural order, which for these
                    // string keys is plain lexicographic order.
                    return new Comparator<String>()
                    {
                        @Override
                        public int compare(String o1, String o2)
                        {
                            return Ordering.usingToString().compare(o1, o2);
                        }
                    };
                }

            }
        }

        return new ValueListComparator(valueList);
    }

    /**
     * Maps raw group values to translated labels in languageCode: codebase element reference
     * names, the descriptor ids of the descriptor and its descendants, or state reference names.
     * Any other field gives an empty map. The field path must resolve, or the assertion fails.
     */
    private Map<String, String> getGroupNames(BusinessEntityDescriptor businessEntityDescriptor, String languageCode,
            String groupField)
    {
        Assert.notNull(businessEntityDescriptor);
        Assert.hasText(languageCode);
        Assert.hasText(groupField);

        Map<String, String> result = Maps.newHashMap();

        BusinessEntityDescriptorItem descriptorItem = businessEntityManager.getBusinessEntityItemByPath(
                businessEntityDescriptor, groupField);
        Assert.notNull(descriptorItem);

        if (FieldType.CodeBaseField.name().equals(descriptorItem.getFieldType()))
        {
            CodeBase codeBase = codeListManager.getCodeBaseByDescriptorItem(descriptorItem);

            for (CodeElement ce : codeBase.getOrderedCodeElements())
            {
                result.put(ce.getReferenceName(), universalLanguageManager.getValue(ce.getDisplayNameUniv(), languageCode));
            }
        }
        else if ("businessEntityDescriptorId".equals(descriptorItem.getReferenceName()))
        {
            List<BusinessEntityDescriptor> descriptors = Lists.newArrayList();
            descriptors.add(descriptorItem.getBusinessEntityDescriptor());
            descriptors.addAll(businessEntityManager.getAllChildBusinessEntityDescriptors(descriptorItem.getBusinessEntityDescriptor()));

            for (BusinessEntityDescriptor descr : descriptors)
            {
                result.put(descr.getId(), universalLanguageManager.getValue(descr.getDisplayNameUniv(), languageCode));
            }
        }
        else if ("state".equals(descriptorItem.getReferenceName()))
        {
            Set<CodeElement> stateCodeBase = stateMachineDataManager.getAllStateMachineStates(
                    descriptorItem.getBusinessEntityDescriptor().getId(),
                null);

            if (stateCodeBase != null)
            {
                for (CodeElement ce : stateCodeBase)
                {
                    result.put(ce.getReferenceName(), universalLanguageManager.getValue(ce.getDisplayNameUniv(), languageCode));
                }
            }
        }

        return result;
    }

    /**
     * Reports the active configuration version and its activation time, or version 0.1 with no
     * time when none is active.
     */
    @Override
    public ConfigVersionDTO configVersion()
    {
        ConfigVersion activeConfigVersion = configVersionManager.getActiveConfigVersion();
        if (activeConfigVersion != null)
        {
            return new ConfigVersionDTO(activeConfigVersion.getVersion(), activeConfigVersion.getActivationTime());
        }
        return new ConfigVersionDTO("0.1", null);
    }

    /**
     * @param filterString Json-ba kódolt Filterek
     * @param businessEntityDescriptorId entitás aminek a mezőire vonatkozik a szűrés
     * @return Szűrők
     */
    private List<Filter> convertToFilters(String filterString, String businessEntityDescriptorId)
    {
        // Parses client filters. The string is URL-decoded as UTF-8 and read as a JSON array of
        // [field, operator, value] triples: [["name","like","ab"],["amount","ge",10]] gives
        // Like(name, %ab%) and GreaterOrEqual(amount, 10 converted to the field's type). Operators
        // are matched case-insensitively. Null or empty input, or an empty array, gives an empty
        // list. Anything malformed throws InvalidFilterException, naming the field when it is
        // known.
        if (filterString == null || filterString.isEmpty())
        {
            return Collections.emptyList();
        }
        List<List<?>> filterObjects;
        try
        {
            // URL decoding turns a literal + into a space, so a plus sign must be sent as %2B.
            filterObjects = objectMapper.readValue(URLDecoder.decode(filterString, "UTF-8"), ArrayList.class);
        }
        catch (Exception e)
        {
            throw new InvalidFilterException(null, "Invalid filter format", e);
        }
        // A JSON null or [] also yields no filters.
        if (filterObjects == null || filterObjects.isEmpty())
        {
            return Collections.emptyList();
        }
        List<Filter> filters = new ArrayList<>();

        for (List filterObject : filterObjects)
        {
            // Each element must be a list of exactly three entries; anything else rejects the
            // whole filter string.
            if (filterObject.size() != 3)
            {
                throw new InvalidFilterException(null, "Invalid filter format", null);
            }
            String field = (String) filterObject.get(0);
            FilterOperator op = null;
            try
            {
                // The operator must name a FilterOperator constant after upper-casing, so ge and
                // GE both give GE.
                op = FilterOperator.valueOf(((String) filterObject.get(1)).toUpperCase());
            }
            catch (Exception e)
            {
                throw new InvalidFilterException(field, "Invalid filter operator:" + filterObject.get(1), e);
            }

            try
            {
                // The field path must resolve on the descriptor, so unknown fields are rejected
                // before any query is built.
                BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemByPath(businessEntityDescriptorId,
                        field);
                if (item == null)
                {
                    throw new InvalidFilterException(field, "Field '" + field + "' doesn't exists", null);
                }

                // Values are converted to the field's type before the filter is built, so
                // comparisons run on typed values.
                Object value = getConvertedFilterValue(filterObject.get(2), item);
                Object o;
                switch (op)
                {
                case EQ:
                    o = new Compare.Equal(field, value);
                    break;
                case IN:
                    // IN expects a JSON array, converted element by element. A scalar value fails
                    // the cast and is reported as an invalid filter.
                    o = new InFilter(field, ((List) value).toArray());
                    break;
                case LT:
                    o = new Compare.Less(field, value);
                    break;
                case LE:
                    o = new Compare.LessOrEqual(field, value);
                    break;
                case GT:
                    o = new Compare.Greater(field, value);
                    break;
                case GE:
                    o = new Compare.GreaterOrEqual(field, value);
                    break;
                case LIKE:
                    // LIKE matches the value anywhere in the field by wrapping it in % on both
                    // sides.
                    o = new Like(field, "%" + value + "%", false);
                    break;
                default:
                    throw new InvalidFilterException(field, "Invalid filter operator:" + op, null);
                }
                filters.add((Filter) o);

            }
            catch (Exception e)
            {
                // Errors that already describe the filter are rethrown unchanged; any other
                // failure, such as a bad cast or a conversion error, is wrapped with the field
                // name.
                if (e instanceof InvalidFilterException)
                {
                    throw e;
                }
                else
                {
                    throw new InvalidFilterException(field, "Invalid filter", e);
                }
            }
        }

        return filters;

    }

    /**
     * Converts a raw JSON filter value to the field's Java type. Null stays null, and lists are
     * converted element by element. For date and time fields, a Long or a string of digits is
     * taken as epoch milliseconds, so 5000 becomes new Date(5000). Everything else, including
     * non-numeric strings and Integer values, goes through fieldValueFromString on its string
     * form.
     */
    private Object getConvertedFilterValue(Object value, BusinessEntityDescriptorItem item)
    {
        Object result = null;
        if (value != null)
        {
            if (!(value instanceof List))
            {
                try
                {
                    if (isDateField(item))
                    {
                        // Jackson reads JSON integers that fit in an int as Integer, so only
                        // larger values reach this Long branch; smaller ones go through string
                        // conversion.
                        if (value instanceof Long)
                        {
                            return new Date((Long) value);
                        }
                        else if (value instanceof String)
                        {
                            // A string that is not all digits falls through to
                            // fieldValueFromString.
                            try
                            {
                                return new Date(Long.valueOf((String) value));
                            }
                            catch (NumberFormatException nfe)
                            {
                            }
                        }
                    }
                    // Conversion errors become a BaseException, which convertToFilters wraps as an
                    // invalid filter for this field.
                    result = fieldTypeProviderManager.fieldValueFromString(value.toString(), item);

                }
                catch (ValueConversionException e)
                {
                    throw new BaseException(e);
                }
            }
            else
            {
                // Each list element is converted recursively with the same item, so nested lists
                // are converted too.
                result = new ArrayList<>();
                for (Object val : (List) value)
                {
                    ((List) result).add(getConvertedFilterValue(val, item));
                }
            }
        }
        return result;
    }

  @Override
  public AboutDTO getAboutData() {
    AboutDTO about = new AboutDTO();
    // Fixed list of text ids sent with the about data; ids with no stored entry are skipped
    // without error.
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
    for(String univId : defaultUnivs) {
      UniversalLanguage univ = universalLanguageManager.getUniversalLanguageById(univId);
      if(univ != null) {
        about.getDefaultUnivs().add(convertUnivToDTO(univ));
      }
    }
    // The task handling and offline sync flags read the same properties that taskHandlingEnabled
    // and getMobileSyncHandler check.
    about.setHumanTask(taskHandlingEnabled());
    about.setHumanTaskPageId("wdp/Task/taskList");
    about.setAppVersion(configVersionManager.getActiveConfigVersionInfo().getVersion());
    // These lookups can throw SystemPropertyNotFoundException when a property is missing, and
    // nothing here catches it, so the whole call fails, unlike the icon key getters, which catch
    // it.
    about.setEmail(systemPropertyManager.getPropertyValueAsString("wdp", "about_window", "aboutEmail"));
    about.setServerURL(systemPropertyManager.getPropertyValueAsString("wdp", "server", "server_url"));
    about.setWebPage(systemPropertyManager.getPropertyValueAsString("wdp", "about_window", "aboutWebpage"));
    about.setPhone(systemPropertyManager.getPropertyValueAsString("wdp", "about_window", "aboutPhone"));
    // Offline sync is reported as enabled whenever mobile_sync_handler is set, without
    // instantiating the handler class.
    about.setOfflineSyncEnabled(ApplicationProperties.getProperty("mobile_sync_handler") != null);

    // Both properties must exist (the start data ships them); a theme without a value leaves the
    // DTO default.
    SystemPropertyEntity firstPageOnMobile = systemPropertyManager.getSystemProperty("wdp", "mobile", "firstPage");
    CodeElement theme = systemPropertyManager.getPropertyValueAsCodeElement("wdp", "theme", "systemTheme");
    if(theme != null) {
      about.setSystemTheme(theme.getReferenceName());
    }

    if(firstPageOnMobile != null) {
      about.setFirstPage(firstPageOnMobile.getValue());
    }

    // The default map location and zoom are copied only when their properties are non-empty,
    // leaving the DTO's own values otherwise.
    String coordinateField_default_location = ApplicationProperties.getProperty("coordinateField_default_location");
    if (!StringUtils.isEmpty(coordinateField_default_location)) about.setCoordinateField_default_location(coordinateField_default_location);
    String coordinateField_default_zoom = ApplicationProperties.getProperty("coordinateField_default_zoom");
    if (!StringUtils.isEmpty(coordinateField_default_zoom)) about.setCoordinateField_default_zoom(coordinateField_default_zoom);

    // Lists every configured language with its code and the id of its display text.
    for(UniversalLanguageProperties universalLanguageProperties : universalLanguageManager.getLanguages()) {
      LanguageDTO langDTO = new LanguageDTO();
      langDTO.setLanguageCode(universalLanguageProperties.getLanguage());
      langDTO.setLanguageUniv(universalLanguageProperties.getUniv());

      about.getLanguages().add(langDTO);
    }
    return about;
  }

  /**
   * Returns the visible transitions currently enabled on a stored entity. User tasks and human
   * tasks are delegated to TaskUtils with their own managers. Other entities are loaded by
   * descriptor and id and handled by the private overload in non-composite mode.
   */
  @Override
  public PagedResultDTO<TransitionButtonDTO> getTransitions(String businessEntityDescriptorId, String entityId, String userName, DeviceType deviceType, String pageId, String componentId, boolean viewMode) {
    Assert.notNull(businessEntityDescriptorId, "businessEntityDescriptorId must be not null");
    Assert.notNull(entityId, "entityId must be not null");

    User user = getUser(userName);

    // Task entities are not loaded through businessEntityManager; TaskUtils builds their
    // transitions from the workflow managers.
    if("wdp/WebDPUserTask".equals(businessEntityDescriptorId)) {
      return TaskUtils.getUserTaskTransitions(entityId, user, getDefaultTransitionIconKey(), businessEntityManager, workflowEngineManager, stateMachineManager);
    } else if("wdp/HumanTaskInstance".equals(businessEntityDescriptorId)) {
      return TaskUtils.getHumanTaskTransitions(entityId, user, getDefaultTransitionIconKey(), businessEntityManager, humanTaskManager, stateMachineManager);
    }

    // A missing entity is passed on as null to the transition lookup.
    BusinessEntityHolder entity = businessEntityManager.getEntityByDescriptorAndId(businessEntityDescriptorId, entityId);

    return getTransitions(businessEntityDescriptorId, entity, user, deviceType, false, pageId, componentId, viewMode);
  }

  /**
   * Returns only the enabled self transitions for an entity given as a map. The map goes through
   * convertToEntity, so an id in it loads the stored entity and applies the sent values in memory,
   * while a map without an id creates a new entity.
   */
  @Override
  public PagedResultDTO<TransitionButtonDTO> getCompositeTransitions(String businessEntityDescriptorId, Map<String, Object> entityData, String userName, DeviceType deviceType) {
    User user = getUser(userName);
    AuditedEntity entity = (AuditedEntity)convertToEntity(entityData, businessEntityManager.getBusinessEntityById(businessEntityDescriptorId), user).getFirst();

    return getTransitions(businessEntityDescriptorId, entity, user, deviceType, true, null, null, false);
  }

  /**
   * Collects the enabled transitions whose visible flag is the TRUE constant and turns them into
   * buttons. Comment entities shown in a comment component get no buttons outside view mode, and
   * in view mode none when the page's UI rule hides or disables the comment.actionButton button.
   * In composite mode only self transitions are kept.
   */
  private PagedResultDTO<TransitionButtonDTO> getTransitions(String businessEntityDescriptorId, BusinessEntityHolder entity, User user, DeviceType deviceType, boolean composite, String pageId, String componentId, boolean viewMode) {
    RuleFiringContextImpl ruleFiringContext = createRuleFiringContext(user.getId(), deviceType);
    ruleFiringContext.setClearEntityManager(true);
    StateMachine stateMachine = stateMachineManager.getStateMachine(businessEntityDescriptorId);
    List<String> enabledTransitionIds = new ArrayList<>();
    for(String transitionId : stateMachineManager.getEnabledTransitionIds(businessEntityDescriptorId, entity, null, ruleFiringContext)) {
      StateMachineTransition transition = stateMachine.getTransition(transitionId);
      // Visible flags that are false or null mark the transition as hidden.
      if(transition.getVisible() == Boolean.TRUE) {
        enabledTransitionIds.add(transitionId);
      }
    }
    // pageId is optional; without it the comment-component check sees no page and returns false.
    PageEntity pageEntity = StringUtils.isNotEmpty(pageId) ? pageTemplateDataManager.getPageEntity(pageId) : null;
    if("wdp/CommentEntity".equals(businessEntityDescriptorId) && isCommentComponent(pageEntity, componentId, deviceType)) {
      if(!viewMode) {
        return new PagedResultDTO<>(new ArrayList<TransitionButtonDTO>(0), null, null, 0, 0);
      } else {
        Map<String, Object> entityMap = new HashMap<>();
        entityMap.put("businessEntityDescriptor", businessEntityManager.getBusinessEntityById(pageEntity.getBusinessEntityDescriptor().getId()));
        entityMap.put("id", null);
        // The UI rule runs against a blank entity of the page's descriptor, with comment-list
        // handling on, only to learn the action button's state.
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
    // Composite mode keeps only self transitions, chosen from those already filtered as visible.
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

    // No paging is applied; both counts passed to the result equal the number of buttons.
    return new PagedResultDTO<TransitionButtonDTO>(buttons, null, null, buttons.size(), buttons.size());
  }

  /**
   * Creates a button for each transition id, skipping transitions bound to a web method unless
   * they download a document. Delete transitions get a DeleteButtonDTO. Confirmation and success
   * texts are copied only when the transition opens no page, because page transitions carry them
   * on the save button built by createSaveAndCancelButtons. Label and icon prefer the transition's
   * mobile name and its own icon, then fall back.
   */
  private List<TransitionButtonDTO> createTransitionButtons(List<String> transitionIds, String businessEntityDescriptorId) {
    List<TransitionButtonDTO> buttons = new ArrayList<>();
    if(transitionIds != null) {
      StateMachine stateMachine = stateMachineManager.getStateMachine(businessEntityDescriptorId);

      // create transition buttons, skipping web method transitions other than document download
      for(String enabledTransitionId : transitionIds) {
        StateMachineTransition transition = stateMachine.getTransition(enabledTransitionId);
        TransitionConfiguration configuration = transition.getConfiguration();
        // Transitions tied to a web method are left out unless they are document downloads.
        if(transition.getWebMethodId() == null || isDocumentDownloadTransition(transition, businessEntityDescriptorId)) {
          TransitionButtonDTO o = transition.isDeleteTransition() ? new DeleteButtonDTO() : new TransitionButtonDTO();
          o.setBusinessEntityDescriptorId(businessEntityDescriptorId);
          // Document download transitions are sent with the fixed id download instead of their own
          // id.
          o.setTransitionId(isDocumentDownloadTransition(transition, businessEntityDescriptorId) ? "download" : transition.getId());
          o.setDisplayNameUniv(StringUtils.isNotEmpty(transition.getMobileNameUniv()) ? transition.getMobileNameUniv() : transition.getNameUniv());
          o.setIconKey(StringUtils.isNotEmpty(transition.getIconKey()) ? transition.getIconKey() : getDefaultTransitionIconKey());

          o.setConfirmationUniv(configuration != null && StringUtils.isEmpty(configuration.getPageId()) ? configuration.getConfirmationUniv() : null);
          o.setSuccessUniv(configuration != null && StringUtils.isEmpty(configuration.getPageId()) ? configuration.getSuccessUniv() : null);
          // Deletes whose configuration has no confirmation text, or that have no configuration at
          // all, get the shared delete confirmation.
          if(transition.isDeleteTransition() && (configuration == null || StringUtils.isEmpty(configuration.getConfirmationUniv()))) {
            o.setConfirmationUniv("wdp/areYouSureDelete");
          }

          buttons.add(o);
        }
      }
    }
    return buttons;
  }

  /**
   * True when the descriptor's class is DocumentEntity or a subclass and the last segment of the
   * web method id after a slash is downloadDocumentWebMethod, as in x/downloadDocumentWebMethod. A
   * web method id without any slash never matches.
   */
  private boolean isDocumentDownloadTransition(StateMachineTransition transition, String businessEntityDescriptorId) {
    BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
    String webMethodReferenceName = transition.getWebMethodId() != null && transition.getWebMethodId().indexOf("/") > -1 ? transition.getWebMethodId().substring(transition.getWebMethodId().lastIndexOf("/") + 1) : null;
    return DocumentEntity.class.isAssignableFrom(businessEntityDescriptor.getJavaClass()) && "downloadDocumentWebMethod".equals(webMethodReferenceName);
  }

  /**
   * Prepares editing for a transition. The entity is built from entityMap, with entityId added to
   * the map when given, so a stored entity receives the sent values in memory. A page is chosen
   * only when the transition's configuration names a page or a page rule; then the reply carries
   * save and cancel buttons, UI modifications, the page's field values, the page id and the
   * component mapping. Otherwise the reply holds only the business identifier caption. The
   * persistence context is cleared in both cases.
   */
  @Override
  public EditDataDTO startTransition(String transitionId, String businessEntityDescriptorId, String entityId,
                                     Map<String, Object> entityMap, String userName, DeviceType deviceType,
                                     String parentPageComponentName, String parentPageName) {
    StateMachine stateMachine = stateMachineManager.getStateMachine(businessEntityDescriptorId);
    StateMachineTransition transition = stateMachine.getTransition(transitionId);
    // An unknown transition id fails the assertion before any entity work starts.
    Assert.notNull(transition, "Transition " + transitionId + " does not exist on entity " + businessEntityDescriptorId);
    BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
    User user = getUser(userName);
    if(entityId != null) {
      // Writes into the caller's map, so entityMap must be mutable and non-null whenever entityId
      // is given.
      entityMap.put("id", entityId);
    }
    AuditedEntity entity = (AuditedEntity)convertToEntity(entityMap, businessEntityDescriptor, user).getFirst();

    RuleFiringContextImpl ruleFiringContext = createRuleFiringContext(user.getId(), deviceType);
    ruleFiringContext.setParentPageName(parentPageName);
    ruleFiringContext.setParentPageComponentName(parentPageComponentName);

    // choose page for edit
    WebdpPageId webdpPageId;
    TransitionConfiguration transitionConfiguration = transition.getConfiguration();
    // A page is looked for only when the configuration names a page id or a page rule. choosePage
    // evaluates it with the rule context that carries the parent page names.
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

      // A null component id makes getPageDataInfo choose the page's default component, such as the
      // first non-relation tab.
      PageDataInfo pageDataInfo = getPageDataInfo(pageEntity, null, businessEntityDescriptor, deviceType, null);

      // Save and cancel buttons are created before the UI modifications are collected, so the
      // helper receives them and can modify them.
      editData.setButtons(createSaveAndCancelButtons(transition, businessEntityDescriptorId));
      UIModificationHelper uiModificationHelper = new UIModificationHelper(pageDataInfo, mobilePageUtils, businessEntityManager, codeListManager, ruleExecutor, deviceType, null);
      List<UIModificationDTO> uiModifications = uiModificationHelper.collectEditUIModifications(entity, transitionId, editData.getButtons(), null, user, deviceType, parentPageComponentName, parentPageName, false);
      editData.setUiModifications(uiModifications);

      // The data map lists the page's fields as they stand on the entity built from the map, so
      // values sent by the client come back together with the page's other fields.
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

      if(componentMapping != null && !componentMapping.isEmpty()) {
        editData.setComponentMapping(componentMapping);
      }
    }

    // The caption is computed in both cases, before the persistence context is cleared.
    editData.setBusinessIdentifierCaption(ruleDataManager.getBusinessIdentifierRuleResult(entity, ruleFiringContext));
    crudManager.getEntityManager().clear();

    return editData;
  }

    /**
     * Létrehozza a mentés és mégse gombokat a mobilos oldaldefiníció számára.
     * @param transition A kiinduló tranzició
     * @param businessEntityDescriptorId Az üzleti objektum azonosítója
     */
    private List<ButtonDTO> createSaveAndCancelButtons(StateMachineTransition transition, String businessEntityDescriptorId) {
        // The save button finishes the given transition. Its label, confirmation and success texts
        // come from the transition configuration, with the label falling back to the SAVE text;
        // all three stay null when there is no configuration.
        TransitionConfiguration configuration = transition.getConfiguration();
        TransitionButtonDTO saveButton = new SaveButtonDTO();
        //Készítünk a mobilos megjelenítéshez szükséges saveButtont
        saveButton.setBusinessEntityDescriptorId(businessEntityDescriptorId);
        saveButton.setTransitionId(transition.getId());
        if (configuration != null) {
            saveButton.setDisplayNameUniv(configuration.getSaveButtonNameUniv() != null ? configuration.getSaveButtonNameUniv() : LanguageConstansRepository.SAVE.getValue());
            saveButton.setConfirmationUniv(configuration.getConfirmationUniv());
            saveButton.setSuccessUniv(configuration.getSuccessUniv());
        }
        //Készítünk a mobilos megjelenítéshez szükséges cancelButtont
        CancelButtonDTO cancelButton = new CancelButtonDTO();
        // The cancel button's transition id is the name of the CANCEL constant rather than a state
        // machine transition id.
        cancelButton.setTransitionId(LanguageConstansRepository.CANCEL.name());
        cancelButton.setDisplayNameUniv(LanguageConstansRepository.CANCEL.getValue());
        return Lists.newArrayList(saveButton, cancelButton);
    }

    /**
     * Convenience overload that lets the state machine use a new transaction.
     */
    @Override
    public TransitionResultDTO finishTransition(String transitionId, Map<String, Object> entityMap, boolean composite, String pageId, String uiRuleChangedFieldName, String userName, DeviceType deviceType, String parentPageComponentName, String parentPageName) {
        return finishTransition(transitionId, entityMap, composite, pageId, uiRuleChangedFieldName, userName, deviceType, parentPageComponentName, parentPageName, true);
    }

    /**
     * Validates and executes a transition on an entity sent as a map. Wizard entity data is taken
     * out of the map first, and user tasks are handed to the workflow engine. Otherwise the entity
     * is loaded by id or created, the page's UI rule may rewrite the map and the fields are
     * validated. Only without validation errors is the map converted and the transition started
     * and finished under COMMIT flush mode. The reply carries validation results, workflow
     * requests and the fields of the persisted entity.
     */
    @Override
    public TransitionResultDTO finishTransition(String transitionId, Map<String, Object> entityMap, boolean composite, String pageId, String uiRuleChangedFieldName, String userName, DeviceType deviceType, String parentPageComponentName, String parentPageName, boolean newTransactionEnabled) {
        Assert.notNull(entityMap, "Entity map must be not null");
        Assert.notNull(transitionId, "transitionId must be not null");

        // The current flush mode is saved so that it can be restored after the state machine has
        // run.
        FlushModeType flushMode = crudManager.getEntityManager().getFlushMode();

        // The descriptor id is read from the map itself, not from a separate parameter, and is
        // required.
        String businessEntityDescriptorId = (String) entityMap.get("businessEntityDescriptorId");

        Assert.notNull(businessEntityDescriptorId, "businessEntityDescriptorId must be not null");

        User user = getUser(userName);

        // Removes the wizardEntityInfo key from the map before anything converts it, so later
        // readers, including runUiRule below, no longer see it.
        List<WizardEntityInfo> wizardEntityInfo = getWizardEntityInfoFromEntityMap(entityMap, user);


        // User task transitions are handed to the workflow engine and answered with an empty
        // result; no validation or state machine runs here.
        if ("wdp/WebDPUserTask".equals(businessEntityDescriptorId)) {
            executeUserTaskTransition(entityMap, transitionId, userName);
            return new TransitionResultDTO();
        }

        BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
        StateMachine stateMachine = stateMachineManager.getStateMachine(businessEntityDescriptor);
        StateMachineTransition transition = stateMachine.getTransition(transitionId);
        AuditedEntity entity;

        // The map's id decides between updating a stored entity and creating a new one.
        Serializable entityId = (Serializable) entityMap.get("id");
        if (entityId != null) {
            entity = businessEntityManager.getEntityByDescriptorAndId(businessEntityDescriptorId, entityId.toString());
            // An id that no longer exists gives an empty result rather than an error.
            if (entity == null) {
                return new TransitionResultDTO();
            }
        } else {
            entity = (AuditedEntity) businessEntityManager.createNewEntity(businessEntityDescriptor, new WebdpConversionContext(user.getLanguageCode()));
        }

        TransitionResultDTO transitionResult = new TransitionResultDTO();

        //Ha van oldal, akkor a UIRule-t lefuttatjuk
        UIRuleResultDTO uiRuleResultDTO = StringUtils.isNotEmpty(pageId) ? runUiRule(businessEntityDescriptor.getId(), entity.getId() != null ? entity.getId().toString() : null, pageId, null,
                transitionId, entityMap, uiRuleChangedFieldName, userName, deviceType, true, parentPageComponentName, parentPageName, false) : null;
        // Values computed by the UI rule overwrite the client's values for the same keys before
        // validation and conversion; nothing is merged when either map is empty.
        if (uiRuleResultDTO != null) {
            mergeEntityMaps(uiRuleResultDTO.getData(), entityMap);
        }

        // Delete transitions and human task transitions skip field validation.
        List<ValidationResultDTO> validationResults = !transition.isDeleteTransition() && !"wdp/HumanTaskInstance".equals(businessEntityDescriptorId)
                ? validateFields(businessEntityDescriptor, entityMap, uiRuleResultDTO)
                : Lists.<ValidationResultDTO>newArrayList();
        // The same list object is stored on the result, so validation errors from the state
        // machine that are appended to it below also reach the client.
        transitionResult.setValidationResults(validationResults);

        if (validationResults.isEmpty()) {
            try {
                // Human task instances keep the loaded entity unchanged and carry no association
                // modifications; every other entity is rebuilt from the map, which the UI rule may
                // have updated.
                Pair<AuditedEntity, List<AssociationModificationInfo>> entityAndModifications = !"wdp/HumanTaskInstance".equals(businessEntityDescriptorId)
                        ? convertToEntity(entityMap, businessEntityDescriptor, user)
                        : new Pair(entity, null);

                entity = entityAndModifications.getFirst();

                // For comments, the map's businessEntityDescriptor key, when it holds a string,
                // names the descriptor of the entity being commented on, and that descriptor must
                // exist.
                if (entity instanceof CommentEntity) {
                    Object mainEntityDescriptorId = entityMap.get("businessEntityDescriptor");
                    if (mainEntityDescriptorId instanceof String) {
                        BusinessEntityDescriptor mainEntityDescriptor = businessEntityManager.getBusinessEntityById((String) mainEntityDescriptorId);
                        Assert.notNull(mainEntityDescriptor, "cannot find main business entity descriptor: " + mainEntityDescriptorId);
                        ((CommentEntity) entity).setBusinessEntityDescriptor(mainEntityDescriptor);
                    }
                }

                // The execution context carries the user, descriptor, wizard entities, relation
                // changes, composite flag, transition id, transaction choice and device type to
                // the state machine.
                TransitionExecutionContext transitionExecutionContext = new TransitionExecutionContext(user.getId());
                transitionExecutionContext.setBusinessEntityDescriptorId(businessEntityDescriptorId);

                if (wizardEntityInfo != null) {
                    transitionExecutionContext.setWizardEntityInfo(wizardEntityInfo);
                }

                List<AssociationModificationInfo> modificationInfoList = entityAndModifications.getSecond();
                transitionExecutionContext.setAssociationModificationInfo(modificationInfoList);
                transitionExecutionContext.setComposite(composite);
                transitionExecutionContext.setTransitionId(transitionId);
                transitionExecutionContext.setNewTransactionEnabled(newTransactionEnabled);
                transitionExecutionContext.setDeviceType(deviceType);

                // Under COMMIT the persistence provider is not required to flush pending changes
                // before queries run inside the transition, only at commit.
                crudManager.getEntityManager().setFlushMode(FlushModeType.COMMIT);

                // The transition is started and finished in two calls; the comment has to be set
                // on the instance between them.
                StateMachineTransitionInstance transitionInstance = stateMachineManager.startTransition(entity, stateMachine.getStatMachineEntityId(), transition.getId(), transitionExecutionContext, false);
                // The comment typed with the transition travels in the map under the key
                // _special-comment_.
                transitionInstance.setComment((String) entityMap.get("_special-comment_"));

                transitionInstance = stateMachineManager.finishTransition(transitionInstance, transitionExecutionContext);

                // The entity is fetched through crudManager.find using the id the transition
                // instance reports, which also covers entities that got their id during the
                // transition.
                BusinessEntityHolder persistedEntity = crudManager.find(entity.getClass(), transitionInstance.getEntity().getId());

                // Deleted entities have nothing to send back; the flush mode is restored before
                // returning.
                if (transition.isDeleteTransition()) {
                    crudManager.getEntityManager().setFlushMode(flushMode);
                    return new TransitionResultDTO();
                }

                //Workflow transition request-ek eltárolása
                List<TransitionExecutionRequestDTO> transitionExecutionRequestDTOList = new ArrayList<>();
                // Workflow requests raised by the transition are converted for the client with
                // their entityInfo left out.
                for (TransitionExecutionRequest transitionExecutionRequest : transitionInstance.getTransitionExecutionRequests()) {
                    transitionExecutionRequestDTOList.add(convertToTransitionRequestDTO(transitionExecutionRequest));
                }
                transitionResult.setTransitionExecutionRequestDTO(transitionExecutionRequestDTOList);
                //A mentett entity map-elése
                Map<String, Object> entityData = convertEntityToMap(persistedEntity, Sets.union(new HashSet<>(MANDATORY_FIELDS), entityMap.keySet()), user.getLanguageCode());
                // The reply map asks for the mandatory fields plus every key the client sent, so
                // the client gets back the fields it posted, with lastTransition translated.
                transitionResult.setData(entityData);
            } catch (ValidationException ve) {
                // State machine validation errors are converted without a descriptor id and added
                // to the list already on the result.
                for (ValidationResult validationResult : ve.getValidationResults()) {
                    validationResults.add(convertToValidationResultDTO(validationResult, null));
                }
            } finally {
                // Runs on success, on validation failure and on any other exception, so every exit
                // from this block returns the entity manager to its previous flush mode.
                crudManager.getEntityManager().setFlushMode(flushMode);
            }
        }
        return transitionResult;
    }

    /**
     * Copies every entry of fromMap into toMap, overwriting clashing keys; nothing happens when
     * either map is null or empty.
     */
    private void mergeEntityMaps(Map<String, Object> fromMap, Map<String, Object> toMap) {
        if (CollectionUtils.isEmpty(fromMap) || CollectionUtils.isEmpty(toMap)) { return; }
        toMap.putAll(fromMap);
    }

    /**
     * Reads and removes the wizardEntityInfo list from the map, so a second call on the same map
     * returns null.
     */
    private List<WizardEntityInfo> getWizardEntityInfoFromEntityMap(Map<String, Object> entityMap, User user) {
        if (entityMap.containsKey("wizardEntityInfo")) {
            List<Map<String, Object>> wizardEntityInfoDTOList = (List<Map<String, Object>>) entityMap.get("wizardEntityInfo");
            entityMap.remove("wizardEntityInfo");
            return convertWizardEntityInfoDTO(wizardEntityInfoDTOList, user);
        }
        return null;

    }

    /**
     * Converts each wizard entry, a map with composite, entity and relationFieldName keys, into a
     * WizardEntityInfo. The nested entity map is converted with convertToEntity and only the
     * entity is kept; its association modifications are discarded. An empty or null list gives
     * null.
     */
    private List<WizardEntityInfo> convertWizardEntityInfoDTO(List<Map<String, Object>> wizardEntityInfoDTOList, User user) {
        if (CollectionUtils.isEmpty(wizardEntityInfoDTOList)) { return null; }
        List<WizardEntityInfo> wizardEntityInfoList = new ArrayList<>();
        for (Map<String, Object> wizardEntityInfoDTO : wizardEntityInfoDTOList) {
            WizardEntityInfo wizardEntityInfo = new WizardEntityInfo();
            wizardEntityInfo.setComposite((Boolean) wizardEntityInfoDTO.get("composite"));
            Map<String, Object> wizardEntity = (Map<String, Object>) wizardEntityInfoDTO.get("entity");
            // A wizard entity without a descriptor id throws IllegalArgumentException and fails
            // the whole call.
            String businessEntityDescriptorId = (String) wizardEntity.get("businessEntityDescriptorId");
            if (businessEntityDescriptorId == null) {
                throw new IllegalArgumentException("WizardEntity must have a businessEntityDescriptorId field");
            }

            Pair<AuditedEntity, List<AssociationModificationInfo>> entityAndmodificationList =
                    convertToEntity(wizardEntity, businessEntityManager.getBusinessEntityById(businessEntityDescriptorId), user);

            wizardEntityInfo.setEntity(entityAndmodificationList.getFirst());

            wizardEntityInfo.setRelationFieldName((String) wizardEntityInfoDTO.get("relationFieldName"));

            wizardEntityInfoList.add(wizardEntityInfo);
        }
        return wizardEntityInfoList;
    }

    /**
     * Only an EXTERNAL workflow engine is called: claim claims the task for the user and unclaim
     * rejects it. Other transition ids and other workflow types do nothing.
     */
    private void executeUserTaskTransition(Map<String, Object> taskData, String transitionId, String userName) {
        WorkflowType workflowType = humanTaskManager.getWorkflowType();
        if (workflowType == WorkflowType.EXTERNAL) {
            // The task map becomes a WebDPUserTask through a JSON round trip.
            WebDPUserTask userTask = convertData(taskData, WebDPUserTask.class);
            if ("claim".equals(transitionId)) {
                workflowEngineManager.claimTaskByUsername(userTask, userName);
            } else if ("unclaim".equals(transitionId)) {
                workflowEngineManager.rejectTask(userTask, userName);
            }
        }
    }

    /**
     * Converts a map into an instance of toClass by writing it as JSON and reading it back with
     * the shared mapper; I/O failures become BaseException.
     */
    private <T> T convertData(Map<String, Object> data, Class<T> toClass) {
        try {
            return objectMapper.readValue(objectMapper.writeValueAsString(data), toClass);
        } catch (IOException e) {
            throw new BaseException(e);
        }
    }

    /**
     * Entity objektumot map-eljük
     *
     * @param entity Mapelendő objektum
     * @param fields A mapelendő mezők útjai
     */
    @Override
    public Map<String, Object> convertEntityToMap(BusinessEntityHolder entity, Set<String> fields, String lang) {
        // Builds a map of the entity's values for the requested field paths plus the mandatory
        // fields; a null entity gives null. A relation field is replaced by its target's id,
        // descriptor id and state plus its configured target item ids: customer with target items
        // name,code yields customer.id, customer.businessEntityDescriptorId, customer.state,
        // customer.name and customer.code. Point coordinates become an "x,y" string,
        // lastTransition is translated into lang, and null values are left out.
        if (entity == null) {
            return null;
        }
        Map<String, Object> entityData = new HashMap<>();
        // Starts from the mandatory fields, so id, descriptor id and state are always read
        // whatever was requested.
        Set<String> fieldNames = new HashSet<>(MANDATORY_FIELDS);
        Map<String, CoordinateFieldDescriptor.Type> coordinateFieldNames = new HashMap<>();
        for (String field : fields) {
            String fieldName = field;
            BusinessEntityDescriptorItem descriptorItem = businessEntityManager.getBusinessEntityItemByPath(entity.getBusinessEntityDescriptorId(), field);
            // A relation field itself is not read as a whole object; only the listed sub-paths of
            // its target go into the map.
            if (descriptorItem != null && Objects.equal(descriptorItem.getFieldType(), FieldType.RelationField.name())) {
                RelationFieldDescriptor relationFieldDescriptor = (RelationFieldDescriptor) descriptorItem.getDescriptor();
                fieldNames.add(fieldName + "." + "id");
                fieldNames.add(fieldName + "." + "businessEntityDescriptorId");
                fieldNames.add(fieldName + "." + "state");
                if (StringUtils.isNotEmpty(relationFieldDescriptor.getTargetDescriptorItemIds())) {
                    for (String itemId : Splitter.on(",").split(relationFieldDescriptor.getTargetDescriptorItemIds())) {
                        fieldNames.add(fieldName + "." + itemId);
                    }
                }
            } else {
                fieldNames.add(fieldName);
            }
            // Coordinate field types are remembered under the requested name so the value loop can
            // format points.
            if (descriptorItem != null && Objects.equal(descriptorItem.getFieldType(), FieldType.CoordinateField.name())) {
                CoordinateFieldDescriptor coordinateFieldDescriptor = (CoordinateFieldDescriptor) descriptorItem.getDescriptor();
                coordinateFieldNames.put(fieldName, coordinateFieldDescriptor.getType());
            }
        }
        for (String fieldName : fieldNames) {
            Object fieldValue = FilterUtil.getValue(entity, fieldName);
            CoordinateFieldDescriptor.Type coordinateFieldType = coordinateFieldNames.get(fieldName);
            // A point with x 19.5 and y 47.2 is sent as "19.5,47.2", the same format
            // convertToEntity parses back.
            if (CoordinateFieldDescriptor.Type.POINT.equals(coordinateFieldType) && fieldValue != null){
                Point point = (Point)fieldValue;
                fieldValue = point.getX()+","+point.getY();
            }
            // Null values are skipped, so a requested field that is empty is absent from the map
            // rather than present with null.
            if (fieldValue != null) {
                entityData.put(fieldName, "lastTransition".equals(fieldName) ? getUnivValueToTransitionId(entity.getBusinessEntityDescriptorId(), lang, (String) fieldValue) : fieldValue);
            }
        }
        return entityData;
    }

    /**
     * ValidationResult ->ValidationResultDTO
     */
    private ValidationResultDTO convertToValidationResultDTO(ValidationResult validationResult, String businessEntityId) {
        // Copies matching properties from the validation result into the DTO (target first, then
        // source) and stamps the descriptor id, which is null for errors coming from the state
        // machine.
        ValidationResultDTO validationResultDTO = new ValidationResultDTO();
        try {
            BeanUtils.copyProperties(validationResultDTO, validationResult);
        } catch (Exception e) {
            throw new BaseException(e);
        }
        validationResultDTO.setBusinessEntityDescriptorId(businessEntityId);
        return validationResultDTO;
    }

    /**
     * TransitionRequest->TransitionRequestDTO
     */
    private TransitionExecutionRequestDTO convertToTransitionRequestDTO(TransitionExecutionRequest transitionRequest) {
        TransitionExecutionRequestDTO transitionExecutionRequestDTO = new TransitionExecutionRequestDTO();
        try {
            // Every matching property except entityInfo is copied.
            BeanUtils.copyProperties(transitionExecutionRequestDTO, transitionRequest, new String[]{"entityInfo"});
            return transitionExecutionRequestDTO;
        } catch (Exception e) {
            throw new BaseException(e);
        }
    }

    /**
     * Validates an entity map against the descriptor without UI rule information, so only the
     * descriptor's mandatory flags and type checks apply.
     */
    public List<ValidationResultDTO> validateFields(String businessEntityDescriptorId, Map<String, Object> entityMap) {
        return validateFields(businessEntityManager.getBusinessEntityById(businessEntityDescriptorId), entityMap);
    }

    private List<ValidationResultDTO> validateFields(BusinessEntityDescriptor businessEntityDescriptor, Map<String, Object> entityMap) {
        return validateFields(businessEntityDescriptor, entityMap, null);
    }

    //az entityMap mezőin futtat validációt (kötelezőség és mezőtípus szerinti validáció)
    private List<ValidationResultDTO> validateFields(BusinessEntityDescriptor businessEntityDescriptor, Map<String, Object> entityMap, UIRuleResultDTO uiRuleResultDTO) {
        // Runs the mandatory check and the field type validation for each map key that resolves to
        // a descriptor item; keys that do not resolve are not validated. A null map gives null.
        if (entityMap == null) {
            return null;
        }

        List<FieldModificationDTO> fieldModifications = null;
        // Only field modifications from the UI rule matter here; they can make a field required or
        // lift the descriptor's mandatory flag.
        if (uiRuleResultDTO != null) {
            List<UIModificationDTO> uiModifications = uiRuleResultDTO.getUiModifications();
            if (CollectionUtils.isNotEmpty(uiModifications)) {
                fieldModifications = Lists.newArrayList(FluentIterable.from(uiModifications).filter(new Predicate<UIModificationDTO>() {
                    @Override
                    public boolean apply(UIModificationDTO input) {
                        return input instanceof FieldModificationDTO;
                    }
                }).transform(new Function<UIModificationDTO, FieldModificationDTO>() {
                    @Override
                    public FieldModificationDTO apply(UIModificationDTO input) {
                        return (FieldModificationDTO) input;
                    }
                }));
            }
        }

        Map<String, BusinessEntityDescriptorItem> itemDescriptors = businessEntityManager.collectDescriptors(businessEntityDescriptor, entityMap.keySet(), false).getItemDescriptors();

        List<String> fields = Lists.newArrayList(itemDescriptors.keySet());

        //itemeket validáljuk
        List<ValidationResultDTO> validationResults = new ArrayList<>();

        for (final String field : fields) {
            final BusinessEntityDescriptorItem businessEntityDescriptorItem = itemDescriptors.get(field);

            //Megkkeresi benne van e a modifikációs listában.
            FieldModificationDTO fieldModificationDTO = null;
            if (fieldModifications != null) {
                // A modification is matched by the item's reference name, not by the full map key.
                Optional<FieldModificationDTO> first = FluentIterable.from(fieldModifications).filter(new Predicate<FieldModificationDTO>() {
                    @Override
                    public boolean apply(FieldModificationDTO input) {
                        return input.getId().equals(businessEntityDescriptorItem.getReferenceName());
                    }
                }).first();

                if (first.isPresent()) {
                    fieldModificationDTO = first.get();
                }
            }

            Object fieldValue = entityMap.get(field);

            // The UI rule makes a field required only when the field is also enabled and visible.
            boolean uiRuleRequired = fieldModificationDTO != null && fieldModificationDTO.getRequired() && fieldModificationDTO.getEnabled() && fieldModificationDTO.getVisible();

            String fieldName = businessEntityDescriptorItem.getReferenceName();
            boolean mandatory = Boolean.TRUE.equals(businessEntityDescriptorItem.getMandatory());

            // An empty value is null or an empty string, and id is exempt. It is an error when the
            // UI rule requires the field, or when the descriptor marks it mandatory and no UI rule
            // modification exists for it. So a mandatory field with a modification that does not
            // require it passes, and a non-mandatory field that the rule requires fails.
            if (!"id".equals(fieldName)
                    && (fieldValue == null || (fieldValue instanceof String && (((String) fieldValue).isEmpty())))) {
                if ((mandatory && (fieldModificationDTO == null || uiRuleRequired))
                                || uiRuleRequired) {
                    ValidationResult validationResult = new ValidationResult("wdp/obligatory");
                    validationResult.setFieldName(fieldName);
                    validationResult.setFieldNameUniv(businessEntityDescriptorItem.getDisplayNameUniv());
                    ValidationResultDTO validationResultDTO = convertToValidationResultDTO(validationResult, businessEntityDescriptor.getId());
                    validationResults.add(validationResultDTO);
                }
            }

            //ha percent mezoje:
            if (businessEntityDescriptorItem.getDescriptor() instanceof PercentageFieldDescriptor) {
                // Percentages are validated in hundreds: 0.25 becomes 25.00 and an Integer 1
                // becomes 100 before the type validator sees them, after the descriptor's missing
                // length and scales have been filled in.
                modifyDynamicPercentageFieldDescriptor((PercentageFieldDescriptor) businessEntityDescriptorItem.getDescriptor());
                if (fieldValue instanceof Integer) {
                    fieldValue = ((Integer) fieldValue) * 100;
                } else if (fieldValue instanceof BigDecimal) {
                    fieldValue = ((BigDecimal) fieldValue).multiply(new BigDecimal(100));
                }
            }

            //validáció
            ValidationResult validationResult = fieldTypeProviderManager.validateValue(fieldValue, new VisualFieldConfiguration(businessEntityDescriptorItem, null, null), new WebdpValidationContext("hu"));
            // Type validation uses a validation context with language code hu. Its errors carry
            // the full map key as field name, while the mandatory errors above carry the item's
            // reference name; one field can produce both.
            if (validationResult != null) {
                ValidationResultDTO validationResultDTO = convertToValidationResultDTO(validationResult, businessEntityDescriptor.getId());
                validationResultDTO.setFieldName(field);
                validationResults.add(validationResultDTO);
            }
        }

        return validationResults;
    }

    /**
     * Fills in storage settings for percentage descriptors that define neither dbLength nor
     * dbScale: dbLength becomes 19 and dbScale becomes displayScale plus 2, where a missing
     * displayScale defaults to 2, giving dbScale 4. For example, displayScale 3 gives dbScale 5.
     * The descriptor object is modified in place.
     */
    private void modifyDynamicPercentageFieldDescriptor(PercentageFieldDescriptor desc) {
        if (desc.getDbLength() == null && desc.getDbScale() == null) {
            desc.setDbLength(19);

            if (desc.getDisplayScale() == null) {
                desc.setDisplayScale(2);
                desc.setDbScale(4);
            } else {
                desc.setDbScale(desc.getDisplayScale() + 2);
            }
        }
    }

    //összefésüli a targetEntity és az entityFromMap mezőit eredmény a targetEntity lesz.
    private AuditedEntity updateTargetEntityFields(BusinessEntityDescriptor businessEntityDescriptor, Map<String, Object> entityMap, AuditedEntity targetEntity, AuditedEntity entityFromMap) {
        // Merges the map's values into the stored entity. For dynamic entities the two dynamic
        // field maps are combined, with the map's values winning, and the merged map is put on the
        // source so the copy below carries it. Then only the fields named in entityMap are copied
        // onto the target. Any failure is wrapped in BaseException.
        try {
            if (targetEntity instanceof DynamicBaseEntityIntf) {
                Map<String, Object> targetEntityDFM = ((DynamicBaseEntityIntf) targetEntity).getDynamicFieldMap();
                Map<String, Object> entityFromMapDFM = ((DynamicBaseEntityIntf) entityFromMap).getDynamicFieldMap();
                // A fresh map is built, so neither entity's own dynamic field map is changed while
                // merging.
                Map<String, Object> dynamicFields = Maps.newHashMap();
                if (targetEntityDFM != null) {
                    dynamicFields.putAll(targetEntityDFM);
                }
                if (entityFromMapDFM != null) {
                    dynamicFields.putAll(entityFromMapDFM);
                }

                ((DynamicBaseEntityIntf) entityFromMap).setDynamicFieldMap(dynamicFields);
            }

            copyProperties(targetEntity, entityFromMap, entityMap.keySet(), businessEntityDescriptor);

            return targetEntity;
        } catch (Exception e) {
            throw new BaseException(e);
        }
    }

    /**
     * Copies properties from source to target, ignoring every declared field not listed in fields,
     * so a partial map updates only what the client sent and leaves the other stored values alone.
     */
    public BusinessEntityHolder copyProperties(BusinessEntityHolder target, BusinessEntityHolder source, Set<String> fields, BusinessEntityDescriptor businessEntityDescriptor) {
        try {
            BusinessEntityUtils.copyEntityProperties(target, source, getIgnoredProperties(businessEntityDescriptor, fields), businessEntityManager, fieldTypeProviderManager);
            return target;
        } catch (Exception e) {
            throw new BaseException(e);
        }
    }

    /**
     * Matches holders whose id equals entityId via Objects.equal, so a null entityId matches
     * holders without an id.
     */
    private Predicate<BusinessEntityHolder> byEntityId(final Serializable entityId) {
        return new Predicate<BusinessEntityHolder>() {
            @Override
            public boolean apply(BusinessEntityHolder input) {
                return Objects.equal(entityId, input.getId());
            }
        };
    }

    /**
     * Turns changes of one-to-one reference fields present in the map into association
     * modifications. A new target that differs from the old one is recorded as an addition of its
     * id. A cleared field that had an old target is recorded as a removal of the old id. An
     * unchanged reference adds nothing.
     */
    private List<AssociationModificationInfo> createAssociationModificationInfoList(BusinessEntityDescriptor businessEntityDescriptor,
                                                                                    AuditedEntity targetEntity, AuditedEntity entityFromMap, Set<String> fieldsInEntityMap) {
        List<AssociationModificationInfo> associationModificationInfoList = new ArrayList<>();
        for (BusinessEntityDescriptorItem businessEntityDescriptorItem : businessEntityManager.getRelationFields(businessEntityDescriptor.getId())) {
            RelationFieldDescriptor descriptor = (RelationFieldDescriptor) businessEntityDescriptorItem.getDescriptor();

            // All five conditions must hold: the field was sent, it is a reference rather than a
            // composition, it is one-to-one, it has no join column, and it names a mappedBy field.
            if (fieldsInEntityMap.contains(businessEntityDescriptorItem.getReferenceName())
                    && descriptor.getRelationKind() == RelationFieldDescriptor.BusinessEntityRelationKind.REFERENCE
                    && descriptor.getRelationType() == RelationFieldDescriptor.BusinessEntityRelationType.ONE_TO_ONE
                    && !descriptor.isHasJoinColumn()
                    && descriptor.getTargetMappedBy() != null) {
                AuditedEntity oldRef = (AuditedEntity) FilterUtil.getValue(targetEntity, businessEntityDescriptorItem.getReferenceName());
                AuditedEntity newRef = (AuditedEntity) FilterUtil.getValue(entityFromMap, businessEntityDescriptorItem.getReferenceName());
                if (newRef != null && !Objects.equal(oldRef, newRef)) {
                    //hozzáadás
                    associationModificationInfoList.add(
                            new AssociationModificationInfo(businessEntityDescriptorItem.generateId(), Lists.<Serializable>newArrayList(newRef.getId()), null, null, null, null, null)
                    );
                } else {
                    //törlés
                    if (oldRef != null && newRef == null) {
                        associationModificationInfoList.add(
                                new AssociationModificationInfo(businessEntityDescriptorItem.generateId(), null, Lists.<Serializable>newArrayList(oldRef.getId()), null, null, null, null)
                        );
                    }
                }
            }
        }
        return associationModificationInfoList;
    }

    //a deklarált mezők közül azok, amelyek nincsenek az includedFields-ben
    private String[] getIgnoredProperties(BusinessEntityDescriptor businessEntityDescriptor, Set<String> includedFields) {
        // For declared fields {id, name, code} and included {name, extra}, the ignored set is {id,
        // code}; included names that the class does not declare have no effect.
        Set<String> declaredFieldNames = getDeclaredFieldNames(businessEntityDescriptor.getJavaClass());
        return Sets.difference(declaredFieldNames, includedFields).toArray(new String[0]);
    }

    //az osztály hierarchiájában deklarált összes mező neve
    private Set<String> getDeclaredFieldNames(Class cls) {
        // Names go into a set, so a field name declared at several levels of the hierarchy appears
        // once.
        Set<Field> fields = ReflectionUtils.getFieldsInHierarchy(cls);
        Set<String> fieldNames = new HashSet<String>();
        for (Field field : fields) {
            fieldNames.add(field.getName());
        }
        return fieldNames;
    }

    /**
     * Turns a client map into an entity plus association modifications. The target is loaded by
     * the map's id, or created new; a missing stored entity throws IllegalStateException. The
     * non-relation values are converted to their field types, assembled into a QueryRow in the
     * order the QueryRowContext expects, turned into a separate entity and copied onto the target
     * for the keys present. Relation changes come from relationModifications. A null map gives the
     * target alone, with null modifications.
     */
    public Pair<AuditedEntity, List<AssociationModificationInfo>> convertToEntity(Map<String, Object> entityMap, BusinessEntityDescriptor businessEntityDescriptor, User user) {
        final AuditedEntity targetEntity;
        Serializable entityId = entityMap != null ? (Serializable) entityMap.get("id") : null;
        // The map's own descriptor id wins over the parameter, so a map for a subtype loads the
        // subtype's entity.
        if (entityId != null) {
            String businessEntityDescriptorId = (String) entityMap.get("businessEntityDescriptorId");
            if (businessEntityDescriptorId == null) {
                businessEntityDescriptorId = businessEntityDescriptor.getId();
            }
            targetEntity = businessEntityManager.getEntityByDescriptorAndId(businessEntityDescriptorId, entityId.toString());
            if (targetEntity == null) {
                throw new IllegalStateException("Entity doesn't exists with id " + entityId);
            }
        } else {
            //($new)
            targetEntity = (AuditedEntity) businessEntityManager.createNewEntity(businessEntityDescriptor, new WebdpConversionContext(user.getLanguageCode()));
        }

        // Checked after the lookup, so a null map still yields a new entity of the descriptor.
        if (entityMap == null) {
            return new Pair<>(targetEntity, null);
        }

        List<String> fields = Lists.newArrayList(entityMap.keySet());

        // We must formalize the entity map to be a list with respect to the query row context.
        final Map<String, BusinessEntityDescriptorItem> itemDescriptors = new HashMap<>();
        // Relation fields are left out here, because their values arrive through
        // relationModifications and are applied by applyRelationModifications.
        for (Map.Entry<String, BusinessEntityDescriptorItem> entry : businessEntityManager.collectDescriptors(businessEntityDescriptor,
                fields, false).getItemDescriptors().entrySet()) {
            if (!"RelationField".equals(entry.getValue().getFieldType())) {
                itemDescriptors.put(entry.getKey(), entry.getValue());
            }
        }
        final List<String> fieldsInOrder = Lists.newArrayList(itemDescriptors.keySet());
        // Static fields sort before dynamic ones, then by name. The same sorted list is given to
        // createQueryRowContext, and values are matched to columns by position, so this order and
        // entityFieldValues must stay in step.
        Collections.sort(fieldsInOrder, new Comparator<String>() {
            @Override
            public int compare(String field1, String field2) {
                BusinessEntityDescriptorItem item1 = itemDescriptors.get(field1);
                BusinessEntityDescriptorItem item2 = itemDescriptors.get(field2);
                if (item1.getType() == BusinessEntityDescriptorItem.BusinessEntityItemType.STATIC &&
                        item2.getType() == BusinessEntityDescriptorItem.BusinessEntityItemType.DYNAMIC) {
                    return -1;
                } else if (item1.getType() == BusinessEntityDescriptorItem.BusinessEntityItemType.DYNAMIC &&
                        item2.getType() == BusinessEntityDescriptorItem.BusinessEntityItemType.STATIC) {
                    return 1;
                }

                return field1.compareTo(field2);
            }
        });
        // Static values go into entityFieldValues in sorted order; dynamic values are collected
        // separately and added after the loop.
        List<Object> entityFieldValues = new ArrayList<>();
        //dynamicFieldMap prefix -> a hozzá tartozó dinamikus mezőértékek
        Map<String, Map<String, Object>> dynamicFieldValues = new HashMap<>();
        for (String fieldName : fieldsInOrder) {
            BusinessEntityDescriptorItem businessEntityDescriptorItem = itemDescriptors.get(fieldName);

            Object fieldValue = entityMap.get(fieldName);

            if (fieldValue != null && "RelationField".equals(businessEntityDescriptorItem.getFieldType())) {
                //ignore -> handled by relations
                continue;
            }

            // A non-identity id field is cast to the descriptor's id type, so "42" becomes a
            // number when the ids are numeric.
            if (fieldValue != null && !"IdentityField".equals(businessEntityDescriptorItem.getFieldType()) && "id".equals(fieldName)) {
                fieldValue = businessEntityManager.getCastedId(businessEntityDescriptor.getId(), fieldValue.toString());
            } else if (isDateField(businessEntityDescriptorItem) && fieldValue instanceof Long) {
                fieldValue = new Date((Long) fieldValue);
            } else if (fieldValue instanceof String && "CoordinateField".equals(businessEntityDescriptorItem.getFieldType())) {
                CoordinateFieldDescriptor coordinateFieldDescriptor = (CoordinateFieldDescriptor) businessEntityDescriptorItem.getDescriptor();
                // Only POINT coordinates are parsed here; other coordinate types keep their string
                // and go through fieldValueFromString.
                if (CoordinateFieldDescriptor.Type.POINT.equals(coordinateFieldDescriptor.getType())) {
                    //"x,y" formátumból pontot készítünk
                    String[] points = ((String) fieldValue).split(",");
                    // The string is split on the comma into x and y, so "19.5,47.2" gives
                    // Coordinate(19.5, 47.2). A value without a comma, or with non-numeric parts,
                    // throws. The point uses the SRID from geometry_srid (default 8307) and a
                    // default precision model.
                    CoordinateArraySequence coordinateArraySequence = new CoordinateArraySequence(new Coordinate[]{new Coordinate(Double.parseDouble(points[0]), Double.parseDouble(points[1]))});
                    int srid = Integer.valueOf(ApplicationProperties.getProperty("geometry_srid", "8307"));
                    fieldValue = new Point(coordinateArraySequence, new GeometryFactory(new PrecisionModel(), srid));
                }
            } else if (!"CodeBaseField".equals(businessEntityDescriptorItem.getFieldType())
                    && fieldValue != null
                    && (fieldValue instanceof Integer || fieldValue instanceof Long || fieldValue instanceof BigDecimal)) {
                // Numbers for non-codebase fields are turned into strings, so BigDecimal 12.50
                // becomes "12.50" and every scalar passes through the same fieldValueFromString
                // conversion; codebase values keep their numeric type.
                fieldValue = fieldValue.toString();
            }

            if (fieldValue instanceof String) {
                try {
                    fieldValue = fieldTypeProviderManager.fieldValueFromString((String) fieldValue, businessEntityDescriptorItem);
                } catch (ValueConversionException e) {
                    // A value that cannot be converted stops the conversion with a
                    // ValidationException wdp/badvalue for that field, which finishTransition
                    // reports as a validation result.
                    ValidationResult vr = new ValidationResult("wdp/badvalue");
                    vr.setFieldName(businessEntityDescriptorItem.getReferenceName());
                    throw new ValidationException(Lists.newArrayList(vr));
                }
            }

            //dynamic fields are collected per dynamicFieldMap prefix
            if (businessEntityDescriptorItem.getType() == BusinessEntityDescriptorItem.BusinessEntityItemType.DYNAMIC) {
                // Dynamic values are grouped under a key made from the path's parent plus
                // dynamicFieldMap, with no dot in between: color gives dynamicFieldMap and
                // detail.color gives detaildynamicFieldMap. These keys must equal the select
                // parameter names at the dynamic XML positions, because that is how they are
                // looked up below.
                String prefix = fieldName.lastIndexOf(".") > -1 ? fieldName.substring(0, fieldName.lastIndexOf(".")) + "dynamicFieldMap" : "dynamicFieldMap";
                Map<String, Object> dynamicValuesForPrefix = dynamicFieldValues.get(prefix);
                if (dynamicValuesForPrefix == null) {
                    dynamicValuesForPrefix = new HashMap<>();
                    dynamicFieldValues.put(prefix, dynamicValuesForPrefix);
                }
                dynamicValuesForPrefix.put(businessEntityDescriptorItem.getReferenceName(), fieldValue);
            } else {
                entityFieldValues.add(fieldValue);
            }
        }

        // The context is built from the same items and the same sorted field list used to fill
        // entityFieldValues.
        QueryRow.QueryRowContext queryRowContext = QueryRowUtil.createQueryRowContext(businessEntityDescriptor, itemDescriptors, fieldsInOrder);

        //insert dynamic fields into the values array where needed (dynamic xml elements)
        for (Integer pos : queryRowContext.getDynamicXmlPositions()) {
            // Each dynamic XML column takes the map of values grouped under its select parameter
            // name. These maps are appended after the static values in position order, so the row
            // lines up only while those positions follow all static columns.
            String dynamicXMLField = (String) queryRowContext.getQuerySelectParameters().get(pos);
            entityFieldValues.add(dynamicFieldValues.get(dynamicXMLField));
        }

        QueryRow<Serializable> queryRow = new QueryRow(entityFieldValues.toArray(), queryRowContext);
        // The converted row becomes a new entity of the descriptor's Java class, used only as the
        // source for copying onto the target.
        AuditedEntity entityFromMap = (AuditedEntity) QueryRowUtil.convertQueryRowToEntity(queryRow, businessEntityDescriptor.getJavaClass(), businessEntityManager);

        // temporaryId is set whenever the key is present, even with a null value;
        // getIdFromModification reads the same key.
        if (entityMap.containsKey("temporaryId")) {
            ReflectionUtils.invokeSetterByFieldName("temporaryId", targetEntity, Object.class, entityMap.get("temporaryId"));
        }

        updateTargetEntityFields(businessEntityDescriptor, entityMap, targetEntity, entityFromMap);

        // Relation modifications are applied last, to the target entity, and returned for the
        // state machine.
        List<AssociationModificationInfo> modificationInfoList = applyRelationModifications(targetEntity, entityMap, user);

        return new Pair<>(targetEntity, modificationInfoList);
    }

    //Beállítja a One To Oneok mappedBy main mezőit.
    private void setInverseRelations(Map<String, Object> entityMap, AuditedEntity entityFromMap, AuditedEntity targetEntity, BusinessEntityDescriptor descriptor) {
        // For each one-to-one reference field in the map, the related entity read from
        // entityFromMap gets the target entity set on its mappedBy field. Any null argument makes
        // the call a no-op.
        if (targetEntity == null || entityMap == null || entityFromMap == null) {
            return;
        }
        for (String field : entityMap.keySet()) {
            final BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemByPath(descriptor, field);
            if (item != null && "RelationField".equals(item.getFieldType())) {
                RelationFieldDescriptor relationFieldDescriptor = (RelationFieldDescriptor) item.getDescriptor();
                if (relationFieldDescriptor.getRelationKind() == RelationFieldDescriptor.BusinessEntityRelationKind.REFERENCE
                        && relationFieldDescriptor.getRelationType() == RelationFieldDescriptor.BusinessEntityRelationType.ONE_TO_ONE) {
                    AuditedEntity relationEntity = (AuditedEntity) ReflectionUtils.invokeGetterByFieldName(field, entityFromMap);
                    if (relationEntity != null) {
                        ReflectionUtils.invokeSetterByFieldNameWithParentValueClass(relationFieldDescriptor.getTargetMappedBy(), relationEntity, targetEntity.getClass(), targetEntity);
                    }
                }
            }
        }
    }

    /**
     * Public entry for evaluating a page's UI rule on a single component, without comment-list
     * handling.
     */
    public UIRuleResultDTO runUiRule(String businessEntityDescriptorId, String entityId, String pageId,
                                     String componentId, String transitionId, Map<String, Object> entityMap, String uiRuleChangedFieldName, String userName, DeviceType deviceType,
                                     String parentPageComponentName, String parentPageName) {
        return runUiRule(businessEntityDescriptorId, entityId, pageId, componentId, transitionId, entityMap, uiRuleChangedFieldName, userName,
                deviceType, false, parentPageComponentName, parentPageName, false);
    }

    /**
     * Evaluates a page's UI rule on an entity given as a map and returns the UI modifications and
     * the page's field values. The map gets entityId written into it and is converted with
     * convertToEntity; wizard entities it carries are merged in through processWizardEntityInfo.
     * With allTabsData every non-relation tab of a tabbed page is evaluated and the results
     * merged, later tabs overwriting shared keys. The persistence context is cleared at the end.
     */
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
        // The transition comment is read before conversion and handed to each UI modification
        // helper.
        String comment = (String) entityMap.get("_special-comment_");
        if (entityId != null) {
            entityMap.put("id", entityId);
        }
        // convertToEntity loads the stored entity and applies the map's values in memory, or
        // creates a new entity when there is no id.
        AuditedEntity entity = (AuditedEntity) convertToEntity(entityMap, businessEntityDescriptor, user).getFirst();
        // Here the wizard info is read after convertToEntity, whereas finishTransition strips it
        // first.
        List<WizardEntityInfo> wizardEntityInfo = getWizardEntityInfoFromEntityMap(entityMap, user);

        if (wizardEntityInfo != null) {
            entity = (AuditedEntity) businessEntityManager.processWizardEntityInfo(entity, wizardEntityInfo, user.getId());
        }

        Map<String,Object> entityDataFromPage = Maps.newHashMap();
        List<UIModificationDTO> uiModificationDTOList = Lists.newArrayList();

        // pageId must name a stored page. componentId may be null to pick the page's default
        // component, or all tabs when allTabsData is set.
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
                // The field values of all evaluated components are merged into one map.
                entityDataFromPage.putAll(getEntityDataFromPage(pageDataInfo, entity, user.getLanguageCode()));
            }
        }

        // Clearing detaches everything loaded or changed while the rule ran, including the target
        // entity that received the map's values.
        crudManager.getEntityManager().clear();

        return new UIRuleResultDTO(
                uiModificationDTOList,
                entityDataFromPage
        );
    }

    /**
     * Delegates offline sync to the configured MobileSyncHandler. When mobile_sync_handler is not
     * set, getMobileSyncHandler throws instead of returning null.
     */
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

    /**
     * Creates a new handler on every call from the class named by mobile_sync_handler. A missing
     * property and any instantiation error end in the same BaseException message, because the
     * first is thrown inside the try and replaced by the catch.
     */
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
            // The original exception is not attached to the thrown BaseException.
            throw new BaseException("Couldn't instantiate mobileSyncHandler handler");
        }

        return mobileSyncHandler;
    }

    /**
     * Stores a push token for a device in the user's data. An empty token or an unknown user does
     * nothing, and a null deviceId uses the empty-string key, the same convention as
     * saveDeviceInfo.
     */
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

    /**
     * Removes the token stored for the device, again using the empty-string key for a null
     * deviceId; a missing entry leaves the map as it was.
     */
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

    /**
     * Creates and saves a document from upload parameters and file bytes, and returns the new
     * document id. The parameters may link the document to an owning entity and to a partner. The
     * document starts in the final state of its initial transition, with that transition as its
     * last transition, without running the state machine. String parameters are cast directly, so
     * a non-string value throws ClassCastException.
     */
    public Long uploadDocument(Map<String, Object> parameters, byte[] fileContent, String userName) {
        User user = getUser(userName);

        String documentBusinessEntityDescriptorId = (String) parameters.get("documentBusinessEntityDescriptorId");
        // Callers may pass their own document descriptor id; otherwise the descriptor registered
        // for DocumentEntity is used.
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
        // entityId may be of any type and is stored in its string form.
        if (entityId != null) {
            documentEntity.setEntityId(entityId.toString());
        }
        documentEntity.setDocumentType(documentType);
        documentEntity.setLanguage(documentLang);
        documentEntity.setTitle(title);
        documentEntity.setFileName(fileName);
        documentEntity.setDescription(description);
        // The bytes are handed over as an unsaved file; documentManager.saveDocument persists the
        // document and returns the saved instance whose id is returned.
        documentEntity.setUnsavedFile(fileContent);
        documentEntity.setMetaData(meta);
        documentEntity.setPartnerId(partnerId);
        if (partnerBusinessEntityDescriptor != null) {
            documentEntity.setPartnerBusinessEntityDescriptor(businessEntityManager.getBusinessEntityById(partnerBusinessEntityDescriptor));
        }

        return documentManager.saveDocument(documentEntity, new MethodExecutionContext(user.getId())).getId();
    }

    /**
     * Returns a document and its stored file. When the document names an owning entity, the
     * owner's id is cast to its descriptor's id type and authorizeBusinessEntity runs for the user
     * before the file is fetched. A missing document, or one without a storage key, gives null.
     */
    public Pair<DocumentEntity, FileEntity> downloadDocument(Long documentId, String userName, DeviceType deviceType) {
        Assert.notNull(documentId, "documentId must be not null");
        Assert.notNull(userName, "userName must be not null");

        User user = getUser(userName);

        DocumentEntity document = documentManager.findDocument(documentId);
        // A document id that does not exist gives null without any authorization check.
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

    /**
     * Every rule call gets a fresh context with the user and device type; callers add parent page
     * names or the clear-entity-manager flag as needed.
     */
    private RuleFiringContextImpl createRuleFiringContext(Long userId, DeviceType deviceType) {
        RuleFiringContextImpl ruleFiringContext = new RuleFiringContextImpl(userId);
        ruleFiringContext.setDeviceType(deviceType);

        return ruleFiringContext;
    }

    /**
     * Date and time fields share the handling of epoch-millisecond values.
     */
    private boolean isDateField(BusinessEntityDescriptorItem businessEntityDescriptorItem) {
        return "DateField".equals(businessEntityDescriptorItem.getFieldType()) || "TimeField".equals(businessEntityDescriptorItem.getFieldType());
    }

    /**
     * Fails through Assert.notNull for an unknown login name, so every method that uses getUser
     * rejects unknown users instead of returning null.
     */
    private User getUser(String userName) {
        User user = userManager.findUserByLoginName(userName);
        Assert.notNull(user);
        return user;
    }

    /**
     * Returns an entity's data for offline use: from the configured sync handler when
     * mobile_sync_handler is set, otherwise all non-relation fields. The business identifier
     * caption, evaluated for a MOBILE device, is added unless it is empty or already present in
     * the data.
     */
    public Map<String, Object> getOfflineData(String businessEntityDescriptorId, String entityId, String userName) {
        // The property is checked first, so getMobileSyncHandler, which throws when the property
        // is missing, is only called when sync is configured.
        MobileSyncHandler mobileSyncHandler = ApplicationProperties.getProperty("mobile_sync_handler") != null ? getMobileSyncHandler() : null;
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

                // A businessIdentifierCaption already present in the offline data is kept.
                if (StringUtils.isNotEmpty(businessIdentifierCaption) && !offlineData.containsKey("businessIdentifierCaption")) {
                    offlineData.put("businessIdentifierCaption", businessIdentifierCaption);
                }
            }
        }

        return offlineData;
    }

    /**
     * Loads the entity and returns its non-relation fields through getEntityDataWithoutRelations.
     */
    public Map<String, Object> getOfflineDataWithoutRelations(String businessEntityDescriptorId, String entityId, String userName) {
        AuditedEntity entity = businessEntityManager.getEntityByDescriptorAndId(businessEntityDescriptorId, entityId);
        Map<String, Object> result = getEntityDataWithoutRelations(entity);

        return result;
    }

    /**
     * Reads every non-relation item by reference name and keeps null values as entries; the entity
     * must be non-null.
     */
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

    /**
     * Lists the entity's documents as id and file name pairs, in the order documentManager returns
     * them.
     */
    public List<DocumentDTO> getDocuments(String businessEntityDescriptorId, String entityId, String userName) {
        List<DocumentEntity> documents = documentManager.findByEntity(entityId, businessEntityDescriptorId);
        List<DocumentDTO> documentDTOs = new ArrayList<DocumentDTO>();
        for (DocumentEntity document : documents) {
            documentDTOs.add(new DocumentDTO(document.getId(), document.getFileName()));
        }

        return documentDTOs;
    }

    /**
     * Returns notifications as list rows: the active system notifications first, then the user's
     * streamline notifications, each as an array in the fixed field order with the message HTML
     * reduced to its text. Paging is done in memory over the combined list. NO_DATA yields an
     * empty DTO, DATA_ONLY leaves out the field names, and buttons are always null.
     */
    public ListPageDataDTO getStreamlineNotificationData(ResultScope resultScope, Integer offset, Integer limit, DeviceType deviceType, String userName) {
        Assert.notNull(resultScope, "resultScope must be not null!");
        Assert.notNull(offset, "offset must be not null!");
        Assert.notNull(limit, "limit must be not null!");
        Assert.hasText(userName, "userName is null or has zero length!");

        // Fixed column order of every row. The names are sent unless resultScope is DATA_ONLY, so
        // NO_DATA also gets them.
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
                        // Jsoup parses the stored message as HTML and keeps only its text, so tags
                        // do not reach the list.
                        objects[i] = "message".equals(propertyName) ? Jsoup.parse((String) value).text() : value;
                    }

                    return objects;
                }
            };

            // An offset past the last item returns an empty page with the full total. With no
            // notifications even offset 0 lands here, since 0 > -1.
            if (offset > result.size()-1) {
                return new ListPageDataDTO(
                        Collections.<Object[]>emptyList(),
                        offset,
                        limit,
                        0,
                        result.size()
                );
            }

            // A positive offset and limit take the slice between them: 7 notifications with offset
            // 5 and limit 5 give items 5 and 6, size 2, total 7. A zero limit means no limit and a
            // zero offset starts at the beginning, so offset 0 with limit 3 gives the first three
            // and both zero give everything.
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

    /**
     * Sends every icon from the icon manager's cached list with its key and bytes, paged in
     * memory.
     */
    public PagedResultDTO<IconDTO> getIcons(Integer offset, Integer limit) {
        List<IconDTO> iconDTOList = new ArrayList<>();
        for (IconEntity iconEntity : iconManager.getCachedList()) {
            iconDTOList.add(new IconDTO(iconEntity.getIconKey(), iconEntity.getIconBytes()));
        }

        return MobilePageUtils.getPageResult(iconDTOList, offset, limit);
    }

    /**
     * Resolves a static custom menu page to the entity it opens. The navigation state is split on
     * slashes: parts 1 and 2 form the descriptor id, and the parts from 4 on form the entity id.
     * For example, view/mod/Order/edit/42 gives descriptor mod/Order and entity 42. An unknown
     * menu or an empty navigation state gives null.
     */
    public CustomMenuDTO getCustomMenu(String businessEntityDescriptorId, String name, String userName) {
        WebdpMenuPageMethodDescriptor descriptor = StaticMenuPageMethodScanner.getInstance().getMenuPageDescriptor(name, businessEntityDescriptorId);
        if (descriptor != null) {
            User user = userManager.findUserByLoginName(userName);
            // The navigation state depends on the user; an unknown login name passes null to
            // getNavigationState.
            String navigationState = descriptor.getNavigationState(user);
            if (!StringUtils.isEmpty(navigationState)) {
                try {
                    String[] viewNameParts = navigationState.split("/");
                    // subarray clamps out-of-range indices, so a short state such as a/b yields
                    // descriptor b and an empty entity id rather than an exception.
                    String entityBusinessEntityDescriptorId = Joiner.on("/").join(ArrayUtils.subarray(viewNameParts, 1, 3));
                    String entityId = Joiner.on("/").join(ArrayUtils.subarray(viewNameParts, 4, viewNameParts.length));
                    CustomMenuDTO customMenuDTO = new CustomMenuDTO();
                    customMenuDTO.setBusinessEntityDescriptorId(entityBusinessEntityDescriptorId);
                    customMenuDTO.setEntityId(entityId);
                    return customMenuDTO;
                } catch (Exception e) {
                    throw new BaseException("Invalid page:" + navigationState);
                }
            }
        }
        return null;
    }

    /**
     * Returns thumbnails of the entity's photos, each with the document id, the document's own
     * descriptor id and the image produced by DocumentUtils, paged in memory.
     */
    public PagedResultDTO<ThumbnailDTO> getThumbnailImages(String businessEntityDescriptorId, Long entityId, Integer offset, Integer limit) {
        Assert.notNull(businessEntityDescriptorId, "businessEntityDescriptorId id must be not null");
        Assert.notNull(entityId, "entityId id must be not null");

        List<ThumbnailDTO> thumbnailDTOList = new ArrayList<>();
        for (DocumentEntity document : documentManager.getEntityPhotos(businessEntityDescriptorId, entityId.toString())) {
            ThumbnailDTO thumbnailDTO = new ThumbnailDTO();
            thumbnailDTO.setDocumentId(document.getId());
            thumbnailDTO.setBusinessEntityDescriptorId(document.getBusinessEntityDescriptorId());
            thumbnailDTO.setThumbnailImage(DocumentUtils.getThumbnailImage(fileManager, document));
            thumbnailDTOList.add(thumbnailDTO);
        }

        return MobilePageUtils.getPageResult(thumbnailDTOList, offset, limit);
    }

    /**
     * Applies the map's relationModifications to the entity. For composition relations, to-one
     * fields are set directly (delete clears, create and modify set the converted entity), and
     * to-many ones become an AssociationModificationInfo with created and deleted ids and entity
     * info maps. For reference relations, to-one fields are set through getReference on attach and
     * cleared on detach, and to-many ones become info with attached and detached ids. An unknown
     * relation name throws IllegalArgumentException.
     */
    public List<AssociationModificationInfo> applyRelationModifications(BusinessEntityHolder entity, Map<String, Object> entityAsMap, User user) {
        List<RelationModificationDTO> relationModifications = convertRelationModificationDTO(entityAsMap);

        List<AssociationModificationInfo> associationModificationInfoList = new ArrayList<>();
        if (relationModifications != null) {
            for (RelationModificationDTO relationModification : relationModifications) {
                String relationName = relationModification.getRelationName();
                // Relation names are resolved as paths on the entity's own descriptor.
                BusinessEntityDescriptorItem relationItem = businessEntityManager.getBusinessEntityItemByPath(entity.getBusinessEntityDescriptorId(), relationName);
                if (relationItem == null) {
                    throw new IllegalArgumentException("Invalid relationModification:" + relationName);
                }

                RelationFieldDescriptor relationDescriptor = (RelationFieldDescriptor) relationItem.getDescriptor();
                BusinessEntityDescriptor relationBusinessEntityDescriptor = businessEntityManager.getBusinessEntityById(relationDescriptor.getTargetBusinessEntityId());
                Class<?> relationJavaClass = relationBusinessEntityDescriptor.getJavaClass();

                if (relationDescriptor.getRelationKind() == RelationFieldDescriptor.BusinessEntityRelationKind.COMPOSITION) {
                    // Modifications are split by type; ATTACH and DETACH entries are ignored for
                    // composition relations.
                    List<RelationModificationDTO.Modification> createModifications = newArrayList(from(relationModification.getModifications()).filter(filterByType(RelationModificationDTO.ModificationType.CREATE)));
                    List<RelationModificationDTO.Modification> deleteModifications = newArrayList(from(relationModification.getModifications()).filter(filterByType(RelationModificationDTO.ModificationType.DELETE)));
                    List<RelationModificationDTO.Modification> modifyModifications = newArrayList(from(relationModification.getModifications()).filter(filterByType(RelationModificationDTO.ModificationType.MODIFY)));
                    if (isToOneRelationType(relationDescriptor.getRelationType())) {
                        // A to-one composition accepts at most one modification of any type.
                        Assert.isTrue(createModifications.size() + deleteModifications.size() + modifyModifications.size() <= 1, "At most one relationModification is allowed on " + relationItem.getReferenceName());

                        for (RelationModificationDTO.Modification ignored : deleteModifications) {
                            ReflectionUtils.invokeSetterByFieldName(relationItem.getReferenceName(), entity, relationJavaClass, null);
                        }

                        for (RelationModificationDTO.Modification modification : createModifications) {
                            AuditedEntity compositeEntity = convertToEntity(modification.getData(), relationBusinessEntityDescriptor, user).getFirst();
                            // A created composite entity without a state starts in the final state
                            // of its initial transition.
                            if (compositeEntity.getState() == null) {
                                compositeEntity.setState(stateMachineManager.getStateMachine(compositeEntity.getBusinessEntityDescriptorId()).getInitialTransition().getFinalNode().getId());
                            }
                            ReflectionUtils.invokeSetterByFieldName(relationItem.getReferenceName(), entity, relationJavaClass, compositeEntity);
                        }

                        for (RelationModificationDTO.Modification modification : modifyModifications) {
                            AuditedEntity compositeEntity = convertToEntity(modification.getData(), relationBusinessEntityDescriptor, user).getFirst();
                            ReflectionUtils.invokeSetterByFieldName(relationItem.getReferenceName(), entity, relationJavaClass, compositeEntity);
                        }
                    } else {
                        // To-many composition changes are left to the state machine: only ids,
                        // with temporaryId preferred, and entity info are recorded, along with the
                        // owner's id.
                        Map<BusinessEntityHolder, EntityInfo> createdEntityInfoMap = createEntityInfoMap(createModifications, relationBusinessEntityDescriptor, user);
                        Map<BusinessEntityHolder, EntityInfo> modifiedEntityInfoMap = createEntityInfoMap(modifyModifications, relationBusinessEntityDescriptor, user);

                        AssociationModificationInfo info = new AssociationModificationInfo(relationItem.generateId(),
                                Lists.newArrayList(transform(createModifications, getIdFromModification(relationBusinessEntityDescriptor))),
                                Lists.newArrayList(transform(deleteModifications, getIdFromModification(relationBusinessEntityDescriptor))),
                                Lists.newArrayList(createdEntityInfoMap.keySet()),
                                Lists.newArrayList(modifiedEntityInfoMap.keySet()), createdEntityInfoMap, modifiedEntityInfoMap);

                        // The owner's id ties the modification to the entity; it is null for a new
                        // entity.
                        info.setIdOfOwnerEntity(entity.getId());
                        associationModificationInfoList.add(info);
                    }
                } else {
                    // For reference relations only ATTACH and DETACH count; CREATE, DELETE and
                    // MODIFY entries are ignored.
                    List<Serializable> addedEntityIds = Lists.newArrayList(from(relationModification.getModifications()).
                            filter(filterByType(RelationModificationDTO.ModificationType.ATTACH)).
                            transform(getIdFromModification(relationBusinessEntityDescriptor)));
                    List<Serializable> removedEntityIds = Lists.newArrayList(from(relationModification.getModifications()).
                            filter(filterByType(RelationModificationDTO.ModificationType.DETACH)).
                            transform(getIdFromModification(relationBusinessEntityDescriptor)));

                    if (isToOneRelationType(relationDescriptor.getRelationType())) {
                        // A to-one reference accepts one detach and one attach. The detach runs
                        // first, so sending both leaves the attached entity set.
                        Assert.isTrue(addedEntityIds.size() <= 1, "At most one relationModification is allowed on " + relationItem.getReferenceName());
                        Assert.isTrue(removedEntityIds.size() <= 1, "At most one relationModification is allowed on " + relationItem.getReferenceName());

                        for (Serializable ignored : removedEntityIds) {
                            ReflectionUtils.invokeSetterByFieldName(relationItem.getReferenceName(), entity, relationJavaClass, null);
                        }

                        for (Serializable addedEntityId : addedEntityIds) {
                            Serializable castedId = businessEntityManager.getCastedId(relationBusinessEntityDescriptor.getId(), addedEntityId.toString());
                            // getReference may return a lazy proxy that refers to the row by id
                            // without loading its fields.
                            Object addedReferenceEntity = crudManager.getEntityManager().getReference(relationJavaClass, castedId);
                            ReflectionUtils.invokeSetterByFieldName(relationItem.getReferenceName(), entity, relationJavaClass, addedReferenceEntity);
                        }
                    } else {
                        // To-many reference changes carry only the added and removed ids; the
                        // entity lists and info maps are empty.
                        AssociationModificationInfo info = new AssociationModificationInfo(relationItem.generateId(),
                                addedEntityIds, removedEntityIds, Collections.emptyList(), Collections.emptyList(), Collections.emptyMap(), Collections.emptyMap());

                        info.setIdOfOwnerEntity(entity.getId());
                        associationModificationInfoList.add(info);
                    }
                }
            }
        }
        return associationModificationInfoList;
    }

    /**
     * Converts each modification's data into an entity, defaulting its state to the initial
     * transition's final state, and pairs it with an EntityInfo marking it Added, Modified or
     * Removed. Entities are HashMap keys, so their equality decides whether two modifications
     * collapse into one. An ATTACH or DETACH here throws IllegalStateException.
     */
    private Map<BusinessEntityHolder, EntityInfo> createEntityInfoMap(List<RelationModificationDTO.Modification> modifications, BusinessEntityDescriptor businessEntityDescriptor, User user) {
        Map<BusinessEntityHolder, EntityInfo> result = new HashMap<>();
        for (RelationModificationDTO.Modification modification : modifications) {
            BusinessEntityHolder entity = convertToEntity(modification.getData(), businessEntityDescriptor, user).getFirst();
            if (entity.getState() == null) {
                entity.setState(stateMachineManager.getStateMachine(entity.getBusinessEntityDescriptorId()).getInitialTransition().getFinalNode().getId());
            }
            EntityInfo entityInfo = new EntityInfo();

            EntityInfo.OneToManyCompositeStatus compositeStatus;
            switch (modification.getType()) {
                case CREATE:
                    compositeStatus = EntityInfo.OneToManyCompositeStatus.Added;
                    break;
                case MODIFY:
                    compositeStatus = EntityInfo.OneToManyCompositeStatus.Modified;
                    break;
                case DELETE:
                    compositeStatus = EntityInfo.OneToManyCompositeStatus.Removed;
                    break;
                default:
                    throw new IllegalStateException("Invalid composite relation modification type:" + modification.getType());
            }
            entityInfo.setOneToManyCompositeStatus(compositeStatus);
            result.put(entity, entityInfo);
        }
        return result;
    }

    private Predicate<RelationModificationDTO.Modification> filterByType(final RelationModificationDTO.ModificationType type) {
        return new Predicate<RelationModificationDTO.Modification>() {
            @Override
            public boolean apply(RelationModificationDTO.Modification modification) {
                return (type == modification.getType());
            }
        };
    }

    /**
     * Gives a modification's id: temporaryId when present, else id cast to the related
     * descriptor's id type, else null.
     */
    private Function<RelationModificationDTO.Modification, Serializable> getIdFromModification(final BusinessEntityDescriptor relationBusinessEntityDescriptor) {
        return new Function<RelationModificationDTO.Modification, Serializable>() {
            @Override
            public Serializable apply(RelationModificationDTO.Modification modification) {
                Assert.notNull(modification.getData(), "modification.data cannot be null");

                Serializable temporaryId = (Serializable) modification.getData().get("temporaryId");
                if (temporaryId != null) {
                    return temporaryId;
                }

                Serializable entityId = (Serializable) modification.getData().get("id");
                if (entityId != null) {
                    return businessEntityManager.getCastedId(relationBusinessEntityDescriptor, entityId.toString());
                }
                return null;
            }
        };
    }

    /**
     * Reads relationModifications, a map from relation name to a list of modification objects,
     * each converted with the shared mapper, e.g. {"items": [{"type": "CREATE", "data":
     * {"temporaryId": "t1"}}]}. A null map or a missing key gives an empty list. A relation whose
     * value is not a list, is empty, or fails conversion or validation throws
     * IllegalArgumentException.
     */
    public List<RelationModificationDTO> convertRelationModificationDTO(Map<String, Object> entityAsMap) {
        List<RelationModificationDTO> result = new ArrayList<RelationModificationDTO>();
        Object modificationsObject = entityAsMap != null ? entityAsMap.get("relationModifications") : null;
        if (entityAsMap != null && modificationsObject != null && modificationsObject instanceof Map) {
            for (Map.Entry entry : (Set<Map.Entry>) ((Map) modificationsObject).entrySet()) {
                RelationModificationDTO relationModificationDTO = new RelationModificationDTO();
                relationModificationDTO.setRelationName((String) entry.getKey());

                if (entry.getValue() instanceof List) {
                    for (Object element : (List) entry.getValue()) {
                        try {
                            // Conversion errors are replaced by an IllegalArgumentException that
                            // does not carry the cause.
                            RelationModificationDTO.Modification modification = objectMapper.convertValue(element, RelationModificationDTO.Modification.class);
                            if (modification != null) {
                                relationModificationDTO.getModifications().add(modification);
                            }
                        } catch (Exception e) {
                            throw new IllegalArgumentException("Invalid relationModification");
                        }
                    }
                }

                // A relation with no modifications is rejected, so the client has to omit
                // relations it did not change.
                if (CollectionUtils.isEmpty(relationModificationDTO.getModifications())) {
                    throw new IllegalArgumentException("Invalid relationModification.modifications must be not null or empty");
                }
                validateRelationModificationDTO(relationModificationDTO);
                result.add(relationModificationDTO);
            }
        }
        return result;
    }

    /**
     * A relation name must be non-empty, and every modification must have a type and data
     * containing an id or temporaryId key; the value under that key may still be null.
     */
    private void validateRelationModificationDTO(RelationModificationDTO relationModificationDTO) {
        if (StringUtils.isEmpty(relationModificationDTO.getRelationName())) {
            throw new IllegalArgumentException("Invalid relationModification");
        }

        if (relationModificationDTO.getModifications() != null) {
            for (RelationModificationDTO.Modification modification : relationModificationDTO.getModifications()) {
                if (modification.getType() == null) {
                    throw new IllegalArgumentException("Invalid relationModification");
                }
                if (modification.getData() == null || (!modification.getData().containsKey("id") && !modification.getData().containsKey("temporaryId"))) {
                    throw new IllegalArgumentException("Invalid relationModification");
                }
            }
        }
    }

    /**
     * Returns the listed comma-separated fields of a stored entity through convertEntityToMap, or
     * null when the entity does not exist; the user is looked up only for the language code.
     */
    public Map<String, Object> getEntityData(String businessEntityDescriptorId, String entityId, String fields, String userName) {
        Assert.notNull(entityId, "entityId must be not null");
        Assert.notNull(businessEntityDescriptorId, "businessEntityDescriptorId must be not null");
        Assert.notNull(fields, "fields must be not null");

        AuditedEntity entity = businessEntityManager.getEntityByDescriptorAndId(businessEntityDescriptorId, entityId);

        if (entity != null) {
            return convertEntityToMap(entity, Sets.newHashSet(Splitter.on(",").split(fields)), getUser(userName).getLanguageCode());
        }
        return null;
    }
}
