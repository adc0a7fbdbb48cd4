package hu.pridatra.webdp.ejb.configuration.transfer;

/**
 * What a relation walk is run for: a config check, a config export, or a search among the
 * configuration elements.
 */
public enum CallType {
    CONFIG_CHECK, CONFIG_EXPORT, SEARCH
}
