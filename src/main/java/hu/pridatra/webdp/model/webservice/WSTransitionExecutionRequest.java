/*
 * Request to execute a transition on an entity of one descriptor, with the fixed message type
 * "transition". The entity is located by a field name and value. The transition id, additional
 * parameters and language code travel along as plain strings.
 */
package hu.pridatra.webdp.model.webservice;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class WSTransitionExecutionRequest extends AbstractWSRequest {

    private String languageCode;

    private String entityDescriptorId;

    private String fieldName;

    private String fieldValue;

    private String transitionId;

    /**
     * Kept as one uninterpreted string; this class neither parses nor validates it.
     */
    private String additionalParameters;

    public WSTransitionExecutionRequest() {
    }

    /**
     * Besides the base fields, only the descriptor id is checked here; field name, value,
     * transition id, additional parameters and language code may all be null.
     */
    public WSTransitionExecutionRequest(String entityDescriptorId, String fieldName, String fieldValue, String transitionId, String additionalParameters, String senderSystemId, String targetSystemId, String user, String languageCode) {
        super(senderSystemId, targetSystemId, "transition", user);
        setEntityDescriptorId(entityDescriptorId);
        setFieldName(fieldName);
        setFieldValue(fieldValue);
        setTransitionId(transitionId);
        setAdditionalParameters(additionalParameters);
        setLanguageCode(languageCode);
    }

    public String getEntityDescriptorId() {
        return entityDescriptorId;
    }

    public void setEntityDescriptorId(String entityDescriptorId) {
        assertNotNull(entityDescriptorId, "entityDescriptorId must be not null!");
        this.entityDescriptorId = entityDescriptorId;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * Unlike the field name in WSGetEntityRequest, this one accepts null.
     */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public String getTransitionId() {
        return transitionId;
    }

    public void setTransitionId(String transitionId) {
        this.transitionId = transitionId;
    }

    public String getAdditionalParameters() {
        return additionalParameters;
    }

    public void setAdditionalParameters(String additionalParameters) {
        this.additionalParameters = additionalParameters;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

}
