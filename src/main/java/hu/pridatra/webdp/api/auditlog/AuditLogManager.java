/*
 * Declares no methods of its own; AuditLogManagerRemote supplies its whole contract.
 */
package hu.pridatra.webdp.api.auditlog;

public interface AuditLogManager extends AuditLogManagerRemote {

}
