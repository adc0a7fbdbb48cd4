/*
 * Declares no members of its own and inherits every RuleLogManagerRemote operation unchanged.
 */
package hu.pridatra.webdp.api.rulelog;

public interface RuleLogManager extends RuleLogManagerRemote {
}
