/*
 * Declares no members of its own and inherits every RuleDataManagerRemote operation unchanged.
 */
package hu.pridatra.webdp.api.ruledata;

public interface RuleDataManager extends RuleDataManagerRemote {
}
