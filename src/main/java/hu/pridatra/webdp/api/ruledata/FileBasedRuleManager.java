/*
 * Declares no members of its own and inherits every FileBasedRuleManagerRemote operation
 * unchanged.
 */
package hu.pridatra.webdp.api.ruledata;

public interface FileBasedRuleManager extends FileBasedRuleManagerRemote {
}
