/*
 * Tests the icon manager in the container. An icon file read when module wdp starts is stored as a
 * system icon with its bytes. Each entry of a zip added by path becomes a system icon keyed by its
 * file name without folders. An icon saved directly can then be found by its key.
 */
package hu.pridatra.webdp.ejb.icon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.icon.IconManagerRemote;
import hu.pridatra.webdp.model.IconEntity;
import hu.pridatra.webdp.model.user.User;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class IconManagerTest {

    /**
     * Looked up once in setUp and shared by all tests.
     */
    private static IconManagerRemote manager;

    @BeforeClass
    public static void setUp() throws Exception {
        WebdpContainer.initialized();
        manager = WebdpContainer.remote("IconManagerBean");
    }

    /** src/test/resources/icon/wdp/icon-test.png is read by the start of module wdp. */
    @Test
    public void moduleIconFolderIsLoadedAsSystemIcons() {
        // The resource file holds 70 bytes, and the loaded icon must keep all of them.
        IconEntity icon = manager.findByKey("icon-test.png");
        assertEquals(Boolean.TRUE, icon.getSystemIcon());
        assertEquals(70, icon.getIconBytes().length);
        assertTrue(manager.getSystemIcons().contains(icon));
    }

    @Test
    public void iconsOfANamedZipAreStoredAsSystemIcons() throws Exception {
        // The temporary zip holds one two-byte entry inside an icons folder.
        File zip = File.createTempFile("icon", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("icons/icon-zip.png"));
            out.write(new byte[] {4, 5});
        }

        // The entry is then found under "icon-zip.png" alone, without the folder part.
        assertEquals(Boolean.TRUE, manager.addIconZip(zip.getPath()));
        IconEntity icon = manager.findByKey("icon-zip.png");
        assertEquals(Boolean.TRUE, icon.getSystemIcon());
        assertArrayEquals(new byte[] {4, 5}, icon.getIconBytes());
        zip.delete();
    }

    @Test
    public void savedIconIsFoundByKey() {
        IconEntity icon = new IconEntity();
        icon.setIconKey("icon-saved.png");
        icon.setIconBytes(new byte[] {1, 2, 3});
        // Saved with a system-user context; checkExists and findByKey then find it by its key.
        manager.save(icon, new MethodExecutionContext(User.SYSTEM_USER));

        assertTrue(manager.checkExists("icon-saved.png"));
        assertArrayEquals(new byte[] {1, 2, 3}, manager.findByKey("icon-saved.png").getIconBytes());
    }
}
