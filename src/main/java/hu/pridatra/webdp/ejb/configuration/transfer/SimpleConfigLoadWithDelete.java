/*
 * Empties an entity's whole table with one native SQL delete before configuration loading, taking
 * the table name from the entity's JPA annotations. The newEntities and loadContext arguments are
 * not used.
 */
package hu.pridatra.webdp.ejb.configuration.transfer;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigLoadWithDelete;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.EJBHelper;

import java.util.Collection;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.Table;

public class SimpleConfigLoadWithDelete implements ConfigLoadWithDelete {

    private final Class<?> entityClass;


    public SimpleConfigLoadWithDelete(Class<?> entityClass) {
        // A null class is rejected here, so the other methods use entityClass without checks.
        Assert.notNull(entityClass, "entityClass must be not null!");
        this.entityClass = entityClass;
    }


    @Override
    public void deleteBeforeLoad(Map<Class<?>, Collection<Object>> newEntities, ConfigurationLoadContext loadContext, MethodExecutionContext executionContext) {
        CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);

        // Rows are deleted directly in the database, without being loaded as entities.
        crudManager.executeNativeSql("delete from " + withSchemaName(getTableName()));
    }

    protected String getTableName() {
        // Only @Table is accepted as the source of the name, so a class without it fails with
        // BaseException even if it carries @Entity.
        if (getEntityClass().isAnnotationPresent(Table.class)) {
            String name = getEntityClass().getAnnotation(Table.class).name();
            if (name.isEmpty()) {
                // JPA default: the entity name, which itself defaults to the unqualified class name.
                Entity entity = getEntityClass().getAnnotation(Entity.class);
                // Example: a class Foo with @Table() and @Entity() yields Foo, so deleteBeforeLoad
                // runs "delete from {h-schema}Foo".
                name = entity != null && !entity.name().isEmpty() ? entity.name() : getEntityClass().getSimpleName();
            }
            return name;
        } else {
            throw new BaseException("Table annotation expected in entity class " + getEntityClass().getName());
        }
    }

    protected final String withSchemaName(String tableName) {
        // {h-schema} is Hibernate's native-SQL placeholder for the default schema. Because this
        // method is final, a subclass that overrides getTableName still gets the prefix.
        return "{h-schema}" + tableName;
    }


    public Class<?> getEntityClass() {
        return entityClass;
    }

    @Override
    public String toString() {
        // getClass() makes a subclass print its own name, for example
        // SimpleConfigLoadWithDelete[Foo.class].
        return getClass().getSimpleName() + "[" + getEntityClass().getSimpleName() + ".class]";
    }
}
