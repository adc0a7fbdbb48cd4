/*
 * Base for numeric fields, typed by a comparable Number value.
 */
package hu.pridatra.webdp.model.visualelement.field;

public abstract class VisualNumberField<T extends Number & Comparable<T>> extends VisualField {

}
