/*
 * Local view of the business entity rule manager, adding nothing to its remote contract.
 */
package hu.pridatra.webdp.ejb.rule;

public interface BusinessEntityRuleManager extends BusinessEntityRuleManagerRemote {
}
