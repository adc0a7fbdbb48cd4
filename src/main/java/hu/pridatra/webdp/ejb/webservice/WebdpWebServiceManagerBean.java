/*
 * Routes web-service messages between this system and the other configured systems, in both
 * directions. The send methods build a request stamped with this system's id, validate it, get or
 * create a cached SOAP port for the target system and time the remote call. The handle methods
 * validate an incoming request, resolve the user, do the work, and report failures in the response
 * through handleException instead of throwing. Generic messages go to annotated static handler
 * classes or to rule-based handlers, while entity fetch, entity list, menu and state-machine
 * transition messages have their own handlers. Calls that need their own transaction go through
 * the injected self reference webdpWebServiceManager, and handler listings per entity descriptor
 * are cached.
 */
package hu.pridatra.webdp.ejb.webservice;

import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import hu.pridatra.webdp.api.authorization.AuthorizationData;
import hu.pridatra.webdp.api.authorization.AuthorizationUtil;
import hu.pridatra.webdp.api.authorization.UserAuthorizationManager;
import hu.pridatra.webdp.api.authorization.exception.UnauthorizedAccessException;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityUtils;
import hu.pridatra.webdp.api.businessentity.Descriptors;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.cache.AbstractCacheLoader;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSourceManager;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.api.exception.NonUniqueResultBaseException;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.menu.MenuManager;
import hu.pridatra.webdp.api.menu.WebdpMenuPageMethodDescriptor;
import hu.pridatra.webdp.api.ruledata.RuleDataManager;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.statemachine.TransitionExecutionContext;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.api.webservice.WSRequestHandler;
import hu.pridatra.webdp.api.webservice.WSRequestHandlerDescriptor;
import hu.pridatra.webdp.api.webservice.WebdpWebServiceManager;
import hu.pridatra.webdp.api.webservice.WebdpWebServiceManagerRemote;
import hu.pridatra.webdp.api.webservice.transition.InformationMessageInfo;
import hu.pridatra.webdp.api.webservice.transition.TransitionExecutionParameters;
import hu.pridatra.webdp.api.webservice.transition.TransitionExecutionResult;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.ejb.menu.StaticMenuPageMethodScanner;
import hu.pridatra.webdp.ejb.rule.functions.WSUtil;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.MVELRuleUtil;
import hu.pridatra.webdp.model.Identifiable;
import hu.pridatra.webdp.model.MenuItem;
import hu.pridatra.webdp.model.annotation.ModuleUtils;
import hu.pridatra.webdp.model.authorization.BusinessEntityAccessAuthorizable;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.FilterStringHolder;
import hu.pridatra.webdp.model.message.InformationMessage;
import hu.pridatra.webdp.model.queryrow.BusinessEntityDataSourceUtil;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.rule.WSRuleMapping;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.model.webservice.AbstractWSRequest;
import hu.pridatra.webdp.model.webservice.ErrorMessageHolder;
import hu.pridatra.webdp.model.webservice.WSException;
import hu.pridatra.webdp.model.webservice.WSExceptionUtil;
import hu.pridatra.webdp.model.webservice.WSGetEntityListRequest;
import hu.pridatra.webdp.model.webservice.WSGetEntityRequest;
import hu.pridatra.webdp.model.webservice.WSGetUserMenuItemsRequest;
import hu.pridatra.webdp.model.webservice.WSRequest;
import hu.pridatra.webdp.model.webservice.WSResponse;
import hu.pridatra.webdp.model.webservice.WSResult;
import hu.pridatra.webdp.model.webservice.WSTransitionExecutionRequest;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.ScannerUtils;
import hu.pridatra.webdp.util.StringUtils;
import hu.pridatra.webdp.util.context.WebdpConversionContext;
import hu.pridatra.webdp.util.context.WebdpValidationContext;
import hu.pridatra.webdp.webservice.DynamicWSMessage;
import hu.pridatra.webdp.webservice.DynamicWSMessageWithTypeInfo;
import hu.pridatra.webdp.webservice.WebDPWebService;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless bean exposed both locally and remotely. Instances share only static state: the handler
 * class map, the SOAP port map and the configured system list. The listing cache is obtained by
 * name in init.
 */
@Stateless
@Local({WebdpWebServiceManager.class})
@Remote({WebdpWebServiceManagerRemote.class})
public class WebdpWebServiceManagerBean implements WebdpWebServiceManager {

    // Prefix of the per-message-type logger names. getLoggerByMessage appends the message type, so
    // logging for each message type can be tuned separately; for example, type X logs under this
    // prefix followed by X.
    public static final String WS_LOGGER_PATH = "hu.pridatra.webdp.ejb.webservice.message.";

    // Maps message type to handler class. It is built once in init under the class lock and
    // afterwards only read. If two scanned classes declare the same messageType, the one put last
    // replaces the other.
    private static Map<String, Class<? extends WSRequestHandler>> staticRequestHandlersByMessageType;

    // SOAP ports keyed by target system id. getWebdpWebService creates them lazily, and every bean
    // instance reuses them.
    private static Map<String, WebDPWebService> webDPWebServiceMap = new ConcurrentHashMap<String, WebDPWebService>();

    // Ids of the systems this one may send to. They are read once at class load from a
    // comma-separated property, with blanks trimmed and empty entries dropped, so "a, b,,c" gives
    // [a, b, c]. An unset property gives an empty list, and then every send is refused.
    private static final List<String> systems = Lists.newArrayList(Splitter.on(",").omitEmptyStrings().trimResults().split(ApplicationProperties.getProperty("webdp_systems", "")));

    // Id of this system. It is stamped as the sender on outgoing requests and as externalSystemId
    // on exported menu items, and init refuses to start the bean when it is empty.
    private static final String systemId = ApplicationProperties.getProperty("system_id");

    @EJB
    private RuleDataManager ruleDataManager;

    @EJB
    private RuleExecutor ruleExecutor;

    @EJB
    private BusinessEntityManager businessEntityManager;

    @EJB
    private UserManager userManager;

    @EJB
    private CrudManager crudManager;

    @EJB
    WebdpCacheManager cacheManager;

    @EJB
    private BusinessEntityDataSourceManager businessEntityDataSourceManager;

    @EJB
    private UniversalLanguageManager universalLanguageManager;

    @EJB
    private StateMachineManager stateMachineManager;

    @EJB
    private FieldTypeProviderManager fieldTypeProviderManager;

    @EJB
    private UserAuthorizationManager userAuthorizationManager;

    // This bean, reached through the container. It is used instead of this for
    // executeRequestHandler, executeTransition, toWSException and handleWSException, so that their
    // REQUIRES_NEW attribute takes effect. A plain this call would run in the caller's
    // transaction.
    @EJB
    private WebdpWebServiceManager webdpWebServiceManager;

    @EJB
    private MenuManager menuManager;

    // Handler listings per entity descriptor id, as built by getWSRuleMappings. clearCache evicts
    // single entries, and the loader set in loadCaches empties the whole cache.
    private WebdpCache<String, List<WSRuleMapping>> wsRuleMappingCacheByDescriptorId;


    // Gets the listing cache, checks systemId, and on first use scans the class loader for classes
    // annotated with WSRequestHandlerDescriptor. The null check inside the class-level lock lets
    // the first instance build the static map, and later instances skip the scan.
    @PostConstruct
    public void init() {
        wsRuleMappingCacheByDescriptorId = cacheManager.getCache("WsRuleMapping");
        if (StringUtils.isEmpty(systemId)) {
            throw new IllegalStateException("The systemId must be not null");
        }
        synchronized (WebdpWebServiceManagerBean.class) {
            if (staticRequestHandlersByMessageType == null) {
                staticRequestHandlersByMessageType = new HashMap<String, Class<? extends WSRequestHandler>>();
                List<Class<?>> requestHandlers = ScannerUtils.getClassesWithAnnotation(WSRequestHandlerDescriptor.class, this.getClass().getClassLoader());
                for (Class requestHandler : requestHandlers) {
                    // Each annotated class must implement WSRequestHandler. If one does not, init
                    // fails and the bean is not created.
                    Assert.isTrue(WSRequestHandler.class.isAssignableFrom(requestHandler), "Requesthandler '+" + requestHandler + "' must implement " + WSRequestHandler.class);
                    WSRequestHandlerDescriptor wsRequestHandlerDescriptor = (WSRequestHandlerDescriptor) requestHandler.getAnnotation(WSRequestHandlerDescriptor.class);
                    Assert.notNull(wsRequestHandlerDescriptor.messageType(), "messageType must be not empty on class " + requestHandler);
                    staticRequestHandlersByMessageType.put(wsRequestHandlerDescriptor.messageType(), requestHandler);
                }
            }
        }
    }

    // Sends a generic message synchronously to its target system. A missing id is filled with a
    // random UUID before validation, so the id check passes. The sender id is set after
    // validation, which does not look at it. The response time covers the port lookup and the
    // remote call, in wall-clock milliseconds. Validation and transport failures reach the caller
    // as exceptions.
    @Override
    public WSResponse sendRequest(WSRequest request) {
        if (request.getId() == null) {
            request.setId(UUID.randomUUID().toString());
        }
        validateRequest(request);
        request.setSenderSystemId(systemId);
        getLoggerByMessage(request.getMessageType()).debug("Sending ws request:{}", request);
        long start = System.currentTimeMillis();
        WebDPWebService webdpWebService = getWebdpWebService(request.getTargetSystemId());
        WSResponse result = webdpWebService.handleWSRequest(request);
        long end = System.currentTimeMillis();
        result.setResponseTime(end - start);
        getLoggerByMessage(request.getMessageType()).debug("Got ws response:{}", result);
        return result;
    }

    // Entry point for generic incoming messages. The response starts as a failure that carries the
    // request id, so any path that never reaches a handler still answers with success false. The
    // user is looked up only to choose the language of a translated error message. When no handler
    // exists for the message type, only a warning is logged, and the response goes back
    // unsuccessful with no error code.
    public WSResponse handleRequest(WSRequest request) {
        Assert.notNull(request, "request must be not null!");
        WSResponse wsResponse = new WSResponse();
        wsResponse.setSuccess(false);
        wsResponse.setMessageId(request.getId());
        User user = null;
        try {
            // A null message type is reported as INVALIDARG before it is used to pick a logger.
            WSExceptionUtil.throwWSExceptionIfNull(request.getMessageType(), "INVALIDARG", "Message type must be not null in request!");
            getLoggerByMessage(request.getMessageType()).debug("Got ws request:{}", request);
            throwsWSExceptionIfRequestIsInvalid(request);
            user = request.getUser() == null ? null : userManager.findUserByLoginName(request.getUser());
            WSRequestHandler requestHandler = getWSRequestHandler(request);
            if (requestHandler != null) {
                // Called through the container reference, so the handler's work runs in its own
                // new transaction, separate from this method's. Any exception from it is turned
                // into an error response by the catch below.
                WSResult<?> result = webdpWebServiceManager.executeRequestHandler(requestHandler, request);
                // The handler's response object is serialized to JSON as the body, and the success
                // flag, error code and message are copied from the result.
                wsResponse.setResponseBody(WSMessageConverter.convertWSMessageToJson(result.getResponse()));
                wsResponse.setSuccess(result.isSuccess());
                wsResponse.setErrorCode(result.getErrorCode());
                wsResponse.setErrorMessage(result.getErrorMessage());
            } else {
                getLoggerByMessage(request.getMessageType()).warn("Couldn't find handler for message '{}'", request.getMessageType());
            }
        } catch (Exception e) {
            wsResponse = handleException(e, wsResponse, user == null ? null : user.getLanguageCode(), request.getMessageType());
        }
        getLoggerByMessage(request.getMessageType()).debug("Sending ws response:{}", wsResponse);
        return wsResponse;
    }

    // Public only so it can be invoked through the container with REQUIRES_NEW. After the null
    // checks it simply delegates to the handler.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public WSResult<?> executeRequestHandler(WSRequestHandler<?> requestHandler, WSRequest request) {
        Assert.notNull(requestHandler, "requestHandler must be not null!");
        Assert.notNull(request, "request must be not null!");
        return requestHandler.handleRequest(request);
    }

    // Static handlers take precedence over rule mappings for the same message type. The rule
    // mapping is consulted only when no annotated class matches, and its handler is built per call
    // and runs as the system user. Static handler classes are instantiated anew for every request,
    // so no handler state survives between messages. Returns null when neither source knows the
    // type.
    private WSRequestHandler getWSRequestHandler(WSRequest request) {
        Class<? extends WSRequestHandler> handlerClass = staticRequestHandlersByMessageType.get(request.getMessageType());
        if (handlerClass == null) {
            // Looked up by message type. The value is used as the rule to fire.
            RuleEntity wsRule = (RuleEntity) ruleDataManager.getWsRuleMappings().get(request.getMessageType());
            if (wsRule != null) {
                User user = userManager.findUserById(User.SYSTEM_USER);
                return new RuleBasedWSRequestHandler(wsRule, ruleExecutor, businessEntityManager, user);
            }
        }
        if (handlerClass != null) {
            return (WSRequestHandler) BeanUtils.instantiate(handlerClass);
        } else {
            return null;
        }
    }

    // Turns the IllegalArgumentException from validateRequest into a WSException with code
    // INVALIDARG, so handlers report it like any other web-service error. Other exception types
    // pass through unchanged.
    private void throwsWSExceptionIfRequestIsInvalid(AbstractWSRequest request) {
        try {
            validateRequest(request);
        } catch (IllegalArgumentException e) {
            throw new WSException("INVALIDARG", e.getMessage());
        }
    }

    // Used by both the send and the handle paths. Every request needs an id, a message type and a
    // target system id. Transition requests also need their lookup triple to be either all set or
    // all null, and menu requests need a non-empty user and language code. Other request types get
    // only the common checks.
    private void validateRequest(AbstractWSRequest request) {
        Assert.notNull(request.getId(), "Message id must be not null");
        Assert.notNull(request.getMessageType(), "Message type must be not null");
        Assert.notNull(request.getTargetSystemId(), "Target system id must be not null");
        if (request instanceof WSTransitionExecutionRequest) {
            WSTransitionExecutionRequest transitionRequest = (WSTransitionExecutionRequest) request;
            validateWSTransitionExecutionRequestFields(transitionRequest.getFieldName(), transitionRequest.getFieldValue(), transitionRequest.getTransitionId());
        } else if (request instanceof WSGetUserMenuItemsRequest) {
            WSGetUserMenuItemsRequest userMenuItemsRequest = (WSGetUserMenuItemsRequest) request;
            if (StringUtils.isEmpty(userMenuItemsRequest.getUser())) {
                throw new IllegalArgumentException("user must be not null and not empty!");
            }
            if (StringUtils.isEmpty(userMenuItemsRequest.getLanguageCode())) {
                throw new IllegalArgumentException("language code must be not null and not empty!");
            }
        }
    }

    // Allows exactly two shapes. All three values set means a transition on an existing entity
    // found by field. All three null is treated by executeTransition as creating a new entity. Any
    // mix fails: for example, fieldName "code", fieldValue null and transitionId "t1" makes both
    // bracketed groups true, so it throws.
    private void validateWSTransitionExecutionRequestFields(String fieldName, Serializable fieldValue, String transitionId) {
        if ((fieldName == null || fieldValue == null || transitionId == null) && (fieldName != null || fieldValue != null || transitionId != null)) {
            throw new IllegalArgumentException("fieldName, fieldValue, transitionId must be not null or all 3 values must be null!");
        }
    }

    // Returns the cached port for a system, or builds one. The id must appear in the configured
    // systems list, and the property named webdp_system_url_ plus the id must give a base address.
    // The WSDL comes from the classpath rather than from the remote system, and only the endpoint
    // address points at the remote service; for example, base x becomes x/businessService?wsdl.
    private WebDPWebService getWebdpWebService(String systemId) {
        if (!systems.contains(systemId)) {
            throw new IllegalStateException("Couldn't find system '" + systemId + "'");
        }
        WebDPWebService service = webDPWebServiceMap.get(systemId);
        if (service == null) {
            String webdpSystemUrl = ApplicationProperties.getProperty("webdp_system_url_" + systemId);
            if (StringUtils.isEmpty(webdpSystemUrl)) {
                throw new IllegalStateException("System url cannot be null for ' " + systemId + "'");
            }
            // Adds a separator, so a base address with or without a trailing slash yields the same
            // endpoint.
            if (!webdpSystemUrl.endsWith("/")) {
                webdpSystemUrl += "/";
            }
            webdpSystemUrl += "businessService?wsdl";
            URL endpointIURL = getClass().getResource("/wsdl/businessService.wsdl");
            Assert.notNull(endpointIURL, "wsdl not found as a resource!");
            QName qname = new QName("http://ws.web.webdp.pridatra.hu/", "businessService");
            service = Service.create(endpointIURL, qname).getPort(new QName("http://ws.web.webdp.pridatra.hu/", "businessServicePort"), WebDPWebService.class);
            ((BindingProvider) service).getRequestContext().put("javax.xml.ws.service.endpoint.address", webdpSystemUrl);
            // Basic-auth credentials are attached only when both properties are non-empty. If
            // either is missing, calls go out without credentials.
            String wsUser = ApplicationProperties.getProperty("ws_user");
            String wsPassword = ApplicationProperties.getProperty("ws_password");
            if (StringUtils.isNotEmpty(wsUser) && StringUtils.isNotEmpty(wsPassword)) {
                ((BindingProvider) service).getRequestContext().put("javax.xml.ws.security.auth.username", wsUser);
                ((BindingProvider) service).getRequestContext().put("javax.xml.ws.security.auth.password", wsPassword);
            }
            // Stored only after it is fully configured, so other callers never get a port that
            // lacks its endpoint address.
            webDPWebServiceMap.put(systemId, service);
        }
        return service;
    }

    // Fetches the logger on each call. The name is the prefix plus the message type.
    private Logger getLoggerByMessage(String messageType) {
        return LoggerFactory.getLogger(WS_LOGGER_PATH + messageType);
    }


    // Lists the web-service handlers relevant to one entity descriptor. On a cache miss it merges
    // persisted rule mappings whose rule belongs to that descriptor with synthetic entries for
    // static handlers, sorts them by message type, and caches the list. Later calls return that
    // same list instance until it is evicted.
    public List<WSRuleMapping> getWSRuleMappings(String businessEntityDescriptorId) {
        Assert.hasText(businessEntityDescriptorId);
        List<WSRuleMapping> handlers = wsRuleMappingCacheByDescriptorId.get(businessEntityDescriptorId);
        if (handlers == null) {
            handlers = Lists.newArrayList();
            List<WSRuleMapping> ruleWsRequestHandlers = crudManager.findAll(WSRuleMapping.class);
            for (WSRuleMapping ruleWsRequestHandler : ruleWsRequestHandlers) {
                // Every loaded mapping is marked RULE here, including those the filter below
                // skips. The kept ones also take their description from their rule.
                ruleWsRequestHandler.setRequestHandlerType(WSRuleMapping.WSRequestHandlerType.RULE);
                if (ruleWsRequestHandler.getWsRule() != null && Objects.equals(businessEntityDescriptorId, ruleWsRequestHandler.getWsRule().getParentBusinessEntity().getId())) {
                    ruleWsRequestHandler.setDescription(ruleWsRequestHandler.getWsRule().getDescription());
                    handlers.add(ruleWsRequestHandler);
                }
            }
            // static handlers are not persisted, they get negative ids
            long nextId = -1l;
            // A static handler is listed when its annotated entityClass is the descriptor's Java
            // class or a subtype of it. So a descriptor for a base class also lists handlers
            // declared for its subclasses.
            List<WSRuleMapping> staticHandlers = Lists.newArrayList();
            BusinessEntityDescriptor wsBusinessEntityDescriptor = businessEntityManager.getBusinessEntity(WSRuleMapping.class);
            BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);

            for (Map.Entry<String, Class<? extends WSRequestHandler>> handlerEntry : staticRequestHandlersByMessageType.entrySet()) {
                WSRequestHandlerDescriptor wsRequestHandlerDescriptor = handlerEntry.getValue().getAnnotation(WSRequestHandlerDescriptor.class);
                if (businessEntityDescriptor.getJavaClass().isAssignableFrom(wsRequestHandlerDescriptor.entityClass())) {
                    WSRuleMapping wsRuleMapping = new WSRuleMapping();
                    // Ids count down, so the first static entry gets -1 and the next -2. The
                    // numbering restarts on every rebuild and follows the map's iteration order,
                    // so a given handler's id can differ between rebuilds.
                    wsRuleMapping.setId(nextId--);
                    wsRuleMapping.setState(DefaultStateMachine.Status.CREATED.name());
                    wsRuleMapping.setRequestHandlerType(WSRuleMapping.WSRequestHandlerType.STATIC);
                    wsRuleMapping.setMessageType(handlerEntry.getKey());
                    // The descriptor id stored here belongs to WSRuleMapping itself, not to the
                    // descriptor being listed.
                    wsRuleMapping.setBusinessEntityDescriptorId(wsBusinessEntityDescriptor.getId());
                    String descriptionUniv = wsRequestHandlerDescriptor.descriptionUniv();
                    wsRuleMapping.setDescription(descriptionUniv);
                    staticHandlers.add(wsRuleMapping);
                }
            }
            handlers.addAll(staticHandlers);
            // Sorting by message type merges rule and static entries into one alphabetical
            // sequence.
            Collections.sort(handlers, new Ordering<WSRuleMapping>() {
                @Override
                public int compare(WSRuleMapping left, WSRuleMapping right) {
                    return left.getMessageType().compareTo(right.getMessageType());
                }
            });
            wsRuleMappingCacheByDescriptorId.put(businessEntityDescriptorId, handlers);
        }
        return handlers;
    }

    // Filters the listing by the user's rights on WSRuleMapping entities. The provider hands over
    // a new list copied from the cached one, so authorizeEntities never receives the cached list
    // itself.
    public List<WSRuleMapping> getAuthorizedWSRuleMappings(final String businessEntityDescriptorId, Long userId) {
        return AuthorizationUtil.authorizeEntities(userId, ModuleUtils.getModulAndEntityUrlForEntity(WSRuleMapping.class), new AuthorizationUtil.EntityProvider<WSRuleMapping>() {
            public Collection<WSRuleMapping> getEntities() {
                return Lists.newArrayList(getWSRuleMappings(businessEntityDescriptorId));
            }
        }, userAuthorizationManager);
    }

    @Override
    public void loadCaches() {
        // The loader only empties the cache. getWSRuleMappings rebuilds each descriptor's listing
        // lazily on its next request.
        AbstractCacheLoader wsMappingCacheLoader = new AbstractCacheLoader() {
            @Override
            public void load() {
                wsRuleMappingCacheByDescriptorId.clear();
            }
        };
        wsRuleMappingCacheByDescriptorId.setCacheLoader(wsMappingCacheLoader);
    }

    // Runs a rule as the handler for a message type that has no static handler. It holds the rule,
    // the services and the user given by getWSRequestHandler, which passes the system user.
    private static class RuleBasedWSRequestHandler implements WSRequestHandler<Object> {

        private final RuleEntity rule;

        private RuleExecutor ruleExecutor;

        private BusinessEntityManager businessEntityManager;

        private User user;

        RuleBasedWSRequestHandler(RuleEntity rule, RuleExecutor ruleExecutor, BusinessEntityManager businessEntityManager, User user) {
            this.rule = rule;
            this.ruleExecutor = ruleExecutor;
            this.businessEntityManager = businessEntityManager;
            this.user = user;
        }

        @Override
        public WSResult<Object> handleRequest(WSRequest request) {
            // Creates a fresh, unsaved entity of the rule's descriptor as the rule's subject, in
            // the user's language. The request reaches the rule only through the custom variable
            // wsRequest. The rule's return value is cast to WSResult, so the rule has to produce
            // one.
            BusinessEntityHolder newEntity = businessEntityManager.createNewEntity(rule.getBusinessEntityDescriptor(), new WebdpConversionContext(user.getLanguageCode()));
            RuleFiringContextImpl ruleFiringContext = new RuleFiringContextImpl(user.getId());
            ruleFiringContext.addCustomVariable("wsRequest", request);
            WSResult<Object> ruleResult = (WSResult) ruleExecutor.fireRule(rule.getReferenceName(), newEntity, ruleFiringContext);
            return ruleResult;
        }
    }

    // Evicts only the listing of the descriptor that owns the mapping's rule. A mapping without a
    // rule leaves the cache untouched.
    private void clearCache(WSRuleMapping wsRuleMapping) {
        if (wsRuleMapping.getWsRule() != null) {
            wsRuleMappingCacheByDescriptorId.remove(wsRuleMapping.getWsRule().getParentBusinessEntity().getId());
        }
    }

    @Override
    public WSRuleMapping saveWsRuleMapping(WSRuleMapping wsRuleMapping, MethodExecutionContext ctx) {
        // Eviction uses the mapping passed in rather than the saved one, so the passed mapping's
        // rule decides which listing is dropped.
        WSRuleMapping ruleMapping = crudManager.save(wsRuleMapping, ctx);
        clearCache(wsRuleMapping);
        return ruleMapping;
    }

    @Override
    public void deleteWsRuleMapping(WSRuleMapping wsRuleMapping, MethodExecutionContext ctx) {
        // Deletes the mapping, then evicts the owning descriptor's listing, so the mapping
        // disappears from the next getWSRuleMappings result.
        crudManager.delete(wsRuleMapping, ctx);
        clearCache(wsRuleMapping);
    }

    // Asks another system for one entity, identified by a field value. The value is sent as JSON
    // and decoded by handleGetEntityRequest on the other side. Timing and logging work as in
    // sendRequest.
    @Override
    public WSResponse sendGetEntityRequest(String targetSystemId, String entityDescriptorId, String fieldName, Serializable fieldValue, String user) {
        WSGetEntityRequest request = new WSGetEntityRequest(entityDescriptorId, fieldName, WSMessageConverter.convertWSMessageToJson(fieldValue), systemId, targetSystemId, user);
        validateRequest(request);
        getLoggerByMessage(request.getMessageType()).debug("Sending ws request:{}", request);
        long start = System.currentTimeMillis();
        WebDPWebService webdpWebService = getWebdpWebService(request.getTargetSystemId());
        WSResponse result = webdpWebService.getEntity(request);
        long end = System.currentTimeMillis();
        result.setResponseTime(end - start);
        getLoggerByMessage(request.getMessageType()).debug("Got ws response:{}", result);
        return result;
    }

    // Answers a get-entity request. It gives INVALIDARG for a bad request or an unknown user,
    // GETENT01 when no entity matches, GETENT02 when the field matches several, and AUTHENTITY
    // when the user may not access the found entity. Otherwise the body is the entity's fields as
    // JSON.
    public WSResponse handleGetEntityRequest(WSGetEntityRequest request) {
        Assert.notNull(request, "request must be not null!");
        getLoggerByMessage(request.getMessageType()).debug("Got ws request:{}", request);
        WSResponse response = new WSResponse();
        response.setSuccess(false);
        response.setMessageId(request.getId());
        User user = null;
        try {
            throwsWSExceptionIfRequestIsInvalid(request);
            user = userManager.findUserByLoginName(request.getUser());
            WSExceptionUtil.throwWSExceptionIfNull(user, "INVALIDARG", "user not found!");
            // The JSON value is decoded to a plain Object, so the lookup receives whatever type
            // the JSON form yields, such as a number or a string.
            Object fieldValue = WSMessageConverter.convertJsonToObject(request.getFieldValue(), Object.class);
            Object entity = businessEntityManager.getEntityByDescriptorAndField(request.getEntityDescriptorId(), request.getFieldName(), fieldValue);
            if (entity == null) {
                response.setErrorCode("GETENT01");
                response.setErrorMessage("Entity not found!");
            } else if (!hasRightToAccessBusinessEntity((BusinessEntityHolder) entity, user.getId())) {
                response.setErrorCode("AUTHENTITY");
                response.setErrorMessage("The user is not authorized to access the entity!");
            } else {
                BusinessEntityHolder<?> holder = (BusinessEntityHolder) entity;
                DynamicWSMessage msg = new DynamicWSMessageWithTypeInfo();
                putEntityFieldValuesToMap(holder, msg);
                response.setResponseBody(WSMessageConverter.convertWSMessageToJson(msg));
                response.setSuccess(true);
            }
        } catch (NonUniqueResultBaseException e) {
            response.setErrorCode("GETENT02");
            response.setErrorMessage("More than one entity found!");
        } catch (Exception e) {
            response = handleException(e, response, user == null ? null : user.getLanguageCode(), request.getMessageType());
        }
        getLoggerByMessage(request.getMessageType()).debug("Sending ws response:{}", response);
        return response;
    }

    // Asks another system for all entities of a descriptor that match an optional filter string.
    // The filter is passed through unchanged.
    @Override
    public WSResponse sendGetEntityListRequest(String targetSystemId, String entityDescriptorId, String filter, String user) {
        WSGetEntityListRequest request = new WSGetEntityListRequest(entityDescriptorId, filter, systemId, targetSystemId, user);
        validateRequest(request);
        getLoggerByMessage(request.getMessageType()).debug("Sending ws request:{}", request);
        long start = System.currentTimeMillis();
        WebDPWebService webdpWebService = getWebdpWebService(request.getTargetSystemId());
        WSResponse result = webdpWebService.getEntityList(request);
        long end = System.currentTimeMillis();
        result.setResponseTime(end - start);
        getLoggerByMessage(request.getMessageType()).debug("Got ws response:{}", result);
        return result;
    }

    // Answers with the user's visible entities of one descriptor. A user without the
    // descriptor-level access right gets a successful response with an empty list, not an error.
    // With the right, the data source query also applies the user's authorization filter, so only
    // permitted rows are returned. Each entity is flattened as in putEntityFieldValuesToMap.
    public WSResponse handleGetEntityListRequest(WSGetEntityListRequest request) {
        Assert.notNull(request, "request must be not null!");
        getLoggerByMessage(request.getMessageType()).debug("Got ws request:{}", request);
        WSResponse response = new WSResponse();
        response.setSuccess(false);
        response.setMessageId(request.getId());
        Collection<Filter> filters = null;
        // A non-empty filter string becomes a single filter. Null or empty means no filter, so
        // every row the user may see is returned.
        if (StringUtils.isNotEmpty(request.getFilter())) {
            filters = new ArrayList<Filter>(1);
            filters.add(new FilterStringHolder(request.getFilter()));
        }
        User user = null;
        try {
            throwsWSExceptionIfRequestIsInvalid(request);
            BusinessEntityDescriptor entityDescriptor = businessEntityManager.getBusinessEntityById(request.getEntityDescriptorId());
            WSExceptionUtil.throwWSExceptionIfNull(entityDescriptor, "INVALIDARG", String.format("entity descriptor %s not found!", request.getEntityDescriptorId()));
            user = userManager.findUserByLoginName(request.getUser());
            WSExceptionUtil.throwWSExceptionIfNull(user, "INVALIDARG", "user not found!");
            List<DynamicWSMessage> messages = new ArrayList<DynamicWSMessage>();
            // Without the access right the list stays empty, and the response below still reports
            // success.
            if (userAuthorizationManager.hasRight(user.getId(), new BusinessEntityAccessAuthorizable(request.getEntityDescriptorId()))) {
                DataSourceContext dataSourceContext = new DataSourceContext(user.getId(), user.getLanguageCode());
                dataSourceContext.setAuthorizationFilter(userAuthorizationManager.getFilterExpression(user.getId(), new BusinessEntityAccessAuthorizable(request.getEntityDescriptorId()), request.getEntityDescriptorId()));
                List<BusinessEntityHolder<?>> entities = businessEntityDataSourceManager.find(request.getEntityDescriptorId(), filters, null, null, null, dataSourceContext);
                for (BusinessEntityHolder<?> holder : entities) {
                    DynamicWSMessage msg = new DynamicWSMessageWithTypeInfo();
                    putEntityFieldValuesToMap(holder, msg);
                    messages.add(msg);
                }
            }
            response.setResponseBody(WSMessageConverter.convertWSMessageToJson(messages));
            response.setSuccess(true);
        } catch (Exception e) {
            response = handleException(e, response, user == null ? null : user.getLanguageCode(), request.getMessageType());
        }
        getLoggerByMessage(request.getMessageType()).debug("Sending ws response:{}", response);
        return response;
    }

    // Asks another system for a user's menu, with texts in the given language. mobileMode is
    // passed on to the remote menu lookup.
    @Override
    public WSResponse sendGetUserMenuItemsRequest(String targetSystemId, String user, String languageCode, boolean mobileMode) {
        WSGetUserMenuItemsRequest request = new WSGetUserMenuItemsRequest(mobileMode, languageCode, systemId, targetSystemId, user);
        validateRequest(request);
        getLoggerByMessage(request.getMessageType()).debug("Sending ws request:{}", request);
        long start = System.currentTimeMillis();
        WebDPWebService webdpWebService = getWebdpWebService(request.getTargetSystemId());
        WSResponse result = webdpWebService.getUserMenuItems(request);
        long end = System.currentTimeMillis();
        result.setResponseTime(end - start);
        getLoggerByMessage(request.getMessageType()).debug("Got ws response:{}", result);
        return result;
    }

    // Returns the user's menu for use by another system. Items that carry an external system id
    // are dropped, so only this system's own items are sent, and items imported from elsewhere are
    // not passed on. Errors are translated into the request's language code rather than the
    // user's.
    public WSResponse handleGetUserMenuItemsRequest(WSGetUserMenuItemsRequest request) {
        Assert.notNull(request, "request must be not null!");
        getLoggerByMessage(request.getMessageType()).debug("Got ws request:{}", request);
        WSResponse response = new WSResponse();
        response.setSuccess(false);
        response.setMessageId(request.getId());
        try {
            throwsWSExceptionIfRequestIsInvalid(request);
            User user = userManager.findUserByLoginName(request.getUser());
            WSExceptionUtil.throwWSExceptionIfNull(user, "INVALIDARG", "user not found!");
            List<MenuItem> menuItems = menuManager.getMenuStructure(user, request.getMobileMode());
            List<MenuItem> internalMenuItems = Lists.newArrayList(Iterables.filter(menuItems, new Predicate<MenuItem>() {
                @Override
                public boolean apply(MenuItem menuItem) {
                    return StringUtils.isEmpty(menuItem.getExternalSystemId());
                }
            }));

            List<DynamicWSMessage> messages = new ArrayList<DynamicWSMessage>();
            for (MenuItem menuItem : internalMenuItems) {
                Map<String, Object> map = new HashMap<>();
                putMenuItemFieldValuesToMap(menuItem, map, user, request.getLanguageCode());
                messages.add(new DynamicWSMessage(map));
            }
            response.setResponseBody(WSMessageConverter.convertWSMessageToJson(messages));
            response.setSuccess(true);
        } catch (Exception e) {
            response = handleException(e, response, request.getLanguageCode(), request.getMessageType());
        }
        getLoggerByMessage(request.getMessageType()).debug("Sending ws response:{}", response);
        return response;
    }

    // Flattens a menu item into the map sent to the requester. externalSystemId is set to this
    // system's id and fromExternalSystem to true, so the receiver can tell that the item is
    // foreign and where it comes from. The text is resolved here into the requested language, so
    // the receiver gets a plain string.
    private void putMenuItemFieldValuesToMap(MenuItem menuItem, Map<String, Object> map, User user, String languageCode) {
        map.put("id", menuItem.getId());
        map.put("externalSystemId", systemId);
        map.put("parentId", menuItem.getParent() != null ? menuItem.getParent().getId() : null);
        map.put("sortOrder", menuItem.getSortOrder());
        map.put("mobile", menuItem.getMobile());
        map.put("businessModuleName", menuItem.getBusinessModuleName());
        map.put("businessEntityKey", menuItem.getBusinessEntityKey());
        map.put("viewConfigId", menuItem.getViewConfigId());
        map.put("customExternalPage", menuItem.getCustomExternalPage());
        map.put("customSystemPage", menuItem.getCustomSystemPage());
        map.put("fromExternalSystem", true);
        map.put("textFromExternalSystem", universalLanguageManager.getValue(menuItem.getText(), languageCode));
        // Only items that open a custom system page carry a navigation state. It comes from the
        // page descriptor for that page and the selected entity descriptor, and is computed for
        // the requesting user.
        if (StringUtils.isNotEmpty(menuItem.getCustomSystemPage())) {
            String descriptorId = menuItem.getSelectedEntityDescriptorId();
            WebdpMenuPageMethodDescriptor descriptor = StaticMenuPageMethodScanner.getInstance().getMenuPageDescriptor(menuItem.getCustomSystemPage(), descriptorId);
            map.put("navigateStateFromExternalSystem", descriptor.getNavigationState(user));
        }
    }

    // Copies an entity's fields into the message by reference name. Plain fields copy their value.
    // A to-one relation sends only the related entity's id, and only when that value is
    // Identifiable. To-many relations, and relation fields without a RelationFieldDescriptor, are
    // left out, so the message never contains nested entities.
    private void putEntityFieldValuesToMap(BusinessEntityHolder<?> holder, DynamicWSMessage map) {
        for (BusinessEntityDescriptorItem item : businessEntityManager.getBusinessEntityItems(holder.getBusinessEntityDescriptorId())) {
            if (!FieldType.RelationField.name().equals(item.getFieldType())) {
                map.set(item.getReferenceName(), BusinessEntityUtils.getFieldValue(holder, item.getReferenceName()));
            } else if (item.getDescriptor() instanceof RelationFieldDescriptor
                    && RelationFieldDescriptor.BusinessEntityRelationType.isToOneRelationType(((RelationFieldDescriptor) item.getDescriptor()).getRelationType())) {
                Object relatedEntity = BusinessEntityUtils.getFieldValue(holder, item.getReferenceName());
                if (relatedEntity instanceof Identifiable) {
                    map.set(item.getReferenceName(), ((Identifiable) relatedEntity).getId());
                }
            }
        }
    }

    // Asks another system to run a state-machine transition. The lookup value and the transition
    // parameters are both serialized to JSON to fit the string-based request, and
    // handleTransitionRequest decodes them on the other side.
    @Override
    public WSResponse sendTransitionRequest(String targetSystemId, String entityDescriptorId, String fieldName, Serializable fieldValue, String transitionId, String user, String languageCode, TransitionExecutionParameters parameters) {
        WSTransitionExecutionRequest request = new WSTransitionExecutionRequest(entityDescriptorId, fieldName, WSMessageConverter.convertWSMessageToJson(fieldValue),
                transitionId, WSMessageConverter.convertWSMessageToJson(parameters), systemId, targetSystemId, user, languageCode);
        validateRequest(request);
        getLoggerByMessage(request.getMessageType()).debug("Sending ws request:{}", request);
        long start = System.currentTimeMillis();
        WebDPWebService webdpWebService = getWebdpWebService(request.getTargetSystemId());
        WSResponse result = webdpWebService.transition(request);
        long end = System.currentTimeMillis();
        result.setResponseTime(end - start);
        getLoggerByMessage(request.getMessageType()).debug("Got ws response:{}", result);
        return result;
    }

    // Decodes the JSON lookup value and parameters and converts the parameter field values to the
    // Java types the descriptor expects. It then runs executeTransition in a new transaction
    // through the container. The message id is set after the try, so it appears on both the
    // success and the error response.
    public WSResponse handleTransitionRequest(WSTransitionExecutionRequest request) {
        Assert.notNull(request, "request must be not null!");
        getLoggerByMessage(request.getMessageType()).debug("Got ws request:{}", request);
        WSResponse response = new WSResponse();
        try {
            throwsWSExceptionIfRequestIsInvalid(request);
            BusinessEntityDescriptor entityDescriptor = businessEntityManager.getBusinessEntityById(request.getEntityDescriptorId());
            WSExceptionUtil.throwWSExceptionIfNull(entityDescriptor, "INVALIDARG", "entity descriptor not found!");
            Serializable fieldValue = WSMessageConverter.convertJsonToObject(request.getFieldValue(), Serializable.class);
            TransitionExecutionParameters parameters = WSMessageConverter.convertJsonToObject(request.getAdditionalParameters(), TransitionExecutionParameters.class);
            // Must run before execution, because setFieldValuesToEntity assigns values as they
            // are. For example, a value decoded as a generic JSON number becomes the field's
            // declared Java type here.
            convertJsonFieldValues(parameters == null ? null : parameters.getFieldValues(), entityDescriptor);

            WSResult<TransitionExecutionResult> result = executeTransitionWithExceptionHandling(request.getSenderSystemId(), request.getEntityDescriptorId(),
                    request.getFieldName(), fieldValue, request.getTransitionId(), request.getUser(), request.getLanguageCode(), parameters, true);
            response.setResponseBody(WSMessageConverter.convertWSMessageToJson(result.getResponse()));
            response.setSuccess(result.isSuccess());
            response.setErrorCode(result.getErrorCode());
            response.setErrorMessage(result.getErrorMessage());
        } catch (Exception e) {
            response = handleException(e, response, request.getLanguageCode(), request.getMessageType());
        }
        response.setMessageId(request.getId());
        getLoggerByMessage(request.getMessageType()).debug("Sending ws response:{}", response);
        return response;
    }

    /**
     * Executes the transition in the current transaction. Errors are reported in the returned result instead of being thrown.
     */
    public WSResult<TransitionExecutionResult> executeTransition(String entityDescriptorId, String fieldName, Serializable fieldValue, String transitionId, String user,
                                                                 String languageCode, TransitionExecutionParameters parameters) {
        // Passes a null sender system id, so the transition context records no originating system.
        return executeTransitionWithExceptionHandling(null, entityDescriptorId, fieldName, fieldValue, transitionId, user, languageCode, parameters, false);
    }

    // Wraps the transactional executeTransition so that failures come back as a WSResult with an
    // error code and message instead of an exception. With runInNewTransaction true, the call goes
    // through the container reference and gets its own transaction. With false, it is a direct
    // call and joins the caller's transaction. Unexpected errors are logged under the message type
    // "transition".
    private WSResult<TransitionExecutionResult> executeTransitionWithExceptionHandling(String senderSystemId,
                                                                                      String entityDescriptorId, String fieldName, Serializable fieldValue, String transitionId,
                                                                                      String userLoginName, String languageCode, TransitionExecutionParameters parameters, boolean runInNewTransaction) {
        WSResult<TransitionExecutionResult> result = new WSResult<TransitionExecutionResult>();
        result.setSuccess(false);
        try {
            TransitionExecutionResult executionResult;
            if (runInNewTransaction) {
                executionResult = webdpWebServiceManager.executeTransition(senderSystemId, entityDescriptorId, fieldName, fieldValue, transitionId, userLoginName, languageCode, parameters);
            } else {
                executionResult = executeTransition(senderSystemId, entityDescriptorId, fieldName, fieldValue, transitionId, userLoginName, languageCode, parameters);
            }
            result.setResponse(executionResult);
            result.setSuccess(true);
        } catch (Exception e) {
            result = handleException(e, result, languageCode, "transition");
        }
        return result;
    }

    // Runs one transition on an entity found by field value, or creates a new entity when the
    // lookup triple is all null. The steps run in order: argument checks, descriptor and user
    // lookup, fetching or creating the entity, the access check, the transition-enabled check,
    // applying parameter field values, validating those fields, then starting and finishing the
    // transition. Expected failures are thrown as WSException with a specific code, and anything
    // else is wrapped in BaseException.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public TransitionExecutionResult executeTransition(String senderSystemId, String entityDescriptorId, String fieldName, Serializable fieldValue, String transitionId, String userLoginName, String languageCode,
                                                       TransitionExecutionParameters parameters) {
        User user = null;
        try {
            try {
                Assert.hasText(userLoginName, "userLoginName is null or has zero length!");
                validateWSTransitionExecutionRequestFields(fieldName, fieldValue, transitionId);
            } catch (IllegalArgumentException e) {
                throw new WSException("INVALIDARG", e.getMessage());
            }
            BusinessEntityDescriptor entityDescriptor = businessEntityManager.getBusinessEntityById(entityDescriptorId);
            WSExceptionUtil.throwWSExceptionIfNull(entityDescriptor, "INVALIDARG", "entity descriptor not found!");
            user = userManager.findUserByLoginName(userLoginName);
            WSExceptionUtil.throwWSExceptionIfNull(user, "INVALIDARG", "user not found!");
            // A missing language falls back to the user's own, which is then used for all message
            // translation below.
            if (languageCode == null) {
                languageCode = user.getLanguageCode();
            }
            // no lookup field and no transition means a new entity is created with the initial transition
            boolean create = fieldName == null && fieldValue == null && transitionId == null;
            EntityInfo entityInfo = new EntityInfo();
            BusinessEntityHolder<?> entity = null;
            // For a new entity the transition is the state machine's initial one, which replaces
            // the null transitionId.
            if (create) {
                entity = businessEntityManager.createNewEntity(entityDescriptor, new WebdpConversionContext(user.getLanguageCode()));
                transitionId = stateMachineManager.getStateMachine(entityDescriptorId, null).getInitialTransition().getId();
            } else {
                try {
                    entity = (BusinessEntityHolder<?>) businessEntityManager.getEntityByDescriptorAndField(entityDescriptorId, fieldName, fieldValue);
                    if (entity == null) {
                        throw new WSException("GETENT01", "Entity not found!");
                    }
                } catch (NonUniqueResultBaseException e) {
                    throw new WSException("GETENT02", "More than one entity found!");
                }
            }
            // Also applies to a newly created entity, so descriptor-level rights govern creation
            // too.
            if (!hasRightToAccessBusinessEntity(entity, user.getId())) {
                throw new WSException("AUTHENTITY", "The user is not authorized to access the entity!");
            }
            // Skipped when creating, since the entity is new and the transition is the initial one
            // chosen above.
            if (!create && !stateMachineManager.isTransitionEnabledOnEntity(transitionId, entity.getBusinessEntityDescriptorId(), entity.getId(), null,
                    new RuleFiringContextImpl(user.getId()))) {
                throw new WSException("AUTHTRANS", "The user is not authorized to access the transition!");
            }
            // Custom parameters go into entityInfo, which is attached to the transition instance
            // once it has started. Field values are written onto the entity before validation.
            if (parameters != null) {
                entityInfo.getCustomParameters().putAll(parameters.getCustomParameters());
                setFieldValuesToEntity(parameters.getFieldValues(), entity, entityDescriptor);
            }
            // Only the fields named in the parameters are validated. When there are no field
            // values, null is passed as the set of fields to validate.
            validateEntityFieldValues(entity, languageCode, parameters == null || parameters.getFieldValues() == null ? null : parameters.getFieldValues().keySet());
            TransitionExecutionContext transitionContext = createTransitionExecutionContext(entity, transitionId, user.getId(), senderSystemId);
            StateMachineTransitionInstance transitionInstance;
            try {
                transitionInstance = stateMachineManager.startTransition(entity, null, transitionId, transitionContext, false);
                transitionInstance.setEntityInfo(entityInfo);
            } catch (Exception e) {
                // Start failures are sorted as follows. An IllegalArgumentException at the root
                // gives TRANS01 with the message. A ValidationException gives TRANS01 with the
                // translated validation messages. Anything else is rethrown, and the outer catch
                // wraps it in BaseException.
                Throwable rootCause = Throwables.getRootCause(e);
                String errorCode = "TRANS01";
                if (rootCause instanceof IllegalArgumentException) {
                    throw new WSException("TRANS01", String.format("Cannot start transition %s: %s", transitionId, e.getMessage()));
                } else if (e instanceof ValidationException) {
                    throw webdpWebServiceManager.toWSException((ValidationException) e, "TRANS01", languageCode);
                } else {
                    throw e;
                }
            }
            try {
                // After detaching, the persistence context no longer tracks changes made to this
                // instance while the transition finishes.
                crudManager.getEntityManager().detach(entity);
                transitionInstance = stateMachineManager.finishTransition(transitionInstance, transitionContext);
            } catch (ValidationException e) {
                // A validation failure while finishing gives TRANS03 when it holds only warnings,
                // and TRANS02 when it holds at least one error.
                String errorCode = e.containsOnlyWarnings() ? "TRANS03" : "TRANS02";
                throw webdpWebServiceManager.toWSException(e, errorCode, languageCode);
            }
            return createTransitionExecutionResult(transitionInstance, languageCode);
        } catch (WSException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException(e);
        }
    }


    // Maps any exception onto an error holder. It inspects the root cause, so a WSException
    // wrapped in other exceptions still yields its own code and translated message through
    // handleWSException, which runs in a new transaction. Anything else is logged as an error
    // under the message type's logger and reported as code FAILED with a generic message.
    private <T extends ErrorMessageHolder> T handleException(Exception e, T holder, String languageCode, String messageType) {
        Throwable rootCause = Throwables.getRootCause(e);
        if (rootCause instanceof WSException) {
            holder = (T) webdpWebServiceManager.handleWSException(holder, (WSException) rootCause, languageCode);
        } else {
            getLoggerByMessage(messageType).error("Unexpected error while executing the ws method!", e);
            holder.setSuccess(false);
            holder.setErrorCode("FAILED");
            holder.setErrorMessage("Unexpected error!");
        }
        return holder;
    }

    // Builds one WSException from a ValidationException, translating messages in a new transaction
    // through the container. When the exception holds only warnings, the warnings are listed;
    // otherwise only the errors are. Results without a message id are skipped, and lines are
    // joined by newlines. For example, results [error A, warning B, error C] give A, a newline,
    // then C.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public WSException toWSException(ValidationException e, String errorCode, String languageCode) {
        Assert.notNull(e);
        // With no language given, the system default is used, so translation always has a
        // language.
        if (languageCode == null) {
            languageCode = universalLanguageManager.getSystemDefaultLanguage();
        }
        boolean containsOnlyWarnings = e.containsOnlyWarnings();
        StringBuilder errorMessageBuilder = new StringBuilder();
        for (ValidationResult validRes : e.getValidationResults()) {
            if (containsOnlyWarnings == validRes.isWarning() && validRes.getValidationMessageUnivId() != null) {
                if (errorMessageBuilder.length() > 0) {
                    errorMessageBuilder.append("\n");
                }
                errorMessageBuilder.append(universalLanguageManager.getValue(validRes.getValidationMessageUnivId(), languageCode, validRes.getMessageParameters()));
            }
        }
        return new WSException(errorCode, errorMessageBuilder.toString());
    }

    // Copies a WSException's code into the holder and marks it failed. A message id on the
    // exception takes precedence over its plain message and is translated, with the language
    // defaulting to the system's. If the holder or the exception is null, the holder is returned
    // untouched.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public <T extends ErrorMessageHolder> T handleWSException(T holder, WSException e, String languageCode) {
        if (holder != null && e != null) {
            if (languageCode == null) {
                languageCode = universalLanguageManager.getSystemDefaultLanguage();
            }
            String errorMessage = e.getErrorMessage();
            if (e.getMessageUnivId() != null) {
                errorMessage = universalLanguageManager.getValue(e.getMessageUnivId(), languageCode, e.getMessageUnivParams());
            }
            holder.setErrorCode(e.getErrorCode());
            holder.setErrorMessage(errorMessage);
            holder.setSuccess(false);
        }
        return holder;
    }

    // Writes parameter values onto the entity, resolving names against the descriptor. Known items
    // are set through the item-aware setter, unknown names are set as base-entity properties by
    // setter, and nested property paths are rejected. Any failure is rethrown with the field name.
    // In executeTransition a nested name therefore ends as code FAILED, because its root cause is
    // an IllegalArgumentException, not a WSException.
    private void setFieldValuesToEntity(Map<String, Serializable> fieldValues, BusinessEntityHolder<?> entity, BusinessEntityDescriptor entityDescriptor) {
        if (fieldValues != null && !fieldValues.isEmpty()) {
            Descriptors descriptors = businessEntityManager.collectDescriptors(entityDescriptor, fieldValues.keySet(), false);
            for (Map.Entry<String, Serializable> entry : fieldValues.entrySet()) {
                String fieldName = entry.getKey();
                Object fieldValue = entry.getValue();
                BusinessEntityDescriptorItem item = (BusinessEntityDescriptorItem) descriptors.getItemDescriptors().get(fieldName);
                try {
                    if (BusinessEntityDataSourceUtil.isNestedPropertyId(fieldName)) {
                        throw new IllegalArgumentException("Nested fields are not supported!");
                    } else if (item == null) {
                        MVELRuleUtil.invokeSetterMethodOfBaseBusinessEntity(fieldName, fieldValue, entity);
                    } else {
                        MVELRuleUtil.setValueForBusinessEntityItem(entity, item, fieldValue);
                    }
                } catch (Exception e) {
                    throw new BaseException(String.format("Setting field value parameter %s to entity failed!", fieldName), e);
                }
            }
        }
    }

    // Replaces decoded JSON values in place with values of the Java type each descriptor item
    // expects, so setFieldValuesToEntity receives typed values. Null values, and names the
    // descriptor does not know, are left as they are. The map passed in is modified.
    private void convertJsonFieldValues(Map<String, Serializable> fieldValues, BusinessEntityDescriptor entityDescriptor) {
        if (fieldValues != null && !fieldValues.isEmpty()) {
            Descriptors descriptors = businessEntityManager.collectDescriptors(entityDescriptor, fieldValues.keySet(), false);
            for (Map.Entry<String, Serializable> entry : fieldValues.entrySet()) {
                String fieldName = entry.getKey();
                Object fieldValue = entry.getValue();
                if (fieldValue != null) {
                    BusinessEntityDescriptorItem item = (BusinessEntityDescriptorItem) descriptors.getItemDescriptors().get(fieldName);
                    if (item != null) {
                        Class<?> expectedType = fieldTypeProviderManager.getFieldJavaType(item);
                        fieldValues.put(fieldName, (Serializable) WSUtil.convertJsonValue(fieldValue, expectedType));
                    }
                }
            }
        }
    }

    // Validates the given fields and turns any results into a single TRANS04 exception, one line
    // per result. A line reads "field: message" when a field name is known, translated if a univ
    // id is present, and otherwise just the message; for example, two results can give "Name:
    // message1" and "message2" on separate lines. Every result counts, warnings included, since
    // only whether the list is empty is checked.
    private void validateEntityFieldValues(BusinessEntityHolder<?> entity, String languageCode, Collection<String> fieldsToValidate) throws WSException {
        List<ValidationResult> fieldValidationResults = businessEntityManager.validateBaseBusinessEntityFields(entity, null, fieldsToValidate, new WebdpValidationContext(languageCode));
        boolean hasInvalidField = !fieldValidationResults.isEmpty();
        if (hasInvalidField) {
            StringBuilder sb = new StringBuilder();
            for (ValidationResult res : fieldValidationResults) {
                String fieldName = StringUtils.isNotEmpty(res.getFieldNameUniv()) ? universalLanguageManager.getValue(res.getFieldNameUniv(), languageCode) : res.getFieldName();
                Boolean hasFieldName = StringUtils.isNotEmpty(fieldName);
                String msg = universalLanguageManager.getValue(res.getValidationMessageUnivId(), languageCode, res.getMessageParameters());
                String msgTemplate = hasFieldName ? "%s: %s" : "%s";
                Object[] msgParams = hasFieldName ? new Object[]{fieldName, msg} : new Object[]{msg};
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(String.format(msgTemplate, msgParams));
            }
            throw new WSException("TRANS04", sb.toString());
        }
    }

    // Translates the transition's information messages into the request language. A message is
    // flagged as a success only when its flag is Boolean.TRUE, so null counts as not successful.
    private TransitionExecutionResult createTransitionExecutionResult(StateMachineTransitionInstance transitionInstance, String languageCode) {
        TransitionExecutionResult result = new TransitionExecutionResult();
        for (InformationMessage infoMsg : transitionInstance.getInformationMessages()) {
            result.getInfoMessages().add(new InformationMessageInfo(universalLanguageManager.getValue(
                    infoMsg.getMessageUnivId(), languageCode, infoMsg.getMessageParameters()), Boolean.TRUE
                    .equals(infoMsg.getIsSuccessMessage())));
        }
        return result;
    }

    // Records the entity id as a string, or null for a new unsaved entity. It also records the
    // sender system id, which is null for local calls through the public executeTransition.
    private TransitionExecutionContext createTransitionExecutionContext(BusinessEntityHolder<?> entity, String transitionId, Long userId, String senderSystemId) {
        TransitionExecutionContext context = new TransitionExecutionContext(userId);
        context.setEntityId(entity.getId() == null ? null : entity.getId().toString());
        context.setBusinessEntityDescriptorId(entity.getBusinessEntityDescriptorId());
        context.setTransitionId(transitionId);
        context.setSystemId(senderSystemId);
        return context;
    }

    // Grants access when authorization is disabled. Otherwise the user needs descriptor-level
    // authorization data, and the per-entity check must not throw UnauthorizedAccessException. A
    // null result from authorize, or that exception, means no access. Other exceptions from either
    // check propagate.
    private boolean hasRightToAccessBusinessEntity(BusinessEntityHolder<?> entity, Long userId) {
        boolean hasRight = true;
        if (userAuthorizationManager.isAuthorizationEnabled()) {
            AuthorizationData authData = userAuthorizationManager.authorize(userId, new BusinessEntityAccessAuthorizable(entity
                    .getBusinessEntityDescriptorId()));
            hasRight = authData != null;
            if (hasRight) {
                try {
                    userAuthorizationManager.authorizeBusinessEntity(authData, entity, new RuleFiringContextImpl(userId));
                } catch (UnauthorizedAccessException e) {
                    hasRight = false;
                }
            }
        }
        return hasRight;
    }
}
