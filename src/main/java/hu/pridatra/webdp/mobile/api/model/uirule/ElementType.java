/*
 * Kinds of UI element a UI rule modification targets; DTO constructors pick one.
 */
package hu.pridatra.webdp.mobile.api.model.uirule;

public enum ElementType {

    FIELD, COMPONENT, CONTAINER, BUTTON, COMMENT_VALUE
}
