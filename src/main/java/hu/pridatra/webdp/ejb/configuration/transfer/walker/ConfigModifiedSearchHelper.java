/*
 * Decides whether any row of an entity class has changed since a given time or revision, and
 * signals a change by throwing EntityRelationWalker.EntityModifiedException instead of returning a
 * value. The four typed entry points only narrow the accepted class, and each passes the field
 * name "lastTime" to entityModified. That method first counts rows newer than the activation time
 * with a JPQL query. Then, if a revision number is given and the class is audited, it asks
 * Hibernate Envers for any later revision. Both beans are looked up through EJBHelper on every
 * call.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.walker;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.common.ModuleSpecificEntityWithGenId;
import hu.pridatra.webdp.model.common.NonVersionedBaseEntity;
import hu.pridatra.webdp.util.EJBHelper;

import java.util.Date;
import java.util.List;

import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.query.AuditEntity;
import org.hibernate.envers.query.criteria.AuditProperty;

public final class ConfigModifiedSearchHelper {

    private ConfigModifiedSearchHelper() {
        // util class
    }

    public static void baseEntityModified(Class<? extends BaseEntity> entityClass,
            Date activationTime, Long configVersionRevNumber)
            throws EntityRelationWalker.EntityModifiedException {
        entityModified(entityClass, "lastTime", activationTime, configVersionRevNumber);
    }

    public static void nonVersionedBaseEntityModified(Class<? extends NonVersionedBaseEntity> entityClass,
            Date activationTime, Long configVersionRevNumber)
            throws EntityRelationWalker.EntityModifiedException {
        entityModified(entityClass, "lastTime", activationTime, configVersionRevNumber);
    }

    public static void moduleSpecificEntityModified(Class<? extends ModuleSpecificEntity> entityClass,
            Date activationTime, Long configVersionRevNumber)
            throws EntityRelationWalker.EntityModifiedException {
        entityModified(entityClass, "lastTime", activationTime, configVersionRevNumber);
    }

    public static void moduleSpecificEntityWithGenIdModified(Class<? extends ModuleSpecificEntityWithGenId> entityClass,
            Date activationTime, Long configVersionRevNumber)
            throws EntityRelationWalker.EntityModifiedException {
        entityModified(entityClass, "lastTime", activationTime, configVersionRevNumber);
    }

    public static void entityModified(Class<?> entityClass, String lastTimeFieldName,
            Date activationTime, Long configVersionRevNumber) throws EntityRelationWalker.EntityModifiedException {
        CrudManager crudManager = (CrudManager) EJBHelper.getInstance().getEjb(CrudManager.class);
        // The simple class name serves as the JPQL entity name. For example, RuleEntity yields
        // "select count(id) from RuleEntity where lastTime > ?1", with activationTime bound to
        // parameter 1.
        StringBuilder sb = new StringBuilder()
                .append("select count(id) from ")
                .append(entityClass.getSimpleName())
                .append(" where ").append(lastTimeFieldName).append(" > ?1");
        // The count comes back as a Long. Any value above zero means at least one row was written
        // after activationTime, so the audit check is not reached.
        if ((Long) crudManager.runJPQLQueryWithSingleResult(sb.toString(), activationTime) > 0L) {
            throw new EntityRelationWalker.EntityModifiedException();
        }

        BusinessEntityManager bem = (BusinessEntityManager) EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
        // Without a revision number, or for a class that is not audited, only the timestamp check
        // applies.
        if (configVersionRevNumber != null && bem.isEntityClassAudited(entityClass)) {
            AuditProperty<Number> revNumberProp = AuditEntity.revisionNumber();
            // Queries revisions of the class including deleted ones (third argument true) and
            // projects only the revision number. One row is enough to prove that a revision above
            // configVersionRevNumber exists, so it stops after one.
            List<?> revisionData = AuditReaderFactory.get(crudManager.getEntityManager()).createQuery()
                    .forRevisionsOfEntity(entityClass, false, true)
                    .add(revNumberProp.gt(configVersionRevNumber))
                    .addProjection(revNumberProp)
                    .setMaxResults(1)
                    .getResultList();
            if (revisionData != null && !revisionData.isEmpty()) {
                throw new EntityRelationWalker.EntityModifiedException();
            }
        }
    }
}
