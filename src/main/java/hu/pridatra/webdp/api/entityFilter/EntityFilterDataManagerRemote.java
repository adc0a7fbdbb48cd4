package hu.pridatra.webdp.api.entityFilter;

import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.exception.ValidationMessage;
import hu.pridatra.webdp.api.suggestion.Suggester;
import hu.pridatra.webdp.cache.CachingManager;
import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.rule.decisiontable.model.Condition;
import hu.pridatra.webdp.model.rule.decisiontable.model.ConditionAcceptor;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.ejb.Cacheable;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Extends CachingManager and Suggester, so an implementation must also meet both of those
 * contracts.
 */
public interface EntityFilterDataManagerRemote extends CachingManager, Suggester {

    /**
     * Entity filter lekérdezése azonosító szerint.
     *
     * @param id filter azonosítója
     * @return filter entitás, ha létezik ezzel az azonosítóval
     */
    @Cacheable
    public EntityFilterEntity getEntityFilterEntity(String id);

    /**
     * Egy adott business entityhez tartozó filterek lekérdezése.
     *
     * @param entityId
     * @return
     */
    public List<EntityFilterEntity> getEntityFilterEntities(String entityId);

    /**
     * Entitás-leíró id-khoz rendelt entity filter entitások lekérdezése.
     * @return
     */
    public Map<String, Collection<EntityFilterEntity>> getEntityFilterEntitiesByDescriptor();

    /**
     * Egy adott BusinessEntity leíróhoz tartozó filterek lekérdezése.
     *
     * @param entiyDescription
     * @return
     */
    public List<EntityFilterEntity> getEntityFilterEntities(BusinessEntityDescriptor entiyDescription);

    /**
     * Több entity filter entitásból generált kifejezés.
     * @param filters
     * @param userId a változók feloldásához szükséges user (lehet null is. Ha null, akkor nem helyettesíti be a user id-t paraméterként)
     * @return Expression és a futtatásához szükséges paraméterek
     */
    public Pair<Expression, Map<String, Object>> createFilterExpressionsFromMultipleFilters(List<EntityFilterEntity> filters, Long userId);

    /**
     * Filter segítségével legenerált expression
     *
     * @param filter filter, mely alapján legeneráljuk
     * @param userId a változók feloldásához szükséges user (lehet null is. Ha null, akkor nem helyettesíti be a user id-t paraméterként)
     * @return Expression és a futtatásához szükséges paraméterek
     */
    public Pair<Expression, Map<String, Object>> createFilterExpressions(EntityFilterEntity filter, Long userId);

    /**
     * Conditionok alapján legenerálja az expressiont.
     *
     * @param conditions
     * @return
     */
    public Pair<Expression, Map<String, Object>> createFilterExpressions(List<Condition> conditions);

    /**
     * A filter conditionjai közül azokat adja vissza, melyeket az acceptor elfogad
     * @param filter
     * @param acceptor
     * @return
     */

    public List<Condition> getConditionsFromFilter(EntityFilterEntity filter, ConditionAcceptor acceptor);

    /**
     * Feloldja az expressionben szereplő statikus változókat.
     * @param expression
     * @param userId
     * @return kiértékelt paraméterek map-je, melynek kulcsa a paraméter neve, értéke pedig az érték, amit az Expression
     * kifejezés feloldásakor használni kell paraméterként.
     */
    public Map<String, Object> resolveStaticVariablesInExpression(Expression expression, Long userId);

    /**
     * Filter mentése.
     * @param filter
     * @param context
     * @return
     */
    public EntityFilterEntity saveEntityFilter(EntityFilterEntity filter, MethodExecutionContext context);

    /**
     * Filter törlése
     * @param filter
     * @param context
     */
    public void deleteEntityFilter(EntityFilterEntity filter, MethodExecutionContext context);

    /**
     * Adott entitás filterek törlése.
     * @param entityId
     * @param context
     */
    public void deleteEntityFiltersByDescriptorId(String entityId, MethodExecutionContext context);

    /**
     * Entitás validálása filter expressionök szerint
     * @param expressions
     * @param entity
     * @param userId
     * @return
     */
    public List<ValidationMessage> validateByEntityFilters(List<FilterExpressionOwner> expressions, BusinessEntityHolder<?> entity, Long userId);

    /**
     * Felhasználóhoz tartozó filter beállítások törlése
     * @param userId
     */
    void removeUserFilterSettings(Long userId);

    /**
     * Felhasználóhoz tartozó filter beállítás tárolása.
     * @param userId
     * @param filterId
     * @param settingName
     * @param settingIndex
     * @param values
     */
    void storeUserFilterSetting(Long userId, String filterId, String settingName, Integer settingIndex, List<String> values);

    /**
     * Felhasználóhoz tartozó filter beállítás lekérdezése
     * @param userId
     * @param filterId
     * @param settingName
     * @param settingIndex
     */
    @Cacheable
    List<String> getUserFilterSetting(Long userId, String filterId, String settingName, Integer settingIndex);

    /**
     * Több szűrő összeállítása és paraméterezése.
     * @param expressions
     * @param userId
     * @return
     */
    Pair<Expression, Map<String, Object>> createFilterExpressionsFromMultipleOwners(List<FilterExpressionOwner> expressions, Long userId);

    /**
     * Egy szűrő összeállítása és paraméterezése.
     * @param expression
     * @param userId
     * @return
     */
    Pair<Expression, Map<String, Object>> createFilterExpressionsFromOwner(FilterExpressionOwner expression, Long userId);



}
