/*
 * Carries one print request. The report and its parameter conditions, keyed by name, are fixed at
 * construction, while the rendered bytes and a document id are filled in later through setters.
 * Equality and the hash code use only the report and the rendered bytes, compared by content. Two
 * requests with different parameters or document ids but the same output therefore count as equal.
 */
package hu.pridatra.webdp.model.report;

import hu.pridatra.webdp.model.rule.decisiontable.model.Condition;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PrintedReport implements Serializable {
    private final ReportIntf report;
    private final Map<String, List<Condition>> parameterList;
    private byte[] printedReport;
    private Long documentId;

    public PrintedReport(ReportIntf report, Map<String, List<Condition>> parameterList) {
        this.report = report;
        this.parameterList = parameterList;
    }

    public ReportIntf getReport() {
        return report;
    }

    public Map<String, List<Condition>> getParameterList() {
        return parameterList;
    }

    public byte[] getPrintedReport() {
        return printedReport;
    }

    public void setPrintedReport(byte[] printedReport) {
        this.printedReport = printedReport;
    }

    public Long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(Long documentId) {
        this.documentId = documentId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PrintedReport)) return false;

        PrintedReport that = (PrintedReport) o;

        // The report must be non-null here, or this throws NullPointerException.
        if (!report.equals(that.report)) return false;
        if (!Arrays.equals(printedReport, that.printedReport)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = report.hashCode();
        // The hash changes when setPrintedReport is called, so set the bytes before using the
        // object as a key in a hash-based set or map.
        result = 31 * result + Arrays.hashCode(printedReport);
        return result;
    }

}
