/*
 * Declares no members of its own and inherits every RuleExecutorRemote operation unchanged.
 */
package hu.pridatra.webdp.api.ruleexecutor;

public interface RuleExecutor extends RuleExecutorRemote {

}
