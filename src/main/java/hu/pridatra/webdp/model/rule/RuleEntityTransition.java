/*
 * Transition names that getStateMachineBuilder adds; it uses each constant.
 */
package hu.pridatra.webdp.model.rule;

public enum RuleEntityTransition {
    ruleContentEdit,
    modifyParam,
    convertDecisionTableToTechnical,
    fileBasedRuleDownloadWebMethod,
    searchReferences
}
