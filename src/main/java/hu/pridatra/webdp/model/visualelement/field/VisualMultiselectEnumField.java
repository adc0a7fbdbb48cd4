/*
 * Multi-select enum field with no added behaviour.
 */
package hu.pridatra.webdp.model.visualelement.field;

public class VisualMultiselectEnumField extends VisualMultiselectCodeBaseField {

}
