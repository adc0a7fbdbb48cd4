/*
 * Common envelope for web-service request messages: an id, message type, sender and target system
 * ids, user and creation time. Subclasses pass their fixed message type and routing data up to the
 * validating constructor. That constructor fills in a random UUID when no id is given and stamps
 * the current time. The no-argument constructor leaves every field null, as JAXB unmarshalling
 * needs. The setters do no checks, so the non-null rule holds only for objects built through the
 * validating constructor.
 */
package hu.pridatra.webdp.model.webservice;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public abstract class AbstractWSRequest implements Serializable {

    private String id;

    private String messageType;

    private String targetSystemId;

    private String senderSystemId;

    private String user;

    private Date time;

    public AbstractWSRequest() {
    }

    /**
     * Takes sender before target and type, but forwards them in the five-argument order with a
     * null id, so a fresh UUID is always generated.
     */
    public AbstractWSRequest(String senderSystemId, String targetSystemId, String messageType, String user) {
        this(null, messageType, senderSystemId, targetSystemId, user);
    }

    public AbstractWSRequest(String id, String messageType, String senderSystemId, String targetSystemId, String user) {
        this.id = id == null ? UUID.randomUUID().toString() : id;
        // The checks throw IllegalArgumentException on the first null among message type, target,
        // user and sender, in that order; an empty string passes.
        assertNotNull(messageType, "The message type must be not null");
        assertNotNull(targetSystemId, "The targetSystemId must be not null");
        assertNotNull(user, "The user must be not null");
        assertNotNull(senderSystemId, "The senderSystemId must be not null");
        setMessageType(messageType);
        setTargetSystemId(targetSystemId);
        setSenderSystemId(senderSystemId);
        setUser(user);
        setTime(new Date());
    }

    public String getId() {
        return id;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getTargetSystemId() {
        return targetSystemId;
    }

    public String getUser() {
        return user;
    }

    public Date getTime() {
        return time;
    }

    protected void assertNotNull(Object o, String message) {
        if (o == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMessageType(String type) {
        this.messageType = type;
    }

    public void setTargetSystemId(String targetSystemId) {
        this.targetSystemId = targetSystemId;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getSenderSystemId() {
        return senderSystemId;
    }

    public void setSenderSystemId(String senderSystemId) {
        this.senderSystemId = senderSystemId;
    }

    @Override
    public String toString() {
        return "" + getClass().getSimpleName() + "{" +
            "id='" + getId() + '\'' +
            ", type='" + getMessageType() + '\'' +
            ", senderSystemId='" + getSenderSystemId() + '\'' +
            ", targetSystemId='" + getTargetSystemId() + '\'' +
            ", user='" + getUser() + '\'' +
            ", time=" + getTime() +
            '}';
    }
}
