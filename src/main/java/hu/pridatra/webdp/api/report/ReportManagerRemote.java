/*
 * Declares report operations, on top of Suggester: looking up reports and data sources, producing
 * data-source XML and result rows, printing, saving and deleting, and creating new instances.
 * Reports, subreports and data sources pass only through ReportIntf, SubreportIntf and
 * ReportDataSourceIntf, and the two getters at the top expose the interface classes an
 * implementation uses. Filtering input comes in two forms throughout: a BusinessEntityHolder, or
 * Condition lists (keyed by String in a map when a whole report is involved). The save and delete
 * calls each take a MethodExecutionContext.
 */
package hu.pridatra.webdp.api.report;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.suggestion.Suggester;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.report.PrintedReport;
import hu.pridatra.webdp.model.report.ReportDataSourceIntf;
import hu.pridatra.webdp.model.report.ReportIntf;
import hu.pridatra.webdp.model.report.SubreportIntf;
import hu.pridatra.webdp.model.rule.decisiontable.model.Condition;
import hu.pridatra.webdp.util.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * API for Report functions
 */
public interface ReportManagerRemote extends Suggester {

    /**
     * Returns the interface class of the implementation
     *
     * @return report interface class
     */
    Class<? extends ReportIntf> getReportInterfaceClass();


    /**
     * Returns the interface class of the implementation
     *
     * @return report data source interface class
     */
    Class<? extends ReportDataSourceIntf> getReportDataSourceInterfaceClass();


    /**
     * The print overloads range from a bare report name up to the widest form at the end of the
     * group, and each returns a PrintedReport.
     */
    PrintedReport print(String reportName);

    PrintedReport print(ReportIntf report);

    PrintedReport print(final ReportIntf report, final String securityContext);

    PrintedReport print(ReportIntf report, BusinessEntityHolder<?> request);

    PrintedReport print(ReportIntf report, BusinessEntityHolder<?> request, String securityContext);

    PrintedReport print(ReportIntf report, Map<String, List<Condition>> requests);

    PrintedReport print(ReportIntf report, Map<String, List<Condition>> requests, String securityContext);

    /**
     * Adds a Boolean waiting flag, one BusinessEntityHolder and a MethodExecutionContext to the
     * report, Condition map and security context.
     */
    PrintedReport print(ReportIntf report, Map<String, List<Condition>> requests, String securityContext, Boolean waiting, BusinessEntityHolder<?> request, final MethodExecutionContext context);

    PrintedReport print(ReportIntf report, Map<String, List<Condition>> requests, BusinessEntityHolder<?> request);

    PrintedReport print(ReportIntf report, Map<String, List<Condition>> requests, BusinessEntityHolder<?> request, String securityContext);

    /**
     * Takes two separate BusinessEntityHolder arguments, request and request2; the next overload
     * has the same list plus a String-to-Object parameter map before the context.
     */
    PrintedReport print(ReportIntf report, Map<String, List<Condition>> requests, BusinessEntityHolder<?> request, String securityContext, Boolean waiting, BusinessEntityHolder<?> request2, final MethodExecutionContext context);

    PrintedReport print(ReportIntf report, Map<String, List<Condition>> requests, BusinessEntityHolder<?> request, String securityContext, Boolean waiting, BusinessEntityHolder<?> request2, final Map<String, Object> paramMap, final MethodExecutionContext context);

    ReportIntf getReportById(String id);

    /**
     * Variant that takes an openSession flag in addition to the id.
     */
    ReportIntf getReportById(final String id, boolean openSession);

    /**
     * Lookup by name is scoped by a business module name; the next variant adds a loadOwnReports
     * flag.
     */
    ReportIntf getReportByName(final String reportName, final String businessModuleName);

    ReportIntf getReportByName(final String reportName, final String businessModuleName, final boolean loadOwnReports);

    ReportDataSourceIntf getReportDatasourceById(String _id);

    /**
     * Report-level XML generation returns a set of data sources, optionally with a Condition map
     * keyed by String or with a BusinessEntityHolder.
     */
    Set<? extends ReportDataSourceIntf> generateDataSourcesXml(final ReportIntf report);

    Set<? extends ReportDataSourceIntf> generateDataSourcesXml(final ReportIntf report, Map<String, List<Condition>> request);

    Set<? extends ReportDataSourceIntf> generateDataSourcesXml(final ReportIntf report, final BusinessEntityHolder<?> request);

    /**
     * Data-source-level counterpart: takes one data source and returns a ReportDataSourceIntf,
     * optionally with a Condition list or a BusinessEntityHolder.
     */
    ReportDataSourceIntf generateXml(ReportDataSourceIntf reportDataSource);

    ReportDataSourceIntf generateXml(final ReportDataSourceIntf reportDataSource, List<Condition> request);

    ReportDataSourceIntf generateXml(final ReportDataSourceIntf reportDataSource, final BusinessEntityHolder<?>
            request);

    /**
     * Result rows come back as a list of maps from String keys to values.
     */
    List<Map<String, ?>> getResultSet(ReportDataSourceIntf reportDataSource);

    List<Map<String, ?>> getResultSet(ReportDataSourceIntf reportDataSource, BusinessEntityHolder<?> request);

    List<Map<String, ?>> getResultSet(ReportDataSourceIntf reportDataSource, List<Condition> request);

    /**
     * Widest result-set form, taking a Condition list, an entity and a MethodExecutionContext
     * together.
     */
    List<Map<String, ?>> getResultSet(ReportDataSourceIntf reportDataSource, List<Condition> requests, BusinessEntityHolder<?> entity, MethodExecutionContext context);

    ReportIntf saveReport(ReportIntf report, MethodExecutionContext context);

    void deleteReport(ReportIntf report, MethodExecutionContext context);

    ReportDataSourceIntf saveReportDataSource(ReportDataSourceIntf reportDataSource, MethodExecutionContext context);

    SubreportIntf saveSubreport(SubreportIntf subreport, MethodExecutionContext context);

    /**
     * Factory methods return new instances typed by their interfaces, so callers work without the
     * implementation classes.
     */
    ReportIntf createReport();

    SubreportIntf createSubreport();

    ReportDataSourceIntf createReportDataSource();

    List<ReportIntf> getReportsByBusinessEntityDescriptor(BusinessEntityDescriptor businessEntityDescriptor);

    /**
     * Same parameters as the previous method plus a user id.
     */
    List<ReportIntf> getAuthorizedReportsByBusinessEntityDescriptor(final BusinessEntityDescriptor businessEntityDescriptor, final Long userId);

    void deleteReportDataSource(ReportDataSourceIntf dataSource, MethodExecutionContext context);

    /**
     * Returns string pairs for a business entity class; the next method takes a title and returns
     * a single pair.
     */
    Collection<Pair<String, String>> getCustomReportDataSourceMethodInfos(Class<? extends BusinessEntityHolder<?>> businessEntityClass);

    Pair<String, String> getCustomReportDataSourceMethodInfo(String title) ;

    byte[] jasperToJrxml(byte[] jasperFileContentBase64);
}
