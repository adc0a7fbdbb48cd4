/*
 * Specializes WebdpRule with Boolean as its type argument; adds no members.
 */
package hu.pridatra.webdp.model.rule;

public interface LogicalRule extends WebdpRule<Boolean> {

}
