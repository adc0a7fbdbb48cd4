/*
 * Immutable payload that carries an audit entry's entity parameters, event type and delete flag
 * from the code that fires it to the observer that later builds and saves the log.
 */
package hu.pridatra.webdp.ejb.auditlog;

import hu.pridatra.webdp.api.auditlog.AuditLogParametersImpl;
import hu.pridatra.webdp.api.auditlog.EntityRelatedAuditLogParameters;
import hu.pridatra.webdp.model.common.AuditLogEventType;
import hu.pridatra.webdp.util.Assert;

public class AuditLogCreateEvent {
    private final EntityRelatedAuditLogParameters context;
    private final boolean isDelete;
    private final AuditLogEventType eventType;

    public AuditLogCreateEvent(EntityRelatedAuditLogParameters context, AuditLogEventType eventType, boolean isDelete) {
        // Only eventType is checked. The context is kept in a new AuditLogParametersImpl built
        // from the argument.
        Assert.notNull(eventType, "eventType must be not null!");
        this.context = new AuditLogParametersImpl(context);
        this.isDelete = isDelete;
        this.eventType = eventType;
    }

    public EntityRelatedAuditLogParameters getContext() {
        return context;
    }

    public boolean isDelete() {
        return isDelete;
    }

    public AuditLogEventType getEventType() {
        return eventType;
    }
}
