/*
 * Builds and runs the delete statements that clear one configuration entity's rows before a
 * configuration load writes new ones. The constructor accepts only classes found in one of two
 * fixed lists. deleteBeforeLoad fetches the CrudManager bean and asks getDeleteStatements for an
 * ordered statement array plus a flag. It then runs every statement either as JPQL through
 * executeUpdate or as native SQL through executeNativeSql. Classes in the SQL list get
 * hand-written native statements, some of which first clear dependent tables or foreign keys and
 * some of which keep rows still referenced elsewhere; component classes in the JPQL list get one
 * bulk delete. Table and column names come from JPA annotations read through reflection.
 */
package hu.pridatra.webdp.ejb.configuration.transfer;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigLoadWithDelete;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.DynamicEntityMapping;
import hu.pridatra.webdp.model.EmailEntity;
import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.model.IconEntity;
import hu.pridatra.webdp.model.MappedCodeBase;
import hu.pridatra.webdp.model.MappedCodeElement;
import hu.pridatra.webdp.model.MenuItem;
import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.model.authorization.ModuleRole;
import hu.pridatra.webdp.model.authorization.Right;
import hu.pridatra.webdp.model.authorization.RoleAssignment;
import hu.pridatra.webdp.model.authorization.RoleCondition;
import hu.pridatra.webdp.model.authorization.UserAuthorizationEntity;
import hu.pridatra.webdp.model.authorization.UserRole;
import hu.pridatra.webdp.model.authorization.UserRoleMenuAssignment;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.comment.CommentEntity;
import hu.pridatra.webdp.model.component.ChartComponentEntity;
import hu.pridatra.webdp.model.component.CustomComponentEntity;
import hu.pridatra.webdp.model.component.EditComponentConfigRuleBinding;
import hu.pridatra.webdp.model.component.EditComponentConfigurationEntity;
import hu.pridatra.webdp.model.component.EditComponentConfigurationItemEntity;
import hu.pridatra.webdp.model.component.EditComponentEntity;
import hu.pridatra.webdp.model.component.FilterComponentEntity;
import hu.pridatra.webdp.model.component.GridComponentEntity;
import hu.pridatra.webdp.model.component.HighlighterComponentEntity;
import hu.pridatra.webdp.model.component.ListComponentEntity;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.component.cardlist.CardListComponentEntity;
import hu.pridatra.webdp.model.component.kanban.KanbanComponentEntity;
import hu.pridatra.webdp.model.component.pivot.PivotComponentEntity;
import hu.pridatra.webdp.model.component.progressbar.ProgressBarEntity;
import hu.pridatra.webdp.model.component.progressbar.ProgressBarStepEntity;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetComponentEntity;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetTemplate;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetTemplateTransferEntity;
import hu.pridatra.webdp.model.component.summarizedvalueviewer.SummarizedValueViewerComponentEntity;
import hu.pridatra.webdp.model.configCheck.ConfigCheckEntity;
import hu.pridatra.webdp.model.configCheck.ConfigCheckResultItemEntity;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.model.document.FileEntity;
import hu.pridatra.webdp.model.event.EventDescriptor;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.WSRuleMapping;
import hu.pridatra.webdp.model.statemachine.StateMachineEntity;
import hu.pridatra.webdp.model.statemachine.TransitionConfigurationEntity;
import hu.pridatra.webdp.model.statemachine.config.Function;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.Pair;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Table;

/**
 * Webdp framework implementation of a configuration load, that deletes configuration rows for the given entity class,
 * based on native SQL or JPQL delete statements.
 */
public class WebdpConfigLoadWithDelete implements ConfigLoadWithDelete {

    /**
     * Set once in the constructor; every statement builder and both support lists read it through
     * getEntityClass.
     */
    private final Class<?> entityClass;

    /**
     * Constructor.
     *
     * @param entityClass the entity class, for which we want to delete all configuration data. To see which entity
     *         classes are supported, examine the method {@link #isEntityClassSupported(Class)}.
     * @throws UnsupportedEntityClassException when the given entity class is not supported
     */
    public WebdpConfigLoadWithDelete(Class<?> entityClass) throws UnsupportedEntityClassException {
        // Null is rejected before the field is stored and read by the support check.
        Assert.notNull(entityClass, "entityClass must be not null!");
        // Assigned before the support check because isEntityClassSupported reads this field rather
        // than its argument.
        this.entityClass = entityClass;
        // A class in neither list is rejected here, so getDeleteStatements of this class never
        // returns null for a constructed instance.
        if (!isEntityClassSupported(entityClass)) {
            throw new UnsupportedEntityClassException(entityClass);
        }
    }

    /**
     * Determines whether the entity class is supported by this configuration load.
     *
     * @param entityClass the entity class being checked
     * @return true if the entity class is supported, false otherwise
     */
    protected boolean isEntityClassSupported(Class<?> entityClass) {
        // Answers from the stored entityClass, not from the parameter. A subclass may override
        // this to widen or narrow the accepted set, but the constructor calls it before any
        // subclass fields are set.
        return sqlDeleteStatementNeeded() || jpqlDeleteStatementNeeded();
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void deleteBeforeLoad(Map<Class<?>, Collection<Object>> newEntities,
                                 ConfigurationLoadContext loadContext,
                                 MethodExecutionContext executionContext) {
        // The bean is looked up on every call, and the same instance both computes which rows to
        // keep and runs the deletes.
        CrudManager crudManager = (CrudManager) EJBHelper.getInstance().getEjb(CrudManager.class);
        Pair<Boolean, String[]> statements = getDeleteStatements(newEntities, crudManager, loadContext);
        // A null pair means no statement applies, and nothing is executed.
        if (statements != null) {
            // Statements run strictly in array order, because later deletes rely on earlier
            // statements having removed or unlinked the referencing rows.
            for (String statement : statements.getSecond()) {
                // The flag covers the whole array, so one call never mixes JPQL and native SQL.
                if (statements.getFirst()) {
                    crudManager.executeUpdate(statement);
                } else {
                    crudManager.executeNativeSql(statement);
                }
            }
        }
    }

    /**
     * Retrieves delete statements to be executed for the given entity type.
     *
     * @param newEntities configuration entities, as they currently are loaded from the user's file, indexed by the
     *         entity class, this is relevant when entities to be preserved reside also in the user's file
     * @param crudManager entity manager to use when calculating data to preserve
     * @param loadContext configuration load context for the currently running configuration load phase
     * @return a pair, whose second field is a String array containing statements to be run in the given order, and
     *         first field is a Boolean which determines how these need to be run:
     *         - If false, every statement in the statement array needs to be run via
     *         'CrudManager.executeNativeSql' method. (Could be plain SQL or even built-in SQL extensions).
     *         - If true, every statement in the statement array needs to be run via 'CrudManager.executeUpdate' method.
     */
    protected Pair<Boolean, String[]> getDeleteStatements(Map<Class<?>, Collection<Object>> newEntities,
                                                          CrudManager crudManager,
                                                          ConfigurationLoadContext loadContext) {
        // Stays false in every native SQL branch; only the component-entity branch sets it.
        boolean runAsJpql = false;
        String[] sqls = null;
        if (sqlDeleteStatementNeeded()) {
            if (BusinessModuleEntity.class.equals(getEntityClass())) {

                // handle special entities as well, that have to hold some minimum amount of BusinessModuleEntity rows
                String sysEntityFk = getJoinColumnName(SystemPropertyEntity.class, "businessModule");
                String descrEntityFk = getJoinColumnName(BusinessEntityDescriptor.class,
                        "businessModuleEntity");

                String emailEntityFk = getJoinColumnName(EmailEntity.class, "module");
                // Config check result items are deleted before their checks. Module rows are then
                // deleted unless a system property, an entity descriptor or an email still points
                // to them. Each subquery filters out nulls because a null inside a NOT IN list
                // makes the condition unknown for every row, and then nothing would be deleted.
                // Example: if two system properties reference module 3 and an email references
                // module 8, grouping yields 3 once, and modules 3 and 8 survive.
                sqls = new String[]{
                        "delete from " + getTableName(ConfigCheckResultItemEntity.class),
                        "delete from " + getTableName(ConfigCheckEntity.class),
                        "delete from " + getTableName() + " where id not in (select s." + sysEntityFk + " from "
                                + getTableName(SystemPropertyEntity.class) + " s where s." + sysEntityFk
                                + " is not null group by s." + sysEntityFk + ")"
                                + " and " + getTableName()
                                + ".id not in (select d." + descrEntityFk + " from "
                                + getTableName(BusinessEntityDescriptor.class) +
                                " d where d." + descrEntityFk + " is not null group by d." + descrEntityFk + ")"
                                + " and " + getTableName()
                                + ".id not in (select e." + emailEntityFk + " from "
                                + getTableName(EmailEntity.class) + " e where e." + emailEntityFk
                                + " is not null group by e." + emailEntityFk + ")"
                };

            } else if (BusinessEntityDescriptor.class.equals(getEntityClass())) {

                // we have to carefully delete entity descriptors, others are holding records on them as a reference
                String docEntityFk = getJoinColumnName(DocumentEntity.class, "businessEntityDescriptor");
                String docPartnerFk = getJoinColumnName(DocumentEntity.class,
                        "partnerBusinessEntityDescriptor");
                String commEntityFk = getJoinColumnName(CommentEntity.class, "businessEntityDescriptor");
                String userAuthEntityFk = getJoinColumnName(UserAuthorizationEntity.class,
                        "businessEntityDescriptor");
                String event1Fk = getJoinColumnName(EventDescriptor.class, "businessEntityDescriptor");
                String event2Fk = getJoinColumnName(EventDescriptor.class, "eventBusinessEntityDescriptor");
                String event3Fk = getJoinColumnName(EventDescriptor.class, "relationBusinessEntityDescriptor");

                String entityDescrTable = getTableName();
                // Collects the ids of descriptors that are still referenced by documents (as main
                // or partner descriptor), comments, user authorizations, or event descriptors in
                // any of three roles. These descriptors must survive the load.
                String entityDescrToKeepSql = "select id from " + entityDescrTable + " where id in (select "
                        + docEntityFk + " from " + getTableName(DocumentEntity.class)
                        + " where " + docEntityFk + " is not null group by " + docEntityFk
                        + ") or id in (select " + docPartnerFk + " from " + getTableName(DocumentEntity.class)
                        + " where " + docPartnerFk + " is not null group by " + docPartnerFk
                        + ") or id in (select " + commEntityFk + " from " + getTableName(CommentEntity.class)
                        + " where " + commEntityFk + " is not null group by " + commEntityFk
                        + ") or id in (select " + userAuthEntityFk + " from "
                        + getTableName(UserAuthorizationEntity.class)
                        + " where " + userAuthEntityFk + " is not null group by " + userAuthEntityFk
                        + ") or id in (select " + event1Fk + " from " + getTableName(EventDescriptor.class)
                        + " where " + event1Fk + " is not null group by " + event1Fk
                        + ") or id in (select " + event2Fk + " from " + getTableName(EventDescriptor.class)
                        + " where " + event2Fk + " is not null group by " + event2Fk
                        + ") or id in (select " + event3Fk + " from " + getTableName(EventDescriptor.class)
                        + " where " + event3Fk + " is not null group by " + event3Fk + ")";
                // The query result is read back here to build a literal id list, so the keep-set
                // is fixed at this moment rather than re-evaluated inside the later update and
                // delete.
                List<Object[]> res = crudManager.runSQLQuery(entityDescrToKeepSql);
                String entityDescrToKeep = "";
                if (res != null && !res.isEmpty()) {
                    StringBuilder sb = new StringBuilder().append("(");
                    Iterator<?> iter = res.iterator();
                    while (iter.hasNext()) {
                        Object row = iter.next();
                        // A row may come back as an array or as a single value, so the first
                        // column is taken when it is an array. Each id is quoted; with ids 5 and 7
                        // the list becomes ('5','7').
                        sb.append("'").append(row instanceof Object[] ? ((Object[]) row)[0] : row).append("'");
                        if (iter.hasNext()) {
                            sb.append(",");
                        }
                    }
                    entityDescrToKeep = sb.append(")").toString();
                }

                // Three statements when nothing is kept (check results, checks, a full delete).
                // Four when a keep-list exists, because a parent unlink is added before the
                // filtered delete.
                sqls = new String[entityDescrToKeep.length() == 0 ? 3 : 4];
                sqls[0] = "delete from " + getTableName(ConfigCheckResultItemEntity.class);
                sqls[1] = "delete from " + getTableName(ConfigCheckEntity.class);
                if (entityDescrToKeep.length() > 0) {
                    String entityDescrParentFk = getJoinColumnName(BusinessEntityDescriptor.class, "parent");
                    // Every descriptor whose parent is about to be deleted has its parent link
                    // cleared first, so the following delete does not remove a row another row
                    // still references. Rows with a null parent are not matched by "not in" and
                    // stay as they are.
                    sqls[2] = "update " + entityDescrTable
                            + " set " + entityDescrParentFk + " = null where "
                            + entityDescrParentFk + " not in " + entityDescrToKeep;
                    // Descriptors whose id is in the keep-list remain; all others are removed.
                    sqls[3] = "delete from " + entityDescrTable + " where id not in " + entityDescrToKeep;
                } else {
                    // With no referenced descriptor the table is emptied outright, so no parent
                    // unlink is needed.
                    sqls[2] = "delete from " + entityDescrTable;
                }

            } else if (CodeBase.class.equals(getEntityClass())) {
                // Every descriptor's documentCodeBase column is nulled first, so no descriptor
                // still points at a code base. Mapped code bases are deleted next, and the code
                // base table last.
                sqls = new String[]{
                        "update " + getTableName(BusinessEntityDescriptor.class) + " set "
                                + getJoinColumnName(BusinessEntityDescriptor.class, "documentCodeBase")
                                + " = null",
                        "delete from " + getTableName(MappedCodeBase.class),
                        "delete from " + getTableName()
                };

            } else if (CodeElement.class.equals(getEntityClass())) {
                // Mapped code elements are removed before the code elements themselves.
                sqls = new String[]{
                        "delete from " + getTableName(MappedCodeElement.class),
                        "delete from " + getTableName()
                };
            } else if (UserRole.class.equals(getEntityClass())) {
                sqls = new String[]{
                        "delete from " + getTableName()
                };
            } else if (Function.class.equals(getEntityClass())) {
                // The element-collection table behind Function.parameters is emptied before the
                // function rows.
                sqls = new String[]{
                        "delete from " + getCollectionTableName(Function.class, "parameters"),
                        "delete from " + getTableName()
                };
            } else if (UniversalLanguage.class.equals(getEntityClass())) {

                // only rows belonging to a module are deleted, rows without a module are kept
                sqls = new String[]{
                        "delete from " + getTableName()
                                + " where " + getJoinColumnName(getEntityClass(), "module") + " is not null"
                };
            } else if (SystemPropertyEntity.class.equals(getEntityClass())) {

                // do not delete some system properties in the database, that are configured for the current environment
                StringBuilder sb = new StringBuilder().append("delete from ").append(getTableName());
                // Filtering applies only when the load context reports environment-specific
                // property ids already stored in the database; otherwise the whole table is
                // emptied.
                if (!loadContext.getEnvironmentSpecificSystemPropIdsInDataBase().isEmpty()) {
                    Set<String> dontDelete = new HashSet<>();
                    // Null when the file carries no system properties; then nothing is kept and
                    // the whole table is deleted.
                    Collection<Object> newSysProps = newEntities.get(SystemPropertyEntity.class);
                    if (newSysProps != null) {
                        for (Object newSpe : newSysProps) {
                            SystemPropertyEntity spe = (SystemPropertyEntity) newSpe;
                            // A property is kept only if the incoming file marks it
                            // environment-specific and its id is among those already in the
                            // database. Boolean.TRUE.equals treats a null flag as false.
                            if (Boolean.TRUE.equals(spe.getEnvironmentSpecific())
                                    && loadContext.getEnvironmentSpecificSystemPropIdsInDataBase().contains(spe.getId())
                            ) {
                                dontDelete.add(spe.getId());
                            }
                        }
                    }
                    // An empty set leaves the statement unfiltered, which avoids writing an empty
                    // "not in ()" list.
                    if (!dontDelete.isEmpty()) {
                        sb.append(" where id not in (");
                        Iterator<String> iter = dontDelete.iterator();
                        // With kept ids a and b'c, the clause becomes where id not in
                        // ('a','b''c'). HashSet iteration order varies, which does not affect the
                        // NOT IN result.
                        while (iter.hasNext()) {
                            // quotes inside the id are doubled to keep the literal intact
                            sb.append("'").append(String.valueOf(iter.next()).replace("'", "''")).append("'");
                            if (iter.hasNext()) {
                                sb.append(",");
                            }
                        }
                        sb.append(")");
                    }
                }
                sqls = new String[]{
                        sb.toString()
                };
            } else if (StateMachineEntity.class.equals(getEntityClass())) {
                // The state machine column of event descriptors is nulled through a hard-coded
                // column name before state machines are deleted. This leaves no event descriptor
                // pointing at a removed row.
                sqls = new String[]{
                        "update " + getTableName(EventDescriptor.class) + " set fk_state_machine_id = null",
                        "delete from " + getTableName()
                };
            } else if (RuleEntity.class.equals(getEntityClass())) {
                // The same pattern as for state machines: the event descriptors' setter-rule
                // column is nulled before the rules are deleted.
                sqls = new String[]{
                        "update " + getTableName(EventDescriptor.class) + " set fk_event_data_setter_rule = null",
                        "delete from " + getTableName()
                };
            } else if (SpreadsheetTemplateTransferEntity.class.equals(getEntityClass())) {
                // A document belongs to a spreadsheet template when its main descriptor column
                // equals the template's descriptor id and its entity id equals the template id
                // cast to text.
                String docMainEntityDescrName = getJoinColumnName(DocumentEntity.class, "businessEntityDescriptor");
                // Files are deleted first, found through the documents that point at them by
                // storage key. If the documents were deleted earlier, this statement could no
                // longer reach those files. Documents go next, then the templates.
                sqls = new String[]{
                        "delete from " + getTableName(FileEntity.class) + " f"
                                + " where exists(select d.id from " + getTableName(DocumentEntity.class) + " d"
                                + " inner join " + getTableName(SpreadsheetTemplate.class) + " s"
                                + " on s.business_entity_descriptor_id = d." + docMainEntityDescrName
                                + " and CAST(s.id as VARCHAR(255)) = d.entity_id"
                                + " where f.id = d.storage_key)",
                        "delete from " + getTableName(DocumentEntity.class) + " d"
                                + " where exists(select s.id from " + getTableName(SpreadsheetTemplate.class) + " s"
                                + " where s.business_entity_descriptor_id = d." + docMainEntityDescrName
                                + " and CAST(s.id as VARCHAR(255)) = d.entity_id)",
                        "delete from " + getTableName(SpreadsheetTemplate.class)
                };
            } else if (ProgressBarEntity.class.equals(getEntityClass())) {
                // Steps are removed before their progress bars.
                sqls = new String[]{
                        "delete from " + getTableName(ProgressBarStepEntity.class),
                        "delete from " + getTableName()
                };
            } else {
                // Any other class in the SQL list gets a single unfiltered delete of its own
                // table.
                sqls = new String[]{
                        "delete from " + getTableName()
                };
            }
        } else if (jpqlDeleteStatementNeeded()) {
            // JPQL names the entity by its fully qualified class name, so no table annotation is
            // read for component classes.
            sqls = new String[]{
                    "delete from " + getEntityClass().getName()
            };
            runAsJpql = true;
        }
        // Null only when the class matched neither list.
        return sqls == null ? null : new Pair<>(runAsJpql, sqls);
    }

    /**
     * @return true if sql delete statements are to be used with this entity class
     */
    private boolean sqlDeleteStatementNeeded() {
        // The list is rebuilt on every call. Membership is tested by Class equality, so a subclass
        // of a listed entity does not match.
        return Arrays.asList(
                IconEntity.class,
                EditComponentConfigRuleBinding.class,
                EditComponentConfigurationItemEntity.class,
                PageEntity.class,
                RuleEntity.class,
                WSRuleMapping.class,
                EntityFilterEntity.class,
                DynamicEntityMapping.class,
                StateMachineEntity.class,
                BusinessEntityDescriptor.class,
                SystemPropertyEntity.class,
                CodeBase.class,
                CodeElement.class,
                UserRoleMenuAssignment.class,
                MenuItem.class,
                TransitionConfigurationEntity.class,
                BusinessEntityDescriptorItem.class,
                BusinessModuleEntity.class,
                RoleAssignment.class,
                Right.class,
                RoleCondition.class,
                ModuleRole.class,
                UserRole.class,
                Function.class,
                UniversalLanguage.class,
                SpreadsheetTemplateTransferEntity.class,
                ProgressBarEntity.class
        ).contains(getEntityClass());
    }

    /**
     * @return true if jpql delete statements are to be used with this entity class
     */
    private boolean jpqlDeleteStatementNeeded() {
        // Consulted only after the SQL list, so a class listed in both would take the native path.
        return Arrays.asList(
                EditComponentConfigurationEntity.class,
                FilterComponentEntity.class,
                ChartComponentEntity.class,
                SummarizedValueViewerComponentEntity.class,
                EditComponentEntity.class,
                HighlighterComponentEntity.class,
                ListComponentEntity.class,
                GridComponentEntity.class,
                PivotComponentEntity.class,
                CardListComponentEntity.class,
                KanbanComponentEntity.class,
                SpreadsheetComponentEntity.class,
                CustomComponentEntity.class
        ).contains(getEntityClass());
    }

    protected String getTableName(Class<?> clazz) {
        if (clazz.isAnnotationPresent(Table.class)) {
            return withSchemaName(clazz.getAnnotation(Table.class).name());
        }
        throw new BaseException("Table annotation expected in entity class " + clazz.getName());
    }

    /**
     * Shorthand for the table of the entity being cleared.
     */
    protected String getTableName() {
        return getTableName(getEntityClass());
    }

    protected String getJoinColumnName(Class<?> entityClazz, String fieldName) {
        Field field;
        try {
            field = entityClazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            throw new BaseException("FieldDTO " + fieldName + " was not found in class " + entityClazz.getName(), e);
        }
        if (!field.isAnnotationPresent(JoinColumn.class)) {
            throw new BaseException("FieldDTO " + fieldName + " in class " + entityClazz.getName()
                    + " doesn't have the JoinColumn annotation!");
        }
        String joinTableName = field.getAnnotation(JoinColumn.class).name();
        Assert.notNull(
                joinTableName,
                "The join column name must be specified on field "
                        + fieldName + " in class " + entityClazz.getName());
        return joinTableName;
    }

    protected String getJoinTableName(Class<?> entityClazz, String fieldName) {
        Field field;
        try {
            field = entityClazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            throw new BaseException("FieldDTO " + fieldName + " was not found in class " + entityClazz.getName(), e);
        }
        if (!field.isAnnotationPresent(JoinTable.class)) {
            throw new BaseException("FieldDTO " + fieldName + " in class " + entityClazz.getName()
                    + " doesn't have the JoinTable annotation!");
        }
        String joinTableName = field.getAnnotation(JoinTable.class).name();
        Assert.notNull(
                joinTableName,
                "The join table name must be specified on field "
                        + fieldName + " in class " + entityClazz.getName());
        return withSchemaName(joinTableName);
    }

    protected String getCollectionTableName(Class<?> entityClazz, String fieldName) {
        Field field;
        try {
            field = entityClazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            throw new BaseException("FieldDTO " + fieldName + " was not found in class " + entityClazz.getName(), e);
        }
        if (!field.isAnnotationPresent(CollectionTable.class)) {
            throw new BaseException("FieldDTO " + fieldName + " in class " + entityClazz.getName()
                    + " doesn't have the CollectionTable annotation!");
        }
        String joinTableName = field.getAnnotation(CollectionTable.class).name();
        Assert.notNull(
                joinTableName,
                "The collection table name must be specified on field "
                        + fieldName + " in class " + entityClazz.getName());
        return withSchemaName(joinTableName);
    }

    /**
     * Final, so all table names share the same {h-schema} prefix. The placeholder stays unexpanded
     * in the statement text handed to CrudManager.
     */
    protected final String withSchemaName(String tableName) {
        return "{h-schema}" + tableName;
    }

    @Override
    public String toString() {
        // Yields, for example, WebdpConfigLoadWithDelete[CodeBase.class].
        return getClass().getSimpleName() + "[" + getEntityClass().getSimpleName() + ".class]";
    }

    /**
     * Exception thrown when the given entity class is not supported by the configuration load.
     */
    public static class UnsupportedEntityClassException extends RuntimeException {
        /**
         * Unchecked; thrown from the constructor for classes outside both lists, with the class's
         * full name in the message.
         */
        public UnsupportedEntityClassException(Class<?> entityClass) {
            super("Entity class " + entityClass.getName() + " is not supported by " +
                    "class WebdpConfigLoadWithDelete!");
        }
    }
}
