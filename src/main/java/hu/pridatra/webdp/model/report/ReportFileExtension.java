/*
 * Fixed set of report output formats. Each constant pairs a lowercase file extension without a dot
 * with a universal-language id, which it returns through UniversalLanguageHolder; the
 * CodeListBasedEnum annotation ties the set to the "wdpreport/reportfileextension" code list.
 */
package hu.pridatra.webdp.model.report;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

@CodeListBasedEnum(univId = "wdpreport/reportfileextension")
public enum ReportFileExtension implements UniversalLanguageHolder {
    PDF("pdf", "wdpreport/reportfileext_pdf"),
    DOCX("docx", "wdpreport/reportfileext_docx"),
    XLSX("xlsx", "wdpreport/reportfileext_xlsx"),
    XLSM("xlsm", "wdpreport/reportfileext_xlsm"),
    XLS("xls", "wdpreport/reportfileext_xls"),
    RTF("rtf", "wdpreport/reportfileext_rtf"),
    CSV("csv", "wdpreport/reportfileext_csv"),
    HTML("html", "wdpreport/reportfileext_html");

    /**
     * Bare extension text; for example, XLSM.getExtension() returns "xlsm", with no leading dot.
     */
    private final String extension;
    private final String universalLanguageId;

    ReportFileExtension(String extension, String universalLanguageId) {
        this.extension = extension;
        this.universalLanguageId = universalLanguageId;
    }

    public String getExtension() {
        return extension;
    }

    @Override
    public String getUniversalLanguageId() {
        return universalLanguageId;
    }

}
