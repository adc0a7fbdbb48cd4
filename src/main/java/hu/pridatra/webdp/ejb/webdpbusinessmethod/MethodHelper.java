package hu.pridatra.webdp.ejb.webdpbusinessmethod;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;

import java.io.Serializable;

/**
 * Helper functions for business methods.
 */
public class MethodHelper implements Serializable {

    private transient MailSender mailSender;

    /**
     * Send an email entity.
     *
     * @param emailId Id of email entity.
     * @param executionContext The context of execution.
     */
    public void sendEmail(String emailId, MethodExecutionContext executionContext) throws Exception {
        getMailSender().send(emailId);
    }

    /**
     * @return Email sender class object.
     */
    public MailSender getMailSender() {
        // Created lazily. The protected MailSender constructor is reachable because both classes
        // share a package.
        if (mailSender == null) {
            mailSender = new MailSender();
        }
        return mailSender;
    }

}
