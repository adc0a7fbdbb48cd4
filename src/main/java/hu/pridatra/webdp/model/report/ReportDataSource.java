/*
 * Persisted, audited report data source. Each one is a row in report_datasource that belongs to
 * one Report and carries a JPQL query text, a custom implementation method name, an optional
 * technical rule and an XML condition list. Its id, breadcrumb parent and business entity
 * descriptor all come from the owning report, so the report must be set before these are read.
 * getStateMachineBuilder adds two transitions to the inherited state machine; both start and end
 * in CREATED, open the JPQL or parameter edit page, and then save. The generated XML exists only
 * on the in-memory instance and is never persisted.
 */
package hu.pridatra.webdp.model.report;

import static hu.pridatra.webdp.model.statemachine.StateMachineBuilder.StateMachineTransitionBuilder.transition;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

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
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine.Status;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name = "report_datasource")
@WebdpModule(value = "wdpreport", defaultLabel = "Riport adatforrás")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticView", selector = "staticList")
@RuleReferenced
public class ReportDataSource extends ModuleSpecificEntity implements ReportDataSourceIntf, BreadcrumbElement, BusinessEntityDescriptorAware, OverwritableEntity {

    /**
     * Defaults to false on new instances; the field metadata marks it neither editable nor
     * configurable.
     */
    @Column(name = "overwritten")
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Felülírt", editable = false, configurable = false)
    private Boolean overwritten = false;

    /**
     * Defaults to false. This class does not itself check how many data sources of one report
     * carry the flag.
     */
    @Column(name = "main_datasource")
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Elsődleges adatforrás")
    private Boolean mainDataSource = false;

    /**
     * Stored as a large object, so the query text is not bound by an ordinary string column
     * length.
     */
    @Lob
    @Column(name = "jpql_query")
    @EntityFieldType(fieldType = "TextAreaField", defaultLabel = "Adatforrás")
    private String jpql;

    /**
     * Owning report. The join column is non-nullable, so a data source cannot be stored without
     * one, and generateId, getPreviousElement and getBusinessEntityDescriptor all read from it.
     */
    @ManyToOne
    @JoinColumn(name = "fk_report_id", nullable = false)
    private Report report;

    /**
     * Optional rule. The unique constraint on the join column lets a rule row be attached to at
     * most one data source.
     */
    @OneToOne
    @JoinColumn(name = "fk_rule_id", nullable = true, unique = true)
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Technikai szabály")
    private RuleEntity rule;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Egyedi adatforrás")
    @Column(name = "impl_method_name")
    private String implementationMethodName;

    /**
     * Condition list kept as an XML string; this class never parses it.
     */
    @Lob
    @Column(name = "condition_list_xml")
    @NotEntityItem
    private String conditionListXml;

    /**
     * Builds the id from the report id, a slash and the reference name. For example, report
     * "invoice" with reference name "lines" gives "invoice/lines", and a null reference name gives
     * "invoice/null". With no report set, getReport().getId() throws NullPointerException.
     */
    @Override
    public String generateId() {
        return getReport().getId() + "/" + getReferenceName();
    }

    /**
     * Not mapped by JPA and skipped by XStream, so the bytes are lost when the entity is reloaded
     * or serialized.
     */
    @XStreamOmitField
    @Transient
    @NotEntityItem
    private byte[] generatedXml;

    @Override
    public Boolean getOverwritten() {
        return overwritten;
    }

    @Override
    public void setOverwritten(Boolean overwritten) {
        this.overwritten = overwritten;
    }

    @Override
    public Boolean getMainDataSource() {
        return mainDataSource;
    }

    @Override
    public void setMainDataSource(Boolean mainDataSource) {
        this.mainDataSource = mainDataSource;
    }

    @Override
    public void setConditionListXml(String conditionListXml) {
        this.conditionListXml = conditionListXml;
    }

    @Override
    public String getConditionListXml() {
        return conditionListXml;
    }

    @Override
    public void setRule(RuleEntity rule) {
        this.rule = rule;
    }

    @Override
    @RuleReferenceMethod(
            referenceDataType = RuleReferenceMethod.ReferenceDataType.ENTITY,
            referenceType = RuleReferenceMethod.ReferenceType.REPORT_DATASOURCE_VALIDATION_RULE
    )
    public RuleEntity getRule() {
        return rule;
    }

    @Override
    public void setImplementationMethodName(String implementationMethodName) {
        this.implementationMethodName = implementationMethodName;
    }

    @Override
    public String getImplementationMethodName() {
        return implementationMethodName;
    }

    @Override
    public String getJpql() {
        return jpql;
    }

    @Override
    public void setJpql(String jpql) {
        this.jpql = jpql;
    }

    @Override
    public Report getReport() {
        return report;
    }

    /**
     * Interface-typed setter that casts to Report. Passing another ReportIntf implementation
     * throws ClassCastException, while null is stored unchanged.
     */
    @Override
    public void setReport(ReportIntf report) {
        this.report = (Report) report;
    }

    /**
     * Overload picked at compile time when the argument's static type is Report; it needs no cast.
     */
    public void setReport(Report report) {
        this.report = report;
    }

    @Override
    public byte[] getGeneratedXml() {
        return generatedXml;
    }

    @Override
    public void setGeneratedXml(byte[] generatedXml) {
        this.generatedXml = generatedXml;
    }

    /**
     * Builds on the builder returned by super, so callers get the inherited transitions plus the
     * two added here.
     */
    @Override
    public StateMachineBuilder getStateMachineBuilder() {
        StateMachineBuilder stateMachineBuilder = super.getStateMachineBuilder();

        // Each id serves as both the transition configuration id and the target page id.
        String reportdatasourceJpqlEditPageId = "reportdatasource_jpql_edit_page";
        String reportdatasourceParameterEditPageId = "reportdatasource_parameter_edit_page";

        TransitionConfiguration jpqlEditTransitionConfig = new TransitionConfiguration();
        jpqlEditTransitionConfig.setId(reportdatasourceJpqlEditPageId);
        jpqlEditTransitionConfig.setBusinessEntityDescriptorId(getBusinessEntityDescriptorId());
        jpqlEditTransitionConfig.setPageId(reportdatasourceJpqlEditPageId);
        // Only the JPQL edit transition gets a precondition; the parameter edit configuration sets
        // none.
        jpqlEditTransitionConfig.setPreConditionId("reportDataSourceJpqlEdit");
        // The save post-function is obtained for the runtime class, so a subclass gets its own.
        jpqlEditTransitionConfig.getPostFunctions().add(DefaultStateMachine.getSaveFunction(getClass()));

        TransitionConfiguration parameterEditTransitionConfig = new TransitionConfiguration();
        parameterEditTransitionConfig.setId(reportdatasourceParameterEditPageId);
        parameterEditTransitionConfig.setBusinessEntityDescriptorId(getBusinessEntityDescriptorId());
        parameterEditTransitionConfig.setPageId(reportdatasourceParameterEditPageId);
        parameterEditTransitionConfig.getPostFunctions().add(DefaultStateMachine.getSaveFunction(getClass()));

        // Both transitions go from CREATED back to CREATED, so they act as edit actions without
        // changing the status.
        stateMachineBuilder
                .addTransition(transition("jpqlEdit", "wdpreport/jpqlEdit")
                                .from(Status.CREATED.name()).to(Status.CREATED.name())
                                .withConfiguration(jpqlEditTransitionConfig)
                )
                .addTransition(transition("parameterEdit", "wdpreport/parameterEdit")
                                .from(Status.CREATED.name()).to(Status.CREATED.name())
                                .withConfiguration(parameterEditTransitionConfig)
                )
        ;
        return stateMachineBuilder;
    }

    /**
     * Breadcrumb parent is the owning report, which may be null if none is set.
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
