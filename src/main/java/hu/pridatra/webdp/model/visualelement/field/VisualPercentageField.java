/*
 * BigDecimal number field subtype with no added behaviour.
 */
package hu.pridatra.webdp.model.visualelement.field;

public class VisualPercentageField extends VisualGenericNumberField {

}
