/*
 * Lists three kinds of change to a relation: added, modified or removed.
 */
package hu.pridatra.webdp.mobile.api.model.enums;

public enum RelationChangeType {
    ADDED,
    MODIFIED,
    REMOVED;
}
