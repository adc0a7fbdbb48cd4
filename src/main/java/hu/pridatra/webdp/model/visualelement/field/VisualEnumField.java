/*
 * Code-base field subtype that adds no behaviour of its own.
 */
package hu.pridatra.webdp.model.visualelement.field;

public class VisualEnumField extends VisualCodeBaseField {

}
