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

    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zos.putNextEntry(new ZipEntry(namesAndContents[i]));
                zos.write(namesAndContents[i + 1].getBytes("UTF-8"));
                zos.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static void importZip(byte[] zip) throws Exception {
        WebdpContainer.initialized();
        UserManagerRemote users = WebdpContainer.remote("UserManagerBean");
        BusinessEntityImportManager manager = WebdpContainer.local("BusinessEntityImportManagerBean", BusinessEntityImportManager.class);
        manager.importBusinessEntities(new BusinessEntityImportContext(BusinessEntityExportType.CSV,
                new SimpleRemoteInputStream(new ByteArrayInputStream(zip)), users.findUserByLoginName("admin"), null));
    }

    @Test
    public void importSavesTheRowsOfTheListedDescriptors() throws Exception {
        importZip(zip("import.properties", "importableEntityDescriptorIds=wdp/DocumentEntity\n",
                "wdp-DocumentEntity.csv", "\"title (Title, Text)\",\"fileName\"\n\"importTitle1\",\"imported1.txt\"\n"));

        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:webdp", "sa", "");
             PreparedStatement ps = c.prepareStatement("select file_name from WDP_DOCUMENT where title = ?")) {
            ps.setString(1, "importTitle1");
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("imported1.txt", rs.getString(1));
            }
        }
    }

    @Test
    public void fileNameWithoutModuleAndReferenceNameIsRejected() throws Exception {
        try {
            importZip(zip("bad.csv", "\"title\"\n\"x\"\n"));
            fail("bad.csv was imported");
        } catch (BusinessEntityImportException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Bad file name 'bad.csv'"));
        }
    }
}
