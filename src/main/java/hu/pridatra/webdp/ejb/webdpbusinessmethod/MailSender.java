/*
 * Sends mail over SMTP through JavaMail, using connection settings read once from application
 * properties into static constants. Every convenience send overload (by id, entity, list of
 * entities, or content, address and subject) ends in the full send method with those constants.
 * The id variant looks the entity up through an EmailManager fetched lazily from EJBHelper.
 * Nothing goes out unless the email_service_enabled property is true.
 */
package hu.pridatra.webdp.ejb.webdpbusinessmethod;

import hu.pridatra.webdp.api.email.EmailManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.model.EmailEntity;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.StringUtils;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Service class for email processing.
 */
public class MailSender {

    /**
     * Defaults to false, so mail stays off unless the property says true; like the other constants
     * it is read once at class load.
     */
    private static final Boolean EMAIL_SERVICE_ENABLED = Boolean.parseBoolean(ApplicationProperties.getProperty("email_service_enabled", "false"));

    private static final String SMTP_SERVER_HOST = ApplicationProperties.getProperty("smtp_server_host");

    private static final String SMTP_SERVER_PORT = ApplicationProperties.getProperty("smtp_server_port");

    /**
     * Optional: applied as mail.smtp.localhost only when not empty.
     */
    private static final String MAIL_SMPT_LOCALHOST = ApplicationProperties.getProperty("mail_smtp_localhost");

    private static final String FROM = ApplicationProperties.getProperty("email_from");

    /**
     * When both this and the TLS flag are true, only SSL is configured.
     */
    private static final Boolean NEED_SSL_AUTHENTICATION = Boolean.parseBoolean(ApplicationProperties.getProperty("email_need_ssl_authentication", "false"));

    private static final Boolean NEED_TLS_AUTHENTICATION = Boolean.parseBoolean(ApplicationProperties.getProperty("email_need_tls_authentication", "false"));

    /**
     * The user name and password default to empty strings, which are non-null, so send requests
     * SMTP auth whenever SSL or TLS is on.
     */
    private static final String USER_NAME = ApplicationProperties.getProperty("email_user_name", "");

    private static final String PASSWORD = ApplicationProperties.getProperty("email_password", "");

    private static final String EMAIL_DEFUALT_LANG = "hu";

    /**
     * Resolved on first use by getEmailManager.
     */
    private EmailManager emailManager;

    private UserManager userManger;

    /**
     * Protected constructor.
     */
    protected MailSender() {

    }

    /**
     * Method for sending emails.
     *
     * @param from Address of email comes from.
     * @param to Address of email goes to.
     * @param needSSLAuthentication If needed ssl communication.
     * @param needTLSAuthentication If needed TLS authentication.
     * @param body Body of the email.
     * @throws Exception if the message cannot be built or sent
     */
    public void send(String smtpServerHost, String smtpServerPort, String from, String to, boolean needSSLAuthentication, boolean needTLSAuthentication, String userName, String password, String subject, String body) throws Exception {
        // Checked first, so a disabled service returns silently without touching any argument.
        if (!EMAIL_SERVICE_ENABLED) {
            return;
        }

        // Final copies so the anonymous Authenticator classes can capture them.
        final String login = userName;
        final String pwd = password;

        Properties props = new Properties();
        props.put("mail.smtp.host", smtpServerHost);
        props.put("mail.smtp.port", smtpServerPort);

        Authenticator pa = null;

        // SSL mode: the SSL socket factory on the SMTP port encrypts the connection from the
        // start.
        if (needSSLAuthentication) {
            props.put("mail.smtp.socketFactory.port", smtpServerPort);
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            // Auth is requested only when both credentials are non-null; otherwise pa stays null
            // and the session connects without logging in.
            if (login != null && pwd != null) {
                props.put("mail.smtp.auth", "true");
                pa = new javax.mail.Authenticator() {
                public PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(login, pwd);
                }
                };
            }
        }

        // STARTTLS applies only when SSL is off, so SSL takes precedence if both flags are set.
        if (!needSSLAuthentication && needTLSAuthentication) {
            props.put("mail.smtp.starttls.enable", "true");
            if (login != null && pwd != null) {
                props.put("mail.smtp.auth", "true");
                pa = new javax.mail.Authenticator() {
                public PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(login, pwd);
                }
                };
            }
        }

        if (!StringUtils.isEmpty(MAIL_SMPT_LOCALHOST)) {
            props.put("mail.smtp.localhost", MAIL_SMPT_LOCALHOST);
        }

        // getDefaultInstance shares one session across the JVM, built from the properties of the
        // first call that creates it.
        Session session = Session.getDefaultInstance(props, pa);

        Message msg = new MimeMessage(session);
        // Whitespace around sender and recipients is trimmed; parse with strict false accepts a
        // comma-separated recipient list.
        msg.setFrom(new InternetAddress(from.trim()));
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to.trim(), false));
        msg.setSubject(subject);

        // Read on every send, unlike the static settings; an empty or missing value falls back to
        // UTF-8 HTML.
        String mimeFromProperty = ApplicationProperties.getProperty("email_content_mime_type");
        String defaultMime = "text/html; charset=utf-8";

        msg.setContent(body, StringUtils.isEmpty(mimeFromProperty) ? defaultMime : mimeFromProperty );
        msg.setSentDate(new Date());

        // saveChanges updates the MIME headers before Transport.send delivers; delivery errors
        // propagate to the caller.
        msg.saveChanges();
        Transport.send(msg);
    }

    /**
     * Sends the given emails.
     *
     * @param emails List of email entities.
     */
    public void send(List<EmailEntity> emails) throws Exception {
        // A null list is ignored; the first email that throws stops the loop and the rest stay
        // unsent.
        if (emails == null) {
            return;
        }

        for (EmailEntity email : emails) {
            send(email);
        }
    }

    /**
     * Sends emails with given id.
     *
     * @param emailId Id of email entity.
     */
    public void send(String emailId) throws Exception {
        // If the lookup yields null, send(EmailEntity) ignores it.
        send(getEmailManager().findById(emailId));
    }

    /**
     * Send given email.
     *
     * @param email The email entity.
     */
    public void send(EmailEntity email) throws Exception {
        if (email == null) {
            return;
        }

        processEmail(email);
    }

    /**
     * Send given email.
     *
     * @param content The content of email.
     * @param address The address of email.
     * @param subject The subject of email.
     */
    public void send(String content, String address, String subject) throws Exception {
        // Content, address and subject must all be non-empty, or nothing is sent.
        if (StringUtils.isEmpty(content) || StringUtils.isEmpty(address) || StringUtils.isEmpty(subject)) {
            return;
        }
        processEmail(content, address, subject);
    }

    private void processEmail(String content, String address, String subject) throws Exception {
        // Only recipient, subject and body vary; server, sender, security flags and credentials
        // come from the static settings.
        send(SMTP_SERVER_HOST, SMTP_SERVER_PORT, FROM, address, NEED_SSL_AUTHENTICATION, NEED_TLS_AUTHENTICATION, USER_NAME, PASSWORD, subject, content);
    }

    private void processEmail(EmailEntity email) throws Exception {
        // Body and recipients must be non-empty; the subject is not checked.
        if (email == null || StringUtils.isEmpty(email.getBody()) || StringUtils.isEmpty(email.getRecipients())) {
            return;
        }

        // Stored recipients like "a@x;b@y" become "a@x,b@y" so InternetAddress.parse splits them
        // into two addresses.
        send(SMTP_SERVER_HOST, SMTP_SERVER_PORT, FROM, email.getRecipients().replaceAll(";", ","), NEED_SSL_AUTHENTICATION, NEED_TLS_AUTHENTICATION, USER_NAME, PASSWORD, email.getSubject(), email.getBody());
    }

    /**
     * Looked up through EJBHelper on first use and cached in the field.
     */
    private EmailManager getEmailManager() {
        if (emailManager == null) {
            emailManager = (EmailManager) EJBHelper.getInstance().getEjb(EmailManager.class);
        }
        return emailManager;
    }
}
