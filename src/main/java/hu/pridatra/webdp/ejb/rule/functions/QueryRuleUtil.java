package hu.pridatra.webdp.ejb.rule.functions;

import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.mvel.query.GeneralMvelQuery;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.mvel.query.MvelQuery;
import hu.pridatra.webdp.model.annotation.Param;
import hu.pridatra.webdp.model.annotation.RuleFunctionContainer;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;

/**
 * Registered as "query". Each method forwards to a fresh GeneralMvelQuery, so no state survives
 * between calls.
 */
@RuleFunctionContainer(value = "query")
public class QueryRuleUtil {

    /**
     * Private, so the container is used only through its static methods.
     */
    private QueryRuleUtil() {
    }

    /**
     * Rekordok lekérdezése a megadott feltétel érvényesítésével.
     *
     * @param filterString feltétel, alapértelmezetten egy erre vonatkozó parancs (commandos-stringes hívásának megfelelően)
     * @return a feltételnek megfelelő entitások listája
     */
    public static Collection<BusinessEntityHolder> selectRecords(@Param("filterString") String filterString, @Param("mainEntity") BusinessEntityHolder<?> mainEntity, @Param("context") MvelQuery.MvelQueryContext context) {
        // filterString, mainEntity and context pass through unchanged, and the result is returned
        // as GeneralMvelQuery.select gives it.
        return createMvelQuery().select(filterString, mainEntity, context);
    }

    /**
     * Rekordok számának a lekérdezése a megadott feltétel érvényesítésével.
     *
     * @param filterString feltétel, alapértelmezetten egy erre vonatkozó parancs (commandos-stringes hívásának megfelelően)
     * @return rekordok száma
     */
    public static int countRecords(@Param("filterString") String filterString, @Param("mainEntity") BusinessEntityHolder<?> mainEntity, @Param("context") MvelQuery.MvelQueryContext context) {
        // The count comes back as an int.
        return createMvelQuery().count(filterString, mainEntity, context);
    }

    /**
     * Lekérdezés futtatása. Csak az eredményhalmaz meglétéről ad infót.
     *
     * @param filterString feltétel, alapértelmezetten egy erre vonatkozó parancs (commandos-stringes hívásának megfelelően)
     * @return van-e a feltételnek megfelelő rekord az adatbázisba(vagy a mögötte levő adatbázisba)
     */
    public static boolean existsRecords(@Param("filterString") String filterString, @Param("mainEntity") BusinessEntityHolder<?> mainEntity, @Param("context") MvelQuery.MvelQueryContext context) {
        // This answers only whether a match exists; countRecords gives the number.
        return createMvelQuery().exists(filterString, mainEntity, context);
    }

    /**
     * Rekordok értékének az összegzése a megadott feltétel érvényesítésével.
     *
     * @param sumPropertyId a propertyId amin lekérdezünk
     * @param filterString  feltétel, alapértelmezetten egy erre vonatkozó parancs (commandos-stringes hívásának megfelelően)
     * @return visszaadja a számolt összeget
     */
    public static BigDecimal sumRecords(@Param("sumPropertyId") String sumPropertyId, @Param("filterString") String filterString, @Param("mainEntity") BusinessEntityHolder<?> mainEntity,
                                        @Param("context") MvelQuery.MvelQueryContext context) {
        // sumPropertyId names the property whose values are added over the matching records.
        return createMvelQuery().sum(sumPropertyId, filterString, mainEntity, context);

    }

    /**
     * Rekordok értékének az átlagolása a megadott feltétel érvényesítésével.
     *
     * @param avaragePropertyId a propertyId amin lekérdezünk
     * @param filterString      feltétel, alapértelmezetten egy erre vonatkozó parancs (commandos-stringes hívásának megfelelően)
     * @return visszaadja a számolt átlagot
     */
    public static BigDecimal avarageRecords(@Param("avaragePropertyId") String avaragePropertyId, @Param("filterString") String filterString, @Param("mainEntity") BusinessEntityHolder<?> mainEntity,
                                            @Param("context") MvelQuery.MvelQueryContext context) {
        return createMvelQuery().avarage(avaragePropertyId, filterString, mainEntity, context);
    }

    /**
     * A rekordok között keres minimumot a megadott feltétel érvényesítésével.
     *
     * @param minPropertyId Mely propertyn kell a rekordok között min értéket lekérdezni
     * @param filterString  feltétel, alapértelmezetten egy erre vonatkozó parancs (commandos-stringes hívásának megfelelően)
     * @return visszaadja a kívánt minimum értéket
     */
    public static Object minRecords(@Param("minPropertyId") String minPropertyId, @Param("filterString") String filterString, @Param("mainEntity") BusinessEntityHolder<?> mainEntity, @Param("context") MvelQuery.MvelQueryContext context) {
        // The result is an untyped Object, so callers cast it to the type they expect.
        return createMvelQuery().min(minPropertyId, filterString, mainEntity, context);
    }

    /**
     * A rekordok között keres maximumot a megadott feltétel érvényesítésével.
     *
     * @param maxPropertyId Mely propertyn kell a rekordok között max értéket lekérdezni
     * @param filterString  feltétel, alapértelmezetten egy erre vonatkozó parancs (commandos-stringes hívásának megfelelően)
     * @return visszaadja a kívánt maximum értéket
     */
    public static Object maxRecords(@Param("maxPropertyId") String maxPropertyId, @Param("filterString") String filterString, @Param("mainEntity") BusinessEntityHolder<?> mainEntity, @Param("context") MvelQuery.MvelQueryContext context) {
        // The result is untyped, as in minRecords.
        return createMvelQuery().max(maxPropertyId, filterString, mainEntity, context);
    }

    /**
     * A mainEntity beállított relációjából listázza vissza az elemeket, a filterString alapján.
     *
     * @param relationPropertyId a relation propertyId-ja amiből válogatunk
     * @param filterString       a feltétel, pl.: "(console.codeNumber = '401')"
     * @return visszaadja a szűrt elemeket
     */
    public static Collection<Serializable> selectItems(@Param("relationPropertyId") String relationPropertyId, @Param("filterString") String filterString, @Param("mainEntity") BusinessEntityHolder<?> mainEntity,
                                                       @Param("context") MvelQuery.MvelQueryContext context) {
        // Unlike selectRecords, this reads items from a relation of mainEntity and returns them as
        // Serializable, not as entity holders.
        return createMvelQuery().selectItems(relationPropertyId, filterString, mainEntity, context);
    }

    /**
     * A mainEntity megadott relációjához hozzáadja az elemeket.
     *
     * @param relationPropertyId a relation propertyId-ja, amihez hozzáadunk
     * @param items              az elemek, amiket a relációhoz kell hozzáadni
     * @param mainEntity         az entitás, amelynek a relációját módosítjuk
     * @param context            a lekérdezés kontextusa
     */
    public static void addItems(@Param("relationPropertyId") String relationPropertyId, @Param("items") Collection<? extends AuditedEntity> items, @Param("mainEntity") BusinessEntityHolder<?> mainEntity,
                                @Param("context") MvelQuery.MvelQueryContext context) {

        // This and removeItems change mainEntity's relation instead of reading. They return
        // nothing, so the effect shows only on the entity.
        createMvelQuery().addItems(relationPropertyId, items, mainEntity, context);

    }

    /**
     * A mainEntity megadott relációjából eltávolítja az elemeket.
     *
     * @param relationPropertyId a relation propertyId-ja, amiből eltávolítunk
     * @param items              az elemek, amiket a relációból el kell távolítani
     * @param mainEntity         az entitás, amelynek a relációját módosítjuk
     * @param context            a lekérdezés kontextusa
     */
    public static void removeItems(@Param("relationPropertyId") String relationPropertyId, @Param("items") Collection<? extends AuditedEntity> items, @Param("mainEntity") BusinessEntityHolder<?> mainEntity,
                                   @Param("context") MvelQuery.MvelQueryContext context) {
        createMvelQuery().removeItems(relationPropertyId, items, mainEntity, context);
    }

    /**
     * A new query object per call keeps calls independent. Sharing one instance would require
     * GeneralMvelQuery to hold no per-call state.
     */
    private static MvelQuery createMvelQuery() {
        return new GeneralMvelQuery();
    }

}
