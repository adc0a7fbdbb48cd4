/*
 * Exposes a report design file's name, content bytes, upload time and report reference name.
 */
package hu.pridatra.webdp.model.report;

import java.util.Date;

public interface DesignFileHolder {
    String getSourceFilename();

    byte[] getResourceBytes();

    Date getSourceFileUploadTime();

    String getReportReferenceName();
}
