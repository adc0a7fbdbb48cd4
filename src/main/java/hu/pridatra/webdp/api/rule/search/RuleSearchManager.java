/*
 * Exposes the rule search operations of RuleSearchManagerRemote and adds none.
 */
package hu.pridatra.webdp.api.rule.search;

public interface RuleSearchManager extends RuleSearchManagerRemote{
}
