/*
 * Generic request whose payload travels as an opaque body string next to the envelope fields; the
 * caller chooses the message type.
 */
package hu.pridatra.webdp.model.webservice;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class WSRequest extends AbstractWSRequest {

    private String requestBody;

    public WSRequest() {
        super();
    }

    /**
     * Argument order differs from the six-argument constructor; the id is null, so the base class
     * generates a UUID.
     */
    public WSRequest(String senderSystemId, String targetSystemId, String messageType, String user, String requestBody) {
        this(null, messageType, senderSystemId, targetSystemId, user, requestBody);
    }

    public WSRequest(String id, String messageType, String senderSystemId, String targetSystemId, String user, String requestBody) {
        super(id, messageType, senderSystemId, targetSystemId, user);
        // The body is not checked and may be null.
        this.requestBody = requestBody;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    /**
     * Prints the whole body, so the string grows with the payload.
     */
    @Override
    public String toString() {
        return "" + getClass().getSimpleName() + "{" +
            "id='" + getId() + '\'' +
            ", type='" + getMessageType() + '\'' +
            ", senderSystemId='" + getSenderSystemId() + '\'' +
            ", targetSystemId='" + getTargetSystemId() + '\'' +
            ", user='" + getUser() + '\'' +
            ", time=" + getTime() +
            ", requestBody='" + getRequestBody() + '\'' +
            '}';
    }

}
