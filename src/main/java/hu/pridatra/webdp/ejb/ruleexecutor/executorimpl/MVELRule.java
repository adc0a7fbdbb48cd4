/*
 * Compiles and runs MVEL rule text against a business entity. The static initializer configures
 * MVEL once per class load. getCompiledExpression builds the full script (helper function
 * definitions, an optional function container rule, then the rule text) and compiles it lazily
 * under a lock, caching the result. fireMvelRule assembles a fresh set of script variables for
 * every firing, as a map of plain values and a map of VariableResolver objects, and runs the
 * cached compiled form against them. Stateless function container classes become compile-time
 * imports, while stateful ones become per-firing variables, and validateRule only checks that the
 * bare rule text compiles.
 */
package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.evententity.EventBasedEntityWithInfo;
import hu.pridatra.webdp.api.evententity.EventEntityManager;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.rule.BusinessEntityWrapper;
import hu.pridatra.webdp.api.rule.functions.WdpDateUtil;
import hu.pridatra.webdp.api.ruledata.RuleDataManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.api.webservice.transition.InformationMessageInfo;
import hu.pridatra.webdp.api.webservice.transition.TransitionExecutionResult;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.mvel.query.GeneralMvelQuery;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.mvel.query.MvelQuery;
import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.annotation.RuleFunctionContainer;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityParameter;
import hu.pridatra.webdp.model.common.RuleType;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.model.document.DocumentListHolder;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.model.webservice.WSResult;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.ScannerUtils;
import hu.pridatra.webdp.util.StringUtils;
import hu.pridatra.webdp.webservice.DynamicWSMessage;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.mvel2.CompileException;
import org.mvel2.DataConversion;
import org.mvel2.MVEL;
import org.mvel2.ParserContext;
import org.mvel2.ScriptRuntimeException;
import org.mvel2.integration.PropertyHandlerFactory;
import org.mvel2.integration.VariableResolver;
import org.mvel2.integration.VariableResolverFactory;
import org.mvel2.integration.impl.CachingMapVariableResolverFactory;
import org.mvel2.optimizers.OptimizerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base Mvel Rule class
 */
public abstract class MVELRule<T> implements WebdpRule<T> {
    /**
     * Shared by every rule instance; trace output here is mirrored into the per-firing rule log
     * through RuleLogUtil.
     */
    private static final Logger logger = LoggerFactory.getLogger(MVELRule.class);

    /**
     * Public name under which the firing context's comment is exposed to scripts, both as a plain
     * parameter and as a resolver.
     */
    public static final String COMMENT_VARIABLE_NAME = "wdpCommentField";

    static {
        // MVEL settings are static and process-wide, so this block changes MVEL behaviour for
        // every caller loaded by the same class loader, not only for these rules, and it runs only
        // once, on first use of the class.
        OptimizerFactory.setDefaultOptimizer(OptimizerFactory.SAFE_REFLECTIVE);
        // Set before any handler is registered so that MVEL consults the custom property handlers
        // registered below for property access.
        MVEL.COMPILER_OPT_ALLOW_OVERRIDE_ALL_PROPHANDLING = true;
        ReflectionPropertyHandler reflPropHandler = new ReflectionPropertyHandler();
        AuditedEntityPropertyHandler auditedEntityPropertyHandler = new AuditedEntityPropertyHandler();
        // One handler instance may serve several classes: the reflection handler is shared by the
        // three result types below, and the audited entity handler is reused for every business
        // entity class.
        PropertyHandlerFactory.registerPropertyHandler(DynamicWSMessage.class, new WSMessagePropertyHandler());
        PropertyHandlerFactory.registerPropertyHandler(WSResult.class, reflPropHandler);
        PropertyHandlerFactory.registerPropertyHandler(TransitionExecutionResult.class, reflPropHandler);
        PropertyHandlerFactory.registerPropertyHandler(InformationMessageInfo.class, reflPropHandler);
        PropertyHandlerFactory.registerPropertyHandler(AuditedEntity.class, auditedEntityPropertyHandler);
        PropertyHandlerFactory.registerPropertyHandler(BusinessEntityWrapper.class, new MainEntityPropertyHandler());
        // The same factory object is registered for both the factory and builder classes;
        // createVariableResolverFactoryParameters later fetches this exact instance back through
        // getPropertyHandler to expose it as the systemproperty variable.
        SystemPropertyBuilderFactory systemPropertyBuilderFactory = new SystemPropertyBuilderFactory();
        PropertyHandlerFactory.registerPropertyHandler(SystemPropertyBuilderFactory.class, systemPropertyBuilderFactory);
        PropertyHandlerFactory.registerPropertyHandler(SystemPropertyBuilder.class, systemPropertyBuilderFactory);

        // Needs the EJB lookup to work at class-load time; if this call throws, the static
        // initializer fails and, as Java specifies, the class cannot be used afterwards. Entity
        // classes are read only once here, so classes added to BusinessEntityManager later get no
        // handler from this loop.
        BusinessEntityManager beManager = (BusinessEntityManager) EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
        for (BusinessEntityDescriptor bed : beManager.getAllBusinessEntity()) {
            PropertyHandlerFactory.registerPropertyHandler(bed.getJavaClass(), auditedEntityPropertyHandler);
        }
        // Registers a custom conversion so values MVEL coerces to Date go through
        // DateConversionHandler.
        DataConversion.addConversionHandler(Date.class, new DateConversionHandler());

        // Classpath scan for enums annotated with CodeListBasedEnum; each one found gets its own
        // conversion handler, so scripts can compare or assign those enums through MVEL's type
        // conversion.
        Collection<Class<?>> enumClasses = ScannerUtils.getClassesWithAnnotation(CodeListBasedEnum.class, MVELRule.class.getClassLoader());
        for (Class<?> enumClass : enumClasses){
            DataConversion.addConversionHandler(enumClass, new EnumConversionHandler((Class) enumClass));
        }
    }

    /**
     * expression string
     */
    protected String expression;

    /**
     * Whether to append the function container rule of the business entity to the expression
     */
    protected boolean useFunctionContainers;

    /**
     * ID of the business entity descriptor connected to ({@link #expression})
     */
    protected String businessEntityDescriptorId;

    /**
     * List of classes that contain the functions usable in the rule
     */
    private final List<Class<?>> ruleFunctionContainerClasses;

    /**
     * Compiled MVEL expression
     */
    private volatile Serializable compiledExpression;

    /**
     * Rule text as it was before the first build, used when the expression is built again
     */
    private String sourceExpression;

    /**
     * A non-null compiledExpression argument is used as is, so the first getCompiledExpression
     * call skips building and compiling; with null, compilation happens lazily on first firing.
     */
    public MVELRule(String expression, String businessEntityDescriptorId, List<Class<?>> ruleFunctionContainerClasses,
                    Serializable compiledExpression) {
        this.expression = expression;
        this.businessEntityDescriptorId = businessEntityDescriptorId;
        this.ruleFunctionContainerClasses = ruleFunctionContainerClasses;
        // Defaults to true, so buildPreContent appends the entity's function container rule unless
        // a subclass turns this off.
        useFunctionContainers = true;
        this.compiledExpression = compiledExpression;
    }

    /**
     * Creates and initializes rule execution context.
     *
     * @param entityWithInfo entity to examine
     * @param context        context which contains other additional information (like locale, which device is the user using, etc..)
     * @return Parameter for {@link org.mvel2.integration.impl.CachingMapVariableResolverFactory}
     */
    protected Pair<Map<String, Object>, Map<String, VariableResolver>> createVariableResolverFactoryParameters(EventBasedEntityWithInfo<?> entityWithInfo, RuleFiringContext context) {
        // Outputs two maps: parameters holds plain values handed to the factory's constructor,
        // resolvers holds VariableResolver objects set on it. Entity-bound variables are added
        // only when the entity is non-null, while page names, systemproperty, queryContext, user,
        // stateful containers and the comment are always added. Later puts overwrite earlier ones,
        // so order decides which definition wins for a shared name.
        BusinessEntityHolder<?> businessEntity = entityWithInfo.getEntity();
        EntityInfo entityInfo = entityWithInfo.getEntityInfo();
        Map<String, Object> parameters = Maps.<String, Object>newHashMap();
        Map<String, VariableResolver> resolvers = Maps.<String, VariableResolver>newHashMap();
        String businessEntityName = null;

        // The user is looked up before the entity check because the user clone and query context
        // below are built whether or not an entity is present.
        UserManager userManager = lookupUserManager();
        User user = userManager.findUserById(context.getUserId());

        if (businessEntity != null) {
            FieldTypeProviderManager fieldTypeProviderManager = lookupFieldTypeProviderManager();
            BusinessEntityManager businessEntityManager = lookupBusinessEntityManager();
            // Resolves the descriptor by the entity's stored descriptor id, with the entity's
            // class passed as the second argument.
            BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityByIdOrClass(businessEntity.getBusinessEntityDescriptorId(), businessEntity.getClass());

            businessEntityName = businessEntityDescriptor.getReferenceName();
            // Each descriptor item becomes a script variable named by its reference name, so a
            // rule can write e.g. amount > 100 for an item called amount; these go in first so
            // that the fixed names put later can override them.
            for (BusinessEntityDescriptorItem item : businessEntityManager.getBusinessEntityItems(businessEntityDescriptor.getId())) {
                String fieldName = item.getReferenceName();
                EntityDescriptorItemValueResolver fieldVariableResolver = FieldVariableResolverFactory.createFieldVariableResolver(businessEntity, item, fieldName, context, businessEntityManager, fieldTypeProviderManager);
                // Items for which the factory returns null get no variable, so referencing them in
                // a rule fails at run time instead of resolving to a value.
                if (fieldVariableResolver != null) {
                    resolvers.put(fieldName, fieldVariableResolver);
                    logger.trace("business entity item variable added: {}", fieldName);
                    RuleLogUtil.addLog(context.getLogContent(), "business entity item variable added: {}", fieldName);
                }
            }

            if (businessEntityDescriptor != null) {
                parameters.put("businessEntityDescriptor", businessEntityDescriptor);
            }

            // Business entity parameters apply only to audited entities that report a parameter
            // class.
            if (businessEntityDescriptor != null && businessEntity instanceof AuditedEntity && ((AuditedEntity) businessEntity).getParameterClass() != null) {
                BusinessEntityParameter businessEntityParameter = businessEntityDescriptor.getBusinessEntityParameter();
                // Loaded lazily and stored on the descriptor, so later firings that get the same
                // descriptor object reuse it instead of querying again.
                if (businessEntityParameter == null) {
                    businessEntityParameter = businessEntityManager.getBusinessEntityParameterWithParent(((AuditedEntity) businessEntity).getParameterClass(), businessEntityDescriptor);
                    businessEntityDescriptor.setBusinessEntityParameter(businessEntityParameter);
                }

                if (businessEntityParameter != null) {
                    parameters.put("businessEntityParameters", businessEntityParameter);
                }
            }
            // Put unconditionally, so it replaces any entity item whose reference name is
            // businessEntityName.
            resolvers.put("businessEntityName", new WebdpSimpleSTValueResolver(businessEntityName, String.class, true));
            logger.trace("string variable added: businessEntityName (value = {})", businessEntityName);
            RuleLogUtil.addLog(context.getLogContent(), "string variable added: businessEntityName (value = {})", businessEntityName);
            // Unlike businessEntityName, these two names are only filled when no item already uses
            // them; an entity item called id therefore shadows the entity's own identifier.
            if (!resolvers.containsKey("businessEntityDescriptorId")) {
                String entityDescriptorId = businessEntity.getBusinessEntityDescriptorId();
                resolvers.put("businessEntityDescriptorId", new WebdpSimpleSTValueResolver(entityDescriptorId, String.class, true));
                logger.trace("string variable added: businessEntityDescriptorId (value = {})", entityDescriptorId);
                RuleLogUtil.addLog(context.getLogContent(), "string variable added: businessEntityDescriptorId (value = {})", entityDescriptorId);
            }
            if (!resolvers.containsKey("id")) {
                resolvers.put("id", new WebdpSimpleSTValueResolver(businessEntity.getId(), String.class, true));
                logger.trace("variable added: id (value = {})", businessEntity.getId());
                RuleLogUtil.addLog(context.getLogContent(), "variable added: id (value = {})", new Object[]{businessEntity.getId()});
            }
            // transitionId and the variables after it are put unconditionally and replace
            // same-named entity items; transitionId may be null when the context has none.
            String transitionId = context.getTransitionId();
            resolvers.put("transitionId", new WebdpSimpleSTValueResolver(transitionId, String.class, true));
            logger.trace("Variable added: {} (value = {})", "transitionId", transitionId);
            RuleLogUtil.addLog(context.getLogContent(), "Variable added: {} (value = {})", "transitionId", transitionId);
            // The main entity is wrapped with its EntityInfo and a true flag, while the event
            // entity below gets a new empty EntityInfo and false; scripts see null for eventEntity
            // when the firing has no event.
            resolvers.put("mainEntity", new WebdpSimpleSTValueResolver(new BusinessEntityWrapper((BusinessEntityHolder) businessEntity, entityInfo, true), BusinessEntityWrapper.class, true));
            logger.trace("Variable added: mainEntity");
            RuleLogUtil.addLog(context.getLogContent(), "Variable added: mainEntity");
            resolvers.put("eventEntity", new WebdpSimpleSTValueResolver(entityWithInfo.getEventEntity() == null ? null : new BusinessEntityWrapper((BusinessEntityHolder) entityWithInfo.getEventEntity(), new EntityInfo(), false), BusinessEntityWrapper.class, true));
            logger.trace("Variable added: eventEntity");
            RuleLogUtil.addLog(context.getLogContent(), "Variable added: eventEntity");
            resolvers.put("desktopView", new WebdpSimpleSTValueResolver(context.isDesktopView(), boolean.class, true));
            logger.trace("Variable added: desktopView");
            RuleLogUtil.addLog(context.getLogContent(), "Variable added: desktopView");
            resolvers.put("deviceType", new WebdpSimpleSTValueResolver(context.getDeviceType().name(), String.class, true));
            logger.trace("Variable added: deviceType");
            RuleLogUtil.addLog(context.getLogContent(), "Variable added: deviceType");
            // Gets the user looked up above in addition to the entity and context.
            resolvers.put("siblings", new SiblingsVariableResolver(businessEntity, context, user));
            logger.trace("Variable added: siblings");
            RuleLogUtil.addLog(context.getLogContent(), "Variable added: siblings");

            // wdpDocument is kept twice on purpose: the raw holder as a plain parameter and a
            // wrapper, keyed by document field name, as the resolver.
            parameters.put("wdpDocument", context.getDocumentListHolder());
            resolvers.put("wdpDocument", new WebdpSimpleSTValueResolver(new DocumentListHolderWrapper(context.getDocumentListHolder()), DocumentListHolderWrapper.class, true));
            logger.trace("variable added: wdpDocument");
            RuleLogUtil.addLog(context.getLogContent(), "variable added: wdpDocument");
            // Each dirty document with a non-empty field name also becomes a variable of its own,
            // e.g. a document whose field name is invoiceFile is readable as invoiceFile. A name
            // already taken is logged and skipped, so for duplicate field names the first document
            // wins.
            if (context.getDocumentListHolder() != null && context.getDocumentListHolder().getDirtyDocuments() != null) {
                for (DocumentEntity documentEntity : context.getDocumentListHolder().getDirtyDocuments()) {
                    if (StringUtils.isNotEmpty(documentEntity.getDocumentFieldName())) {
                        String documentFieldName = documentEntity.getDocumentFieldName();
                        if (resolvers.containsKey(documentFieldName)) {
                            logger.warn("Invalid document field name '" + documentFieldName + "'! The document field name already exists!");
                            continue;
                        }
                        resolvers.put(documentFieldName, new WebdpSimpleSTValueResolver(documentEntity, DocumentEntity.class, true));
                        logger.trace("document entity variable added: {}", documentFieldName);
                        RuleLogUtil.addLog(context.getLogContent(), "document entity variable added: {}", documentFieldName);
                    }
                }
            }
        }
        // The three parent page values are exposed even without an entity and may be null; the
        // component name is exposed as parentPageComponent, not parentPageComponentName.
        String parentPageName = context.getParentPageName();

        resolvers.put("parentPageName", new WebdpSimpleSTValueResolver(parentPageName, String.class, true));
        logger.trace("Variable added: {} (value = {})", "parentPageName", parentPageName);
        RuleLogUtil.addLog(context.getLogContent(), "Variable added: {} (value = {})", "parentPageName", parentPageName);

        String parentPageComponentName = context.getParentPageComponentName();

        resolvers.put("parentPageComponent", new WebdpSimpleSTValueResolver(parentPageComponentName, String.class, true));
        logger.trace("Variable added: {} (value = {})", "parentPageComponent", parentPageComponentName);
        RuleLogUtil.addLog(context.getLogContent(), "Variable added: {} (value = {})", "parentPageComponent", parentPageComponentName);

        String parentPageBusinessEntityName = context.getParentPageBusinessEntityName();

        resolvers.put("parentPageBusinessEntityName", new WebdpSimpleSTValueResolver(parentPageBusinessEntityName, String.class, true));
        logger.trace("Variable added: {} (value = {})", "parentPageBusinessEntityName", parentPageBusinessEntityName);
        RuleLogUtil.addLog(context.getLogContent(), "Variable added: {} (value = {})", "parentPageBusinessEntityName", parentPageBusinessEntityName);
        // Relies on the static initializer having registered a SystemPropertyBuilderFactory for
        // this class; the cast depends on that registration.
        SystemPropertyBuilderFactory systemPropertyBuilderFactory = (SystemPropertyBuilderFactory) PropertyHandlerFactory.getPropertyHandler(SystemPropertyBuilderFactory.class);
        resolvers.put("systemproperty", new WebdpSimpleSTValueResolver(systemPropertyBuilderFactory, SystemPropertyBuilderFactory.class, true));
        logger.trace("variable added: systemproperty");
        RuleLogUtil.addLog(context.getLogContent(), "variable added: systemproperty");

        // A separate User object is built from the looked-up user's fields, and that one instance
        // is given to both queryContext and the user variable.
        User userClone = new User(user.getId(), user.getName(), user.getLoginName(), user.getEmail(),
                user.getActive(), user.getType(), user.getDynamicFieldMap(), user.getLanguageCode());
        userClone.setLastTime(user.getLastTime());
        // The query context carries the user's language code, which the generated displayName,
        // formattedString and univ helpers read as queryContext.languageCode.
        GeneralMvelQuery.MvelQueryContextImpl queryContext = new GeneralMvelQuery.MvelQueryContextImpl(user.getLanguageCode(), userClone);
        queryContext.setAssociationModificationInfo(context.getAssociationModificationInfo());
        resolvers.put("queryContext", new WebdpSimpleSTValueResolver(queryContext, MvelQuery.MvelQueryContext.class, true));
        logger.trace("variable added: queryContext");
        RuleLogUtil.addLog(context.getLogContent(), "variable added: queryContext");

        resolvers.put("user", new WebdpSimpleSTValueResolver(userClone, User.class, true));
        logger.trace("variable added: user");
        RuleLogUtil.addLog(context.getLogContent(), "variable added: user");

        // Custom variables are checked only against the plain parameters map, not against
        // resolvers. For example, a custom wdpDocument is logged and skipped, but a custom user
        // replaces the user resolver, and a custom variable with an entity item's name replaces
        // that item.
        if (context.getCustomVariables() != null) {
            for (Map.Entry<String, Object> entry : context.getCustomVariables().entrySet()) {
                if (parameters.keySet().contains(entry.getKey())) {
                    logger.warn("Invalid custom variable name '" + entry.getKey() + "'! The variable already exists!");
                    continue;
                }
                resolvers.put(entry.getKey(), new WebdpSimpleSTValueResolver(entry.getValue(), Object.class, true));
                logger.trace("custom variable added: " + entry.getKey());
                RuleLogUtil.addLog(context.getLogContent(), "custom variable added: " + entry.getKey());
            }
        }

        // Only container classes marked non-stateless are added here, as per-firing resolvers
        // under the annotation's value; stateless ones are imported at compile time in initMvel
        // instead.
        for (Class<?> clazz : ruleFunctionContainerClasses) {
            if (clazz.isAnnotationPresent(RuleFunctionContainer.class)) {
                RuleFunctionContainer annot = clazz.getAnnotation(RuleFunctionContainer.class);
                // The third resolver argument is true exactly when the annotation's
                // instantiateOnlyWhenUsed is false.
                if (!annot.stateless()) {
                    String name = annot.value();
                    resolvers.put(name, new StatefulRuleFunctionContainerResolver(clazz, context, !annot.instantiateOnlyWhenUsed()));
                    logger.trace("variable added: " + name);
                    RuleLogUtil.addLog(context.getLogContent(), "variable added: " + name);
                }
            }
        }

        // Added last, so it overrides any custom variable or container named wdpCommentField;
        // unlike the other resolvers it is created with false as its last argument.
        String comment = context.getComment();
        parameters.put(COMMENT_VARIABLE_NAME, comment);
        resolvers.put(COMMENT_VARIABLE_NAME, new WebdpSimpleSTValueResolver(comment, String.class, false));
        logger.trace("variable added: {} value = {}", COMMENT_VARIABLE_NAME, comment);
        RuleLogUtil.addLog(context.getLogContent(), "variable added: {} value = {}", COMMENT_VARIABLE_NAME, comment);

        return new Pair<Map<String, Object>, Map<String, VariableResolver>>(parameters, resolvers);

    }

    /**
     * Returns the variable resolver factory.
     *
     * @param entityWithInfo entity to examine
     * @param context        rule firing context information (which contains other additional information like locale, actual device, etc..)
     * @return the initialized variable resolver factory
     */
    protected VariableResolverFactory getVariableResolverFactory(EventBasedEntityWithInfo<?> entityWithInfo, RuleFiringContext context) {
        // Maps are rebuilt on every call, so each firing has its own variables and no resolver
        // state carries over between firings.
        Pair<Map<String, Object>, Map<String, VariableResolver>> parameters = createVariableResolverFactoryParameters(entityWithInfo, context);
        // The plain parameters go into the factory's backing map and the resolvers are installed
        // afterwards, so both sets of names are visible to the script.
        CachingMapVariableResolverFactory factory = new WebdpCachingMapVariableResolverFactory(parameters.getFirst());
        factory.setVariableResolvers(parameters.getSecond());
        return factory;
    }

    protected String getExpression() {
        return expression;
    }

    /**
     * Sets up the MVEL parser context and compiles the expression.
     */
    protected Serializable initMvel(RuleFiringContext firingContext) {
        // Reads the expression field, which getCompiledExpression has already replaced with the
        // fully built script; the firing context is used here only for logging.
        logger.debug("Rule initialization started");
        RuleLogUtil.addLog(firingContext.getLogContent(), "Rule initialization started");
        // A new parser context is made per compilation, so imports from one rule do not leak into
        // another.
        ParserContext context = new ParserContext();

        // Stateless containers are imported under the annotation's value as an alias for the
        // class, so a script can call static-style functions on that name.
        for (Class<?> clazz : ruleFunctionContainerClasses) {
            if (clazz.isAnnotationPresent(RuleFunctionContainer.class) && clazz.getAnnotation(RuleFunctionContainer.class).stateless()) {
                logger.debug("Importing rule functions from class {}", clazz.getName());
                RuleLogUtil.addLog(firingContext.getLogContent(), "Importing rule functions from class {}", clazz.getName());
                context.addImport(clazz.getAnnotation(RuleFunctionContainer.class).value(), clazz);
            }
        }

        // java.math and java.util are imported as packages so scripts can use e.g. BigDecimal or
        // ArrayList without qualification, and WdpDateUtil is reachable as wdpdate.
        context.addPackageImport("java.math");
        context.addPackageImport("java.util");
        context.addImport("wdpdate", WdpDateUtil.class);

        logger.debug("Compiling MVEL expression:\n" + expression);
        RuleLogUtil.addLog(firingContext.getLogContent(), "Compiling MVEL expression:\n" + expression);
        Serializable compiledExpression = null;
        try {
            // Any exception from compilation is logged to the rule log and rethrown as
            // BaseException, so callers see one exception type; compiledExpression in
            // getCompiledExpression then stays null and the next call tries again.
            compiledExpression = MVEL.compileExpression(expression, context);
        } catch (Exception e) {
            RuleLogUtil.addLog(firingContext.getLogContent(), "Error compiling MVEL expression", e);
            throw new BaseException("Compiling mvel expression failed!", e);
        }
        logger.debug("Rule initialization ended successfully");
        RuleLogUtil.addLog(firingContext.getLogContent(), "Rule initialization ended successfully");
        return compiledExpression;
    }

    /**
     * Helper method for concrete rules. Called by firing rules and executed the rule expression.
     *
     * @param businessEntity  Entity which the rule will call
     * @param context Rule firing context, query, user, etc...
     * @return rule result
     */
    protected Object fireMvelRule(BusinessEntityHolder businessEntity, RuleFiringContext context) {
        // The event entity is taken from the context if present, otherwise loaded by event id, and
        // left null when neither is given.
        EventEntity eventEntity;
        if (context.getEventEntity() != null) {
            eventEntity = context.getEventEntity();
        } else {
            eventEntity = context.getEventId() == null ? null : ((EventEntityManager) EJBHelper.getInstance().getEjb(EventEntityManager.class)).findEventEntity(context.getEventId());
        }
        // Variables are assembled before compilation; both are needed before execution, and
        // compilation happens only on the first firing or after the cache is cleared.
        VariableResolverFactory factory = getVariableResolverFactory(new EventBasedEntityWithInfo(businessEntity, context.getEntityInfo(), eventEntity), context);
        return executeExpression(getCompiledExpression(context), factory);
    }

    /**
     * Executes compiledMvel expression against the given variables resolver factory
     *
     * @param compiledExpression compiled mvel expression
     * @param factory            variableresolver factory
     * @return result of the executing
     */
    protected Object executeExpression(Serializable compiledExpression, VariableResolverFactory factory){
        // Hook for subclasses to change how the compiled expression is run against the factory.
        return MVEL.executeExpression(compiledExpression, factory);
    }

    /**
     * Builds the invalid-rule result whose arguments are the exception message and, for compile
     * errors only, the reported line number as text; for other exceptions the line is null.
     */
    private ValidationResult handleValidationException(String ruleContent, RuleFiringContext context, Exception e) {
        String errorLine = null;
        if (e instanceof CompileException) {
            errorLine = new Integer(((CompileException) e).getLineNumber()).toString();
        }

        // If building the message or the log text throws StringIndexOutOfBoundsException, the
        // result is still returned, with an empty message and the same line value.
        try {
            logger.error("Invalid rule:\n" + ruleContent, e);
            RuleLogUtil.addLog(context.getLogContent(), "Invalid rule:\n" + ruleContent, e);
            return new ValidationResult("wdp/invalid_rule", new Object[]{e.getMessage(), errorLine});
        } catch (StringIndexOutOfBoundsException siobException) {
            logger.error("Invalid rule:\n" + ruleContent);
            return new ValidationResult("wdp/invalid_rule", new Object[]{"", errorLine});
        }
    }

    /**
     * Compiles the given text alone, with no helper definitions, function container rule or
     * imports, and without the business entity; returns null when it compiles. Only
     * CompileException and ScriptRuntimeException become a ValidationResult, while other
     * exceptions propagate to the caller.
     */
    @Override
    public ValidationResult validateRule(String ruleContent, BusinessEntityHolder businessEntity, RuleFiringContext context) {
        try {
            logger.debug("validating rule: {}", ruleContent);
            RuleLogUtil.addLog(context.getLogContent(), "validating rule: {}", ruleContent);
            MVEL.compileExpression(ruleContent);
            return null;
        } catch (CompileException e) {
            return handleValidationException(ruleContent, context, e);
        } catch (ScriptRuntimeException e) {
            return handleValidationException(ruleContent, context, e);
        }
    }

    /**
     * Getter for {@link #compiledExpression}. If the field is null the method initializes it with {@link #initMvel(RuleFiringContext)}
     *
     * @param context context which used to build and compile expression
     * @return {@link #compiledExpression}
     */
    public Serializable getCompiledExpression(RuleFiringContext context) {
        // Double-checked locking: the volatile field lets the unsynchronized first check see a
        // fully compiled value, and the second check under the lock stops two threads from
        // compiling the same rule.
        if (compiledExpression == null) {
            synchronized (this) {
                if (compiledExpression == null) {
                    // The raw rule text is saved before the first build; when no rule was built
                    // yet, expression still holds that raw text.
                    if (sourceExpression == null) {
                        sourceExpression = expression;
                    }
                    // Restoring the raw text before building keeps a rebuild from stacking
                    // pre-content. Example: raw a > 1 becomes the helpers, a blank line, then a >
                    // 1; if the cache is later cleared with setCompiledExpression(null), this
                    // restore makes the next build start again from a > 1 instead of the already
                    // prefixed text.
                    expression = sourceExpression;
                    // The built script is written back into expression because initMvel compiles
                    // whatever expression holds.
                    expression = buildExpression();
                    compiledExpression = initMvel(context);
                }
            }
        }
        return compiledExpression;
    }

    /**
     * Builds expression with pre-content
     *
     * @return the full expression
     */
    protected String buildExpression() {
        // A blank line separates the pre-content from the rule text only when the pre-content is
        // non-empty. Example: pre-content P and rule x == 1 give P, a blank line, then x == 1.
        String preContent = buildPreContent();
        return (StringUtils.isEmpty(preContent) ? "" : preContent + "\n\n") + buildMainContent();
    }

    /**
     * Returns the helper function definitions prepended to the expression.
     *
     * @return expression additional content
     */
    protected String buildPreContent() {
        // Each def forwards to a receiver variable, adding mainEntity.this and queryContext, and
        // sometimes user.id, wdpDocument or businessEntityDescriptorId, so rule authors can write
        // count(propertyId, condition). Receivers such as query, queryRelatedEntity, wdp,
        // documentRules and notification are not added by this class and must resolve by name when
        // the script runs.
        String preContent =
                "def select(propertyId, condition) { queryRelatedEntity.select(propertyId, condition, mainEntity.this, queryContext) }\n" +
                        "def count(propertyId, condition) { queryRelatedEntity.count(propertyId, condition, mainEntity.this, queryContext) }\n" +
                        "def exists(propertyId, condition) { queryRelatedEntity.exists(propertyId, condition, mainEntity.this, queryContext) }\n" +
                        "def sum(propertyId, sumPropertyId, condition) { queryRelatedEntity.sum(propertyId, sumPropertyId, condition, mainEntity.this, queryContext) }\n" +
                        "def avarage(propertyId, avgPropertyId, condition) { queryRelatedEntity.avarage(propertyId, avgPropertyId, condition, mainEntity.this, queryContext) }\n" +
                        "def min(propertyId, minPropertyId, condition) { queryRelatedEntity.min(propertyId, minPropertyId, condition, mainEntity.this, queryContext) }\n" +
                        "def max(propertyId, maxPropertyId, condition) { queryRelatedEntity.max(propertyId, maxPropertyId, condition, mainEntity.this, queryContext) }\n" +
                        "def selectRecords(condition) { query.selectRecords(condition, mainEntity.this, queryContext) }\n" +
                        "def countRecords(condition) { query.countRecords(condition, mainEntity.this, queryContext) }\n" +
                        "def existsRecords(condition) { query.existsRecords(condition, mainEntity.this, queryContext) }\n" +
                        "def sumRecords(sumPropertyId, condition) { query.sumRecords(sumPropertyId, condition, mainEntity.this, queryContext) }\n" +
                        "def avarageRecords(avgPropertyId, condition) { query.avarageRecords(avgPropertyId, condition, mainEntity.this, queryContext) }\n" +
                        "def minRecords(minPropertyId, condition) { query.minRecords(minPropertyId, condition, mainEntity.this, queryContext) }\n" +
                        "def maxRecords(maxPropertyId, condition) { query.maxRecords(maxPropertyId, condition, mainEntity.this, queryContext) }\n" +
                        "def displayName(propertyId, propertyValue) { wdp.displayName(propertyId, propertyValue, queryContext.languageCode, mainEntity.this) }\n" +
                        "def formattedString(propertyId, propertyValue) { wdp.formattedString(propertyId, propertyValue, queryContext.languageCode, businessEntityDescriptorId) }\n" +
                        "def getDocItems(condition) { documentRules.getDocItems(condition, mainEntity.this, queryContext, wdpDocument.getDocumentListHolder()) }\n" +
                        "def getDocItemsByPartner(condition) { documentRules.getDocItemsByPartner(condition, mainEntity.this, queryContext, wdpDocument.getDocumentListHolder()) }\n" +
                        "def univ(univId) { wdp.univ(univId, queryContext.languageCode) }\n" +
                        "def existsEvent(entity, eventFilter) { wdp.existsEvent(entity, eventFilter) }\n" +
                        "def selectItems(propertyId, condition) { query.selectItems(propertyId, condition, mainEntity.this, queryContext) }\n" +
                        "def addItems(propertyId, items) { query.addItems(propertyId, items, mainEntity.this, queryContext) }\n"+
                        "def removeItems(propertyId, items) { query.removeItems(propertyId, items, mainEntity.this, queryContext) }\n"+
                        "def sendNotification(notificationEventId) { notification.sendNotification(mainEntity.this, notificationEventId, user.id) }\n"+
                        "def publishNotification(notificationEntity) { notification.publishNotification(notificationEntity, user.id) }\n"+
                        "def subscribeToEntityByLoginName(loginName) { notification.subscribeToEntityByLoginName(loginName, mainEntity.this) }\n"+
                        "def subscribeToEntity(user) { notification.subscribeToEntity(user, mainEntity.this) }\n"+
                        "def getCodeElementData(propertyId) { wdp.getCodeElementData(propertyId, mainEntity.this) }";
        // Needs a descriptor id; only the first FUNCTION_CONTAINER rule returned is used, and it
        // is appended only when its content is non-empty, surrounded by newlines.
        if (businessEntityDescriptorId != null && useFunctionContainers) {
            RuleDataManager ruleDataManager = (RuleDataManager) EJBHelper.getInstance().getEjb(RuleDataManager.class);
            List<RuleEntity> functionContainerRule = ruleDataManager.getRulesForBusinessEntityWithType(businessEntityDescriptorId, EnumSet.of(RuleType.FUNCTION_CONTAINER));
            if (!functionContainerRule.isEmpty() && !StringUtils.isEmpty(functionContainerRule.get(0).getRuleContent())) {
                preContent += "\n" + functionContainerRule.get(0).getRuleContent() + "\n";
            }
        }
        return preContent;
    }

    /**
     * Will return the rule expression that will be sent to mvel to execute
     *
     * @return expression which will be sent to mvel engine to execute.
     */
    protected String buildMainContent() {
        // Returns the expression field; in getCompiledExpression this is the restored raw rule
        // text, which subclasses can replace by overriding.
        return expression;
    }

    /**
     * Helper method to lookup business entity manager
     *
     * @return businessEntityManager instance
     */
    public BusinessEntityManager lookupBusinessEntityManager() {
        // Each lookup helper asks EJBHelper afresh on every call; nothing is cached in the rule.
        return (BusinessEntityManager) EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
    }

    /**
     * Helper method to lookup CrudManager
     *
     * @return CrudManager instance
     */
    public CrudManager lookupCrudManager() {
        return (CrudManager) EJBHelper.getInstance().getEjb(CrudManager.class);
    }

    /**
     * Helper method to lookup UserManager
     *
     * @return UserManager instance
     */
    public UserManager lookupUserManager() {
        return (UserManager) EJBHelper.getInstance().getEjb(UserManager.class);
    }

    /**
     * Helper method to lookup FieldTypeProviderManager
     *
     * @return FieldTypeProviderManager instance
     */
    public FieldTypeProviderManager lookupFieldTypeProviderManager() {
        return (FieldTypeProviderManager) EJBHelper.getInstance().getEjb(FieldTypeProviderManager.class);
    }

    /**
     * Exposes the container classes passed to the constructor, the same list used for imports and
     * stateful resolvers.
     */
    protected List<Class<?>> getRuleFunctionContainerClasses() {
        return ruleFunctionContainerClasses;
    }

    /**
     * Exposed to scripts as wdpDocument; keeps the original holder, for helpers such as
     * getDocItems, plus a lookup of dirty documents by field name.
     */
    public static class DocumentListHolderWrapper {
        private DocumentListHolder documentListHolder;
        /**
         * Keyed by document field name; only dirty documents with a non-empty field name are
         * present.
         */
        private Map<String, DocumentEntity> documents = Maps.newHashMap();

        public DocumentListHolderWrapper(DocumentListHolder documentListHolder) {
            this.documentListHolder = documentListHolder;
            // A null holder or null dirty-document list leaves the map empty, so getDocument
            // returns null and exist returns false for every name.
            if (documentListHolder != null && documentListHolder.getDirtyDocuments() != null) {
                for (DocumentEntity documentEntity : documentListHolder.getDirtyDocuments()) {
                    if (StringUtils.isNotEmpty(documentEntity.getDocumentFieldName())) {
                        // For duplicate field names a later document replaces an earlier one here.
                        documents.put(documentEntity.getDocumentFieldName(), documentEntity);
                    }
                }
            }
        }

        /**
         * Returns null both for unknown names and when no dirty documents were given.
         */
        public DocumentEntity getDocument(String fieldName) {
            return documents.get(fieldName);
        }

        /**
         * Checks only the dirty documents collected in the constructor, not every document in the
         * holder.
         */
        public boolean exist(String fieldName) {
            return documents.containsKey(fieldName);
        }

        public DocumentListHolder getDocumentListHolder() {
            return documentListHolder;
        }
    }

    /**
     * Returns the cached value without compiling, so it is null until a firing has compiled the
     * rule or a value was set.
     */
    public Serializable getCompiledExpression() {
        return compiledExpression;
    }

    /**
     * Setting null makes the next getCompiledExpression(context) rebuild from the saved raw text
     * and compile again.
     */
    public void setCompiledExpression(Serializable compiledExpression) {
        this.compiledExpression = compiledExpression;
    }
}
