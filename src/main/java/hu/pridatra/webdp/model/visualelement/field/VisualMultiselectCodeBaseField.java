/*
 * Code-base field subtype for multi-select, with no added behaviour.
 */
package hu.pridatra.webdp.model.visualelement.field;

public class VisualMultiselectCodeBaseField extends VisualCodeBaseField {

}
