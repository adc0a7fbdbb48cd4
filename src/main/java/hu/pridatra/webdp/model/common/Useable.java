package hu.pridatra.webdp.model.common;

/**
 * Interface for deprecated entities
 */
public interface Useable {

    /**
     * Returns false for deprecated items. Every enum shown here returns true.
     */
    boolean isUseable();

}
