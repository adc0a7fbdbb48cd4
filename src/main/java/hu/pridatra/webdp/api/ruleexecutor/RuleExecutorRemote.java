package hu.pridatra.webdp.api.ruleexecutor;

import hu.pridatra.webdp.api.entityFilter.FilterExpressionOwner;
import hu.pridatra.webdp.cache.CachingManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.RuleType;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.Pair;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Fires rules by name, by id or from raw rule content. Static rules are Java WebdpRule classes,
 * listed through WebdpRuleDescriptor. Dynamic rules are MVEL rules held in a RuleEntity. Compiled
 * rules can be dropped one at a time with removeFromCompiledCache or all at once with
 * clearCompiledCache. The generic result type T is inferred at the call site and never checked
 * here. A caller that expects the wrong type fails with a ClassCastException where the result is
 * assigned.
 */
public interface RuleExecutorRemote extends CachingManager {

    /**
     * Név alapján futtatja a szabályt.
     *
     * @param ruleName    futtatandó szabály neve
     * @param entity      ezen dolgozik
     * @param ruleContext futtatási paramétereket tartalmaz
     * @param <T>         a visszatérési érték típusa
     * @return a szabály visszatérési értéke
     * @see #fireDynamicRule(RuleEntity, BusinessEntityHolder, String, WebdpRule.RuleFiringContext)
     * @see #fireStaticRule(String, BusinessEntityHolder, WebdpRule.RuleFiringContext)
     */
    <T extends Serializable> T fireRule(String ruleName, BusinessEntityHolder entity, WebdpRule.RuleFiringContext ruleContext);

    /**
     * Azonosító alapján futtatja a szabályt.
     *
     * @param ruleId      a futtatandó szabály azonosítója
     * @param entity      ezen dolgozik
     * @param ruleContext futtatási paramétereket tartalmaz
     * @param <T>         a visszatérési érték típusa
     * @return a szabály visszatérési értéke
     * @see #fireDynamicRule(RuleEntity, BusinessEntityHolder, String, WebdpRule.RuleFiringContext)
     * @see #fireStaticRule(String, BusinessEntityHolder, WebdpRule.RuleFiringContext)
     */
    <T extends Serializable> T fireRuleByRuleId(String ruleId, BusinessEntityHolder entity, WebdpRule.RuleFiringContext ruleContext);

    /**
     * Java szabályt futtat
     *
     * @param ruleName    futtatandó szabály neve
     * @param entity      ezen dolgozik
     * @param ruleContext futtatási paramétereket tartalmaz
     * @param <T>         a visszatérési érték típusa
     * @return a szabály visszatérési értéke
     */
    <T extends Serializable> T fireStaticRule(String ruleName, BusinessEntityHolder entity, WebdpRule.RuleFiringContext ruleContext);

    /**
     * Mvel szabályt futtat
     *
     * @param ruleEntity     rule entity
     * @param entity         business entity
     * @param ruleName       a szabály neve
     * @param fireRuleParams parameters
     * @param <T>            visszatérési típus
     * @return Visszatérési érték
     */
    <T extends Serializable> T fireDynamicRule(RuleEntity ruleEntity, BusinessEntityHolder entity, String ruleName, WebdpRule.RuleFiringContext fireRuleParams);

    /**
     * Mvel szabály validáció
     *
     * @param ruleEntity     rule entity
     * @param fireRuleParams parameters
     * @return Validációs eredmény
     */
    ValidationResult validateDynamicRule(RuleEntity ruleEntity, WebdpRule.RuleFiringContext fireRuleParams);

    /**
     * Visszaadja paraméterként kapott business entitáshoz hozzátartozó összes java rule-t
     *
     * @param businessEntityDescriptor
     * @return a java szabályok leírói
     */
    Collection<WebdpRuleDescriptor> getStaticRulesForBusinessEntity(BusinessEntityDescriptor businessEntityDescriptor);

    /**
     * Visszaadja paraméterként kapott üzleti objektumból és nevéből meghatározott java szabályt
     *
     * @param businessEntityDescriptor
     * @param ruleName
     * @return a java szabály leírója
     */
    WebdpRuleDescriptor getStaticRuleByBusinessEntityAndName(BusinessEntityDescriptor businessEntityDescriptor, String ruleName);

    /**
     * Jogosultsági szabályt futtat.
     *
     * @param ruleEntity
     * @param entity
     * @param generalAttributes
     * @param ruleFiringContext
     * @return a szabály eredménye
     */
    Boolean fireAuthorizationRule(RuleEntity ruleEntity, BusinessEntityHolder entity, Map<String, Object> generalAttributes, WebdpRule.RuleFiringContext ruleFiringContext);

    /**
     * A beerkezett {@link BusinessEntityHolder} entitáson lefuttatja a szűrő szabályokat.
     *
     * @param entity entitás, amin a szűrő szabályt vizsgálja
     * @param filterExpressionOwners
     * @param ruleFiringContext a szabály futtatási paraméterei
     * @return a szűrés eredménye
     **/
    boolean fireFilterRule(BusinessEntityHolder entity, List<FilterExpressionOwner> filterExpressionOwners, WebdpRule.RuleFiringContext ruleFiringContext);

    /**
     * Entity alapján a cache-ből kiveszi a rule-t
     *
     * @param entity
     */
    void removeFromCompiledCache(RuleEntity entity);

    /**
     * Visszaadja a szabály lefordított változatát
     *
     * @param ruleEntity
     * @return a lefordított szabály
     */
    Serializable getCompiledRule(RuleEntity ruleEntity);

    /**
     * Visszaadja az MVEL függvényeket és azok szignatúráit
     *
     * @return függvények és szignatúrák
     */
    Pair<List<String>, List<String>> getMVELFunctionsAndSignatures();

    /**
     * A modul kódjában található <b>Rule Function Container</b> osztályokat adja vissza.
     *
     * @return a modul kódjában található <b>Rule Function Container</b> osztályok.
     */
    List<Class<?>> getRuleFunctionContainerClasses();

    /**
     * Kiüríti a lefordított szabályok cache-ét
     */
    void clearCompiledCache();

    /**
     * Lefuttatja az üzleti objektum példány edit komponens számítási szabályait.
     *
     * @param ruleNames - edit komponens számítási szabályok neve
     * @param entityHolder - üzleti objektum példány
     * @param ruleFiringContext a szabály futtató paraméterei
     * @param forceCalculation
     *
     * @return a paraméterként kapott üzleti objektum példány, amelynek számított mezői már tartalmazzák a frissített értékeket
     *
     */
    BusinessEntityHolder fireEditComponentCalculationRule(List<String> ruleNames, BusinessEntityHolder entityHolder, RuleFiringContextImpl ruleFiringContext, boolean forceCalculation);

    <T extends Serializable> T fireRuleContent(String ruleName, String ruleContent, RuleType ruleType, BusinessEntityHolder entity, WebdpRule.RuleFiringContext ruleContext);
}
