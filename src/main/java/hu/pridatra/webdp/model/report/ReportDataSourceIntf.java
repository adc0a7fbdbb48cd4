/*
 * Contract for report data sources. It covers reference and display names, the query and custom
 * method name, the rule and condition list, the generated XML bytes and the owning report, with
 * string ids through BusinessEntityHolder<String>.
 */
package hu.pridatra.webdp.model.report;

import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.rule.RuleEntity;

@WebdpModule(value = "wdpreport")
public interface ReportDataSourceIntf extends BusinessEntityHolder<String> {
    String generateId();

    String getReferenceName();

    void setReferenceName(String referenceName);

    String getDisplayNameUniv();

    void setDisplayNameUniv(String displayNameUniv);

    Boolean getOverwritten();

    void setOverwritten(Boolean overwritten);

    String getJpql();

    void setJpql(String jpql);

    byte[] getGeneratedXml();

    void setGeneratedXml(byte[] generatedXml);

    /**
     * Declared with the interface type; the entity narrows the return type to Report.
     */
    ReportIntf getReport();

    void setReport(ReportIntf report);

    Boolean getMainDataSource();

    void setMainDataSource(Boolean mainDataSource);

    void setConditionListXml(String conditionListXml);

    String getConditionListXml();

    void setRule(RuleEntity rule);

    RuleEntity getRule();

    void setImplementationMethodName(String implementationMethodName);

    String getImplementationMethodName();
}
