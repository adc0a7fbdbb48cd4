/*
 * Field element type with no behaviour beyond VisualField.
 */
package hu.pridatra.webdp.model.visualelement.field;

public class VisualDateField extends VisualField {

}
