/*
 * Fires business rules against entities. A reference name or id is resolved through
 * RuleDataManager, and the result decides the rule kind: a stored RuleEntity becomes an MVEL rule
 * object chosen by rule type and kept in a shared cache, while a miss falls back to static rules
 * from StaticRuleScanner. Every firing path ends in callFireRule, which may reload and merge the
 * entity, writes start, finish or failure lines to the rule log, and wraps failures. init must run
 * first: it scans and sorts the rule function container classes once for all instances and obtains
 * the compiled-rule cache. The same sorted container list also drives the listing of MVEL function
 * names and signatures.
 */
package hu.pridatra.webdp.ejb.ruleexecutor;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.cache.AbstractCacheLoader;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheLoader;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.entityFilter.EntityFilterDataManager;
import hu.pridatra.webdp.api.entityFilter.FilterExpressionOwner;
import hu.pridatra.webdp.api.evententity.EventEntityManager;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.rule.RuleLogUtils;
import hu.pridatra.webdp.api.ruledata.FileBasedRuleManager;
import hu.pridatra.webdp.api.ruledata.RuleDataManager;
import hu.pridatra.webdp.api.ruleexecutor.MvelCalculationResult;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutorRemote;
import hu.pridatra.webdp.api.ruleexecutor.VariableResolverFactoryAware;
import hu.pridatra.webdp.api.ruleexecutor.WebdpRuleDescriptor;
import hu.pridatra.webdp.api.rulelog.RuleLogManager;
import hu.pridatra.webdp.ejb.authorization.filter.expression.visitor.MvelExpressionVisitor;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.ejb.rule.BusinessEntityRuleManager;
import hu.pridatra.webdp.ejb.rule.functions.MathUtil;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.DroolsDecisionRule;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.DroolsRule;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.MVELAuthorizationRule;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.MVELCalculationRule;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.MVELDecisionRule;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.MVELGenericRule;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.MVELLogicalRule;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.MVELRule;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.MVELRuleUtil;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.MVELUIRule;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.MVELValidationRule;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.MVELWSRequestHandlerRule;
import hu.pridatra.webdp.ejb.statemachine.MergeHelper;
import hu.pridatra.webdp.model.annotation.ModuleUtils;
import hu.pridatra.webdp.model.annotation.Param;
import hu.pridatra.webdp.model.annotation.RuleFunctionContainer;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityHolderReference;
import hu.pridatra.webdp.model.common.RuleType;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.RuleEntityType;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.rule.WebdpRule.RuleFiringContext;
import hu.pridatra.webdp.model.rule.exception.RuleExecutionException;
import hu.pridatra.webdp.model.rule.exception.RuleNotRunnableException;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.statemachine.EntityWithInfo;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.ScannerUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;

import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(RuleExecutor.class)
@Remote(RuleExecutorRemote.class)
public class RuleExecutorBean extends AbstractManager implements RuleExecutor {
    /**
     * Only used for debug, info and error output. Per-rule progress goes to RuleLogManager
     * instead.
     */
    private static final Logger logger = LoggerFactory.getLogger(RuleExecutorBean.class);

    @EJB
    private BusinessEntityRuleManager ruleManager;
    @EJB
    private BusinessEntityManager businessEntityManager;
    @EJB
    private RuleDataManager ruleDataManager;
    @EJB
    private FileBasedRuleManager fileBasedRuleManager;
    @EJB
    private EntityFilterDataManager entityFilterManager;
    @EJB
    private WebdpCacheManager cacheManager;
    @EJB
    private CrudManager crudManager;
    @EJB
    private FieldTypeProviderManager fieldTypeProviderManager;
    @EJB
    private RuleLogManager ruleLogManager;

    @Inject MergeHelper mergeHelper;

    /**
     * Static rule instances keyed by rule name alone, so a later scan of another descriptor
     * replaces a same-named entry. These maps are instance fields, so each pooled bean instance
     * fills its own copy.
     */
    private final Map<String, WebdpRule<?>> ruleCache = Maps.newHashMap();
    /**
     * Records which rule names have already triggered a static-rule scan, so each name scans at
     * most once per instance, even when the scan did not find it.
     */
    private final Map<String, Boolean> ruleCacheHistory = Maps.newHashMap();

    /**
     * Shared by every instance and filled by the first init that sees null. It is assigned only
     * after it is fully built and sorted, so readers never see a partly filled list.
     */
    private static volatile List<Class<?>> ruleFunctionContainerClasses;

    /**
     * Maps RuleEntity to its compiled rule object. getMVELRule fills it lazily and loadCaches
     * fills it eagerly; removeFromCompiledCache and clearCompiledCache drop entries.
     */
    private WebdpCache<RuleEntity, WebdpRule<?>> ruleEntityCache;

    /**
     * Orders containers by precedence and then by annotation value. Classes in the
     * hu.pridatra.webdp package rank 1, MathUtil ranks 2 and all others rank 3.
     */
    private class RuleFunctionContainerComparator implements Comparator<Class<?>> {

        private boolean isWebdpRule(Class<?> clazz){
            return clazz.getPackage().getName().startsWith("hu.pridatra.webdp.");
        }

        private boolean isMathFunction(Class<?> clazz){
            return clazz.equals(MathUtil.class);
        }

        private Integer calcPrecedence(Class<?> clazz){
            // MathUtil lives under hu.pridatra.webdp, so testing it before the package check is
            // what gives it 2 instead of 1.
            if (isMathFunction(clazz)){
                return 2;
            }
            if (isWebdpRule(clazz)){
              return 1;
            }
            return 3;
        }

        private String getRuleContainerName(Class<?> clazz){
            // Safe to dereference because every compared class came from the scan for this
            // annotation.
            return clazz.getAnnotation(RuleFunctionContainer.class).value();
        }

        @Override
        public int compare(Class<?> o1, Class<?> o2) {
            Integer o1Precedence = calcPrecedence(o1);
            Integer o2Precedence = calcPrecedence(o2);

            int result = o1Precedence.compareTo(o2Precedence);
            if (result == 0){
                // Tie-break for equal precedence, e.g. two outside containers valued "a" and "b"
                // both rank 3, so "a" sorts first.
                return getRuleContainerName(o1).compareTo(getRuleContainerName(o2));
            }
            return result;
        }
    }


    @PostConstruct
    public void init() {
        if (ruleFunctionContainerClasses == null){
            List<Class<?>> containerClasses = Lists.newArrayList();
            // Classes are found through this bean's class loader, so only containers visible to it
            // are offered to MVEL rules.
            for(Class<?> clazz : ScannerUtils.getClassesWithAnnotation(RuleFunctionContainer.class, this.getClass().getClassLoader())){
                containerClasses.add(clazz);
            }
            Collections.sort(containerClasses, new RuleFunctionContainerComparator());
            ruleFunctionContainerClasses = containerClasses;
        }
        // Runs on every instance, unlike the scan above, so each instance gets its own handle to
        // the named cache.
        ruleEntityCache = cacheManager.getCache("RuleExecutor rule entity cache");
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Serializable> T fireRule(String ruleReferenceName, BusinessEntityHolder businessEntity, RuleFiringContext context) {
        // A stored RuleEntity for this entity and reference name means a dynamic rule. Null falls
        // back to static rules looked up by the same name.
        RuleEntity dynamicRule = ruleDataManager.getRuleEntity(businessEntity, ruleReferenceName);

        EntityManager entityManager = getEntityManager();

        FlushModeType flushMode = entityManager.getFlushMode();
        // COMMIT mode keeps queries run by the rule from flushing pending changes first. The
        // finally block restores the caller's mode even when firing throws.
        entityManager.setFlushMode(FlushModeType.COMMIT);
        try {
            T result;
            if (dynamicRule == null) {
                result = this.fireStaticRule(ruleReferenceName, businessEntity, context);
            } else {
                result = this.fireDynamicRule(dynamicRule, businessEntity, null, context);
            }

            // Detaches every managed entity after firing when the context asks.
            // fireEditComponentCalculationRule switches this off for its chained calls.
            if (context.clearEntityManager()){
                entityManager.clear();
            }

            return result;
        } finally {
            entityManager.setFlushMode(flushMode);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Serializable> T fireRuleByRuleId(String ruleId, BusinessEntityHolder businessEntity, RuleFiringContext context) {
        // Unlike fireRule, this path leaves flush mode alone and never clears. An id with no
        // stored rule is tried as a static rule name.
        RuleEntity dynamicRule = ruleDataManager.findById(ruleId);

        T result;
        if (dynamicRule == null) {
            result = this.fireStaticRule(ruleId, businessEntity, context);
        } else {
            result = this.fireDynamicRule(dynamicRule, businessEntity, null, context);
        }

        return result;
    }


    @SuppressWarnings("unchecked")
    public <T extends Serializable> T fireStaticRule(String  ruleName, BusinessEntityHolder businessEntity, RuleFiringContext context) {
        // First request for a name scans all static rules of the entity's descriptor. E.g. asking
        // for "calc" on a descriptor with rules calc and check stores both and marks only "calc";
        // a later "check" request scans again before marking.
        if (ruleCacheHistory.get(ruleName) == null) {
            BusinessEntityDescriptor bEntity = this.businessEntityManager.getBusinessEntity(businessEntity);

            Collection<WebdpRuleDescriptor> descriptors = StaticRuleScanner.getInstance().getStaticRulesForBusinessEntity(bEntity);
            for (WebdpRuleDescriptor descriptor : descriptors) {
                ruleCache.put(descriptor.getName(), descriptor.getRuleInstance());
            }
            ruleCacheHistory.put(ruleName, true);
        }
        if (!ruleCache.containsKey(ruleName)){
            // Reached when the scan ran but yielded no rule with this name. The history mark stays
            // set, so later calls fail here without rescanning.
            throw new BaseException(String.format("Missing static rule! Rule name: %s, Entity descriptor id: %s, Entity id: %s", ruleName, businessEntity.getBusinessEntityDescriptorId(), businessEntity.getId()));
        }
        WebdpRule<T> rule = (WebdpRule<T>)ruleCache.get(ruleName);

        T result = callFireRule(rule, ruleName, businessEntity, context);
        return result;

    }

    private <T extends Serializable> T callFireRule(WebdpRule<T> rule, Object ruleId, BusinessEntityHolder businessEntity, RuleFiringContext context) {

        try {
            logger.debug("Firing rule '{}'", ruleId.toString());
            // Exposes the rule id to the rule code as a custom variable named "ruleId".
            context.addCustomVariable("ruleId", ruleId.toString());
            // re-fetch and merge detached or referenced entities before firing
            boolean isReference = businessEntity instanceof BusinessEntityHolderReference;
            // Reads as (reference with id) OR (copying enabled AND has id AND not managed by the
            // CRUD entity manager AND not a custom entity type). References are always reloaded
            // and merged; a null id skips all of this.
            if (isReference && businessEntity.getId() != null || !context.isEntityCopyDisabled() && businessEntity.getId() != null && !crudManager.getEntityManager().contains(businessEntity) && !isCustomEntity(businessEntity)) {

                EntityInfo entityInfo = context.getEntityInfo();
                // Without the fetch flag a non-reference entity is not reloaded; the passed object
                // itself goes to the merge below.
                if (context.isFetchEntityBeforeRule() || isReference) {
                    // With no event in play the entity is simply reloaded by descriptor id and id.
                    if (context.getEventEntity() == null && context.getEventId() == null) {
                        businessEntity = businessEntityManager.getEntityByDescriptorAndId(businessEntity.getBusinessEntityDescriptorId(), businessEntity.getId().toString());
                    }else{

                        // Looked up through EJBHelper, not injected, so the event manager is only
                        // resolved on this path.
                        EventEntityManager eventEntityManager = (EventEntityManager) EJBHelper.getInstance().getEjb(EventEntityManager.class);
                        EventEntity eventEntity = context.getEventEntity();
                        // An event given only by id is loaded. A given event that already has an
                        // id is merged without creating new composite entities.
                        if (eventEntity == null){
                            eventEntity = eventEntityManager.findEventEntity(context.getEventId());
                        }else if (eventEntity.getId()!=null){
                            eventEntity = (EventEntity)mergeHelper.mergeWithoutNewCompositeEntities((BusinessEntityHolder)eventEntity, null).getFirst();
                        }
                        // If the entity is the event's main entity, the event's associated entity
                        // and its info replace it. The caller's custom parameters and
                        // disabled-copy entries are carried into the new info first so they are
                        // not lost.
                        if (Objects.equal(businessEntity.getId().toString(), eventEntity.getMainEntityId()) && Objects.equal(businessEntity.getBusinessEntityDescriptorId(),eventEntity.getMainEntityDescrId())){
                            EntityWithInfo<?> res = eventEntityManager.findAssociatedEntity(eventEntity);
                            businessEntity = res.getEntity();
                            if (entityInfo != null) {
                                res.getEntityInfo().getCustomParameters().putAll(entityInfo.getCustomParameters());
                                res.getEntityInfo().getDisableParameterCopy().addAll(entityInfo.getDisableParameterCopy());
                            }
                            entityInfo = res.getEntityInfo();
                        }else{
                            businessEntity = businessEntityManager.getEntityByDescriptorAndId(businessEntity.getBusinessEntityDescriptorId(), businessEntity.getId().toString());
                        }
                    }
                }




                // Merged result replaces both the entity and the context's entity info. A pending
                // transition instance is updated too so it refers to the same merged objects.
                EntityWithInfo mergedContent = mergeHelper.mergeEntity(businessEntity, entityInfo, context.getTransitionId(), context.getEventId(), context.getAssociationModificationInfo(), true, false);
                businessEntity = mergedContent.getEntity();
                context.setEntityInfo(mergedContent.getEntityInfo());
                if (context.getTransitionInstance()!= null){
                    context.getTransitionInstance().setEntity(businessEntity);
                    context.getTransitionInstance().setEntityInfo(mergedContent.getEntityInfo());
                }
            }

            ruleLogManager.log(" " +
                    RuleLogUtils.getRuleHtmlRef("wdp/RuleEntity", ruleId.toString(), context.getAppUrl()) + " firing started on entity " +
                    (businessEntity == null ? "null" : businessEntity.getBusinessEntityDescriptorId()) + " with id " + (businessEntity == null ? "null" : businessEntity.getId()));

            // The rule sees the possibly reloaded and merged entity, not necessarily the object
            // the caller passed.
            T result = rule.fire(businessEntity, context);
            ruleLogManager.log("Rule "
                    + RuleLogUtils.getRuleHtmlRef("wdp/RuleEntity", ruleId.toString(), context.getAppUrl())
                    + " firing finished on entity "
                    + (businessEntity == null ? "null" : businessEntity.getBusinessEntityDescriptorId())
                    + " with id "
                    + (businessEntity == null ? "null" : businessEntity.getId())
                    );
            return result;
        } catch (Exception e) {
            // Entity details are added to the message only when present; the descriptor and id
            // shown are those of the entity after any reload.
            StringBuilder businessEntityInfo = new StringBuilder();
            if (businessEntity!=null) {
                businessEntityInfo.append("business entity descriptor id: " + businessEntity.getBusinessEntityDescriptorId() + " entity id: " + businessEntity.getId());
            }
            // Failure is written through logInNewTransaction rather than log, then the original
            // exception is wrapped with rule id, log content and executor class.
            ruleLogManager.logInNewTransaction("Rule " + RuleLogUtils.getRuleHtmlRef("wdp/RuleEntity", ruleId.toString(), context.getAppUrl()) + " firing failed on entity " +
                    (businessEntity == null? "null":businessEntity.getBusinessEntityDescriptorId()) + " with id " + (businessEntity == null? "null": businessEntity.getId()));
            throw new RuleExecutionException(ruleId.toString(), context.getLogContent(), "Exception during rule execution (rule id: " + ruleId + " , executor class: " + rule.getClass().getName() + ")! " + businessEntityInfo, e);
        }
        finally{
            // Buffered rule log lines are flushed after both success and failure.
            ruleLogManager.flushRuleLogs();
        }
    }


    @Override
    public <T extends Serializable> T fireDynamicRule(RuleEntity ruleEntity, BusinessEntityHolder businessEntity, String businessMethodKey, RuleFiringContext context) {
        // The rule is compiled and cached before the runnable check, so a non-runnable rule still
        // ends up in the cache. A null runnable flag counts as runnable; only FALSE throws.
        WebdpRule<T> rule = getMVELRule(ruleEntity);

        if(Boolean.FALSE.equals(ruleEntity.getRunnable())) {
            throw new RuleNotRunnableException(ruleEntity.generateId());
        }

        return callFireRule(rule, ruleEntity.getId(), businessEntity, context);
    }

    @Override
    public Boolean fireAuthorizationRule(RuleEntity ruleEntity, BusinessEntityHolder businessEntity, Map<String, Object> authorizationParams, RuleFiringContext context) {
        // Built fresh on each call instead of from the cache because authorization parameters are
        // set on the instance itself. The cast requires an AUTHORIZATION rule entity.
        WebdpRule<Boolean> rule = createMVELRule(ruleEntity);
        ((MVELAuthorizationRule)rule).setAuthorizationParameters(authorizationParams);

        if(Boolean.FALSE.equals(ruleEntity.getRunnable())) {
            throw new RuleNotRunnableException(ruleEntity.generateId());
        }

        return callFireRule(rule, ruleEntity.getId(), businessEntity, context);
    }

    @Override
    public boolean fireFilterRule(BusinessEntityHolder businessEntity, List<FilterExpressionOwner> filters, RuleFiringContext context) {
        // With no filters, or when they produce no expression or an empty MVEL string, the entity
        // passes and the result is true.
        if (filters == null || filters.isEmpty()){
            return true;
        }
        Pair<Expression, Map<String, Object>> expr = entityFilterManager.createFilterExpressionsFromMultipleOwners(filters, context.getUserId());
        if (expr == null || expr.getFirst() == null){
            return true;
        }

        MvelExpressionVisitor mvelExpressionVisitor = new MvelExpressionVisitor();
        expr.getFirst().accept(mvelExpressionVisitor);

        String mvelExpression = mvelExpressionVisitor.getMvelExpression();

        if (StringUtils.isEmpty(mvelExpression)){
            return true;
        }

        if (expr.getSecond() != null){
            // Filter parameters become custom variables so the generated expression can refer to
            // them by name.
            context.getCustomVariables().putAll(expr.getSecond());
        }

        // Compiled each time as a LOGICAL rule and never cached. The expression text itself serves
        // as the rule id in logs and errors.
        WebdpRule<Boolean> rule = createMVELRule(mvelExpression, businessEntity.getBusinessEntityDescriptorId(), RuleType.LOGICAL, null);

        FlushModeType flushMode = getEntityManager().getFlushMode();
        try {
            getEntityManager().setFlushMode(FlushModeType.COMMIT);
            // A null rule result counts as false.
            boolean result = Boolean.TRUE.equals(callFireRule(rule, mvelExpression, businessEntity, context));
            if (context.clearEntityManager()){
                getEntityManager().clear();
            }

            return result;
        } finally {
            getEntityManager().setFlushMode(flushMode);
        }
    }


    private <T extends Serializable> WebdpRule<T> getMVELRule(RuleEntity ruleEntity) {

        // Hits depend on RuleEntity as the cache key. A miss compiles and stores the rule for
        // later calls.
        WebdpRule<T> webdpRule = (WebdpRule<T>) ruleEntityCache.get(ruleEntity);
        if(webdpRule == null) {
            webdpRule = createMVELRule(ruleEntity);
            ruleEntityCache.put(ruleEntity, webdpRule);
        }
        return webdpRule;
    }


    private MVELRule createMVELRule(RuleEntity ruleEntity){
        String ruleContent = ruleEntity.getRuleContent();
        // A file-based rule with no stored content and content storage switched off is regenerated
        // from its spreadsheet on every compile.
        if (RuleEntityType.FileBasedRule.equals(ruleEntity.getStructureType()) && StringUtils.isEmpty(ruleContent) && !ruleEntity.getStoreFileBasedRuleContent()){
            ruleContent = fileBasedRuleManager.generateRuleFromXls(ruleEntity);
        }
        return createMVELRule(ruleContent, ruleEntity.getParentBusinessEntity().getId(), ruleEntity.getType(), ruleEntity.getCompiledRule());
    }

    @Override
    public Serializable getCompiledRule(RuleEntity ruleEntity) {
        // Empty stored content gives null, including file-based rules whose content is generated
        // only when compiling.
        if (!StringUtils.isEmpty(ruleEntity.getRuleContent())) {
            try {
                MVELRule mvelRule = createMVELRule(ruleEntity);
                // Clearing any deserialized expression forces a fresh compile from the content,
                // run under a system-user context.
                mvelRule.setCompiledExpression(null);
                final Serializable compiledExpression = (Serializable) mvelRule.getCompiledExpression(new RuleFiringContextImpl(User.SYSTEM_USER));
                return compiledExpression;
            } catch (Exception e) {
                // Compile errors are logged and turned into a null result instead of propagating.
                logger.error("Couldn't compile rule " + ruleEntity.generateId(), e);
                return null;
            }
        } else {
            return null;
        }
    }

    private MVELRule createMVELRule(String expression, String businessEntityDescriptorId, RuleType ruleType, byte[] compiledRule){
        Serializable compiledExpression = null;
        // Stored compiled bytes are used only when the feature is enabled. Otherwise the rule
        // compiles lazily from the expression.
        if (ruleDataManager.isStoreCompiledRulesEnabled() && compiledRule != null) {
            compiledExpression = (Serializable) SerializationUtils.deserialize(compiledRule);
        }
        // Business identifier, state selector and page selector share the decision rule class. A
        // type not listed here yields null.
        switch (ruleType) {
            case BUSINESS_IDENTIFIER:
            case STATE_SELECTOR:
            case PAGE_SELECTOR:
                return new MVELDecisionRule(expression, businessEntityDescriptorId, ruleFunctionContainerClasses,compiledExpression);
            case CALCULATION:
                return new MVELCalculationRule(expression, businessEntityDescriptorId, ruleFunctionContainerClasses,compiledExpression);
            case VALIDATION:
                return new MVELValidationRule(expression, businessEntityDescriptorId, ruleFunctionContainerClasses,compiledExpression);
            case LOGICAL:
                return new MVELLogicalRule(expression, businessEntityDescriptorId, ruleFunctionContainerClasses,compiledExpression);
            case AUTHORIZATION:
                return new MVELAuthorizationRule(expression, businessEntityDescriptorId, ruleFunctionContainerClasses,compiledExpression);
            case UI:
                return new MVELUIRule(expression, businessEntityDescriptorId, ruleFunctionContainerClasses,compiledExpression);
            case GENERIC_RULE:
                return new MVELGenericRule(expression, businessEntityDescriptorId, ruleFunctionContainerClasses,compiledExpression);
            case WSHANDLER:
                return new MVELWSRequestHandlerRule(expression, businessEntityDescriptorId, ruleFunctionContainerClasses,compiledExpression);
        }
        return null;
    }

    private class MethodNameComparator implements Comparator<Method>{

        @Override
        public int compare(Method o1, Method o2) {
            return o1.getName().compareTo(o2.getName());
        }
    }

    /**
     * Walks containers in precedence order and methods sorted by name. The two returned lists are
     * parallel: index i of names matches index i of signatures.
     */
    public Pair<List<String>, List<String>> getMVELFunctionsAndSignatures(){

        List<String> names = Lists.newArrayList();
        List<String> signatures = Lists.newArrayList();

        for (Class<?> clazz : ruleFunctionContainerClasses){

            RuleFunctionContainer ruleFunctionContainer = clazz.getAnnotation(RuleFunctionContainer.class);
            String functionPrefix = ruleFunctionContainer.value();

            // Containers implementing VariableResolverFactoryAware expose
            // setVariableResolverFactory. That setter is skipped below so it is not offered as a
            // rule function.
            boolean dontHaveResolverFactory = !VariableResolverFactoryAware.class.isAssignableFrom(clazz);

            // Only methods declared on the container itself are listed; inherited ones are not.
            List<Method> methods = Arrays.asList(clazz.getDeclaredMethods());

            Collections.sort(methods, new MethodNameComparator());

            for (Method method : methods) {
                // A stateless container contributes only static methods; instance methods are
                // skipped.
                if (ruleFunctionContainer.stateless() && !Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                if (!Modifier.isPublic(method.getModifiers())) {
                    continue;
                }
                if (!dontHaveResolverFactory && "setVariableResolverFactory".equals(method.getName())) {
                    continue;
                }
                // Functions are addressed as prefix.method, e.g. prefix "math" and method round
                // give "math.round".
                String functionName = functionPrefix + "." + method.getName();
                names.add(functionName);
                signatures.add(createSignatureOf(method));
            }

        }
        return new Pair<List<String>, List<String>>(names, signatures);
    }

    @Override
    public List<Class<?>> getRuleFunctionContainerClasses() {
        // Read-only view of the shared sorted list.
        return Collections.unmodifiableList(ruleFunctionContainerClasses);
    }

    private String createSignatureOf(Method method){
        String signature = method.getReturnType().getSimpleName() + " " + method.getName() + "(";
        Class<?>[] paramTypes = method.getParameterTypes();
        Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        for (int i = 0; i< paramTypes.length; i++){
            String parameterName = getParameterName(parameterAnnotations[i]);
            signature += paramTypes[i].getSimpleName();
            if (parameterName != null){
                signature += " " + parameterName;
            }
            // A separator is appended after every parameter except the last.
            signature += i == paramTypes.length - 1 ? "" : ", ";
        }
        signature += ")";
        return signature;
    }

    private String getParameterName(Annotation[] parmAnnotations){
        if (parmAnnotations != null){
            for (Annotation parmAnnotation : parmAnnotations) {
                if (parmAnnotation instanceof Param) {
                    return ((Param) parmAnnotation).value();
                }
            }
        }
        return null;
    }

    private DroolsRule getDroolsRule(String ruleName, RuleType ruleType, BusinessEntityHolder entity) {
        // Only PAGE_SELECTOR maps to a Drools rule; every other type returns null.
        switch (ruleType) {
            case PAGE_SELECTOR:
                return new DroolsDecisionRule(ruleName, ruleManager);
        }
        return null;
    }

    /**
     * Not implemented for Drools rules
     */
    @Override
    public ValidationResult validateDynamicRule(RuleEntity ruleEntity, RuleFiringContext context) {
        // Validation runs against a blank instance of the parent descriptor's Java class, not a
        // real entity.
        BusinessEntityHolder<?> entity = (BusinessEntityHolder<?>) BeanUtils.instantiate(ModuleUtils.getBusinessEntityJavaClass(ruleEntity.getParentBusinessEntity()));

        // Built directly, bypassing the cache, so validating never stores a compiled rule. A null
        // rule type mapping yields a null result.
        WebdpRule<?> rule = createMVELRule(ruleEntity.getRuleContent(), ruleEntity.getParentBusinessEntity().getId(), ruleEntity.getType(), ruleEntity.getCompiledRule());

        return rule == null ? null : rule.validateRule(ruleEntity.getRuleContent(), entity, context);
    }

    public Collection<WebdpRuleDescriptor> getStaticRulesForBusinessEntity(BusinessEntityDescriptor businessEntityDescriptor) {
        // Same scanner singleton that fireStaticRule uses to fill its name-keyed map.
        return StaticRuleScanner.getInstance().getStaticRulesForBusinessEntity(businessEntityDescriptor);
    }

    public WebdpRuleDescriptor getStaticRuleByBusinessEntityAndName(BusinessEntityDescriptor businessEntityDescriptor, String ruleName) {
        return StaticRuleScanner.getInstance().getStaticRuleByBusinessEntityAndName(businessEntityDescriptor, ruleName);
    }

    @Override
    public void removeFromCompiledCache(RuleEntity entity) {
        // After this, the next getMVELRule call for the entity recompiles it and caches the fresh
        // result.
        ruleEntityCache.remove(entity);
    }

    @Override
    public void clearCompiledCache() {
        ruleEntityCache.clear();
    }

    /**
     * Fires calculation rules in order, each one receiving the entity produced by the previous
     * rule. An empty name list returns the entity untouched.
     */
    public BusinessEntityHolder fireEditComponentCalculationRule(List<String> ruleReferenceNames, BusinessEntityHolder entity, RuleFiringContextImpl firingContext, boolean isCompositeEntity) {
        Assert.notNull(entity, "entity must be not null!");
        Assert.notNull(firingContext, "firingContext must be not null!");
        if (CollectionUtils.isEmpty(ruleReferenceNames)){
            return entity;
        }
        Long negativeId = null;
        // A negative Long id on a composite entity is held aside. E.g. id -5: the merge is
        // skipped, the id is nulled while rules fire, and -5 is restored afterwards.
        if (isCompositeEntity && entity.getId() instanceof Long && (Long)entity.getId()<0){
            negativeId = (Long) entity.getId();
        }

        crudManager.getEntityManager().setFlushMode(FlushModeType.COMMIT);

        if (entity.getId() != null && negativeId == null) {
            // Only entities with a real id are merged, after which the property ids the rules need
            // are fetched.
            EntityWithInfo mergedContent = mergeHelper.mergeEntity(entity, firingContext.getEntityInfo(), firingContext.getTransitionId(), firingContext.getEventId(), firingContext.getAssociationModificationInfo(), true, false);
            entity = mergedContent.getEntity();
            firingContext.setEntityInfo(mergedContent.getEntityInfo());
            MVELRuleUtil.handlePropertyIdsToFetch(firingContext, entity);
        }

        if (negativeId != null){
            entity.setId(null);
        }
        // Keeps fireRule from clearing the entity manager between chained rules, so each rule sees
        // the objects the previous one left.
        firingContext.setClearEntityManager(false);

        MvelCalculationResult ruleResult = null;
        for (String ruleReferenceName : ruleReferenceNames){
            if (ruleResult != null){
                entity = ruleResult.getEntity();
            }
            ruleResult = (MvelCalculationResult)fireRule(ruleReferenceName, entity, firingContext);
        }
        if (ruleResult!= null){
            // The last result object itself is returned as the entity, so it must also be a
            // BusinessEntityHolder.
            entity = (BusinessEntityHolder) ruleResult;
        }
        if (negativeId != null){
            entity.setId(negativeId);
        }

        // All entities are detached once, after the whole chain has run.
        crudManager.clear();

        return entity;

    }

    /**
     * Runs ad hoc rule content. The rule is not cached and ignores stored compiled bytes, and
     * every argument must be present or the assertions throw.
     */
    public <T extends Serializable> T fireRuleContent(String ruleContent, String ruleId, RuleType ruleType, BusinessEntityHolder businessEntity, RuleFiringContext context) {
        Assert.hasText(ruleContent, "ruleContent is null or has zero length!");
        Assert.hasText(ruleId, "ruleId is null or has zero length!");
        Assert.notNull(ruleType, "ruleType must be not null!");
        Assert.notNull(businessEntity, "businessEntity must be not null!");
        Assert.notNull(context, "context must be not null!");

        MVELRule mvelRule = createMVELRule(ruleContent, businessEntity.getBusinessEntityDescriptorId(), ruleType, null);
        return (T) callFireRule(mvelRule, ruleId, businessEntity, context);
    }

    @Override
    public void loadCaches() {
        // The loader is registered with the cache so the cache can rerun it, and is also run once
        // right away below.
        WebdpCacheLoader cacheLoader = new AbstractCacheLoader() {

            @Override
            public void load() {
                ruleEntityCache.clear();
                // Defaults to false, so unless the property is set the cache starts empty and
                // fills lazily.
                boolean precompile = Boolean.parseBoolean(ApplicationProperties.getProperty("cache_load_precompile_rules", "false"));
                if (precompile) {
                    logger.info("Loading cache with precompiled rules.");
                    List<RuleEntity> ruleEntities = ruleDataManager.getAllRule();
                    for (RuleEntity ruleEntity : ruleEntities) {
                        MVELRule rule = null;
                        try {
                            rule = createMVELRule(ruleEntity);
                            // Authorization rules are left out because fireAuthorizationRule never
                            // reads them from the cache. Null rules from unmapped types are
                            // skipped too.
                            if (rule == null || RuleType.AUTHORIZATION.equals(ruleEntity.getType())) {
                                continue;
                            }
                            rule.getCompiledExpression(new RuleFiringContextImpl(User.SYSTEM_USER));
                        } catch (Throwable t){
                            logger.error(String.format("Cannot create precompiled %s instance from rule entity %s!", MVELRule.class.getSimpleName(), ruleEntity.getId()), t);
                            continue;
                        }
                        ruleEntityCache.put(ruleEntity, rule);
                    }
                }

            }
        };

        ruleEntityCache.setCacheLoader(cacheLoader);
        cacheLoader.load();
    }

    /** @return true if the entity's descriptor is of the custom entity type */
    private boolean isCustomEntity(BusinessEntityHolder<?> entity) {
        // A null descriptor id counts as not custom. An unknown descriptor id fails the assertion
        // rather than returning false.
        if (entity.getBusinessEntityDescriptorId() != null) {
            BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(entity.getBusinessEntityDescriptorId());
            Assert.notNull(businessEntityDescriptor, "Cannot find entity descriptor " + entity.getBusinessEntityDescriptorId());
            return BusinessEntityDescriptor.BusinessEntityType.CUSTOM_ENTITY.equals(businessEntityDescriptor.getType());
        } else {
            return false;
        }
    }
}
