package hu.pridatra.webdp.model.statemachine.config;

import java.io.Serializable;

/**
 * Base of the configurations a state machine refers to. In the state machine XML only the class
 * and the id are written (see BusinessConfigurationConverter).
 */
public abstract class BusinessConfiguration implements Serializable {

    private String id;
    private String univId;
    private String businessEntityDescriptorId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUnivId() {
        return univId;
    }

    public void setUnivId(String univId) {
        this.univId = univId;
    }

    public String getBusinessEntityDescriptorId() {
        return businessEntityDescriptorId;
    }

    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
        this.businessEntityDescriptorId = businessEntityDescriptorId;
    }
}
