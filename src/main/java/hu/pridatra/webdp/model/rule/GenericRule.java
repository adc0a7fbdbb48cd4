/*
 * Specializes WebdpRule with Object as its type argument; adds no members.
 */
package hu.pridatra.webdp.model.rule;

public interface GenericRule extends WebdpRule<Object> {

}
