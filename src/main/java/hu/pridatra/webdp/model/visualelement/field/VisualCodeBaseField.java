/*
 * Field element type with no behaviour beyond VisualField; parent of enum fields.
 */
package hu.pridatra.webdp.model.visualelement.field;

public class VisualCodeBaseField extends VisualField {

}
