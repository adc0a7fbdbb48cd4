/*
 * Subtype of the univ field with no added behaviour.
 */
package hu.pridatra.webdp.model.visualelement.field;

public class VisualUnivLongField extends VisualUnivField {

}
