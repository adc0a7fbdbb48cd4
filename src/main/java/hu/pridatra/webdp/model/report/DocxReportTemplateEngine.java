/*
 * Lists the two template engines a DOCX report can use, and ties each to a universal-language id
 * inside the code list registered under the wdpreport/DocxReportTemplateEngine id.
 */
package hu.pridatra.webdp.model.report;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

@CodeListBasedEnum(univId = "wdpreport/DocxReportTemplateEngine")
public enum DocxReportTemplateEngine implements UniversalLanguageHolder {
    /**
     * DocxReport stores the constant's name, not this id.
     */
    VELOCITY("wdpreport/DocxReportTemplateEngine_velocity"),
    FREEMARKER("wdpreport/DocxReportTemplateEngine_freemarker");

    private final String universalLanguageId;

    DocxReportTemplateEngine(String universalLanguageId) {
        this.universalLanguageId = universalLanguageId;
    }

    @Override
    public String getUniversalLanguageId() {
        return universalLanguageId;
    }
}
