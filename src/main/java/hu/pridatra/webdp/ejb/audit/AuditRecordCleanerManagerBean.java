/*
 * Deletes old audit data, each delete in its own bean-managed transaction: first AuditLog rows
 * older than a cutoff, then old rows of the _AUD table behind each audited entity of the "wdp" and
 * "wdpreport" modules. The cutoff is today's midnight minus a retention day count read from a
 * system property. Descriptors are ordered by depth, child tables are gathered per table, and each
 * delete statement is built from the string templates below. A table whose delete fails is logged
 * and returned, and the run goes on.
 */
package hu.pridatra.webdp.ejb.audit;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.audit.AuditRecordCleanerManager;
import hu.pridatra.webdp.api.audit.AuditRecordCleanerManagerRemote;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyNotFoundException;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.util.BaseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.naming.InitialContext;
import javax.persistence.Table;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.hibernate.envers.Audited;
import org.joda.time.DateMidnight;
import org.joda.time.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(AuditRecordCleanerManager.class)
@Remote(AuditRecordCleanerManagerRemote.class)
@TransactionManagement(TransactionManagementType.BEAN)
public class AuditRecordCleanerManagerBean implements AuditRecordCleanerManager {

    private static final Logger LOG = LoggerFactory.getLogger(AuditRecordCleanerManagerBean.class);
    /**
     * Correlated subquery that refers to the alias t of DELETE_SQL, so it only works when appended
     * to that statement.
     */
    private static final String REV_IDS_SQL = "select c.rev from %s_AUD c where c.rev = t.rev";
    /**
     * Placeholders are the table name twice and the cutoff in epoch milliseconds; a row is kept if
     * its rev is the table's overall highest rev or its WDP_REVINFO timestamp is not before the
     * cutoff.
     */
    private static final String DELETE_SQL =
            "delete from %s_AUD t "
                    + "where t.rev <> (select max(rev) from %s_AUD) "
                    + "and exists (select 1 from {h-schema}WDP_REVINFO r where r.id = t.REV and r.TIMESTAMP < %s)";
    private static final String DELETE_AUDIT_LOG_JPQL = "delete from AuditLog where createTime < :beforeDate";
    /**
     * Classes listed here get no delete statement of their own, though their tables can still be
     * used as child tables of others.
     */
    private static final Set<Class> excludedClasses = Sets.newHashSet(RuleEntity.class);
    public static final int DEFAULT_NUMBER_OF_DAYS_TO_RETAIN = 30;

    @EJB
    private BusinessEntityManager businessEntityManager;
    @EJB
    private CrudManager crudManager;
    @EJB
    private SystemPropertyManager systemPropertyManager;
    private UserTransaction tx;

    @PostConstruct
    private void init() {
        try {
            this.tx = (UserTransaction) new InitialContext().lookup("java:comp/UserTransaction");
        } catch (Exception e) {
            // A failed lookup makes bean creation fail, so tx is set whenever a business method
            // runs.
            throw new BaseException(e);
        }
    }

    /**
     * <pre>
     * 1.) Load all descriptors, which have java classes which have both @Table and @Audited annotations
     * 2.) Sort them where the first descriptor has more level then the others
     * 3.) For the given descriptor (loaded in 2.) us the table name as follows: condition: <tablename>_AUD
     *
     *     delete from $tablename
     *     where not rev in (
     *          select max(rev)
     *          from $tablename
     *      ) and $tablename.rev = REV and WDP_REVINFO.TIMESTAMP < timestamp!
     * </pre>
     */
    @Override
    public List<String> deleteOldAuditRecords() {
        Set<String> moduleNames = Sets.newHashSet("wdp", "wdpreport");
        List<BusinessEntityDescriptor> entityDescriptors = getBusinessEntityDescriptors(moduleNames);
        Integer numberOfDaysToRetain;
        try {
            // A missing property falls back to 30, e.g. a cutoff at today's midnight minus 30
            // days.
            numberOfDaysToRetain = systemPropertyManager.getPropertyValueAsInteger("wdp", "aud", "numberOfDaysToRetainAudRecords");
        } catch (SystemPropertyNotFoundException spe) {
            numberOfDaysToRetain = DEFAULT_NUMBER_OF_DAYS_TO_RETAIN;
        }
        DateMidnight beforeDate = new DateMidnight().minus(Period.days(numberOfDaysToRetain));

        // Not inside the catch below, so a failure here ends the method with an exception before
        // any _AUD table is touched.
        deleteAuditLogRecords(beforeDate);

        Map<String, Set<String>> childTables = getChildTables(entityDescriptors, moduleNames);
        // Keeps the depth order while dropping repeated table names; every descriptor passed the
        // Table and Audited filter, so no name is null.
        Set<String> tables = new LinkedHashSet<>(entityDescriptors.stream().map(this::getTableName).collect(Collectors.toList()));
        List<String> failedToDeleteTables = Lists.newArrayList();
        for (String tableName : tables) {
            String deleteSQL = String.format(DELETE_SQL, tableName, tableName, beforeDate.getMillis());
            // getChildTables has an entry for every name in tables, so this never yields null;
            // each child condition spares revisions still present in that child's _AUD table.
            for (String childTable : childTables.get(tableName)) {
                deleteSQL += " and not exists(" + String.format(REV_IDS_SQL, childTable) + ")";
            }
            try {
                // One transaction per table, so a failure does not roll back tables already
                // cleaned.
                runDeleteSQL(deleteSQL);
            } catch (BaseException e) {
                LOG.error(e.getMessage(), e.getCause());
                failedToDeleteTables.add(tableName + "_AUD");
            }
        }
        return failedToDeleteTables;
    }

    private void deleteAuditLogRecords(DateMidnight beforeDate) {
        runInTransaction(() -> crudManager.getEntityManager().createQuery(DELETE_AUDIT_LOG_JPQL).setParameter("beforeDate", beforeDate.toDate()).executeUpdate());
    }

    /**
     * On any exception a rollback is tried and the exception wrapped; if the rollback itself
     * fails, that failure is thrown instead.
     */
    private void runInTransaction(TransactionBody body) {
        try {
            tx.begin();
            body.execute();
            tx.commit();
        } catch (Exception e) {
            try {
                tx.rollback();
            } catch (SystemException | IllegalStateException ex) {
                throw new BaseException(ex);
            }
            throw new BaseException(e);
        }
    }

    private void runDeleteSQL(String sql) {
        try {
            runInTransaction(() -> {
                crudManager.executeNativeSql(sql);
                LOG.info("Run sql:" + sql);
            });
        } catch (BaseException e) {
            // Puts the SQL text into the message and keeps the cause, which the caller logs.
            throw new BaseException("Failed to run sql:" + sql, e.getCause());
        }
    }

    /**
     * Maps each table to the tables of its child descriptors in the given modules that have both
     * annotations; descriptors sharing a table name get their child sets merged by compute.
     */
    private Map<String, Set<String>> getChildTables(List<BusinessEntityDescriptor> descriptors, Set<String> moduleNames) {
        Map<String, Set<String>> result = new HashMap<>();
        for (BusinessEntityDescriptor descriptor : descriptors) {
            Set<String> childTables = businessEntityManager
                    .getAllChildBusinessEntityDescriptors(descriptor)
                    .stream()
                    .filter(e -> moduleNames.contains(e.getBusinessModuleEntity().getId()))
                    .map(this::getTableName)
                    .filter(t -> t != null)
                    .collect(Collectors.toSet());
            String tableName = getTableName(descriptor);
            if (tableName != null) {
                result.compute(tableName, (table, vals) -> {
                    if (vals == null) {
                        vals = new HashSet<>();
                    }
                    vals.addAll(childTables);
                    return vals;
                });
            }
        }
        return result;
    }

    private String getTableName(BusinessEntityDescriptor businessEntityDescriptor) {
        // Null unless both annotations are present; the {h-schema} prefix lets Hibernate put the
        // default schema in front of the name in native SQL.
        return (businessEntityDescriptor.getJavaClass().isAnnotationPresent(Table.class)
                && businessEntityDescriptor.getJavaClass().isAnnotationPresent(Audited.class))
                ? "{h-schema}" + ((Table) businessEntityDescriptor.getJavaClass().getAnnotation(Table.class)).name() : null;
    }

    private List<BusinessEntityDescriptor> getBusinessEntityDescriptors(Set<String> moduleNames) {
        List<BusinessEntityDescriptor> allBusinessEntity = Lists.newArrayList(businessEntityManager.getAllBusinessEntity());
        // Descending depth: a descriptor with two ancestors (level 2) sorts before a root (level
        // 0).
        allBusinessEntity.sort((e1, e2) -> (getLevel(e2) - getLevel(e1)));
        List<BusinessEntityDescriptor> result = new ArrayList<>();
        for (BusinessEntityDescriptor entityDescriptor : allBusinessEntity) {
            Class<?> javaClass = entityDescriptor.getJavaClass();
            if (!excludedClasses.contains(javaClass)
                    && moduleNames.contains(entityDescriptor.getBusinessModuleEntity().getId())
                    && javaClass.isAnnotationPresent(Table.class)
                    && javaClass.isAnnotationPresent(Audited.class)) {
                result.add(entityDescriptor);
            }
        }
        return result;
    }

    private int getLevel(BusinessEntityDescriptor businessEntityDescriptor) {
        // Counts parent links: a root is 0, its child 1, a grandchild 2.
        return businessEntityDescriptor.getParent() == null ? 0 : 1 + getLevel(businessEntityDescriptor.getParent());
    }

    @FunctionalInterface
    interface TransactionBody {
        void execute();
    }
}
