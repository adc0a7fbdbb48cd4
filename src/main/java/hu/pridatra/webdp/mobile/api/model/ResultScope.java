/*
 * Defines three result scopes; this enum attaches no behaviour to them.
 */
package hu.pridatra.webdp.mobile.api.model;

public enum ResultScope {
    ALL, DATA_ONLY, NO_DATA
}
