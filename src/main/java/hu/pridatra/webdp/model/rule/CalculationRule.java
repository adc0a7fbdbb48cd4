/*
 * Specializes WebdpRule with BusinessEntityHolder as its type argument; declares nothing else.
 */
package hu.pridatra.webdp.model.rule;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;

public interface CalculationRule extends WebdpRule<BusinessEntityHolder> {

}
