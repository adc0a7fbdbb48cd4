/*
 * Numeric field that carries Long values.
 */
package hu.pridatra.webdp.model.visualelement.field;

public class VisualIdentityField extends VisualNumberField<Long> {

}
