/*
 * Static helpers for property-id paths and entity classes. They detect dotted (nested) ids and
 * expand a dotted id into each of its prefixes. They also flag entity classes (module-specific
 * entities, users, menu items) for which QueryRow reads the descriptor id from an instantiated
 * entity instead of a query column.
 */
package hu.pridatra.webdp.model.queryrow;

import hu.pridatra.webdp.model.MenuItem;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.common.ModuleSpecificEntityWithGenId;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.Assert;

import java.util.ArrayList;
import java.util.List;

public final class BusinessEntityDataSourceUtil {
    private BusinessEntityDataSourceUtil() {}

    public static boolean isNestedPropertyId(String propertyId) {
        return propertyId != null && propertyId.indexOf('.') != -1;
    }

    public static boolean dontHaveBusinessEntityDescrIdField(Class<? extends BusinessEntityHolder> entityClass) {
        return ModuleSpecificEntity.class.isAssignableFrom(entityClass) ||
                ModuleSpecificEntityWithGenId.class.isAssignableFrom(entityClass) ||
                User.class.isAssignableFrom(entityClass) ||
                MenuItem.class.isAssignableFrom(entityClass);
    }

    /**
     * Each pass finds the next dot after pos and adds the prefix before it; the last pass adds the
     * whole id. For example, "a.bc.d" yields [a, a.bc, a.bc.d], and "a." yields only ["a."]. Null
     * or empty ids are rejected by the assertion.
     */
    public static List<String> getAllSubPropertyIds(String propertyId) {
        Assert.hasText(propertyId, "propertyId is null or has zero length!");

        List<String> propertyIds = new ArrayList<String>();
        int pos = 0;
        while (pos < propertyId.length()) {
            String inspectedString = pos > 0 ? propertyId.substring(pos) : propertyId;
            int index = inspectedString.indexOf('.');
            pos = (index == -1) ? propertyId.length() : pos + index + 1;
            propertyIds.add(pos == propertyId.length() ? propertyId : propertyId.substring(0, pos - 1));
        }

        return propertyIds;
    }
}
