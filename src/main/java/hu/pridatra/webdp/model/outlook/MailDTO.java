/*
 * Holds one mail as a serializable bean whose fields are set and read through plain accessors,
 * with no checks or copying. The sender is one EmailAddressDTO and the recipients a list of them;
 * attachments carry only id and name, so their content has to be fetched by id.
 */
package hu.pridatra.webdp.model.outlook;

import java.io.Serializable;
import java.util.List;

/**
 * A mail as the Outlook client sends it: its id on the mail server, sender, recipients, subject,
 * body text, attachments, and the token that authorizes downloading the attachments.
 */
public class MailDTO implements Serializable {

    private String id;

    /**
     * Not transient, so it is serialized with the rest of the mail.
     */
    private String token;

    private EmailAddressDTO from;

    private List<EmailAddressDTO> to;

    private String subject;

    private String body;

    private List<AttachmentDTO> attachments;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public EmailAddressDTO getFrom() {
        return from;
    }

    public void setFrom(EmailAddressDTO from) {
        this.from = from;
    }

    public List<EmailAddressDTO> getTo() {
        return to;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getTo.
     */
    public void setTo(List<EmailAddressDTO> to) {
        this.to = to;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public List<AttachmentDTO> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<AttachmentDTO> attachments) {
        this.attachments = attachments;
    }
}
