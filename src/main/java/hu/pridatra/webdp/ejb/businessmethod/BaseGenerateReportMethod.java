/*
 * Prints reports for one entity, driven by method execution parameters. doProcess splits the
 * comma-separated reportId value, resolves each entry by the text after its last slash, and checks
 * the report's precondition with preConditionValidation. For each report that passes, it builds
 * per-data-source filter conditions with getReportParameters and collects the printed result. It
 * returns null, without printing anything, when the entity is null, reportId is absent or yields
 * no entries, or the manual_choice or custom_parameter_handling flag is true. In that last case it
 * returns only after the entity has been merged. The user, rule, report and CRUD beans are looked
 * up afresh on every run.
 */
package hu.pridatra.webdp.ejb.businessmethod;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.report.ReportManager;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.api.webdpbusinessmethod.RuleFiringContextFactory;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.RuleType;
import hu.pridatra.webdp.model.filter.FilterUtil;
import hu.pridatra.webdp.model.report.PrintedReport;
import hu.pridatra.webdp.model.report.ReportDataSourceIntf;
import hu.pridatra.webdp.model.report.ReportIntf;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.decisiontable.model.BusinessEntityDescriptorItemVariable;
import hu.pridatra.webdp.model.rule.decisiontable.model.Condition;
import hu.pridatra.webdp.model.rule.decisiontable.model.Operator;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.EntityUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Implementation of report generating.
 * It needs reportId methodExecutionParameter which represents the list of report reference name separated by comma.
 */
public class BaseGenerateReportMethod<ENTITY extends AuditedEntity<?>> extends WebdpOperationMethod<List<PrintedReport>, ENTITY> {

    protected BaseGenerateReportMethod(final String name) {
        super(name);
    }

    @Override protected List<PrintedReport> doProcess(ENTITY businessEntity) {
        if (businessEntity == null) {
            return null;
        }

        // Without a transition context the application URL stays null and is passed to print as
        // such.
        String applicationUrl = getExecutionContext().getTransitionExecutionContext() != null ?
                getExecutionContext().getTransitionExecutionContext().getApplicationUrl() :
                null;
        Map<String, String> reportFunctionParameters = getExecutionContext().getMethodExecutionParameters();
        // Boolean.parseBoolean treats a missing key or any text other than "true" (ignoring case)
        // as false, so both flags default to off.
        boolean isCustomParameterHandling = Boolean.parseBoolean(reportFunctionParameters.get("custom_parameter_handling"));
        boolean isManualChoice = Boolean.parseBoolean(reportFunctionParameters.get("manual_choice"));
        // String.split drops trailing empty strings, so a value of "," gives an empty array and
        // the check below returns null. A value such as "a,,b" keeps the middle empty entry, which
        // the loop skips.
        final String[] reportIds = reportFunctionParameters.get("reportId") != null ? reportFunctionParameters.get("reportId").split(",") : null;
        if (reportIds == null || reportIds.length == 0) {
            return null;
        }

        final List<PrintedReport> result = Lists.newArrayList();
        // The user is looked up from the context's user id and passed on to
        // preConditionValidation.
        User user = ((UserManager) EJBHelper.getInstance().getEjb(UserManager.class)).findUserById(getExecutionContext().getUserId());
        RuleExecutor ruleExecutor = (RuleExecutor) EJBHelper.getInstance().getEjb(RuleExecutor.class);
        ReportManager reportManager = (ReportManager) EJBHelper.getInstance().getEjb(ReportManager.class);
        CrudManager crudManager = (CrudManager) EJBHelper.getInstance().getEjb(CrudManager.class);

        // An entity the CRUD manager does not hold is replaced by its merged copy. Every later
        // lookup and print uses that copy.
        if (!crudManager.contains(businessEntity)) {
            businessEntity = (ENTITY) crudManager.merge(businessEntity);
        }
        // Manual choice and custom parameter handling both end here with null, after the merge but
        // before any report is printed.
        if (isManualChoice || isCustomParameterHandling) {
            return null;
        }
        for (String reportId : reportIds) {
            if (StringUtils.isNotEmpty(reportId)) {
                // For "folder/invoice" lastIndexOf gives 6, so the name is "invoice". An id
                // without a slash gives -1 and is used whole.
                String referenceName = reportId.substring(reportId.lastIndexOf("/") + 1);
                // The report name is resolved within the entity's own business entity descriptor.
                ReportIntf report = reportManager.getReportByName(referenceName, businessEntity.getBusinessEntityDescriptorId());
                // A report whose precondition fails is left out silently, so the result can be
                // shorter than the id list.
                if (preConditionValidation(ruleExecutor, businessEntity, user, report.getPreCondition())) {
                    Map<String, List<Condition>> dataSourceParameters = getReportParameters(report, businessEntity);
                    result.add(reportManager.print(report, dataSourceParameters, applicationUrl, false, businessEntity, getExecutionContext()));
                }
            }
        }

        // This is an empty list, not null, when every id was blank or every precondition failed.
        return result;
    }

    /**
     * A missing rule passes. A LOGICAL rule passes when its fired result is true. A VALIDATION
     * rule passes when it returns an empty collection. Any other rule type throws
     * UnsupportedOperationException.
     */
    protected boolean preConditionValidation(final RuleExecutor ruleExecutor, final BusinessEntityHolder<?> businessEntity,
            final User user, final RuleEntity rule) {
        if (rule == null) {
            return true;
        } else if (RuleType.LOGICAL.equals(rule.getType())) {
            return (Boolean) ruleExecutor.fireRule(rule.getReferenceName(), businessEntity, RuleFiringContextFactory.createRuleFiringContext(getExecutionContext()));
        } else if (RuleType.VALIDATION.equals(rule.getType())) {
            return CollectionUtils.isEmpty((Collection<?>) ruleExecutor
                    .fireRule(rule.getReferenceName(), businessEntity, RuleFiringContextFactory.createRuleFiringContext(getExecutionContext())));
        } else {
            throw new UnsupportedOperationException(rule.getType() +
                    " is not supported. Supported rule type: " + RuleType.LOGICAL + ", " + RuleType.VALIDATION);
        }
    }

    /**
     * Maps each data source reference name to the conditions used to filter that source's data for
     * this entity.
     */
    private Map<String, List<Condition>> getReportParameters(ReportIntf report, BusinessEntityHolder<?> businessEntity) {
        final Map<String, List<Condition>> conditionsByDataSource = Maps.newHashMap();
        // A report with no data sources gets one "main" entry: a single condition that the
        // descriptor's "id" equals this entity's id value.
        if (CollectionUtils.isEmpty(report.getDataSources())) {
            List<Condition> conditions = Lists.newArrayList();
            BusinessEntityDescriptorItemVariable variable = new BusinessEntityDescriptorItemVariable(businessEntity.getBusinessEntityDescriptorId(),
                    "id", Operator.EQUALS);
            conditions.add(new Condition(variable, FilterUtil.getValue(businessEntity, "id")));
            conditionsByDataSource.put("main", conditions);
            return conditionsByDataSource;
        }

        for (final ReportDataSourceIntf reportDataSource : report.getDataSources()) {
            List<Condition> conditions = Lists.newArrayList();
            // A data source without condition XML gets an empty list. If the XML deserialises to
            // null, null is stored for that source.
            if (reportDataSource.getConditionListXml() != null) {
                conditions = (List<Condition>) EntityUtils.fromXml(reportDataSource.getConditionListXml());
                if (conditions != null) {
                    for (Condition condition : conditions) {
                        // Each stored condition's value is overwritten with the entity property
                        // named by the condition's variable. For example, a variable named
                        // "customerId" takes the entity's customerId value.
                        Object conditionValue = FilterUtil.getValue(businessEntity, condition.getVariable().getName());
                        condition.setValue(conditionValue);
                    }
                }
            }
            // Data sources sharing a reference name overwrite each other, and the last one wins.
            conditionsByDataSource.put(reportDataSource.getReferenceName(), conditions);
        }

        return conditionsByDataSource;
    }

}
