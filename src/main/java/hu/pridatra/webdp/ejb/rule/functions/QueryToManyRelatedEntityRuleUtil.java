package hu.pridatra.webdp.ejb.rule.functions;

import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.mvel.query.MvelQuery;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.mvel.query.ToManyRelatedEntityMvelQuery;
import hu.pridatra.webdp.model.annotation.Param;
import hu.pridatra.webdp.model.annotation.RuleFunctionContainer;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.rule.WebdpRule;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * This container is stateful: each instance carries the rule firing context it was built with,
 * unlike the static query container.
 */
@RuleFunctionContainer(value = "queryRelatedEntity", stateless = false, instantiateOnlyWhenUsed = false)
public class QueryToManyRelatedEntityRuleUtil {

    /**
     * Final, so every query this instance builds uses the same firing context.
     */
    private final WebdpRule.RuleFiringContext ruleFiringContext;

    /**
     * The constructor is public and takes the firing context, unlike the private constructors of
     * the static containers.
     */
    public QueryToManyRelatedEntityRuleUtil(WebdpRule.RuleFiringContext ruleFiringContext) {
        this.ruleFiringContext = ruleFiringContext;
    }

    /**
     * A mainEntity beállított relációjából listázza vissza az elemeket, a filterString alapján.
     *
     * @param relationPropertyId a relation propertyId-ja amiből válogatunk
     * @param filterString       a feltétel, pl.: "(console.codeNumber = '401')"
     * @return visszaadja a szűrt elemeket
     */
    public Collection<Object> select(@Param("relationPropertyId") String relationPropertyId, @Param("filterString") String filterString, @Param("mainEntity") BusinessEntityHolder<?> mainEntity,
                                                       @Param("context") MvelQuery.MvelQueryContext context) {
        // relationPropertyId picks the to-many relation of mainEntity, and filterString filters
        // the items in it.
        return createMvelQuery().select(relationPropertyId, filterString, mainEntity, context);
    }

    /**
     * Rekordok számának a megszámlálása egy entitáson belül, amely a megadott feltétel érvényesítésével kerül lekérdezésre.
     *
     * @param filterString feltétel, alapértelmezetten egy erre vonatkozó parancs (commandos-stringes hívásának megfelelően)
     * @return rekordok száma
     */
    public int count(@Param("relationPropertyId") String relationPropertyId, @Param("filterString") String filterString, @Param("mainEntity") BusinessEntityHolder<?> mainEntity,
                                   @Param("context") MvelQuery.MvelQueryContext context) {

        // Counts the matching items in that relation and returns an int.
        return createMvelQuery().count(relationPropertyId, filterString, mainEntity, context);
    }

    /**
     * Rekordok meglétének a lekérdezése egy entitáson belül az entitás adott propertyjéből, a szűrési feltételnek
     * megfelelően.
     *
     * @param filterString feltétel, alapértelmezetten egy erre vonatkozó parancs (commandos-stringes hívásának megfelelően)
     * @return van-e a feltételnek megfelelő rekord az adatbázisba(vagy a mögötte levő adatbázisba)
     */
    public boolean exists(@Param("relationPropertyId") String relationPropertyId, @Param("filterString") String filterString, BusinessEntityHolder<?> mainEntity,
                                             MvelQuery.MvelQueryContext context) {
        // This answers presence only; count gives the number.
        return createMvelQuery().exists(relationPropertyId, filterString, mainEntity, context);
    }

    /**
     * Rekordok értékének az összegzése a megadott feltétel érvényesítésével.
     *
     * @param sumPropertyId a propertyId amin lekérdezünk
     * @param filterString  feltétel, alapértelmezetten egy erre vonatkozó parancs (commandos-stringes hívásának megfelelően)
     * @return visszaadja a számolt összeget
     */
    public BigDecimal sum(@Param("relationPropertyId") String relationPropertyId, @Param("sumPropertyId") String sumPropertyId, @Param("filterString") String filterString, @Param("mainEntity") BusinessEntityHolder<?> mainEntity,
                          @Param("context") MvelQuery.MvelQueryContext context) {
        // relationPropertyId picks the relation, and sumPropertyId the value added up over its
        // matching items. The delegated call keeps the same argument order.
        return createMvelQuery().sum(relationPropertyId, sumPropertyId, filterString, mainEntity, context);
    }

    /**
     * Rekordok értékének az átlagolása a megadott feltétel érvényesítésével.
     *
     * @param avaragePropertyId a propertyId amin lekérdezünk
     * @param filterString      feltétel, alapértelmezetten egy erre vonatkozó parancs (commandos-stringes hívásának megfelelően)
     * @return visszaadja a számolt átlagot
     */
    public BigDecimal avarage(@Param("relationPropertyId") String relationPropertyId, @Param("avaragePropertyId") String avaragePropertyId, @Param("filterString") String filterString, @Param("mainEntity") BusinessEntityHolder<?> mainEntity,
                              @Param("context") MvelQuery.MvelQueryContext context) {
        // Arguments follow the same order as sum.
        return createMvelQuery().avarage(relationPropertyId, avaragePropertyId, filterString, mainEntity, context);
    }

    /**
     * A rekordok között keres minimumot a megadott feltétel érvényesítésével.
     *
     * @param minPropertyId Mely propertyn kell a rekordok között min értéket lekérdezni
     * @param filterString  feltétel, alapértelmezetten egy erre vonatkozó parancs (commandos-stringes hívásának megfelelően)
     * @return visszaadja a kívánt minimum értéket
     */
    public Object min(@Param("relationPropertyId") String relationPropertyId, @Param("minPropertyId") String minPropertyId, @Param("filterString") String filterString, @Param("mainEntity") BusinessEntityHolder<?> mainEntity, @Param("context") MvelQuery.MvelQueryContext context) {
        // The result is an untyped Object, so callers cast it as needed.
        return createMvelQuery().min(relationPropertyId, minPropertyId, filterString, mainEntity, context);
    }

    /**
     * A rekordok között keres maximumot a megadott feltétel érvényesítésével.
     *
     * @param maxPropertyId Mely propertyn kell a rekordok között max értéket lekérdezni
     * @param filterString  feltétel, alapértelmezetten egy erre vonatkozó parancs (commandos-stringes hívásának megfelelően)
     * @return visszaadja a kívánt maximum értéket
     */
    public Object max(@Param("relationPropertyId") String relationPropertyId, @Param("maxPropertyId") String maxPropertyId, @Param("filterString") String filterString, @Param("mainEntity") BusinessEntityHolder<?> mainEntity, @Param("context") MvelQuery.MvelQueryContext context ) {
        return createMvelQuery().max(relationPropertyId, maxPropertyId, filterString, mainEntity, context);
    }


    /**
     * A new ToManyRelatedEntityMvelQuery is built per call, each given this instance's
     * ruleFiringContext.
     */
    private MvelQuery createMvelQuery() {
        return new ToManyRelatedEntityMvelQuery(ruleFiringContext);
    }
}
