/*
 * Tests the business entity import end to end. The helper zip builds an in-memory archive from
 * name and content pairs, and importZip passes it to the import manager as CSV, run as the admin
 * user. Successful imports are checked by querying the in-memory H2 database directly. Malformed
 * archives are checked through the BusinessEntityImportException they raise, using its message and
 * file name. Every test goes through both helpers in that order, and importZip initializes the
 * container before it looks up any bean.
 */
package hu.pridatra.webdp.ejb.businessentityimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentityexport.BusinessEntityExportType;
import hu.pridatra.webdp.api.businessentityimport.BusinessEntityImportContext;
import hu.pridatra.webdp.api.businessentityimport.BusinessEntityImportException;
import hu.pridatra.webdp.api.businessentityimport.BusinessEntityImportManager;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.model.comment.CommentEntity;
import hu.pridatra.webdp.model.statemachine.StateMachine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import com.healthmarketscience.rmiio.SimpleRemoteInputStream;

public class BusinessEntityImportManagerTest {

    /**
     * Arguments alternate between entry name and entry content, so zip("a", "x", "b", "y") yields
     * entries a and b. An odd count makes namesAndContents[i + 1] throw
     * ArrayIndexOutOfBoundsException. Contents are written as UTF-8 bytes.
     */
    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zos.putNextEntry(new ZipEntry(namesAndContents[i]));
                zos.write(namesAndContents[i + 1].getBytes("UTF-8"));
                zos.closeEntry();
            }
        }
        // This call sits after the try block because closing the ZipOutputStream is what writes
        // the archive's trailing directory. Taking the bytes inside the block would return a
        // truncated archive.
        return out.toByteArray();
    }

    /**
     * The zip bytes are wrapped in a SimpleRemoteInputStream so the bean can read them as a remote
     * stream. The importing user is the "admin" login, and the fourth context argument is passed
     * as null.
     */
    private static void importZip(byte[] zip) throws Exception {
        WebdpContainer.initialized();
        UserManagerRemote users = WebdpContainer.remote("UserManagerBean");
        BusinessEntityImportManager manager = WebdpContainer.local("BusinessEntityImportManagerBean", BusinessEntityImportManager.class);
        manager.importBusinessEntities(new BusinessEntityImportContext(BusinessEntityExportType.CSV,
                new SimpleRemoteInputStream(new ByteArrayInputStream(zip)), users.findUserByLoginName("admin"), null));
    }

    @Test
    public void importSavesTheRowsInTheInitialState() throws Exception {
        WebdpContainer.initialized();
        // Imported rows start in the initial state of their entity's state machine: the coded one of
        // the system entity.
        StateMachine structure = new CommentEntity().getStateMachine();
        // import.properties names the descriptor id wdp/CommentEntity. The CSV entry name
        // wdp-CommentEntity.csv carries the same module and reference name joined by a hyphen, and
        // its single data row sets entityId to e1.
        importZip(zip("import.properties", "importableEntityDescriptorIds=wdp/CommentEntity\n",
                "wdp-CommentEntity.csv", "\"comment (Comment, Text)\",\"entityId\"\n\"imported comment 1\",\"e1\"\n"));

        // The URL points at the in-memory H2 database named webdp. Reading the row through plain
        // JDBC checks the stored state column exactly as persisted.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:webdp", "sa", "");
             PreparedStatement ps = c.prepareStatement("select entity_id, state from wdp_comment where comment_text = ?")) {
            ps.setString(1, "imported comment 1");
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("e1", rs.getString(1));
                // The expected state id is the final node of the state machine's initial
                // transition, taken from a fresh CommentEntity before the import ran.
                assertEquals(structure.getInitialTransition().getFinalNode().getId(), rs.getString(2));
            }
        }
    }

    @Test
    public void rowWithAnotherColumnCountFailsWithItsFileAndLine() throws Exception {
        try {
            importZip(zip("import.properties", "importableEntityDescriptorIds=wdp/DocumentEntity\n",
                    "wdp-DocumentEntity.csv", "\"title (Title, Text)\",\"fileName\"\n\"only one column\"\n"));
            fail("a short row was imported");
        } catch (BusinessEntityImportException e) {
            assertEquals("wdp-DocumentEntity.csv", e.getFileName());
            assertTrue(e.getMessage(), e.getMessage().contains("There are 2 header columns but line 2 contains only 1 columns!"));
        }
    }

    @Test
    public void importWithoutTheListOfDescriptorsIsRejected() throws Exception {
        try {
            // The archive holds only a CSV entry and no import.properties, and the test expects
            // this exact message.
            importZip(zip("wdp-DocumentEntity.csv", "\"title (Title, Text)\"\n"));
            fail("imported without a descriptor list");
        } catch (BusinessEntityImportException e) {
            assertEquals("The list of the importable entity descriptor ids is missing!", e.getMessage());
        }
    }

    @Test
    public void fileNameWithoutModuleAndReferenceNameIsRejected() throws Exception {
        try {
            // The name bad.csv has no hyphen separating a module from a reference name, and the
            // test expects the message to quote it.
            importZip(zip("bad.csv", "\"title\"\n\"x\"\n"));
            fail("bad.csv was imported");
        } catch (BusinessEntityImportException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Bad file name 'bad.csv'"));
        }
    }
}
