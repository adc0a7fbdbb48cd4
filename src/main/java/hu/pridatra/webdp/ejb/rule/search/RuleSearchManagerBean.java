/*
 * Answers where a rule is used and how it relates to same-named rules up and down the business
 * entity hierarchy. Reference lookup, with an optional cache reload, is delegated to
 * ConfigurationTransferManager. The hierarchy part starts from the rule's parent business entity,
 * asks BusinessEntityManager for its parent and child descriptors, and keeps the first rule per
 * descriptor whose reference name matches. Both parts are combined into one RuleSearchResult.
 */
package hu.pridatra.webdp.ejb.rule.search;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationTransferManager;
import hu.pridatra.webdp.api.rule.search.RuleInEntityHierarchy;
import hu.pridatra.webdp.api.rule.search.RuleSearchManager;
import hu.pridatra.webdp.api.rule.search.RuleSearchManagerRemote;
import hu.pridatra.webdp.api.rule.search.RuleSearchResult;
import hu.pridatra.webdp.api.rule.search.RuleSearchResultItem;
import hu.pridatra.webdp.api.ruledata.RuleDataManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.statemachine.StateMachineEntity;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(RuleSearchManager.class)
@Remote(RuleSearchManagerRemote.class)
public class RuleSearchManagerBean implements RuleSearchManager {

	private static final Logger logger = LoggerFactory.getLogger(RuleSearchManagerBean.class);

	/**
	 * Ordering table for EntityClassComparator. The position in this list decides the sort rank.
	 */
	private final List<Class> classOrder = Arrays.asList(new Class[]{StateMachineEntity.class});

	@EJB
	private BusinessEntityManager businessEntityManager;

	@EJB
	private RuleDataManager ruleDataManager;
		
	@EJB
	ConfigurationTransferManager confTransferManager;
	
	public RuleSearchResult findRuleReferences(String ruleId, boolean cacheReload) {
		// Loads the rule by id, then delegates to the entity overload with the same cacheReload
		// flag.
		RuleEntity ruleEntity = ruleDataManager.findById(ruleId);
		return findRuleReferences(ruleEntity, cacheReload);
	}
	private class EntityClassComparator implements Comparator<Object> {
		@Override
		public int compare(Object objectA, Object objectB) {
			// indexOf returns -1 for classes not in classOrder, so such objects sort before a
			// StateMachineEntity, which has index 0.
			Integer indexA = classOrder.indexOf(objectA.getClass());
			Integer indexB = classOrder.indexOf(objectB.getClass());
			return indexA.compareTo(indexB);
		}
	}
	
	public void reloadRuleSearchCache(String moduleId) {
		// Delegated per module, so only that module's cached search data is rebuilt.
		confTransferManager.reloadRuleSearchCache(moduleId);		
	}

	@Override
	public RuleSearchResult findRuleReferences(RuleEntity ruleEntity, boolean cacheReload) {
		logger.debug("findRuleReferences started");
		// cacheReload is passed through, letting the caller force a fresh search instead of cached
		// data.
		Collection<RuleSearchResultItem> ruleReferences = confTransferManager.findRuleReferences(ruleEntity, cacheReload);
		// The guard avoids iterating the result just to build debug strings when debug logging is
		// off.
		if(logger.isDebugEnabled()) {
			logger.debug("search result :");
			for (RuleSearchResultItem ruleSearchResultItem : ruleReferences) {
				logger.debug(ruleSearchResultItem.toString());
			}
		}
		// Parents are collected before children, and each list is numbered independently from 1.
		List<RuleInEntityHierarchy> relatedRulesInParentHierarchy = getRelatedRulesInParentHierarchy(ruleEntity);
		logger.debug("relatedRulesInParentHierarchy : "+relatedRulesInParentHierarchy);
		List<RuleInEntityHierarchy> relatedRulesInChildHierarchy = getRelatedRulesInChildHierarchy(ruleEntity);
		logger.debug("relatedRulesInChildHierarchy : "+relatedRulesInChildHierarchy);
		logger.debug("findRuleReferences finished");
		return new RuleSearchResult(ruleEntity, relatedRulesInParentHierarchy,relatedRulesInChildHierarchy,ruleReferences);
	} 
	
	private List<RuleInEntityHierarchy> getRelatedRules(RuleEntity searchedRule, List<BusinessEntityDescriptor> businessEntityDescList) {
		List<RuleInEntityHierarchy> relatedRules = Lists.newArrayList();
		// Increments only when a match is added, so numbers stay contiguous over matches. For
		// example, with descriptors A, B and C where B has no matching rule, A gets 1 and C gets
		// 2.
		int rowNumber = 1;
		for (BusinessEntityDescriptor businessEntityDescriptor : businessEntityDescList) {
			List<RuleEntity> rulesForBusinessEntity = ruleDataManager.getRulesForBusinessEntity(businessEntityDescriptor);
			for (RuleEntity ruleForBusinessEntity : rulesForBusinessEntity) {
				if(ruleForBusinessEntity.getReferenceName().equals(searchedRule.getReferenceName())) {
					// The last argument is the descriptor being scanned, which can differ from the
					// rule's own descriptor id given second.
					relatedRules.add(new RuleInEntityHierarchy(ruleForBusinessEntity.getId(),
							ruleForBusinessEntity.getBusinessEntityDescriptorId(),
							rowNumber++,
							ruleForBusinessEntity.getReferenceName(),
							ruleForBusinessEntity.getDisplayNameUniv(),
							ruleForBusinessEntity.getType(),
							ruleForBusinessEntity.getOverwride(),
							businessEntityDescriptor.getId()));
					// csak az elso egyezo rule kell entitasonkent
					break;
				}
			}
		}
		return relatedRules;

	}
	private List<RuleInEntityHierarchy> getRelatedRulesInParentHierarchy(RuleEntity searchedRule) {
		// Both hierarchy lookups start from the searched rule's parent business entity, and
		// results keep the order the manager returns.
		List<BusinessEntityDescriptor> parentbusinessEntityDescList =businessEntityManager.getAllParents(searchedRule.getParentBusinessEntity());
		logger.debug("parentbusinessEntityDesc: "+parentbusinessEntityDescList);
		return getRelatedRules(searchedRule, parentbusinessEntityDescList);
	}
	private List<RuleInEntityHierarchy> getRelatedRulesInChildHierarchy(RuleEntity searchedRule) {
		// Same matching as the parent case, but applied to every child descriptor of the rule's
		// business entity.
		List<BusinessEntityDescriptor> childbusinessEntityDescList =businessEntityManager.getAllChildBusinessEntityDescriptors(searchedRule.getParentBusinessEntity());
		logger.debug("childbusinessEntityDesc: "+childbusinessEntityDescList);
		return getRelatedRules(searchedRule, childbusinessEntityDescList);
	}	
}
