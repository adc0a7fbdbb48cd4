package hu.pridatra.webdp.model;

import java.io.Serializable;

/**
 * Identity used in configuration. The reference name is unique there and is meant only for
 * configuration.
 */
public interface ConfigurationIdentifiable extends Serializable {
    /**
     * Szigorúan csak a konfigurációban használatos egyedi azonosító.
     *
     * @return a referenceName
     */
    String getReferenceName();

    void setReferenceName(String referenceName);

    String getDisplayNameUniv();

    void setDisplayNameUniv(String displayNameUniv);

    String getDescription();

    void setDescription(String description);
}
