/*
 * Receives audit creation events only after the firing transaction commits successfully, then
 * saves the log in a new transaction of its own. A rolled-back business transaction therefore
 * leaves no transition log entry.
 */
package hu.pridatra.webdp.ejb.auditlog;

import hu.pridatra.webdp.api.auditlog.AuditLogManager;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Observes;
import javax.enterprise.event.TransactionPhase;

@Stateless
public class AuditLogCreator {

    @EJB
    private AuditLogManager auditLogManager;

    /**
     * Audit log entity save after transaction success.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void saveAuditLogAfterTransactionSuccess(@Observes(during = TransactionPhase.AFTER_SUCCESS) AuditLogCreateEvent eventData) {
        auditLogManager.createAndSaveAuditLog(eventData.getContext(), eventData.getEventType(), eventData.isDelete());
    }
}
