/*
 * Numeric field that carries BigDecimal values.
 */
package hu.pridatra.webdp.model.visualelement.field;

import java.math.BigDecimal;

public class VisualGenericNumberField extends VisualNumberField<BigDecimal> {

}
