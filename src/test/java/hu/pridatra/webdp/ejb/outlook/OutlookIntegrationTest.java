/*
 * Files mails to entities through the local Outlook integration bean, then counts the stored
 * EmailDocumentEntity and AttachmentDocumentEntity rows with JPQL queries through the local
 * CrudManager. Filing the same mail id twice to one entity gives one document, filing it to
 * another entity adds a second, and removal affects one entity only. Attachments are fetched by
 * mail id and attachment id from the mail service, whose content for msg-offer lies under
 * stubs/services/outlook. A missing attachment makes the upload throw and leaves no email
 * document.
 */
package hu.pridatra.webdp.ejb.outlook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.document.FileManagerRemote;
import hu.pridatra.webdp.api.outlook.OutlookIntegrationService;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.ejb.user.TestUsers;
import hu.pridatra.webdp.model.document.AttachmentDocumentEntity;
import hu.pridatra.webdp.model.document.EmailDocumentEntity;
import hu.pridatra.webdp.model.outlook.AttachmentDTO;
import hu.pridatra.webdp.model.outlook.EmailAddressDTO;
import hu.pridatra.webdp.model.outlook.MailDTO;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

/** Mails filed to entities as email documents. */
public class OutlookIntegrationTest {

    /**
     * Both beans are looked up again before each test in setUp.
     */
    private OutlookIntegrationService outlook;
    private CrudManager crud;

    @Before
    public void setUp() throws Exception {
        WebdpContainer.initialized();
        outlook = WebdpContainer.local("OutlookIntegrationServiceBean", OutlookIntegrationService.class);
        crud = WebdpContainer.local("CrudManagerBean", CrudManager.class);
    }

    /**
     * Builds a mail with a bearer token, a sender address, a subject and a body. The id is what
     * documents are matched on later.
     */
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

    /**
     * Counts email documents for one mail id across all entities, so the count grows by one for
     * each entity the mail is filed to.
     */
    private int documentsOf(String mailId) {
        return crud.runJPQLQuery("select e from EmailDocumentEntity e where e.emailId = ?1", EmailDocumentEntity.class, mailId).size();
    }

    @Test
    public void mailIsFiledOncePerEntityAndRemovedFromOneEntityOnly() throws Exception {
        String first = TestUsers.create("mail-owner-1", "Pw-12345", true).getId().toString();
        String second = TestUsers.create("mail-owner-2", "Pw-12345", true).getId().toString();

        outlook.uploadMailToEntity(first, "wdp/User", mail("mail-1"), "admin");
        // A repeated upload to the same entity must not add a second document.
        outlook.uploadMailToEntity(first, "wdp/User", mail("mail-1"), "admin");
        assertEquals(1, documentsOf("mail-1"));
        outlook.uploadMailToEntity(second, "wdp/User", mail("mail-1"), "admin");
        // Filing to a different entity raises the count to 2, so the mail is kept once per mail
        // and entity.
        assertEquals(2, documentsOf("mail-1"));

        // Removal names the entity, so the copy filed to the second owner remains.
        outlook.removeMailFromEntity(first, "wdp/User", "mail-1", "admin");
        assertFalse(outlook.isMailUploadedToEntity("mail-1", "wdp/User", first));
        assertTrue(outlook.isMailUploadedToEntity("mail-1", "wdp/User", second));
    }

    /** The attachment comes from the mail service (the stand-in keeps stubs/services/outlook/msg-offer/att-1). */
    @Test
    public void attachmentIsDownloadedIntoTheEntitysDocumentAndAMissingOneSavesNothing() throws Exception {
        String owner = TestUsers.create("mail-owner-3", "Pw-12345", true).getId().toString();
        outlook.uploadMailToEntity(owner, "wdp/User", withAttachment("msg-offer", "att-1"), "admin");
        // A single result is expected because at this point only the first owner has msg-offer
        // filed.
        AttachmentDocumentEntity document = crud.runJPQLQueryWithSingleResult(
                "select a from AttachmentDocumentEntity a where a.emailDocument.emailId = ?1", AttachmentDocumentEntity.class, "msg-offer");
        assertEquals("offer.pdf", document.getFileName());
        // The stored file's bytes must match the file kept for att-1 byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/services/outlook/msg-offer/att-1")),
                WebdpContainer.<FileManagerRemote> remote("FileManagerBean").getFileByKey(document.getStorageKey()).getFileBytes());
        // filed to a second entity, the copied attachment belongs to that entity
        String second = TestUsers.create("mail-owner-4", "Pw-12345", true).getId().toString();
        // The same mail and attachment are filed again. The query below counts only attachment
        // rows whose entityId is the second owner.
        outlook.uploadMailToEntity(second, "wdp/User", withAttachment("msg-offer", "att-1"), "admin");
        assertEquals(1, crud.runJPQLQuery("select a from AttachmentDocumentEntity a where a.emailDocument.emailId = ?1 and a.entityId = ?2",
                AttachmentDocumentEntity.class, "msg-offer", second).size());

        // Attachment att-9 of mail-2 is not there to fetch, so the upload must throw. Any
        // exception is accepted.
        try {
            outlook.uploadMailToEntity(owner, "wdp/User", withAttachment("mail-2", "att-9"), "admin");
            fail();
        } catch (Exception notFound) {
        }
        // Zero email documents for mail-2 shows that the failed upload stored no part of the mail.
        assertEquals(0, documentsOf("mail-2"));
    }

    /**
     * Builds a mail with one attachment named offer.pdf, which becomes the stored document's file
     * name.
     */
    private static MailDTO withAttachment(String mailId, String attachmentId) {
        MailDTO mail = mail(mailId);
        AttachmentDTO attachment = new AttachmentDTO();
        attachment.setId(attachmentId);
        attachment.setName("offer.pdf");
        mail.setAttachments(Collections.singletonList(attachment));
        return mail;
    }
}
