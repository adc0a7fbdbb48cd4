/*
 * Checks a transition configuration entity with two steps appended after the inherited ones. One
 * step verifies the page the transition leads to; the other verifies the reports named by a
 * report-generating post function. Both fetch their EJB managers through EJBHelper when they run.
 * Each returns the first problem as a single ValidationMessage, or null when nothing is wrong.
 */
package hu.pridatra.webdp.ejb.configcheck.validators;

import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.pagetemplatemanagement.PageTemplateDataManager;
import hu.pridatra.webdp.api.report.ReportManager;
import hu.pridatra.webdp.ejb.configcheck.ConfigValidator;
import hu.pridatra.webdp.ejb.configcheck.Severity;
import hu.pridatra.webdp.ejb.configcheck.ValidationConfig;
import hu.pridatra.webdp.ejb.configcheck.ValidationContext;
import hu.pridatra.webdp.ejb.configcheck.ValidationMessage;
import hu.pridatra.webdp.ejb.configcheck.ValidationStep;
import hu.pridatra.webdp.ejb.configcheck.ValidationType;
import hu.pridatra.webdp.ejb.configcheck.ValidationUtils;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.report.ReportIntf;
import hu.pridatra.webdp.model.statemachine.TransitionConfigurationEntity;
import hu.pridatra.webdp.model.statemachine.config.Function;
import hu.pridatra.webdp.model.statemachine.config.FunctionType;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.StringUtils;

import java.util.List;
import java.util.Map;

public class TransitionConfigurationValidator extends ConfigValidator<TransitionConfigurationEntity> {

	public TransitionConfigurationValidator(ValidationConfig validationConfig) {
		super(validationConfig);
	}

	@Override
	public List<ValidationStep<TransitionConfigurationEntity>> getValidationSteps() {
		List<ValidationStep<TransitionConfigurationEntity>> validationSteps = super.getValidationSteps();
		validationSteps.add(CHECK_PAGE);
		validationSteps.add(CHECK_REPORT);
		return validationSteps;
	}

	private final ValidationStep<TransitionConfigurationEntity> CHECK_PAGE =
			new ValidationStep<TransitionConfigurationEntity>("CHECK_PAGE", getValidationConfig()) {
				@Override
				public ValidationMessage execute(TransitionConfigurationEntity e, ValidationContext context) {
					// A page id takes precedence: when one is set it must resolve through the
					// by-name lookup in the entity's business entity, and the page choose rule is
					// not consulted. Only when no page id is set must a page choose rule exist;
					// otherwise the configuration has no way to pick a page.
					if (StringUtils.isNotEmpty(e.getPageId())) {
						PageTemplateDataManager pageTemplateDataManager =
								(PageTemplateDataManager) EJBHelper.getInstance()
										.getEjb(PageTemplateDataManager.class);
						PageEntity page = pageTemplateDataManager.getPageEntityByName(
								e.getBusinessEntityDescriptor().getId(), e.getPageId());
						if (page == null) {
							return new ValidationMessage(ValidationType.DELETED_REFERENCE, Severity.ERROR,
									"wdp/configCheckValidationTCPageDeleted",
									ValidationUtils.generateViewLink(e), null);
						}
					} else if (e.getPageChooseRule() == null) {
						return new ValidationMessage(ValidationType.OWN, Severity.ERROR,
								"wdp/configCheckValidationNoPageForTransConfig",
								ValidationUtils.generateViewLink(e), null);
					}
					return null;
				}
			};

	private final ValidationStep<TransitionConfigurationEntity> CHECK_REPORT =
			new ValidationStep<TransitionConfigurationEntity>("CHECK_REPORT", getValidationConfig()) {
				@Override
				public ValidationMessage execute(TransitionConfigurationEntity e, ValidationContext context) {
					// Starts as an empty map, so a configuration without a matching post function
					// passes this step with no message.
					Map<String, String> parameters = Maps.newHashMap();
					if (CollectionUtils.isNotEmpty(e.getPostFunctions())) {
						for (Function postFunction : e.getPostFunctions()) {
							// Only the first OPERATION post function whose reference id ends with
							// generateReport is used. Its parameters replace the empty map and
							// later functions are ignored.
							if (FunctionType.OPERATION.equals(postFunction.getType()) &&
									postFunction.getReferenceId().endsWith("generateReport")) {
								parameters = postFunction.getParameters();
								break;
							}
						}
					}
					// The reportId parameter is a comma-separated list split without trimming, so
					// r1,r2 gives r1 and r2. A missing parameter leaves the array null and the
					// step passes.
					String[] reportIds = parameters.get("reportId") != null ? parameters.get("reportId").split(",") : null;
					if (reportIds != null) {
						for (String reportId : reportIds) {
							// Each report is checked in turn for existence, then for at least one
							// data source, then for an uploaded resource file. The first failure
							// for any report returns its error, and later reports are not checked.
							ReportIntf report = ((ReportManager) EJBHelper.getInstance().getEjb(ReportManager.class)).getReportById(reportId);
							if (report == null) {
								return new ValidationMessage(ValidationType.DELETED_REFERENCE, Severity.ERROR,
										"wdp/configCheckValidationNoReportForTransConfig",
										ValidationUtils.generateViewLink(e), null);
							} else {
								if (CollectionUtils.isEmpty(report.getDataSources())) {
									return new ValidationMessage(ValidationType.MISSING_RELATIONS, Severity.ERROR,
										"wdp/configCheckValidationNoReportDatasourceForTransConfig",
										ValidationUtils.generateViewLink(e), null);
								}
								if (!report.getReportResourceUploaded()) {
									return new ValidationMessage(ValidationType.MISSING_RELATIONS, Severity.ERROR,
										"wdp/configCheckValidationNoReportResourceFileForTransConfig",
										ValidationUtils.generateViewLink(e), null);
								}
							}
						}
					}
					return null;
				}
			};

}
