/*
 * Persists a report whose output is always a Word DOCX file, and records which template engine
 * fills it. The output extension is fixed: the getter returns DOCX, and the setter ignores its
 * argument and stores DOCX through the parent. The state machine inherited from Report gets one
 * extra transition, from CREATED back to CREATED, which is tied to the DOCX download web method.
 */
package hu.pridatra.webdp.model.report;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.RuleReferenced;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

/**
 * @see Report
 */
@Entity
@Audited
@Table(name = "report_docxreport")
@Inheritance(strategy = InheritanceType.JOINED)
@WebdpModule(value = ReportConstant.MODULENAME, defaultLabel = "Docx riport")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
@RuleReferenced
public class DocxReport extends Report {

    /**
     * Mandatory and stored by constant name, so renaming a DocxReportTemplateEngine constant
     * leaves existing rows unreadable; the column length of 20 caps how long a constant name may
     * be.
     */
    @Column(name = "template_engine", length = 20, nullable = false)
    @Enumerated(EnumType.STRING)
    @EntityFieldType(fieldType = "CodeBaseField", mandatory = true, defaultLabel = "Template engine")
    private DocxReportTemplateEngine templateEngine;

    public DocxReportTemplateEngine getTemplateEngine() {
        return templateEngine;
    }

    public void setTemplateEngine(DocxReportTemplateEngine templateEngine) {
        this.templateEngine = templateEngine;
    }

    @Override
    public ReportFileExtension getOutExtension() {
        return ReportFileExtension.DOCX;
    }

    /**
     * The argument is discarded, so a DOCX report is never saved with any other extension.
     */
    @Override
    public void setOutExtension(ReportFileExtension outExtension) {
        super.setOutExtension(ReportFileExtension.DOCX);
    }

    @Override
    public StateMachineBuilder getStateMachineBuilder() {
        StateMachineBuilder stateMachineBuilder = super.getStateMachineBuilder();
        // The transition goes from CREATED to CREATED, so running the download leaves the report's
        // status unchanged; its label key and web method id both start with the module name.
        stateMachineBuilder.addTransition(
                StateMachineBuilder.StateMachineTransitionBuilder
                        .transition("reportDocxDownloadWebMethod", ReportConstant.MODULENAME + "/transition_reportDocxDownloadWebMethod")
                        .from(DefaultStateMachine.Status.CREATED.name()).to(DefaultStateMachine.Status.CREATED.name())
                        .webMethodId(ReportConstant.MODULENAME + "/DocxReport/reportDocxDownloadWebMethod")
        );
        return stateMachineBuilder;
    }
}
