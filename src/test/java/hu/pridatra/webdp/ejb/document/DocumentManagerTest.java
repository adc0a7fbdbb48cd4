/*
 * Exercises the document and file managers: saving a document with file bytes, storing the file
 * under a storage key, asynchronous thumbnail generation, photo listing by file extension, and
 * attaching and removing documents through a transition's document holder. saveDocument is the
 * shared path that initializes the container and saves a document with its unsaved bytes as the
 * system user. Thumbnails are not read through a bean but straight from the WDP_FILE table of the
 * in-memory H2 database, polled until the asynchronous generation has filled the column. A
 * thumbnail that never appears shows up as null and fails the assertNotNull in the calling test.
 */
package hu.pridatra.webdp.ejb.document;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.model.document.DocumentListHolder;
import hu.pridatra.webdp.api.document.DocumentManagerRemote;
import hu.pridatra.webdp.api.document.FileManagerRemote;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.model.user.User;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

public class DocumentManagerTest {

    private static DocumentEntity saveDocument(String fileName, byte[] bytes) throws Exception {
        WebdpContainer.initialized();
        DocumentEntity document = new DocumentEntity();
        document.setFileName(fileName);
        // The bytes are handed over as an unsaved file, which the manager stores and links through
        // the storage key.
        document.setUnsavedFile(bytes);
        DocumentManagerRemote documents = WebdpContainer.remote("DocumentManagerBean");
        return documents.saveDocument(document, new MethodExecutionContext(User.SYSTEM_USER));
    }

    /** The stored thumbnail of a file, polled until the asynchronous generation has written it. */
    private static byte[] thumbnail(String storageKey) throws Exception {
        // Opens its own JDBC connection to the in-memory H2 database named webdp to read the
        // thumbnail column directly.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:webdp", "sa", "");
             PreparedStatement ps = c.prepareStatement("select thumbnail from WDP_FILE where id = ?")) {
            // The storage key is used as the numeric WDP_FILE row id, so it must parse as a long.
            ps.setLong(1, Long.parseLong(storageKey));
            // Up to 100 reads, 100 ms apart, give the generation about ten seconds before giving
            // up with null.
            for (int i = 0; i < 100; i++) {
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    byte[] thumbnail = rs.getBytes(1);
                    if (thumbnail != null) {
                        return thumbnail;
                    }
                }
                Thread.sleep(100);
            }
        }
        return null;
    }

    @Test
    public void savedDocumentStoresItsFileUnderTheStorageKey() throws Exception {
        byte[] bytes = "document body".getBytes("UTF-8");
        DocumentEntity saved = saveDocument("notes.bin", bytes);

        assertNotNull(saved.getStorageKey());
        FileManagerRemote files = WebdpContainer.remote("FileManagerBean");
        assertArrayEquals(bytes, files.getFileByKey(saved.getStorageKey()).getFileBytes());
        DocumentManagerRemote documents = WebdpContainer.remote("DocumentManagerBean");
        assertEquals(saved.getStorageKey(), documents.findDocument(saved.getId()).getStorageKey());

        // Deleting by key removes the stored file, so a later lookup by the same key returns null.
        files.deleteFileByKey(saved.getStorageKey(), new MethodExecutionContext(User.SYSTEM_USER));
        assertNull(files.getFileByKey(saved.getStorageKey()));
    }

    @Test
    public void savedPngGetsAThumbnailWithinTheBoundingBox() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 640×480 image; the expected 320×240 thumbnail is half the size in each direction
        // and keeps the 4:3 ratio.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", png);
        // The upper-case extension is still expected to lead to a thumbnail.
        DocumentEntity saved = saveDocument("photo.PNG", png.toByteArray());

        byte[] thumbnail = thumbnail(saved.getStorageKey());
        assertNotNull("no thumbnail stored", thumbnail);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(thumbnail));
        assertEquals(320, image.getWidth());
        assertEquals(240, image.getHeight());
    }

    @Test
    public void textDocumentGetsAPageThumbnail() throws Exception {
        DocumentEntity saved = saveDocument("readme.txt", "first line\nsecond line".getBytes("UTF-8"));
        byte[] thumbnail = thumbnail(saved.getStorageKey());
        assertNotNull("no thumbnail stored", thumbnail);
        // Only the height of the generated page image is checked; its width is left open.
        assertEquals(414, ImageIO.read(new ByteArrayInputStream(thumbnail)).getHeight());
    }

    @Test
    public void entityPhotosAreTheDocumentsWithAnImageExtension() throws Exception {
        WebdpContainer.initialized();
        BusinessEntityDescriptor descriptor = WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntityById("wdp/DocumentEntity");
        String entityId = String.valueOf(System.nanoTime());
        DocumentManagerRemote documents = WebdpContainer.remote("DocumentManagerBean");
        // Two documents without file bytes on the same entity, one with an image extension and one
        // without.
        for (String fileName : new String[] {"front.JPG", "contract.pdf"}) {
            DocumentEntity document = new DocumentEntity();
            document.setFileName(fileName);
            document.setBusinessEntityDescriptor(descriptor);
            document.setEntityId(entityId);
            documents.saveDocument(document, new MethodExecutionContext(User.SYSTEM_USER));
        }

        // Both documents belong to the entity, but only the JPG one is returned as a photo.
        assertEquals(2, documents.findByEntity(entityId, "wdp/DocumentEntity").size());
        List<DocumentEntity> photos = documents.getEntityPhotos("wdp/DocumentEntity", entityId);
        assertEquals(1, photos.size());
        assertEquals("front.JPG", photos.get(0).getFileName());
    }

    @Test
    public void transitionDocumentsAreLinkedToTheEntityAndDeletedWithTheirFiles() throws Exception {
        DocumentEntity owner = saveDocument("owner.bin", new byte[] {1});
        DocumentManagerRemote documents = WebdpContainer.remote("DocumentManagerBean");
        FileManagerRemote files = WebdpContainer.remote("FileManagerBean");
        MethodExecutionContext ctx = new MethodExecutionContext(User.SYSTEM_USER);

        DocumentEntity attached = new DocumentEntity();
        attached.setId(-1L);
        attached.setFileName("attached.bin");
        attached.setUnsavedFile(new byte[] {7, 8});
        DocumentListHolder added = new DocumentListHolder();
        added.getDirtyDocuments().add(attached);
        // The owner is itself a saved document, so the attached document is linked under
        // wdp/DocumentEntity with the owner's id as the entity id.
        documents.handleTransitionDocuments(added, owner, ctx);

        List<DocumentEntity> linked = documents.findByEntity(owner.getId().toString(), "wdp/DocumentEntity");
        assertEquals(1, linked.size());
        String key = linked.get(0).getStorageKey();
        // The attached bytes are stored as a file under the storage key of the linked document.
        assertArrayEquals(new byte[] {7, 8}, files.getFileByKey(key).getFileBytes());

        DocumentListHolder deleted = new DocumentListHolder();
        deleted.getDeletedDocuments().add(linked.get(0));
        // A holder listing the document as deleted removes both the link and its stored file.
        documents.handleTransitionDocuments(deleted, owner, ctx);
        assertEquals(0, documents.findByEntity(owner.getId().toString(), "wdp/DocumentEntity").size());
        assertNull(files.getFileByKey(key));
    }
}
