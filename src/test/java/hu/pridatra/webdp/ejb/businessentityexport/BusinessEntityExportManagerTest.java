package hu.pridatra.webdp.ejb.businessentityexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentityexport.BusinessEntityExportContext;
import hu.pridatra.webdp.api.businessentityexport.BusinessEntityExportManager;
import hu.pridatra.webdp.api.businessentityexport.BusinessEntityExportType;
import hu.pridatra.webdp.api.user.UserManagerRemote;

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
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        BusinessEntityExportManager manager = WebdpContainer.local("BusinessEntityExportManagerBean", BusinessEntityExportManager.class);
        manager.exportBusinessEntities(new HashSet<>(Arrays.asList("wdp/DocumentEntity", "wdp/NoSuchEntity")),
                new BusinessEntityExportContext(BusinessEntityExportType.CSV, zip, null, users.findUserByLoginName("admin"), "en"));

        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            ZipEntry entry = in.getNextEntry();
            assertEquals("wdp-DocumentEntity.csv", entry.getName());
            String header = IOUtils.toString(in, "UTF-8");
            assertTrue(header, header.contains("\"fileName ("));
            assertTrue(header, header.contains("\"title ("));
            assertNull(in.getNextEntry());
        }
    }
}
