/*
 * Defines seven filter comparison operators; their declaration order fixes each ordinal(), with EQ
 * at 0.
 */
package hu.pridatra.webdp.mobile.api.model;

public enum FilterOperator {
    EQ, IN, LT, LE, GT, GE, LIKE
}
