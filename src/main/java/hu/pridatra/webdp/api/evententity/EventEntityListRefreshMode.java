package hu.pridatra.webdp.api.evententity;

/**
 * This constant refers to the field of an event entity of which value should be returned in case of event entities list
 * refresh.
 */
public enum EventEntityListRefreshMode {

    /**
     * The Main entity reference should be returned.
     */
    MAIN_ENTITY,

    /**
     * A backlink field should be returned as reference.
     */
    PRIMARY_ENTITY,

    /**
     * The backlink field of the event entity starter transition should be returned as a reference. If it is not
     * applicable (ie there is no such backlink field), the main entity reference should be used.
     */
    PRIMARY_OR_MAIN_ENTITY;
}
