/*
 * Report is a JPA entity, audited by Envers, that stores a report template as bytes together with
 * its upload metadata, output settings, optional rule links and eagerly loaded data sources and
 * subreports. Most methods are plain accessors that fulfil ReportIntf and the other implemented
 * interfaces. generateId and getPreviousElement both read businessEntityDescriptor, so that
 * relation must be set before either is called. getStateMachineBuilder builds a fresh state
 * machine builder with two download transitions that keep a report in CREATED. Subclasses extend
 * that builder and may override accessors, as the outExtension comment notes for DocxReport.
 */
package hu.pridatra.webdp.model.report;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import hu.pridatra.webdp.model.annotation.CodeBaseField;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.RuleReferenceMethod;
import hu.pridatra.webdp.model.annotation.RuleReferenced;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityDescriptorAware;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.common.OverwritableEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.envers.Audited;

/**
 * Base report entity. JOINED inheritance keeps subclass fields, such as DocxReport's, in their own
 * table joined to report_report. The Boolean flags start false, except autoOpen, which starts
 * true.
 */
@Entity
@Audited
@Table(name = "report_report")
@Inheritance(strategy = InheritanceType.JOINED)
@WebdpModule(value = ReportConstant.MODULENAME, defaultLabel = "Riport")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
@RuleReferenced
public class Report extends ModuleSpecificEntity implements ReportIntf, BreadcrumbElement, BusinessEntityDescriptorAware, OverwritableEntity {
    /**
     * Backs the OverwritableEntity contract through getOverwritten and setOverwritten. It is the
     * only field in this class declared with configurable = false in its EntityFieldType.
     */
    @Column(name = "overwritten")
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Felülírt", editable = false, configurable = false)
    private Boolean overwritten = false;

    /**
     * The column is nullable and no method here reads the tag, so it stays optional and null until
     * setTag is called.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Címke")
    @Column(name = "report_tag", nullable = true)
    private String tag;

    /**
     * Required. generateId and getPreviousElement dereference it and throw a NullPointerException
     * while it is unset.
     */
    @ManyToOne
    @JoinColumn(name = "fk_business_entity", nullable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    private BusinessEntityDescriptor businessEntityDescriptor;

    /**
     * Set only through setSourceFilename. Nothing in this class keeps it in step with
     * sourceFileUploadTime or resourceBytes, so callers that upload a template must set each one
     * themselves.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Feltöltött fájl neve", editable = false)
    @Column(name = "source_filename")
    private String sourceFilename;

    /**
     * TemporalType.TIMESTAMP stores both the date and the time of day, not only the date.
     */
    @EntityFieldType(fieldType = "DateField", defaultLabel = "Feltöltés ideje", editable = false)
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "source_file_upload_time")
    private Date sourceFileUploadTime;

    /**
     * Mapped as a large object in column report_resource and persisted, unlike printedReport,
     * which has the same byte[] type but is transient.
     */
    @Lob
    @NotEntityItem
    @Column(name = "report_resource")
    private byte[] resourceBytes;

    /**
     * Stored by constant name. DocxReport overrides both accessors and always uses DOCX.
     */
    @Column(name = "out_extension")
    @Enumerated(EnumType.STRING)
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Kimeneti fájl típusa")
    private ReportFileExtension outExtension;

    /**
     * Independent of resourceBytes: setResourceBytes does not touch this flag. A caller storing
     * new template bytes must also call setReportResourceUploaded, or the flag and the bytes
     * disagree.
     */
    @Column(name = "report_resource_uploaded")
    @EntityFieldType(fieldType = "BooleanField", editable = false, defaultLabel = "Riport állomány feltöltve")
    private Boolean reportResourceUploaded = false;

    @Column(name = "need_selector_before_print")
    @EntityFieldType(fieldType = "BooleanField", editable = true, defaultLabel = "Szelektor megjelenítése")
    private Boolean needSelectorBeforePrint = false;

    /**
     * A stored flag with no logic in this class; only code that reads getPersistToDb acts on it.
     */
    @Column(name = "persist_to_db")
    @EntityFieldType(fieldType = "BooleanField", editable = true, defaultLabel = "Adatbázisba mentés")
    private Boolean persistToDb = false;

    @Column(name = "document_type", nullable = true)
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Dokumentum típus")
    private String documentType;

    /**
     * A plain stored flag. This class does not check that outExtension is PDF when it is set.
     */
    @Column(name = "property_pdf_javascript")
    @EntityFieldType(fieldType = "BooleanField", editable = true, defaultLabel = "Azonnali nyomtatás (csak pdf)")
    private Boolean propertyPdfJavascript = false;

    /**
     * Precision 2 with scale 0 allows at most two digits, so the column holds up to 99 copies. The
     * default is 1.
     */
    @Column(name = "copies", precision = 2, scale = 0)
    @EntityFieldType(fieldType = "IntegerNumberField", editable = true, defaultLabel = "Példányszám")
    private Integer copies = 1;

    @Column(name = "auto_open")
    @EntityFieldType(fieldType = "BooleanField", editable = true, defaultLabel = "Automatikus megnyitás átmeneten")
    private Boolean autoOpen = true;

    @Column(name = "report_group")
    @CodeBaseField("reportGroup")
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Riport csoport")
    private String reportGroup;

    /**
     * The field is named language but maps to column report_lang. Renaming either side needs the
     * other kept in step.
     */
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Riport nyelve")
    @Column(name = "report_lang")
    private String language;

    /**
     * This is the inverse side (mappedBy): the ReportDataSource side owns the link, so adding to
     * this set alone persists nothing. The set is loaded eagerly and left out of XStream output.
     */
    @XStreamOmitField
    @OneToMany(mappedBy = "report", fetch = FetchType.EAGER)
    private Set<ReportDataSource> dataSources = new HashSet<>();

    /**
     * Same ownership as dataSources: the Subreport side holds the foreign key.
     */
    @XStreamOmitField
    @OneToMany(mappedBy = "report", fetch = FetchType.EAGER)
    private Set<Subreport> subreports = new HashSet<>();

    /**
     * Kept only in memory: it is neither persisted nor written by XStream.
     */
    @XStreamOmitField
    @Transient
    @NotEntityItem
    private byte[] printedReport;

    /**
     * Unlike businessEntityDescriptor, the join column is not declared non-null, so a report may
     * have no precondition rule.
     */
    @ManyToOne
    @JoinColumn(name = "fk_precondition_id")
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Előfeltétel")
    private RuleEntity preCondition;

    /**
     * Optional in the same way as preCondition. Its getter is tagged as a REPORT_FILENAME_RULE
     * reference.
     */
    @ManyToOne
    @JoinColumn(name = "fk_filename_rule_id")
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Egyedi fájlnév szabály")
    private RuleEntity filenameRule;

    /**
     * Before an id is assigned, this builds "<descriptor id>/<reference name>". For example,
     * descriptor "sales" and reference "invoice" give "sales/invoice". The descriptor must be set.
     * An existing id is returned unchanged.
     */
    @Override
    public String generateId() {
        // A null id means none has been assigned yet. This is the only case in which the id is
        // derived from the descriptor.
        if (this.getId() == null) {
            // Java string concatenation turns a null operand into the text "null". With descriptor
            // id "sales" and a null reference name, the result is "sales/null".
            return this.getBusinessEntityDescriptor().getId() + "/" + this.getReferenceName();
        } else {
            // Once an id exists it wins, so changing the descriptor or the reference name later
            // does not change the id returned.
            return this.getId();
        }
    }

    @Override
    public Boolean getOverwritten() {
        return this.overwritten;
    }

    @Override
    public void setOverwritten(Boolean overwritten) {
        this.overwritten = overwritten;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * The RuleReferenceMethod annotation marks this getter as the REPORT_PRECONDITION_RULE
     * reference to a RuleEntity. It returns the stored relation, which may be null.
     */
    @Override
    @RuleReferenceMethod(referenceDataType = RuleReferenceMethod.ReferenceDataType.ENTITY, referenceType = RuleReferenceMethod.ReferenceType.REPORT_PRECONDITION_RULE)
    public RuleEntity getPreCondition() {
        return preCondition;
    }

    @Override
    public void setPreCondition(RuleEntity precondition) {
        preCondition = precondition;
    }

    /**
     * Marked as the REPORT_FILENAME_RULE reference. The value is returned as stored, null when no
     * filename rule is linked.
     */
    @Override
    @RuleReferenceMethod(referenceDataType = RuleReferenceMethod.ReferenceDataType.ENTITY, referenceType = RuleReferenceMethod.ReferenceType.REPORT_FILENAME_RULE)
    public RuleEntity getFilenameRule() {
        return filenameRule;
    }

    @Override
    public void setFilenameRule(RuleEntity fileNameRule) {
        filenameRule = fileNameRule;
    }

    @Override
    public BusinessEntityDescriptor getBusinessEntityDescriptor() {
        return businessEntityDescriptor;
    }

    @Override
    public void setBusinessEntityDescriptor(BusinessEntityDescriptor businessEntityDescriptor) {
        this.businessEntityDescriptor = businessEntityDescriptor;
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
    public void setSourceFileUploadTime(Date uploadTime) {
        sourceFileUploadTime = uploadTime;
    }

    /**
     * Delegates to the inherited getReferenceName. It therefore equals the part after the slash in
     * an id built by generateId.
     */
    @Override
    public String getReportReferenceName() {
        return this.getReferenceName();
    }

    /**
     * Returns the stored array itself, not a copy. Writing into it changes this entity's template
     * bytes.
     */
    @Override
    public byte[] getResourceBytes() {
        return resourceBytes;
    }

    /**
     * Keeps the caller's array reference. Later changes to that array by the caller show up in
     * this entity.
     */
    @Override
    public void setResourceBytes(byte[] resourceBytes) {
        this.resourceBytes = resourceBytes;
    }

    @Override
    public ReportFileExtension getOutExtension() {
        return outExtension;
    }

    @Override
    public void setOutExtension(ReportFileExtension outExtension) {
        this.outExtension = outExtension;
    }

    @Override
    public Boolean getReportResourceUploaded() {
        return reportResourceUploaded;
    }

    @Override
    public void setReportResourceUploaded(Boolean reportResourceUploaded) {
        this.reportResourceUploaded = reportResourceUploaded;
    }

    /**
     * Null reads as false here. The other Boolean getters return null as stored.
     */
    @Override
    public Boolean getNeedSelectorBeforePrint() {
        return needSelectorBeforePrint != null ? needSelectorBeforePrint : false;
    }

    @Override
    public void setNeedSelectorBeforePrint(Boolean needSelectorBeforePrint) {
        this.needSelectorBeforePrint = needSelectorBeforePrint;
    }

    @Override
    public Set<ReportDataSource> getDataSources() {
        return dataSources;
    }

    /**
     * Unchecked cast: the set is stored as given, not copied, and must hold ReportDataSource
     * elements. Otherwise a ClassCastException appears only later, when an element is read.
     */
    @Override
    public void setDataSources(Set<? extends ReportDataSourceIntf> dataSources) {
        this.dataSources = (Set<ReportDataSource>) dataSources;
    }

    @Override
    public Set<Subreport> getSubreports() {
        return subreports;
    }

    /**
     * Same rule as setDataSources, for Subreport elements.
     */
    @Override
    public void setSubreports(Set<? extends SubreportIntf> subreports) {
        this.subreports = (Set<Subreport>) subreports;
    }

    @Override
    public Boolean getPersistToDb() {
        return persistToDb;
    }

    @Override
    public void setPersistToDb(Boolean persistToDb) {
        this.persistToDb = persistToDb;
    }

    @Override
    public String getDocumentType() {
        return documentType;
    }

    @Override
    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    @Override
    public Boolean getPropertyPdfJavascript() {
        return propertyPdfJavascript;
    }

    @Override
    public void setPropertyPdfJavascript(Boolean propertyPdfJavascript) {
        this.propertyPdfJavascript = propertyPdfJavascript;
    }

    @Override
    public Integer getCopies() {
        return copies;
    }

    /**
     * No range check is made here. A negative count or one above the two-digit column precision
     * passes through unchanged to the persistence layer.
     */
    @Override
    public void setCopies(Integer copies) {
        this.copies = copies;
    }

    @Override
    public Boolean getAutoOpen() {
        return autoOpen;
    }

    @Override
    public void setAutoOpen(Boolean autoOpen) {
        this.autoOpen = autoOpen;
    }

    @Override
    public String getReportGroup() {
        return reportGroup;
    }

    @Override
    public void setReportGroup(String reportGroup) {
        this.reportGroup = reportGroup;
    }

    @Override
    public String getLanguage() {
        return language;
    }

    @Override
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Returns a new builder on every call. The state machine id uses the runtime class name, so a
     * DocxReport gets "wdpreport/DocxReport". Subclasses add to the returned builder.
     */
    @Override
    public StateMachineBuilder getStateMachineBuilder() {

        // Shared by both download transitions below, so the same precondition id guards both.
        TransitionConfiguration reportFileDownloadConfiguration = new TransitionConfiguration();
        // Sets the configuration's own id. The next line sets the separate id of the rule that
        // guards the transition.
        reportFileDownloadConfiguration.setId("reportFileDownloadConfiguration");
        // The precondition is named by a fixed id string. It is unrelated to this entity's
        // preCondition field, so changing preCondition does not affect who may download.
        reportFileDownloadConfiguration.setPreConditionId("reportFileDownloadConfigurationRule");

        // Passing this.getClass() rather than Report.class ties the machine to the runtime
        // subclass. A DocxReport instance therefore gets a machine for DocxReport, not for Report.
        StateMachineBuilder stateMachineBuilder = DefaultStateMachine.create(
                this.getClass(),
                ReportConstant.MODULENAME + "/" + this.getClass().getSimpleName(),
                true, true, true);

        // Both downloads go from CREATED back to CREATED, so they leave the status unchanged.
        stateMachineBuilder.addTransition(
                StateMachineBuilder.StateMachineTransitionBuilder
                        .transition("reportJasperDownloadWebMethod", ReportConstant.MODULENAME + "/transition_reportJasperDownloadWebMethod")
                        .from(DefaultStateMachine.Status.CREATED.name())
                        .to(DefaultStateMachine.Status.CREATED.name())
                        .webMethodId(ReportConstant.MODULENAME + "/Report/reportJasperDownloadWebMethod")
                        .withConfiguration(reportFileDownloadConfiguration)
        );
        // Differs from the first transition only in its name and web method id. The web method id
        // contains the literal "Report" segment, so subclasses whose machine id uses their own
        // class name still point to the Report web methods.
        stateMachineBuilder.addTransition(
                StateMachineBuilder.StateMachineTransitionBuilder
                        .transition("reportJrxmlDownloadWebMethod", ReportConstant.MODULENAME + "/transition_reportJrxmlDownloadWebMethod")
                        .from(DefaultStateMachine.Status.CREATED.name())
                        .to(DefaultStateMachine.Status.CREATED.name())
                        .webMethodId(ReportConstant.MODULENAME + "/Report/reportJrxmlDownloadWebMethod")
                        .withConfiguration(reportFileDownloadConfiguration)
        );
        // Returned without further building, so an overriding subclass can call super and add its
        // own transitions before the builder is used.
        return stateMachineBuilder;
    }

    /**
     * The breadcrumb parent is the business module of the descriptor, so businessEntityDescriptor
     * must be set.
     */
    @Override
    public AuditedEntity<?> getPreviousElement() {
        // If the descriptor has no business module, this returns null, and the breadcrumb then has
        // no parent.
        return this.getBusinessEntityDescriptor().getBusinessModuleEntity();
    }

    @Override
    public String getBreadcrumbElementUniv() {
        // The breadcrumb label is the inherited universal display name, so it changes with
        // whatever getDisplayNameUniv derives.
        return this.getDisplayNameUniv();
    }

}
