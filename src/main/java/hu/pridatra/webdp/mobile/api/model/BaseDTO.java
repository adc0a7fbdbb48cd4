/*
 * Holds four identifying strings shared by mobile configuration records: an id, a reference name,
 * a universal display name and a description. Each setter stores its argument without checks, null
 * and empty included, and each getter returns the field as stored. Nothing is derived from these
 * values.
 */
package hu.pridatra.webdp.mobile.api.model;

import java.io.Serializable;

/**
 * Common identity of the configuration records sent to the mobile client; every field is null
 * until set.
 */
public class BaseDTO implements Serializable {

    private String id;
    private String referenceName;
    private String displayNameUniv;
    private String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    public String getDisplayNameUniv() {
        return displayNameUniv;
    }

    public void setDisplayNameUniv(String displayNameUniv) {
        this.displayNameUniv = displayNameUniv;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
