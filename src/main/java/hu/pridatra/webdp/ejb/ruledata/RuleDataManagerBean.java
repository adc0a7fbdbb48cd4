/*
 * Stores, validates, compiles, deletes and looks up rule entities, and keeps a cache from
 * descriptor id to a map of reference name to rule. A save validates the rule unless it is a
 * non-runnable file-based rule, reconciles it with the stored copy, strips carriage returns,
 * compiles it and persists it. It then updates both this cache and the rule executor's compiled
 * cache. Lookups walk the descriptor's parent chain and load each descriptor's rules into the
 * cache the first time it is needed, so a rule on a child descriptor hides an ancestor's rule with
 * the same reference name. loadCaches rebuilds the whole cache from a single query, and a delete
 * checks for references, evicts the rule from the cache and repoints affected pages.
 */
package hu.pridatra.webdp.ejb.ruledata;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.authorization.AuthorizationUtil;
import hu.pridatra.webdp.api.authorization.UserAuthorizationDataManager;
import hu.pridatra.webdp.api.authorization.UserAuthorizationManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.cache.AbstractCacheLoader;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.exception.ValidationMessage;
import hu.pridatra.webdp.api.pagetemplatemanagement.PageTemplateDataManager;
import hu.pridatra.webdp.api.rule.search.RuleSearchManager;
import hu.pridatra.webdp.api.rule.search.RuleSearchResult;
import hu.pridatra.webdp.api.ruledata.RuleDataManager;
import hu.pridatra.webdp.api.ruledata.RuleDataManagerRemote;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.suggestion.SearchInfo;
import hu.pridatra.webdp.api.suggestion.SearchUtils;
import hu.pridatra.webdp.api.suggestion.Suggestion;
import hu.pridatra.webdp.api.univ.UnivParameter;
import hu.pridatra.webdp.api.webdpbusinessmethod.RuleFiringContextFactory;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.annotation.ModuleUtils;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.RuleType;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.RuleEntityType;
import hu.pridatra.webdp.model.rule.WSRuleMapping;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.rule.decisiontable.model.DecisionTableModel;
import hu.pridatra.webdp.model.rule.decisiontable.model.Variable;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EntityUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.persistence.FlushModeType;

import org.apache.commons.lang3.SerializationUtils;
import org.hibernate.proxy.HibernateProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(RuleDataManager.class)
@Remote(RuleDataManagerRemote.class)
public class RuleDataManagerBean extends AbstractManager implements RuleDataManager
{
    /**
     * Read once when the class is initialised, from the "store_compiled_rules" property with a
     * default of "false"; Boolean.valueOf yields true only for "true", in any letter case. When
     * true, compileRule keeps the serialized compiled form on the entity.
     */
    public static final boolean storeCompiledRules = Boolean.valueOf(ApplicationProperties.getProperty("store_compiled_rules", "false"));

    @EJB
    private WebdpCacheManager cacheManager;
    @EJB
    private RuleExecutor ruleExecutor;
    @EJB
    private BusinessEntityManager businessEntityManager;
    @EJB
    private UserAuthorizationDataManager userAuthorizationDataManager;
    @EJB
    private UserAuthorizationManager userAuthorizationManager;
    @EJB
    private PageTemplateDataManager pageTemplateDataManager;
    /**
     * Each value holds only the rules whose parent business entity is that descriptor; inherited
     * rules are not copied in. getRuleEntity treats only a missing entry as not yet loaded, while
     * getRulesForBusinessEntity also reloads an empty map.
     */
    private WebdpCache<String, Map<String, RuleEntity>> ruleCacheByDescriptorAndRefName;

    private static final Logger LOG = LoggerFactory.getLogger(RuleDataManagerBean.class);

    @PostConstruct
    public void init()
    {
        // Runs after injection and before any business method, which all dereference this field.
        ruleCacheByDescriptorAndRefName = cacheManager.getCache("Rule entity ");
    }

    @Override
    public boolean isStoreCompiledRulesEnabled()
    {
        return storeCompiledRules;
    }

    /**
     * The order matters: validate, reconcile with the stored rule, normalise the text, compile,
     * clear the file-based content, persist, then refresh the caches from the saved instance.
     */
    @Override
    public RuleEntity saveRule(final RuleEntity rule, final MethodExecutionContext executionContext)
    {
        final boolean isFileBasedRule = RuleEntityType.FileBasedRule.equals(rule.getStructureType());
        // Every non-file-based rule is validated; a file-based rule is validated only when it is
        // runnable.
        if (!isFileBasedRule || rule.getRunnable()) // FileBasedRule runnable-be kerulhet
        {
            // Throws if another rule under the same parent descriptor already uses this reference
            // name.
            validateRule(rule);
            // Itt szandekosan csak warning-ot keressunk !!!!
            final ValidationResult validationResult = ruleExecutor.validateDynamicRule(rule,
                    RuleFiringContextFactory.createRuleFiringContext(executionContext));
            // A null result or a warning-only result lets the save continue; any other result
            // aborts it.
            if (validationResult != null && !validationResult.isWarning())
            {
                throw new ValidationException(validationResult);
            }
        }
        // Only a rule that already has an id is compared with its stored copy, which is loaded
        // through findById.
        if (rule.getId() != null)
        {
            RuleEntity oldRule = findById(rule.getId());
            // When the type changes, the content and decision-table XML are cleared, so text
            // written for the previous type is neither kept nor compiled.
            if (!oldRule.getType().equals(rule.getType()))
            {
                rule.setRuleContent(null);
                rule.setDecisionTableStructureXML(null);
            }
            // For calculation rules, a changed operator on any input variable that keeps its name
            // invalidates the existing conditions. For example, if "age" changes from one operator
            // to another, the if-statements are emptied, the XML is rewritten and the generated
            // content is cleared.
            if (RuleType.CALCULATION.equals(rule.getType()))
            {
                DecisionTableModel oldModel = (DecisionTableModel) EntityUtils.fromXml(oldRule.getDecisionTableStructureXML());
                DecisionTableModel model = (DecisionTableModel) EntityUtils.fromXml(rule.getDecisionTableStructureXML());
                if (model != null && oldModel != null
                        && model.getConfig() != null && oldModel.getConfig() != null
                        && model.getConfig().getInputVariables() != null && oldModel.getConfig().getInputVariables() != null
                        && changeVariableOperators(model, oldModel))
                {
                    model.setIfStatements(new ArrayList<>());
                    rule.setDecisionTableStructureXML(EntityUtils.toXml(model));
                    rule.setRuleContent(null);
                }
            }
            // Saving an existing authorization or logical rule clears the user authorization
            // caches. New rules never reach this branch.
            if (RuleType.AUTHORIZATION.equals(rule.getType()) || RuleType.LOGICAL.equals(rule.getType()))
            {
                userAuthorizationDataManager.clearCaches();
            }
        }
        // Done before compilation, so the compiled form and the stored text both use bare "\n"
        // line endings.
        replaceLineEndings(rule);
        // Function containers are not compiled one by one; saving one recompiles every rule
        // further down.
        if (!RuleType.FUNCTION_CONTAINER.equals(rule.getType()))
        {
            compileRule(rule);
        }
        // Content is cleared only after compileRule has used it, so a file-based rule can be
        // compiled while its text is not stored.
        if (isFileBasedRule && !rule.getStoreFileBasedRuleContent())
        {
            rule.setRuleContent(null);
        }

        RuleEntity savedRule = this.save(rule, executionContext);

        // The saved rule is added under its reference name. The descriptor's rules are loaded
        // first if this descriptor has none cached yet.
        if (ruleCacheByDescriptorAndRefName.get(rule.getParentBusinessEntity().getId()) == null)
        {
            loadRulesToCache(rule.getParentBusinessEntity().getId());
        }
        Map<String, RuleEntity> ruleEntityMap = ruleCacheByDescriptorAndRefName.get(rule.getParentBusinessEntity().getId());
        // Removing by id drops the entry under any earlier reference name. When "calcA" is renamed
        // to "calcB", the "calcA" key disappears and "calcB" points to the saved rule.
        ruleEntityMap.values().removeIf(r -> savedRule.getId().equals(r.getId()));
        ruleEntityMap.put(savedRule.getReferenceName(), savedRule);
        // The map is written back to the cache after it is changed, in the same way deleteRule
        // does.
        ruleCacheByDescriptorAndRefName.put(rule.getParentBusinessEntity().getId(), ruleEntityMap);

        // The content check runs after the clearing above, so the second condition is what still
        // evicts file-based rules whose content was just cleared.
        if (rule.getRuleContent() != null || (isFileBasedRule && !rule.getStoreFileBasedRuleContent()))
        {
            ruleExecutor.removeFromCompiledCache(savedRule);
        }

        // The executor's whole compiled cache is dropped, and then every rule is recompiled and
        // saved again by compileRules.
        if (rule.getType() == RuleType.FUNCTION_CONTAINER)
        {
            ruleExecutor.clearCompiledCache();
            compileRules();
        }
        return savedRule;
    }

    /**
     * Asks the executor for the compiled form. Bytes are stored only when storing is enabled and a
     * result exists; otherwise the field is set to null, so an old compiled blob never outlives a
     * recompilation.
     */
    private void compileRule(RuleEntity rule)
    {
        Serializable compiledRule = ruleExecutor.getCompiledRule(rule);
        if (isStoreCompiledRulesEnabled() && compiledRule != null)
        {
            rule.setCompiledRule(SerializationUtils.serialize(compiledRule));
        }
        else
        {
            rule.setCompiledRule(null);
        }
    }

    /**
     * Removes only '\r' characters, so "a\r\nb" becomes "a\nb". Null fields are left as they are.
     */
    private void replaceLineEndings(RuleEntity rule)
    {
        if (rule.getRuleContent() != null)
        {
            rule.setRuleContent(rule.getRuleContent().replace("\r", ""));
        }
        if (rule.getRuleContentPrefix() != null)
        {
            rule.setRuleContentPrefix(rule.getRuleContentPrefix().replace("\r", ""));
        }
        if (rule.getRuleContentPostfix() != null)
        {
            rule.setRuleContentPostfix(rule.getRuleContentPostfix().replace("\r", ""));
        }
        if (rule.getRuleContentTemplate() != null)
        {
            rule.setRuleContentTemplate(rule.getRuleContentTemplate().replace("\r", ""));
        }
    }

    /**
     * Compares every new input variable with every old one and returns true at the first pair with
     * equal names and different operators. A variable that exists in only one model never causes
     * true. The names of new variables, and the operators of matching new variables, must be
     * non-null.
     */
    private boolean changeVariableOperators(DecisionTableModel model, DecisionTableModel oldModel)
    {
        if (model != null && oldModel != null && model.getConfig() != null && oldModel.getConfig() != null
                && model.getConfig().getInputVariables() != null && oldModel.getConfig().getInputVariables() != null)
        {
            for (Variable newVariable : model.getConfig().getInputVariables())
            {
                for (Variable oldVariable : oldModel.getConfig().getInputVariables())
                {
                    if (newVariable.getName().equals(oldVariable.getName()) && !newVariable.getOperator().equals(oldVariable.getOperator()))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Looks up rules with the same reference name and parent descriptor, and collects a
     * "wdp/ruleKeyNotUnique" message, with the reference-name field as its parameter, on a
     * ValidationException raised through throwThis.
     */
    private void validateRule(RuleEntity entity)
    {
        hu.pridatra.webdp.api.exception.ValidationException validationException = new hu.pridatra.webdp.api.exception.ValidationException();
        List<RuleEntity> entitiesWithSameKey = runJPQLQuery("select r from RuleEntity r" +
                        " where r.referenceName = ? and r.parentBusinessEntity = ?", RuleEntity.class,
                entity.getReferenceName(), entity.getParentBusinessEntity());
        // A match is a conflict when the rule is new or when the first match is a different rule.
        // A rule that is saved again under its own name therefore passes.
        if (CollectionUtils.isNotEmpty(entitiesWithSameKey) &&
                (entity.getId() == null || !entity.getId().equals(entitiesWithSameKey.get(0).getId())))
        {
            validationException.addValidationMessage(null, null, "wdp/ruleKeyNotUnique",
                        new UnivParameter("wdp/ModuleSpecificEntity/referenceName"));
        }
        validationException.throwThis();
    }

    /**
     * The rule must be non-null. Rules with getOverwride set skip the reference search completely.
     */
    private void  validateRuleEntityDelete(RuleEntity ruleEntity)
    {
        Assert.notNull(ruleEntity);
        if (ruleEntity.getOverwride())
        {
            return;
        }
        // When any reference is found, the delete is refused with
        // "wdp/RuleEntityDeleteValidation".
        RuleSearchResult ruleReferences = ruleSearchManager.findRuleReferences(ruleEntity,true);
        if (!CollectionUtils.isEmpty(ruleReferences.getRuleReferences()))
        {
            hu.pridatra.webdp.api.exception.ValidationException validationException = new hu.pridatra.webdp.api.exception.ValidationException();
            validationException.addValidationMessage(new ValidationMessage(null, null, true, "wdp/RuleEntityDeleteValidation", new Object[0]));
            validationException.throwThis();
        }
    }

    /**
     * Used only by the delete validation above.
     */
    @EJB
    private RuleSearchManager ruleSearchManager;

    /**
     * Applies only to overriding UI rules. The replacement is looked up by reference name starting
     * at the parent descriptor, so it is the nearest ancestor's rule, or null when no ancestor
     * defines that name.
     */
    private void modifyPagesBeforeDelete(RuleEntity rule, final MethodExecutionContext executionContext)
    {
        if (rule.getOverwride() && RuleType.UI.equals(rule.getType()))
        {
            BusinessEntityDescriptor entityDescriptor = rule.getBusinessEntityDescriptor();
            RuleEntity parentRule = getRuleEntity(entityDescriptor.getParent().getId(),
                    rule.getReferenceName());

            List<PageEntity> pages = pageTemplateDataManager.getPagesByBusinessEntity(entityDescriptor);
            final List<PageEntity> toModify = new ArrayList<>();
            // Pages are matched by object identity (==), so a page is changed only when it holds
            // this same instance as its UI, mobile or tablet rule. Pages that change are collected
            // and saved in one batch.
            pages.forEach(p ->
            {
                boolean needModify = false;
                if (rule == p.getUiRule())
                {
                    p.setUiRule(parentRule);
                    needModify = true;
                }
                if (rule == p.getMobileUiRule())
                {
                    p.setMobileUiRule(parentRule);
                    needModify = true;
                }
                if (rule == p.getTabletUiRule())
                {
                    p.setTabletUiRule(parentRule);
                    needModify = true;
                }
                if (needModify)
                {
                    toModify.add(p);
                }
            });

            saveBatch(toModify, executionContext);
        }
    }

    @Override
    public void deleteRule(final RuleEntity rule, final MethodExecutionContext executionContext)
    {
        // Validation comes first, so a refused delete leaves the cache and the pages untouched.
        validateRuleEntityDelete(rule);

        Map<String, RuleEntity> ruleEntityMap = ruleCacheByDescriptorAndRefName.get(
                rule.getParentBusinessEntity().getId());
        // The cache entry is removed only when the descriptor's rules are already loaded;
        // otherwise nothing is cached to evict.
        if (ruleEntityMap != null)
        {
            ruleEntityMap.remove(rule.getReferenceName());
            ruleCacheByDescriptorAndRefName.put(rule.getParentBusinessEntity().getId(), ruleEntityMap);
        }

        // Pages are repointed before the entity is deleted, so none still points at it when the
        // delete runs.
        modifyPagesBeforeDelete(rule, executionContext);

        this.delete(rule, executionContext);
    }

    /**
     * Both arguments must be non-null. Returns null when neither the descriptor nor any ancestor
     * defines the name.
     */
    @Override
    public RuleEntity getRuleEntity(final String desciptorId, final String ruleRerenceName)
    {
        Assert.notNull(desciptorId, "descriptorId must be not null!");
        Assert.notNull(ruleRerenceName, "ruleReferenceName must be not null!");

        final BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(desciptorId);
        RuleEntity ret = null;
        if (ruleCacheByDescriptorAndRefName.get(desciptorId) == null)
        {
            loadRulesToCache(desciptorId);
        }
        if (ruleCacheByDescriptorAndRefName.get(businessEntityDescriptor.getId()) != null)
        {
            if (ruleCacheByDescriptorAndRefName.get(businessEntityDescriptor.getId()).containsKey(ruleRerenceName))
            {
                ret = ruleCacheByDescriptorAndRefName.get(businessEntityDescriptor.getId()).get(ruleRerenceName);
            }
        }
        // Walks up the ancestors and loads each one into the cache on first use. The first
        // descriptor whose map has the name wins. For example, if child C lacks "r" and its parent
        // P has it, a lookup on C loads C, then P, and returns P's rule.
        if (ret == null && businessEntityDescriptor.getParent() != null)
        {
            BusinessEntityDescriptor parentDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptor.getParent().getId());
            while (parentDescriptor != null)
            {
                String parentDescriptorId = parentDescriptor.getId();

                if (ruleCacheByDescriptorAndRefName.get(parentDescriptorId) == null)
                {
                    loadRulesToCache(parentDescriptorId);
                }
                if (ruleCacheByDescriptorAndRefName.get(parentDescriptorId) != null)
                {
                    if (ruleCacheByDescriptorAndRefName.get(parentDescriptorId).containsKey(ruleRerenceName))
                    {
                        ret = ruleCacheByDescriptorAndRefName.get(parentDescriptorId).get(ruleRerenceName);
                        break;
                    }
                }
                parentDescriptor = parentDescriptor.getParent() != null ?
                        businessEntityManager.getBusinessEntityById(parentDescriptor.getParent().getId()) : null;
            }
        }
        // A Hibernate proxy taken from the cache is unwrapped, so callers get the actual
        // RuleEntity instance.
        if (ret instanceof HibernateProxy)
        {
            ret = (RuleEntity) ((HibernateProxy) ret).getHibernateLazyInitializer().getImplementation();
        }
        return ret;
    }

    /**
     * Switching to COMMIT flush mode keeps the query from flushing pending changes in the
     * persistence context, and the previous mode is restored afterwards. If two rules share a
     * reference name, the last one returned wins. An empty map is cached when the descriptor has
     * no rules.
     */
    private void loadRulesToCache(final String businessEntityDescriptorId)
    {
        final FlushModeType flushMode = getEntityManager().getFlushMode();
        getEntityManager().setFlushMode(FlushModeType.COMMIT);
        Map<String, RuleEntity> ruleMap = new HashMap<>();
        final List<RuleEntity> rules = this.runJPQLQuery("select r from " + RuleEntity.class.getSimpleName() +
                " r where r.parentBusinessEntity.id = ?1", RuleEntity.class, businessEntityDescriptorId);
        for (RuleEntity entity : rules)
        {
            ruleMap.put(entity.getReferenceName(), entity);
        }
        ruleCacheByDescriptorAndRefName.put(businessEntityDescriptorId, ruleMap);
        getEntityManager().setFlushMode(flushMode);
    }

    /**
     * @return minden szabaly
     */
    @Override
    public List<RuleEntity> getAllRule()
    {
        // Reads from the database rather than the cache, and fetches each rule's parent descriptor
        // in the same query.
        return this.getAllRuleWithDescriptor();
    }

    private List<RuleEntity> getAllRuleWithDescriptor()
    {
        // The fetch join lets loadCaches read parent descriptor ids without loading each
        // descriptor separately.
        return this.runJPQLQuery("select r from RuleEntity r left join fetch r.parentBusinessEntity", RuleEntity.class);
    }

    @Override
    public List<RuleEntity> getRulesForBusinessEntity(final BusinessEntityDescriptor businessEntityDescriptor)
    {
        // Includes inherited rules.
        return getRulesForBusinessEntity(businessEntityDescriptor, false);
    }

    /**
     * Nearer descriptors are visited first, so their rules win on duplicate reference names. For
     * example, a child with "a" under a parent with "a" and "b" yields the child's "a" and the
     * parent's "b". With onlyCurrentLevel the walk stops after the given descriptor. The order of
     * the result is not defined.
     */
    @Override
    public List<RuleEntity> getRulesForBusinessEntity(final BusinessEntityDescriptor businessEntityDescriptor,
            boolean onlyCurrentLevel)
    {
        Map<String, RuleEntity> refNameMap = Maps.newHashMap();
        Assert.notNull(businessEntityDescriptor, "businessEntity must be not null!");

        // The descriptor is fetched again by id, and that copy's parent links drive the walk.
        BusinessEntityDescriptor tmpDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptor.getId());
        if (CollectionUtils.isEmpty(ruleCacheByDescriptorAndRefName.get(tmpDescriptor.getId())))
        {
            loadRulesToCache(tmpDescriptor.getId());
        }
        while (tmpDescriptor != null)
        {
            String tmpDescriptorId = tmpDescriptor.getId();
            if (ruleCacheByDescriptorAndRefName.get(tmpDescriptorId) != null)
            {
                for (RuleEntity entity : ruleCacheByDescriptorAndRefName.get(tmpDescriptorId).values())
                {
                    if (!refNameMap.containsKey(entity.getReferenceName()))
                    {
                        refNameMap.put(entity.getReferenceName(), entity);
                    }
                }
            }
            if (tmpDescriptor.getParent() == null || onlyCurrentLevel)
            {
                break;
            }
            tmpDescriptor = businessEntityManager.getBusinessEntityById(tmpDescriptor.getParent().getId());
            if (CollectionUtils.isEmpty(ruleCacheByDescriptorAndRefName.get(tmpDescriptor.getId())))
            {
                loadRulesToCache(tmpDescriptor.getId());
            }
        }
        return new ArrayList<>(refNameMap.values());
    }

    public List<RuleEntity> getAuthorizedRulesForBusinessEntity(final Long userId,
                                                                final BusinessEntityDescriptor descriptor)
    {
        // Filters the full inherited rule list, supplied by the anonymous provider, for the user
        // through AuthorizationUtil. The RuleEntity module and entity URL is used as the
        // permission target.
        return AuthorizationUtil.authorizeEntities(userId,
                ModuleUtils.getModulAndEntityUrlForEntity(RuleEntity.class),
                new AuthorizationUtil.EntityProvider<RuleEntity>()
                {
                    public Collection<RuleEntity> getEntities()
                    {
                        return RuleDataManagerBean.this.getRulesForBusinessEntity(descriptor);
                    }
                },
                userAuthorizationManager);
    }

    /**
     * Megkeresi a megadott BusinessEntityDescription-hoz rendelt szabalyokat, majd szurest hajt vegre a kapott RuleTyep-ok szerint
     *
     * @param businessEntityDescriptorId - az {@link hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor} azonositoja
     * @param ruleTypes                  - a kor RuleType-ok, amelyekre szurunk
     */
    @Override
    public List<RuleEntity> getRulesForBusinessEntityWithType(String businessEntityDescriptorId, final EnumSet<RuleType> ruleTypes)
    {
        final BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
        // Filters the inherited list in memory, so matching ancestor rules are included. An empty
        // EnumSet gives an empty list.
        return Lists.newArrayList(Iterables.filter(getRulesForBusinessEntity(businessEntityDescriptor),
                new Predicate<RuleEntity>()
                {
                    @Override
                    public boolean apply(final RuleEntity input)
                    {
                        return ruleTypes.contains(input.getType());
                    }
                }));
    }

    @Override
    public RuleEntity getRuleEntity(final BusinessEntityHolder holder, final String ruleRerenceName)
    {
        // Resolves the rule from the holder's descriptor id, with inheritance.
        return getRuleEntity(holder.getBusinessEntityDescriptorId(), ruleRerenceName);
    }

    @Override
    public RuleEntity findById(final String ruleId)
    {
        // Reads from the database and bypasses the cache; the parent descriptor is fetched in the
        // same query.
        return super.runJPQLQueryWithSingleResult(
                "select r from RuleEntity r left join fetch r.parentBusinessEntity where r.id=?",
                RuleEntity.class, ruleId);
    }

    public RuleEntity findByReferenceName(final String ruleReferenceName,
                                           final BusinessEntityDescriptor entityDescriptor)
    {
        // Searches only the given descriptor, with no inheritance and no cache.
        return super.runJPQLQueryWithSingleResult(
                "select r from RuleEntity r left join fetch r.parentBusinessEntity"
                    + " where r.parentBusinessEntity = ? and r.referenceName=?",
                RuleEntity.class, entityDescriptor, ruleReferenceName);
    }

    @Override
    public Map<String, RuleEntity> getWsRuleMappings()
    {
        // Maps each message type to its web-service rule, which is fetched in the same query. A
        // repeated message type keeps the last mapping read.
        List<WSRuleMapping> wsRuleMappings = getCrudManager()
                .runJPQLQuery("select e from WSRuleMapping e left join fetch e.wsRule", WSRuleMapping.class);
        Map<String, RuleEntity> mapping = new HashMap<>();
        for (WSRuleMapping wsRuleMapping: wsRuleMappings)
        {
            mapping.put(wsRuleMapping.getMessageType(), wsRuleMapping.getWsRule());
        }
        return mapping;
    }

    @Override
    public void deleteRulesByDescriptor(final BusinessEntityDescriptor businessEntityDescriptor,
            final MethodExecutionContext executionContext)
    {
        final List<RuleEntity> rules = this
                .runJPQLQuery("select r from RuleEntity r where r.parentBusinessEntity = ?", RuleEntity.class,
                        businessEntityDescriptor);
        // Each rule goes through deleteRule, so each is validated and evicted. The first rule that
        // fails validation stops the loop with its exception.
        for (final RuleEntity ruleEntity : rules)
        {
            this.deleteRule(ruleEntity, executionContext);
        }
    }

    @Override
    public String getBusinessIdentifierRuleResult(BusinessEntityHolder<?> entity,
            WebdpRule.RuleFiringContext ruleFiringContext)
    {
        if (entity != null)
        {
            // Returns "" when the entity is null, when no identifier rule name is configured, or
            // when no descriptor in the chain defines that rule. Otherwise the rule is fired by
            // name and its result is cast to String.
            final String identifierRuleName = businessEntityManager.getPageIdentifierRuleName(entity.getBusinessEntityDescriptorId());
            if (identifierRuleName != null)
            {
                final RuleEntity identifierRule = getRuleEntity(entity, identifierRuleName);
                if (identifierRule != null)
                {
                    final String ruleResult = (String) ruleExecutor.fireRule(identifierRuleName,
                            entity, ruleFiringContext);
                    return ruleResult;

                }
            }
        }
        return "";
    }

    @Override
    public void loadCaches()
    {
        // The loader groups every rule by its parent descriptor id from one query, then replaces
        // the whole cache content.
        final AbstractCacheLoader cacheLoader = new AbstractCacheLoader()
        {
            @Override
            public void load()
            {
                final List<RuleEntity> allRuleWithDescriptor = getAllRuleWithDescriptor();
                final Map<String, Map<String, RuleEntity>> newValues = Maps.newHashMap();
                for (RuleEntity entity : allRuleWithDescriptor)
                {
                    final String descriptorId = entity.getParentBusinessEntity().getId();
                    if (newValues.get(descriptorId) == null)
                    {
                        newValues.put(descriptorId, new HashMap<String, RuleEntity>());
                    }
                    newValues.get(descriptorId).put(entity.getReferenceName(), entity);
                }
                ruleCacheByDescriptorAndRefName.clear();
                ruleCacheByDescriptorAndRefName.putAll(newValues);
            }
        };
        // The same logic is registered as the cache's loader and is also run once immediately.
        ruleCacheByDescriptorAndRefName.setCacheLoader(cacheLoader);
        cacheLoader.load();
    }

    @Override
    public Iterable<Suggestion> suggest(SearchInfo info)
    {
        List<RuleEntity> rules = Lists.newArrayList();

        // Suggests only rules already in the cache. Descriptors that were never loaded contribute
        // nothing unless loadCaches has run.
        for (Map<String, RuleEntity> cache : ruleCacheByDescriptorAndRefName.values())
        {
            rules.addAll(cache.values());
        }

        return SearchUtils.convertBusinessEntitiesToSuggestions(rules, info);
    }

    /**
     * Loads every rule from the database and compiles each one that is not a function container.
     * It evicts every rule, function containers included, from the executor's compiled cache, then
     * saves all of them in one call as the system user. The progress log counts from 1, for
     * example "3/120".
     */
    public void compileRules()
    {
        final List<RuleEntity> allRule = getAllRule();
        final int allRuleSize = allRule.size();

        for (int i = 0; i < allRuleSize; i++)
        {
            final RuleEntity ruleEntity = allRule.get(i);

            LOG.debug("Compiling rule {} ... {}/{}", ruleEntity.getId(), i + 1, allRule.size());

            if (!RuleType.FUNCTION_CONTAINER.equals(ruleEntity.getType()))
            {
                compileRule(ruleEntity);
            }

            ruleExecutor.removeFromCompiledCache(ruleEntity);
        }

        getCrudManager().save(allRule, new MethodExecutionContext(User.SYSTEM_USER));

        LOG.info("Compiled {} rules", allRule.size());
    }
}
