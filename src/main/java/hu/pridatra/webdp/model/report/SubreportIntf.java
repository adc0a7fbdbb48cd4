/*
 * Contract for subreports. It covers reference and display names, the design file data, whose
 * getters come from DesignFileHolder and whose setters are added here, and the owning report, with
 * string ids.
 */
package hu.pridatra.webdp.model.report;

import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;

import java.util.Date;

@WebdpModule(value = "wdpreport")
public interface SubreportIntf extends BusinessEntityHolder<String>, DesignFileHolder {

    String generateId();

    String getReferenceName();

    void setReferenceName(String referenceName);

    String getDisplayNameUniv();

    void setDisplayNameUniv(String displayNameUniv);

    @Override
    byte[] getResourceBytes();

    void setResourceBytes(byte[] resourceBytes);

    @Override
    String getSourceFilename();

    void setSourceFilename(String sourceFilename);

    @Override
    Date getSourceFileUploadTime();

    void setSourceFileUploadTime(Date sourceFileUploadTime);

    /**
     * Returns the concrete Report, while setReport takes the interface type, so the implementation
     * casts the argument.
     */
    Report getReport();

    void setReport(ReportIntf report);
}
