/*
 * Extends RuleManagerRemote without adding members.
 */
package hu.pridatra.webdp.api.rule;

public interface RuleManager extends RuleManagerRemote {
}
