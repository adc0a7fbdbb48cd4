package hu.pridatra.webdp.mobile.api.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Version of the active configuration; activationTime is null when no version is active.
 */
public class ConfigVersionDTO implements Serializable {

    private String version;
    private Date activationTime;

    public ConfigVersionDTO(String version, Date activationTime) {
        this.version = version;
        this.activationTime = activationTime;
    }

    public String getVersion() {
        return version;
    }

    public Date getActivationTime() {
        return activationTime;
    }
}
