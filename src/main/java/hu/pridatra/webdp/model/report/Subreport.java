/*
 * Persisted, audited subreport. Each one is a row in report_subreport that belongs to one Report
 * and stores an uploaded design file as bytes, together with its filename and upload time. Its id,
 * breadcrumb parent and business entity descriptor all come from the owning report, so the report
 * must be set first. getStateMachineBuilder adds two CREATED-to-CREATED transitions whose web
 * method ids are built from the Report class name. As a result, the jasper and jrxml download
 * actions of a subreport point at the report's download web methods.
 */
package hu.pridatra.webdp.model.report;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityDescriptorAware;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.common.OverwritableEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine.Status;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name = "report_subreport")
@WebdpModule(value = "wdpreport", defaultLabel = "Alriport")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class Subreport extends ModuleSpecificEntity implements SubreportIntf, BreadcrumbElement, BusinessEntityDescriptorAware, OverwritableEntity {
    /**
     * Defaults to false on new instances; the field metadata marks it neither editable nor
     * configurable.
     */
    @Column(name = "overwritten")
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Felülírt", editable = false, configurable = false)
    private Boolean overwritten = false;

    /**
     * Raw uploaded file content, stored as a large object and excluded from entity items like the
     * data source's condition XML.
     */
    @Lob
    @NotEntityItem
    @Column(name = "subreport_resource")
    private byte[] resourceBytes;

    /**
     * Marked non-editable in the field metadata, as is the upload time below.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Feltöltött fájl neve", editable = false)
    @Column(name = "file_name")
    private String sourceFilename;

    @EntityFieldType(fieldType = "DateField", defaultLabel = "Feltöltés ideje", editable = false)
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "file_upload_time")
    private Date sourceFileUploadTime;

    /**
     * Owning report. The join column is non-nullable, and the id, breadcrumb parent and descriptor
     * all depend on it.
     */
    @ManyToOne
    @JoinColumn(name = "fk_report_id", nullable = false)
    private Report report;

    /**
     * Builds the id from the report id, a slash and the reference name. For example, report
     * "monthly" with reference name "header" gives "monthly/header". With no report set, this
     * throws NullPointerException.
     */
    @Override
    public String generateId() {
        return getReport().getId() + "/" + getReferenceName();
    }

    /**
     * Returns the subreport's own reference name, which is the part after the slash in generateId.
     */
    @Override
    public String getReportReferenceName() {
        return getReferenceName();
    }

    @Override
    public Boolean getOverwritten() {
        return overwritten;
    }

    public void setOverwritten(Boolean overwritten) {
        this.overwritten = overwritten;
    }

    @Override
    public byte[] getResourceBytes() {
        return resourceBytes;
    }

    @Override
    public void setResourceBytes(byte[] resourceBytes) {
        this.resourceBytes = resourceBytes;
    }

    @Override
    public String getSourceFilename() {
        return sourceFilename;
    }

    @Override
    public void setSourceFilename(String filename) {
        sourceFilename = filename;
    }

    @Override
    public Date getSourceFileUploadTime() {
        return sourceFileUploadTime;
    }

    @Override
    public void setSourceFileUploadTime(Date fileUploadTime) {
        sourceFileUploadTime = fileUploadTime;
    }

    @Override
    public Report getReport() {
        return report;
    }

    /**
     * Casts to Report; passing another ReportIntf implementation throws ClassCastException, while
     * null is stored unchanged.
     */
    @Override
    public void setReport(ReportIntf report) {
        this.report = (Report) report;
    }

    /**
     * Overload used when the argument's static type is Report, avoiding the cast.
     */
    public void setReport(Report report) {
        this.report = report;
    }

    /**
     * Extends the inherited builder in place; both added transitions keep the subreport in
     * CREATED.
     */
    @Override
    public StateMachineBuilder getStateMachineBuilder() {
        StateMachineBuilder stateMachineBuilder = super.getStateMachineBuilder();

        // The web method id is built from Report's simple name, giving
        // "wdpreport/Report/reportJasperDownloadWebMethod", so it targets the report's method
        // rather than one named after Subreport.
        stateMachineBuilder
                .addTransition(
                        StateMachineBuilder.StateMachineTransitionBuilder
                                .transition("subreportJasperDownloadWebMethod", "wdpreport/transition_reportJasperDownloadWebMethod")
                                .from(Status.CREATED.name())
                                .to(Status.CREATED.name())
                                .webMethodId("wdpreport/" + Report.class.getSimpleName() + "/reportJasperDownloadWebMethod")
                );
        // The jrxml transition mirrors the jasper one; only the transition id, label id and web
        // method name differ.
        stateMachineBuilder
                .addTransition(
                        StateMachineBuilder.StateMachineTransitionBuilder
                                .transition("subreportJrxmlDownloadWebMethod", "wdpreport/transition_reportJrxmlDownloadWebMethod")
                                .from(Status.CREATED.name())
                                .to(Status.CREATED.name())
                                .webMethodId("wdpreport/" + Report.class.getSimpleName() + "/reportJrxmlDownloadWebMethod")
                );
        return stateMachineBuilder;
    }

    /**
     * Breadcrumb parent is the owning report.
     */
    @Override
    public AuditedEntity<?> getPreviousElement() {
        return getReport();
    }

    @Override
    public String getBreadcrumbElementUniv() {
        return getDisplayNameUniv();
    }

    /**
     * Any argument, including null, leaves the entity unchanged.
     */
    @Override
    public void setBusinessEntityDescriptor(BusinessEntityDescriptor businessEntityDescriptor) {
        // the descriptor is always taken from the owning report
    }

    /**
     * Returns null when no report is attached instead of throwing, unlike generateId.
     */
    @Override
    public BusinessEntityDescriptor getBusinessEntityDescriptor() {
        return report != null ? report.getBusinessEntityDescriptor() : null;
    }
}
