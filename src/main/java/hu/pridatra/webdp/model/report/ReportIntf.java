/*
 * Contract for a report definition. It covers reference and display names, tag, group and
 * language, the business entity descriptor, and the uploaded design file (name, upload time and
 * bytes, with getters from DesignFileHolder and setters added here). It also covers the data
 * sources and subreports, output format and copy count, printing flags, and rules for the
 * precondition and the filename.
 */
package hu.pridatra.webdp.model.report;

import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.rule.RuleEntity;

import java.util.Date;
import java.util.Set;

@WebdpModule(value = "wdpreport")
public interface ReportIntf extends BusinessEntityHolder<String>, DesignFileHolder {

    String generateId();

    String getReferenceName();

    void setReferenceName(String referenceName);

    Boolean getOverwritten();

    void setOverwritten(Boolean overwritten);

    String getTag();

    void setTag(String tag);

    BusinessEntityDescriptor getBusinessEntityDescriptor();

    void setBusinessEntityDescriptor(BusinessEntityDescriptor businessEntityDescriptor);

    /**
     * Overrides the DesignFileHolder getter; the matching setter is declared only in this
     * interface, and the same holds for the upload time and resource bytes.
     */
    @Override
    String getSourceFilename();

    void setSourceFilename(String sourceFilename);

    @Override
    Date getSourceFileUploadTime();

    void setSourceFileUploadTime(Date sourceFileUploadTime);

    @Override
    byte[] getResourceBytes();

    void setResourceBytes(byte[] resourceBytes);

    String getDisplayNameUniv();

    void setDisplayNameUniv(String displayNameUniv);

    /**
     * Wildcard-typed, so implementations can expose sets of their own data source class;
     * setDataSources takes the same wildcard.
     */
    Set<? extends ReportDataSourceIntf> getDataSources();

    void setDataSources(Set<? extends ReportDataSourceIntf> dataSources);

    ReportFileExtension getOutExtension();

    void setOutExtension(ReportFileExtension outExtension);

    Boolean getReportResourceUploaded();

    void setReportResourceUploaded(Boolean reportResourceUploaded);

    Boolean getNeedSelectorBeforePrint();

    void setNeedSelectorBeforePrint(Boolean needSelectorBeforePrint);

    /**
     * Unlike the data source pair, the getter fixes the concrete Subreport element type, while the
     * setter accepts a set of any SubreportIntf subtype.
     */
    Set<Subreport> getSubreports();

    void setSubreports(Set<? extends SubreportIntf> subreports);

    Boolean getPersistToDb();

    void setPersistToDb(Boolean persistToDb);

    String getDocumentType();

    void setDocumentType(String documentType);

    RuleEntity getPreCondition();

    void setPreCondition(RuleEntity preCondition);

    RuleEntity getFilenameRule();

    void setFilenameRule(RuleEntity filenameRule);

    Integer getCopies();

    void setCopies(Integer copies);

    Boolean getPropertyPdfJavascript();

    void setPropertyPdfJavascript(Boolean propertyPdfJavascript);

    Boolean getAutoOpen();

    void setAutoOpen(Boolean autoOpen);

    String getReportGroup();

    void setReportGroup(String reportGroup);

    String getLanguage();

    void setLanguage(String language);
}
