/*
 * Round trip of CSV export and import for documents. The test saves two documents and exports the
 * document entity together with an unknown entity id, then checks that the zip holds a single CSV
 * entry with both titles. It then cuts the CSV down to the header and those two rows, deletes the
 * documents, and imports the reduced zip. Finally it counts the documents by title over JDBC
 * against the in-memory H2 database.
 */
package hu.pridatra.webdp.ejb.businessentityexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentityexport.BusinessEntityExportContext;
import hu.pridatra.webdp.api.businessentityexport.BusinessEntityExportManager;
import hu.pridatra.webdp.api.businessentityexport.BusinessEntityExportType;
import hu.pridatra.webdp.api.businessentityimport.BusinessEntityImportContext;
import hu.pridatra.webdp.api.businessentityimport.BusinessEntityImportManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.document.DocumentManagerRemote;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.model.user.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import com.healthmarketscience.rmiio.SimpleRemoteInputStream;

public class BusinessEntityExportManagerTest {

    @Test
    public void exportWritesOneCsvEntryPerKnownDescriptor() throws Exception {
        WebdpContainer.initialized();
        UserManagerRemote users = WebdpContainer.remote("UserManagerBean");
        DocumentManagerRemote documents = WebdpContainer.remote("DocumentManagerBean");
        List<DocumentEntity> saved = new ArrayList<>();
        for (String title : new String[] {"csvexportfirst", "csvexportsecond"}) {
            DocumentEntity document = new DocumentEntity();
            document.setTitle(title);
            document.setFileName(title + ".txt");
            saved.add(documents.saveDocument(document, new MethodExecutionContext(User.SYSTEM_USER)));
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        BusinessEntityExportManager manager = WebdpContainer.local("BusinessEntityExportManagerBean", BusinessEntityExportManager.class);
        // "wdp/NoSuchEntity" names no known descriptor. The assertions below expect it to produce
        // no zip entry.
        manager.exportBusinessEntities(new HashSet<>(Arrays.asList("wdp/DocumentEntity", "wdp/NoSuchEntity")),
                new BusinessEntityExportContext(BusinessEntityExportType.CSV, zip, null, users.findUserByLoginName("admin"), "en"));

        String csv;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            ZipEntry entry = in.getNextEntry();
            assertEquals("wdp-DocumentEntity.csv", entry.getName());
            csv = IOUtils.toString(in, "UTF-8");
            // Header cells are quoted and start with the field name followed by " (".
            assertTrue(csv, csv.contains("\"fileName ("));
            assertTrue(csv, csv.contains("\"title ("));
            assertTrue(csv, csv.contains("\"csvexportfirst\"") && csv.contains("\"csvexportsecond\""));
            // There is only one entry, so the unknown entity id was skipped.
            assertNull(in.getNextEntry());
        }

        // the exported rows of the two documents bring them back into a database without them
        // (the documents of other tests refer to entities outside this export)
        StringBuilder rows = new StringBuilder();
        // The first line is kept as the header because rows is still empty then. After that, only
        // lines containing the two quoted titles are kept.
        for (String line : csv.split("\n")) {
            if (rows.length() == 0 || line.contains("\"csvexport")) {
                rows.append(line).append('\n');
            }
        }
        // The same buffer is reused for the reduced zip that the import reads.
        zip.reset();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("wdp-DocumentEntity.csv"));
            out.write(rows.toString().getBytes("UTF-8"));
        }
        // The documents are deleted before the import, so the count below only passes if the
        // import re-creates them.
        for (DocumentEntity document : saved) {
            documents.deleteDocument(document, new MethodExecutionContext(User.SYSTEM_USER));
        }
        WebdpContainer.local("BusinessEntityImportManagerBean", BusinessEntityImportManager.class).importBusinessEntities(
                new BusinessEntityImportContext(BusinessEntityExportType.CSV, new SimpleRemoteInputStream(new ByteArrayInputStream(zip.toByteArray())),
                        users.findUserByLoginName("admin"), Arrays.asList("wdp/DocumentEntity")));
        // The database is queried directly over JDBC rather than through a bean, and both titles
        // must be found.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:webdp", "sa", "");
             PreparedStatement ps = c.prepareStatement("select count(*) from wdp_document where title in (?, ?)")) {
            ps.setString(1, "csvexportfirst");
            ps.setString(2, "csvexportsecond");
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                assertEquals(2, rs.getInt(1));
            }
        }
    }
}
