package hu.pridatra.webdp.ejb.configuration.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationTransferManagerRemote;
import hu.pridatra.webdp.api.ruledata.RuleDataManagerRemote;
import hu.pridatra.webdp.ejb.ruledata.RuleDataManagerTest;
import hu.pridatra.webdp.model.common.RuleType;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.validation.ValidationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigurationTransferTest {

    private static ConfigurationTransferManagerRemote transfer;

    @BeforeClass
    public static void setUp() throws Exception {
        WebdpContainer.initialized();
        transfer = WebdpContainer.remote("ConfigurationTransferManagerBean");
    }

    public static Set<String> entryNames(byte[] zip) throws Exception {
        Set<String> names = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names;
    }

    @Test
    public void deletingImportRestoresTheExportedConfiguration() throws Exception {
        RuleEntity exported = RuleDataManagerTest.save(RuleDataManagerTest.newRule("wdp/CodeBase", RuleType.GENERIC_RULE, "return 5;"));
        Map<String, String> manifest = new HashMap<>();
        manifest.put("ConfigVersion", "exp" + System.nanoTime());
        byte[] zip = transfer.exportConfiguration(manifest);

        Set<String> names = entryNames(zip);
        assertTrue(names.contains("version_info.txt"));
        assertTrue(names.contains("wdp/RuleEntity/" + exported.getId().replace('/', '_') + ".xml"));

        RuleDataManagerRemote rules = WebdpContainer.remote("RuleDataManagerBean");
        rules.deleteRule(exported, new MethodExecutionContext(User.SYSTEM_USER));
        RuleEntity later = RuleDataManagerTest.save(RuleDataManagerTest.newRule("wdp/CodeBase", RuleType.GENERIC_RULE, "return 6;"));

        assertEquals(manifest.get("ConfigVersion"), transfer.processArchive(zip, true, true, true).getVersion());
        assertEquals("return 5;", rules.findById(exported.getId()).getRuleContent());
        assertNull(rules.findById(later.getId()));
    }

    @Test
    public void archiveWithoutVersionInfoIsRejectedWhenTheVersionIsChecked() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.closeEntry();
        }
        try {
            transfer.processArchive(bytes.toByteArray(), false, true, false);
            fail("an archive without version info was accepted");
        } catch (ValidationException expected) {
            assertEquals("wdp/ConfigUpload_VersionInfoMissing", expected.getValidationResults().get(0).getValidationMessageUnivId());
        }
    }

    @Test
    public void ruleSavedAfterADateCountsAsAModifiedConfiguration() throws Exception {
        Date before = new Date();
        Thread.sleep(5);
        RuleDataManagerTest.save(RuleDataManagerTest.newRule("wdp/CodeBase", RuleType.GENERIC_RULE, "return 9;"));

        assertTrue(transfer.searchForModifiedConfiguration(before, null));
        assertFalse(transfer.searchForModifiedConfiguration(new Date(System.currentTimeMillis() + 3600000L), null));
    }
}
