/*
 * Request for a single entity of one descriptor, located by a field name and value, with the fixed
 * message type "getEntity".
 */
package hu.pridatra.webdp.model.webservice;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class WSGetEntityRequest extends AbstractWSRequest {

    private String entityDescriptorId;

    private String fieldName;

    private String fieldValue;

    public WSGetEntityRequest() {
    }

    public WSGetEntityRequest(String entityDescriptorId, String fieldName, String fieldValue, String senderSystemId, String targetSystemId, String user) {
        // The base checks run first, so a null sender, target or user fails before the descriptor
        // id and field name are checked.
        super(senderSystemId, targetSystemId, "getEntity", user);
        setEntityDescriptorId(entityDescriptorId);
        setFieldName(fieldName);
        setFieldValue(fieldValue);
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

    public void setFieldName(String fieldName) {
        assertNotNull(fieldName, "fieldName must be not null!");
        this.fieldName = fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    /**
     * Only the value may be null; the descriptor id and field name setters throw
     * IllegalArgumentException on null.
     */
    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

}
