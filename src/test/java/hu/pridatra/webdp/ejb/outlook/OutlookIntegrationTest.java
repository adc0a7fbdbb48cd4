package hu.pridatra.webdp.ejb.outlook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.outlook.OutlookIntegrationService;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.ejb.user.TestUsers;
import hu.pridatra.webdp.model.document.EmailDocumentEntity;
import hu.pridatra.webdp.model.outlook.AttachmentDTO;
import hu.pridatra.webdp.model.outlook.EmailAddressDTO;
import hu.pridatra.webdp.model.outlook.MailDTO;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

/** J80: mails filed to entities as email documents. */
public class OutlookIntegrationTest {

    private OutlookIntegrationService outlook;
    private CrudManager crud;

    @Before
    public void setUp() throws Exception {
        WebdpContainer.initialized();
        outlook = WebdpContainer.local("OutlookIntegrationServiceBean", OutlookIntegrationService.class);
        crud = WebdpContainer.local("CrudManagerBean", CrudManager.class);
    }

    private static MailDTO mail(String id) {
        MailDTO mail = new MailDTO();
        mail.setId(id);
        mail.setToken("bearer-token");
        EmailAddressDTO from = new EmailAddressDTO();
        from.setEmail("sender@example.org");
        mail.setFrom(from);
        mail.setSubject("Offer");
        mail.setBody("Dear customer");
        return mail;
    }

    private int documentsOf(String mailId) {
        return crud.runJPQLQuery("select e from EmailDocumentEntity e where e.emailId = ?1", EmailDocumentEntity.class, mailId).size();
    }

    @Test
    public void mailIsFiledOncePerEntityAndRemovedFromOneEntityOnly() throws Exception {
        String first = TestUsers.create("mail-owner-1", "Pw-12345", true).getId().toString();
        String second = TestUsers.create("mail-owner-2", "Pw-12345", true).getId().toString();

        outlook.uploadMailToEntity(first, "wdp/User", mail("mail-1"), "admin");
        outlook.uploadMailToEntity(first, "wdp/User", mail("mail-1"), "admin");
        assertEquals(1, documentsOf("mail-1"));
        outlook.uploadMailToEntity(second, "wdp/User", mail("mail-1"), "admin");
        assertEquals(2, documentsOf("mail-1"));

        outlook.removeMailFromEntity(first, "wdp/User", "mail-1", "admin");
        assertFalse(outlook.isMailUploadedToEntity("mail-1", "wdp/User", first));
        assertTrue(outlook.isMailUploadedToEntity("mail-1", "wdp/User", second));
    }

    /**
     * The attachment address is fixed in the code; the proxy setting is the only thing that routes
     * it, so a small proxy on 127.0.0.1 records where the download is headed and refuses it.
     */
    @Test
    public void attachmentIsFetchedFromTheMailServiceBeforeAnythingIsSaved() throws Exception {
        String owner = TestUsers.create("mail-owner-3", "Pw-12345", true).getId().toString();
        MailDTO mail = mail("mail-2");
        AttachmentDTO attachment = new AttachmentDTO();
        attachment.setId("a1");
        attachment.setName("offer.pdf");
        mail.setAttachments(Collections.singletonList(attachment));

        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            String[] request = new String[1];
            Thread thread = new Thread(() -> {
                try (Socket socket = proxy.accept()) {
                    request[0] = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } catch (Exception closed) {
                }
            });
            thread.start();
            System.setProperty("application_proxyServer", "127.0.0.1");
            System.setProperty("application_proxyPort", String.valueOf(proxy.getLocalPort()));
            try {
                outlook.uploadMailToEntity(owner, "wdp/User", mail, "admin");
                fail();
            } catch (Exception refusedByTheProxy) {
            } finally {
                System.clearProperty("application_proxyServer");
                System.clearProperty("application_proxyPort");
            }
            thread.join(5000);
            assertTrue(request[0], request[0].startsWith("CONNECT outlook.office365.com:443"));
        }
        assertEquals(0, documentsOf("mail-2"));
    }
}
