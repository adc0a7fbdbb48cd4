/*
 * Tests document upload, download and listing through the mobile API, plus offline sync and
 * offline data. The uploaded document is attached to a newly created user through the descriptor
 * id and entity id in its metadata map, so the listing for that user holds just that one upload.
 * The sync test expects a refusal wrapped in an EJBException.
 */
package hu.pridatra.webdp.ejb.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.mobile.MobileApiManagerRemote;
import hu.pridatra.webdp.ejb.user.TestUsers;
import hu.pridatra.webdp.mobile.api.model.DocumentDTO;
import hu.pridatra.webdp.model.user.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.Before;
import org.junit.Test;

/** Documents and offline sync for the mobile client. */
public class MobileDocumentTest {

    private MobileApiManagerRemote mobile;

    @Before
    public void setUp() throws Exception {
        WebdpContainer.initialized();
        mobile = WebdpContainer.remote("MobileApiManagerBean");
    }

    @Test
    public void uploadedDocumentDownloadsWithTheSameBytes() throws Exception {
        Map<String, Object> meta = new HashMap<>();
        meta.put("title", "mobile upload");
        meta.put("fileName", "note.txt");
        // A user created just for this test owns the document, so the list read back below holds
        // only this upload.
        String owner = TestUsers.create("doc-owner", "Pw-12345", true).getId().toString();
        meta.put("businessEntityDescriptorId", "wdp/User");
        meta.put("entityId", owner);
        byte[] content = "hello from the phone".getBytes("UTF-8");
        Long id = mobile.uploadDocument(meta, content, "admin");

        // downloadDocument returns a pair: the first part carries the file name, the second the
        // content bytes, which must equal what was uploaded.
        assertEquals("note.txt", mobile.downloadDocument(id, "admin", null).getFirst().getFileName());
        assertArrayEquals(content, mobile.downloadDocument(id, "admin", null).getSecond().getFileBytes());
        List<DocumentDTO> documents = mobile.getDocuments("wdp/User", owner, "admin");
        assertEquals(1, documents.size());
        assertEquals(id, documents.get(0).getId());
    }

    @Test
    public void offlineSyncWithoutAHandlerIsRefused() throws Exception {
        try {
            // With no handler for this page the call must throw; the cause arrives wrapped in an
            // EJBException, so the text is searched in the whole stack trace.
            mobile.syncOfflineData("page", "collection", new HashMap<String, Object>(), "admin", null, null);
            fail();
        } catch (EJBException e) {
            assertTrue(ExceptionUtils.getStackTrace(e).contains("Couldn't instantiate mobileSyncHandler handler"));
        }
    }

    @Test
    public void offlineDataWithoutAHandlerHoldsTheEntitysOwnFields() throws Exception {
        String owner = TestUsers.create("offline-owner", "Pw-12345", true).getId().toString();
        // With no handler the offline data is the entity's own fields, checked here by the login
        // name.
        assertEquals("offline-owner", mobile.getOfflineData("wdp/User", owner, "admin").get("loginName"));
    }
}
