package hu.pridatra.webdp.util;

import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.businessentity.BusinessEntityUtils;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.webdpbusinessmethod.RuleFiringContextFactory;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.report.ReportIntf;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.rule.decisiontable.model.Condition;
import hu.pridatra.webdp.model.rule.decisiontable.model.Variable;

import java.util.List;
import java.util.Map;

/**
 * A reportokhoz kapcsolódó segéd funkciókat tartalmazó segéd osztály.
 */
public final class ReportUtil {

    /**
     * A fájlnév generáló üzleti szabály külső nyilvános változó neve.
     */
    public static final String FILENAME_RULE_CUSTOM_VARIABLE_NAME = "reportParameters";

    /**
     * Az modellek paraméter példányának az egyenlőségét kifejező operátor neve.
     */
    public static final String PARAMETER_EQUALS = "val";

    /**
     * Az modellek paraméter példányának az alsóértékét kifejező operátor neve.
     */
    public static final String PARAMETER_MIN = "min";

    /**
     * Az modellek paraméter példányának a felsőértékét kifejező operátor neve.
     */
    public static final String PARAMETER_MAX = "max";

    private ReportUtil() {
    }

    /**
     * Report egyedi fájlnevének legenerálása.
     *
     * @param report              report modell
     * @param entity              business entity modell példány
     * @param parameterList       kiírási paraméter lista
     * @param ruleExecutor        ruleExecutor
     * @param ruleFiringContext   ruleFiringContext
     * @param withExtension       kell e kiterjesztés a végére
     * @return fájlnév
     */
    public static String createFilename(ReportIntf report,
                                        BusinessEntityHolder<?> entity,
                                        Map<String, List<Condition>> parameterList,
                                        RuleExecutor ruleExecutor,
                                        WebdpRule.RuleFiringContext ruleFiringContext,
                                        boolean withExtension) {
        Assert.notNull(report, "report must be not null!");
        Assert.notNull(ruleExecutor, "ruleExecutor must be not null!");

        String filename = null;

        if (report.getFilenameRule() != null) {
            filename = (String) ruleExecutor.fireRule(report.getFilenameRule().getReferenceName(),
                    entity != null ? entity : BusinessEntityUtils.createEntity(report.getBusinessEntityDescriptor(), null),
                    createFilenameRuleFiringContext(report,  parameterList, ruleFiringContext));
        }

        if (StringUtils.isEmpty(filename)) {
            filename = "REPORT-"+ report.getReferenceName() +"_"+ System.currentTimeMillis();
        }

        return filename +(withExtension ? ("." +report.getOutExtension().getExtension()) : "");
    }

    /**
     * A fájlnév generáló üzleti szabály számára készített rule firing context a bejövő modell paraméterekkel.
     * A változók a "reportParameters" külső változóban érhetők el:
     *
     * <ul>
     *     <li>reportReferenceName - a report referencia neve</li>
     *     <li>reportDisplayNameUniv - a report megjelenítendő neve, univerzális fordításban</li>
     *     <li>reportLanguage - a report nyelve</li>
     *     <li>reportOutExtension - a report kiírási formátuma</li>
     *     <li>reportGroup - a report kategória</li>
     *     <li>reportTag - a report egyedi megkülönböztető megnevezése</li>
     *     <li>paraméterkulcs.változónév.operátor - a report generálásakor megadott paraméterek értékei</li>
     * </ul>
     *
     * @param report              report modell
     * @param parameterList       kiírási paraméter lista
     * @param ruleFiringContext   ruleFiringContext
     * @return rule executor számára fájlnév építéshez rule firing context
     */
    public static WebdpRule.RuleFiringContext createFilenameRuleFiringContext(
            ReportIntf report,
            Map<String, List<Condition>> parameterList,
            WebdpRule.RuleFiringContext ruleFiringContext) {
        Assert.notNull(report, "report must be not null!");
        Assert.notNull(ruleFiringContext, "ruleFiringContext must be not null!");

        //-- A fájlnév generáló szabály számára való ruleFiringContext
        RuleFiringContextImpl reportRuleFiringContext = RuleFiringContextFactory.createRuleFiringContext(ruleFiringContext);
        reportRuleFiringContext.setEntityCopyDisabled(true);
        reportRuleFiringContext.setClearEntityManager(true);

        //-- Változók kitöltése
        Map<String, Object> reportRuleVariables = Maps.newHashMap();
        reportRuleVariables.put("reportReferenceName", report.getReferenceName());
        reportRuleVariables.put("reportDisplayNameUniv", report.getDisplayNameUniv());
        reportRuleVariables.put("reportLanguage", report.getLanguage());
        reportRuleVariables.put("reportOutExtension", report.getOutExtension().getExtension());
        reportRuleVariables.put("reportGroup", report.getReportGroup());
        reportRuleVariables.put("reportTag", report.getTag());

        for (String parameterKey : parameterList.keySet()) {
            List<Condition> conditions = parameterList.get(parameterKey);
            if (CollectionUtils.isNotEmpty(conditions)) {
                for (Condition condition : conditions) {
                    String key = parameterKey + "." + getParameterNameWithOperator(condition.getVariable());
                    reportRuleVariables.put(key, condition.getValue());
                }
            }
        }

        //-- Külső példány változók beállítása
        Map<String, Object> customVariables = reportRuleFiringContext.getCustomVariables();
        if (customVariables == null) {
            customVariables = Maps.newHashMap();
            reportRuleFiringContext.setCustomVariables(customVariables);
        }

        customVariables.put(FILENAME_RULE_CUSTOM_VARIABLE_NAME, reportRuleVariables);

        return reportRuleFiringContext;
    }

    /**
     * A modell condition példány operátornak megfelelően elkészítve a fájlnév generáló üzleti szabály számára olvasható
     * változó nevet. (Pl.: test.val, test.min, test.max)
     *
     * @param variable vizsgálandó modell paraméter példány
     * @return kulcs érték
     */
    public static String getParameterNameWithOperator(Variable variable) {
        Assert.notNull(variable);
        String delimiter = ".";

        switch (variable.getOperator()) {
            case EQUALS:
                return variable.getName() + delimiter + PARAMETER_EQUALS;
            case LESS_THEN:
                return variable.getName() + delimiter + PARAMETER_MAX;
            case GREATER_THEN:
                return variable.getName() + delimiter + PARAMETER_MIN;
            default:
                return variable.getName();
        }
    }
}
