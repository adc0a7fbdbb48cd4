/*
 * Exercises the email manager: saving an email and sending it through the
 * "email_send_business_method" of wdp/EmailEntity, refusing an email without recipients, and
 * saving and finding through the bean's separately named remote binding. Each test builds an
 * EmailEntity in the "wdp" module and saves it as the system user. Outgoing mail is read back from
 * the OutsideServices stub rather than from a real server.
 */
package hu.pridatra.webdp.ejb.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManagerRemote;
import hu.pridatra.webdp.api.email.EmailManagerRemote;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethodExecutorRemote;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethodManagerRemote;
import hu.pridatra.webdp.model.EmailEntity;
import hu.pridatra.webdp.model.annotation.ModuleUtils;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.stubs.OutsideServices;

import java.io.Serializable;

import org.junit.Test;

public class EmailSendTest {

    @Test
    public void sendBusinessMethodDeliversTheStoredEmailOverSmtp() throws Exception {
        WebdpContainer.initialized();
        MethodExecutionContext context = new MethodExecutionContext(User.SYSTEM_USER);

        EmailEntity email = new EmailEntity();
        email.setModule(WebdpContainer.<BusinessModuleManagerRemote> remote("BusinessModuleManagerBean").getBusinessModuleById("wdp"));
        email.setReferenceName("emailSendTest");
        email.setDisplayNameUniv("wdp/emailSendTest");
        // Two recipients in one field, separated by a semicolon.
        email.setRecipients("a@example.org;b@example.org");
        email.setSubject("Greeting");
        email.setBody("<p>Hello</p>");
        email = WebdpContainer.<EmailManagerRemote> remote("EmailManagerBean").saveEmail(email, context);

        WebdpBusinessMethodManagerRemote methods = WebdpContainer.remote("WebdpBusinessMethodManagerBean");
        WebdpBusinessMethodExecutorRemote executor = WebdpContainer.remote("WebdpBusinessMethodExecutorBean");
        // The send method is looked up by the full URL built from the wdp/EmailEntity descriptor
        // and the method name, then run on the saved email.
        executor.executeMethod(email, context, methods.<Serializable, EmailEntity> getBusinessMethodByFullUrl(ModuleUtils.getFullUrlForBusinessEntity(
                WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntityById("wdp/EmailEntity"), "email_send_business_method")));

        // the mail transport sends a copy to each recipient
        String message = OutsideServices.nextMail(5000) + OutsideServices.nextMail(5000);
        // Both captured messages are joined, so each recipient only has to appear somewhere in
        // either one, in whatever order they arrive.
        assertTrue(message, message.contains("mail to <a@example.org>") && message.contains("mail to <b@example.org>"));
        // The subject line is expected to be followed right away by the body on the next line.
        assertTrue(message, message.contains("Subject: Greeting\n<p>Hello</p>"));
    }

    @Test
    public void anEmailWithoutRecipientsIsRefused() throws Exception {
        WebdpContainer.initialized();
        EmailEntity email = new EmailEntity();
        email.setModule(WebdpContainer.<BusinessModuleManagerRemote> remote("BusinessModuleManagerBean").getBusinessModuleById("wdp"));
        email.setReferenceName("emailWithoutRecipients");
        email.setDisplayNameUniv("wdp/emailWithoutRecipients");
        // Neither recipients nor a subject are set; the catch below expects exactly one message,
        // for recipients only.
        email.setBody("<p>Hello</p>");
        try {
            WebdpContainer.<EmailManagerRemote> remote("EmailManagerBean").saveEmail(email, new MethodExecutionContext(User.SYSTEM_USER));
            fail();
        } catch (ValidationException e) {
            assertEquals("recipients", e.getValidationMessages().get(0).getFieldName());
            assertEquals(1, e.getValidationMessages().size());
        }
    }

    @Test
    public void theRemoteBeanSavesAndFindsAnEmail() throws Exception {
        WebdpContainer.initialized();
        EmailEntity email = new EmailEntity();
        email.setModule(WebdpContainer.<BusinessModuleManagerRemote> remote("BusinessModuleManagerBean").getBusinessModuleById("wdp"));
        email.setReferenceName("emailThroughRemoteBean");
        email.setDisplayNameUniv("wdp/emailThroughRemoteBean");
        email.setRecipients("c@example.org");
        email.setSubject("Greeting");
        email.setBody("<p>Hello</p>");
        // Looked up under "EmailManagerBeanRemote" rather than "EmailManagerBean", so this test
        // goes through the other binding.
        EmailManagerRemote emails = WebdpContainer.remote("EmailManagerBeanRemote");
        email = emails.saveEmail(email, new MethodExecutionContext(User.SYSTEM_USER));
        assertEquals("c@example.org", emails.findById(email.getId()).getRecipients());
    }
}
