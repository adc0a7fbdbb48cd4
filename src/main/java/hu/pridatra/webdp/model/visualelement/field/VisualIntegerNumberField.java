/*
 * Numeric field that carries Integer values.
 */
package hu.pridatra.webdp.model.visualelement.field;

public class VisualIntegerNumberField extends VisualNumberField<Integer> {

}
