/*
 * Looks up stored Report entities with JPQL through CrudManager and prints a report as UTF-8 text:
 * a line with the reference name, then one line per data-source key with its condition list. Most
 * other members throw UnsupportedOperationException. Every print overload except the one taking
 * only a name ends in the eight-argument print. Those without a conditions map pass an empty one,
 * so their text holds only the name line.
 */
package hu.pridatra.webdp.ejb.report;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.report.ReportManager;
import hu.pridatra.webdp.api.report.ReportManagerRemote;
import hu.pridatra.webdp.api.suggestion.SearchInfo;
import hu.pridatra.webdp.api.suggestion.SearchUtils;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.report.PrintedReport;
import hu.pridatra.webdp.model.report.Report;
import hu.pridatra.webdp.model.report.ReportDataSourceIntf;
import hu.pridatra.webdp.model.report.ReportIntf;
import hu.pridatra.webdp.model.report.SubreportIntf;
import hu.pridatra.webdp.model.rule.decisiontable.model.Condition;
import hu.pridatra.webdp.util.Pair;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

/**
 * STAND-IN for the report engine of module report-ejb, which is not part of this program: it finds
 * the stored Report entities and "prints" a report as plain text (the report's reference name and
 * the conditions of each data source), so report printing can run, and suggests stored reports by
 * name. Design files are not rendered; every other member throws UnsupportedOperationException.
 */
@Stateless
@Local(ReportManager.class)
@Remote(ReportManagerRemote.class)
public class ReportManagerBean implements ReportManager {

    @EJB
    private CrudManager crudManager;

    @Override
    public ReportIntf getReportById(String id) {
        return crudManager.find(Report.class, id);
    }

    @Override
    public ReportIntf getReportById(String id, boolean openSession) {
        return getReportById(id);
    }

    /** The second argument is the business entity descriptor id of the report. */
    @Override
    public ReportIntf getReportByName(String reportName, String businessModuleName) {
        return crudManager.runJPQLQueryWithSingleResult("select r from Report r where r.referenceName = ?1 and r.businessEntityDescriptor.id = ?2",
                Report.class, reportName, businessModuleName);
    }

    @Override
    public ReportIntf getReportByName(String reportName, String businessModuleName, boolean loadOwnReports) {
        return getReportByName(reportName, businessModuleName);
    }

    @Override
    public List<ReportIntf> getReportsByBusinessEntityDescriptor(BusinessEntityDescriptor businessEntityDescriptor) {
        return (List) crudManager.runJPQLQuery("select r from Report r where r.businessEntityDescriptor.id = ?1", Report.class,
                businessEntityDescriptor.getId());
    }

    @Override
    public PrintedReport print(ReportIntf report, Map<String, List<Condition>> requests, BusinessEntityHolder<?> request, String securityContext,
            Boolean waiting, BusinessEntityHolder<?> request2, Map<String, Object> paramMap, MethodExecutionContext context) {
        // Only report and requests are used; the holders, security context, waiting flag,
        // parameter map and context are ignored. A null requests map throws NullPointerException.
        // Example: reference name R with {"ds": [c]} gives "report R\nds: [c]\n", where c appears
        // in its toString form.
        StringBuilder text = new StringBuilder("report ").append(report.getReferenceName()).append('\n');
        for (Map.Entry<String, List<Condition>> entry : requests.entrySet()) {
            text.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
        }
        PrintedReport printed = new PrintedReport(report, requests);
        printed.setPrintedReport(text.toString().getBytes(StandardCharsets.UTF_8));
        return printed;
    }

    @Override
    public PrintedReport print(String reportName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PrintedReport print(ReportIntf report) {
        return print(report, Collections.<String, List<Condition>> emptyMap());
    }

    @Override
    public PrintedReport print(ReportIntf report, String securityContext) {
        return print(report);
    }

    @Override
    public PrintedReport print(ReportIntf report, BusinessEntityHolder<?> request) {
        return print(report);
    }

    @Override
    public PrintedReport print(ReportIntf report, BusinessEntityHolder<?> request, String securityContext) {
        return print(report);
    }

    @Override
    public PrintedReport print(ReportIntf report, Map<String, List<Condition>> requests) {
        return print(report, requests, null, null, null, null, null, null);
    }

    @Override
    public PrintedReport print(ReportIntf report, Map<String, List<Condition>> requests, String securityContext) {
        return print(report, requests);
    }

    @Override
    public PrintedReport print(ReportIntf report, Map<String, List<Condition>> requests, String securityContext, Boolean waiting,
            BusinessEntityHolder<?> request, MethodExecutionContext context) {
        return print(report, requests, request, securityContext, waiting, null, null, context);
    }

    @Override
    public PrintedReport print(ReportIntf report, Map<String, List<Condition>> requests, BusinessEntityHolder<?> request) {
        return print(report, requests);
    }

    @Override
    public PrintedReport print(ReportIntf report, Map<String, List<Condition>> requests, BusinessEntityHolder<?> request, String securityContext) {
        return print(report, requests);
    }

    @Override
    public PrintedReport print(ReportIntf report, Map<String, List<Condition>> requests, BusinessEntityHolder<?> request, String securityContext,
            Boolean waiting, BusinessEntityHolder<?> request2, MethodExecutionContext context) {
        return print(report, requests, request, securityContext, waiting, request2, null, context);
    }

    @Override
    public Class<? extends ReportIntf> getReportInterfaceClass() {
        return ReportIntf.class;
    }

    @Override
    public Class<? extends ReportDataSourceIntf> getReportDataSourceInterfaceClass() {
        return ReportDataSourceIntf.class;
    }

    @Override
    public Iterable suggest(SearchInfo searchInfo) {
        return SearchUtils.convertBusinessEntitiesToSuggestions(crudManager.runJPQLQuery("select r from Report r", Report.class), searchInfo);
    }

    @Override
    public ReportDataSourceIntf getReportDatasourceById(String id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<? extends ReportDataSourceIntf> generateDataSourcesXml(ReportIntf report) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<? extends ReportDataSourceIntf> generateDataSourcesXml(ReportIntf report, Map<String, List<Condition>> request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<? extends ReportDataSourceIntf> generateDataSourcesXml(ReportIntf report, BusinessEntityHolder<?> request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReportDataSourceIntf generateXml(ReportDataSourceIntf reportDataSource) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReportDataSourceIntf generateXml(ReportDataSourceIntf reportDataSource, List<Condition> request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReportDataSourceIntf generateXml(ReportDataSourceIntf reportDataSource, BusinessEntityHolder<?> request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Map<String, ?>> getResultSet(ReportDataSourceIntf reportDataSource) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Map<String, ?>> getResultSet(ReportDataSourceIntf reportDataSource, BusinessEntityHolder<?> request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Map<String, ?>> getResultSet(ReportDataSourceIntf reportDataSource, List<Condition> request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Map<String, ?>> getResultSet(ReportDataSourceIntf reportDataSource, List<Condition> requests, BusinessEntityHolder<?> entity,
            MethodExecutionContext context) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReportIntf saveReport(ReportIntf report, MethodExecutionContext context) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteReport(ReportIntf report, MethodExecutionContext context) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReportDataSourceIntf saveReportDataSource(ReportDataSourceIntf reportDataSource, MethodExecutionContext context) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SubreportIntf saveSubreport(SubreportIntf subreport, MethodExecutionContext context) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReportIntf createReport() {
        throw new UnsupportedOperationException();
    }

    @Override
    public SubreportIntf createSubreport() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReportDataSourceIntf createReportDataSource() {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<ReportIntf> getAuthorizedReportsByBusinessEntityDescriptor(BusinessEntityDescriptor businessEntityDescriptor, Long userId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteReportDataSource(ReportDataSourceIntf dataSource, MethodExecutionContext context) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<Pair<String, String>> getCustomReportDataSourceMethodInfos(Class<? extends BusinessEntityHolder<?>> businessEntityClass) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Pair<String, String> getCustomReportDataSourceMethodInfo(String title) {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] jasperToJrxml(byte[] jasperFileContentBase64) {
        throw new UnsupportedOperationException();
    }
}
