/*
 * Carries the per-call parameters for BusinessEntityDataSource queries: a required user id and
 * language code, optional distinct and sort-by-id switches, authorization and primary filter
 * expressions, filter-referenced objects, an entity-manager creation flag and an event id. Only
 * the user id is fixed at construction; everything else can change through setters. The language
 * code keeps its non-null rule on every change because the constructor also sets it through
 * setLanguageCode.
 */
package hu.pridatra.webdp.api.datasource;

import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.Pair;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Reprezentálja a {@link BusinessEntityDataSource} működése során szükséges kontextuális paramétereket.
 */
public class DataSourceContext implements Serializable {

    /**
     * Boxed so it can stay unset: getUseDistinct returns null until setUseDistinct is called.
     */
    private Boolean useDistinct;
    private boolean alwaysSortById = false;

    /**
     * Final and checked non-null in the constructor, so every instance carries a user id.
     */
    private final Long userId;
    private String languageCode;

    /**
     * Optional; stays null unless setAuthorizationFilter is called.
     */
    private Expression authorizationFilter;
    //filter objects only
    private Map<String, Object> filterReferencedObjects;
    //primary filter sql & params
    private Pair<Expression, Map<String, Object>> primaryFilter;

    /* a createNewEntityManager true értéke esetén mindig létrehozunk új entity manager-t */
    private boolean createNewEntityManager = false;

    /**
     * A hívási végpont, az 'eredet' átadására szolgál.
     */
    private Long eventId;

    /**
     * userId is checked first, then languageCode is checked and stored through its setter; a null
     * in either makes Assert throw and aborts construction.
     */
    public DataSourceContext(Long userId, String languageCode) {
        Assert.notNull(userId, "user must be not null!");
        setLanguageCode(languageCode);
        this.userId = userId;
    }

    public Boolean getUseDistinct() {
        return useDistinct;
    }

    public void setUseDistinct(Boolean useDistinct) {
        this.useDistinct = useDistinct;
    }

    public Long getUserId() {
        return userId;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        Assert.notNull(languageCode, "languageCode must be not null!");
        this.languageCode = languageCode;
    }

    public Expression getAuthorizationFilter() {
        return authorizationFilter;
    }

    public void setAuthorizationFilter(Expression authorizationFilter) {
        this.authorizationFilter = authorizationFilter;
    }

    public Pair<Expression, Map<String, Object>> getPrimaryFilter() {
        return primaryFilter;
    }

    public void setPrimaryFilter(Pair<Expression, Map<String, Object>> primaryFilter) {
        this.primaryFilter = primaryFilter;
    }

    public Map<String, Object> getFilterReferencedObjects() {
        return filterReferencedObjects;
    }

    /**
     * Keeps a reference to the caller's map rather than a copy, so later changes to that map are
     * seen through this context.
     */
    public void setFilterReferencedObjects(Map<String, Object> referencedObjects) {
        this.filterReferencedObjects = referencedObjects;
    }

    /**
     * Replaces any previous map with a new one that holds only this object under the key
     * wdpMainFilterObject. Entries set earlier through setFilterReferencedObjects are therefore
     * dropped, and a null argument is stored as a null value.
     */
    public void setFilterReferencedObject(Object referencedObject) {
        this.filterReferencedObjects = new HashMap<String, Object>(1);
        this.filterReferencedObjects.put("wdpMainFilterObject", referencedObject);
    }

    public boolean isAlwaysSortById() {
        return alwaysSortById;
    }

    public void setAlwaysSortById(boolean alwaysSortById) {
        this.alwaysSortById = alwaysSortById;
    }

    public boolean isCreateNewEntityManager() {
        return createNewEntityManager;
    }

    public void setCreateNewEntityManager(boolean createNewEntityManager) {
        this.createNewEntityManager = createNewEntityManager;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

}
