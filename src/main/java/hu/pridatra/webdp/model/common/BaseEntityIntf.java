/*
 * Audited entity contract fixed to Long ids, plus processing flags.
 */
package hu.pridatra.webdp.model.common;

public interface BaseEntityIntf extends AuditedEntityIntf<Long> {

    public String getProcessingFlags();

    public void setProcessingFlags(String processingFlags);
}
