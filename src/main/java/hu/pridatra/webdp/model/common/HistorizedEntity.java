/*
 * Get and set access for a history description string.
 */
package hu.pridatra.webdp.model.common;

public interface HistorizedEntity {

    String getHistoryDescription();

    void setHistoryDescription(String state);
}
