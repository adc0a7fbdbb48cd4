package hu.pridatra.webdp.api.ruledata;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.suggestion.Suggester;
import hu.pridatra.webdp.cache.CachingManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.RuleType;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.util.ejb.Cacheable;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Stores, looks up and deletes rules, and also takes part in caching and suggestions through
 * CachingManager and Suggester. Only the getRuleEntity overload that takes a name string is marked
 * Cacheable. The holder overload and the other lookups carry no such mark here.
 */
public interface RuleDataManagerRemote extends CachingManager, Suggester {

    /**
     * Az alkalmazáshoz tartozó összes szabályt visszaadja
     *
     * @return a szabályok listája
     */
    List<RuleEntity> getAllRule();

    /**
     * A nev alapján vissza ad egy szabalyt
     *
     * @param mainEntity
     * @param ruleName
     * @return a szabály
     */
    RuleEntity getRuleEntity(BusinessEntityHolder mainEntity, String ruleName);

    /**
     * A nev alapján vissza ad egy szabalyt
     *
     * @param mainEntityName
     * @param ruleName
     * @return a szabály
     */
    @Cacheable
    RuleEntity getRuleEntity(String mainEntityName, String ruleName);

    /**
     * Removes a single rule. deleteRulesByDescriptor removes every rule of a business entity in
     * one call.
     */
    void deleteRule(RuleEntity rule, MethodExecutionContext context);

    /**
     * Megadja, hogy engedélyezett-e a lefordított szabályok tárolása
     *
     * @return true, ha engedélyezett
     */
    boolean isStoreCompiledRulesEnabled();

    /**
     * Az entity-t elmenti
     *
     * @param rule
     * @param methodExecutionContext
     * @return az elmentett szabály
     */
    RuleEntity saveRule(RuleEntity rule, MethodExecutionContext methodExecutionContext);

    /**
     * Lefordítja a szabályokat.
     */
    void compileRules();

    /**
     * Fires the business identifier rule for the entity under the given firing context and returns
     * its result as a String.
     */
    String getBusinessIdentifierRuleResult(BusinessEntityHolder<?> entity, WebdpRule.RuleFiringContext ruleParam);

    /**
     * Visszaadja azokat a szabályokat, amelyek a megadott üzleti objektumra vonatkoznak.
     *
     * @param businessEntityDescriptor szabályt vizsgáló üzleti objektum
     * @return szabályok listája
     */
    List<RuleEntity> getRulesForBusinessEntity(BusinessEntityDescriptor businessEntityDescriptor);

    /**
     * Visszaadja azokat a szabályokat, amelyek a megadott üzleti objektumra vonatkoznak.
     *
     * @param businessEntityDescriptor szabályt vizsgáló üzleti objektum
     * @param onlyActiveRule           csak aktív szabályokat adjuk vissza, false, ha minden szabályt vissza akarunk kapni
     * @return szabályok listája
     */
    List<RuleEntity> getRulesForBusinessEntity(BusinessEntityDescriptor businessEntityDescriptor, boolean onlyActiveRule);

    /**
     * Visszaadja azon szabályokat, amelyekhez a paraméterben kapott felhasználónak jogosultsága van
     *
     * @param userId
     * @param businessEntityDescriptor
     * @return szabályok listája
     */
    List<RuleEntity> getAuthorizedRulesForBusinessEntity(Long userId, BusinessEntityDescriptor businessEntityDescriptor);

    /**
     * Törli az adott üzleti objektumhoz tartozo minden szabályt
     *
     * @param businessEntityDescriptor
     * @param context
     */
    void deleteRulesByDescriptor(BusinessEntityDescriptor businessEntityDescriptor, MethodExecutionContext context);

    /**
     * Visszaadja az adott üzleti objektumhoz tartozó, a megadott típusú szabályokat.
     *
     * @param businessEntityName az üzleti objektum neve
     * @param ruleTypes          a lekérdezni kívánt szabály típusok
     * @return szabályok listája
     */
    List<RuleEntity> getRulesForBusinessEntityWithType(String businessEntityName, EnumSet<RuleType> ruleTypes);

    /**
     * id alapján ad vissza rule entity
     *
     * @param ruleId
     * @return a szabály
     */
    RuleEntity findById(String ruleId);

    /**
     * referencia név alapján ad vissza rule entity
     *
     * @param referenceName
     * @param businessEntityDescriptor
     * @return a szabály
     */
    RuleEntity findByReferenceName(String referenceName, BusinessEntityDescriptor businessEntityDescriptor);

    /**
     * Visszaadja a webservice szabály leképezéseket
     * @return  Map<String, RuleEntity> <P> Leképezi a szabály nevét egy RuleEntitásra
     */
    Map<String, RuleEntity> getWsRuleMappings();

}
