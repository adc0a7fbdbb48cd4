package hu.pridatra.webdp.ejb.businessentityexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentityexport.BusinessEntityExportContext;
import hu.pridatra.webdp.api.businessentityexport.BusinessEntityExportManager;
import hu.pridatra.webdp.api.businessentityexport.BusinessEntityExportType;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.document.DocumentManagerRemote;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.model.user.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class BusinessEntityExportManagerTest {

    @Test
    public void exportWritesOneCsvEntryPerKnownDescriptor() throws Exception {
        WebdpContainer.initialized();
        UserManagerRemote users = WebdpContainer.remote("UserManagerBean");
        for (String title : new String[] {"j51first", "j51second"}) {
            DocumentEntity document = new DocumentEntity();
            document.setTitle(title);
            document.setFileName(title + ".txt");
            WebdpContainer.<DocumentManagerRemote> remote("DocumentManagerBean").saveDocument(document, new MethodExecutionContext(User.SYSTEM_USER));
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        BusinessEntityExportManager manager = WebdpContainer.local("BusinessEntityExportManagerBean", BusinessEntityExportManager.class);
        manager.exportBusinessEntities(new HashSet<>(Arrays.asList("wdp/DocumentEntity", "wdp/NoSuchEntity")),
                new BusinessEntityExportContext(BusinessEntityExportType.CSV, zip, null, users.findUserByLoginName("admin"), "en"));

        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            ZipEntry entry = in.getNextEntry();
            assertEquals("wdp-DocumentEntity.csv", entry.getName());
            String csv = IOUtils.toString(in, "UTF-8");
            assertTrue(csv, csv.contains("\"fileName ("));
            assertTrue(csv, csv.contains("\"title ("));
            assertTrue(csv, csv.contains("\"j51first\"") && csv.contains("\"j51second\""));
            assertNull(in.getNextEntry());
        }
    }
}
