/*
 * Exercises the configuration version manager through its remote interface, inside an embedded
 * container that is started once for the class. Each version is saved through the context helper,
 * which wraps the save type, an empty manifest map and, if a file key is given, an uploaded file
 * into the entity info's custom parameters. Version names are a letter plus System.nanoTime(), so
 * repeated runs do not trip the name uniqueness check. Rules are added or changed through
 * RuleDataManagerTest helpers after a version is made, which gives patches and rollbacks a
 * difference to work on. Tests that leave a version active switch it off again in a finally block
 * through the CRUD bean.
 */
package hu.pridatra.webdp.ejb.configuration.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationTransferManagerRemote;
import hu.pridatra.webdp.api.configuration.version.ConfigVersionManagerRemote;
import hu.pridatra.webdp.api.configuration.version.ConfigVersionSaveType;
import hu.pridatra.webdp.api.configuration.version.PatchImportConflictException;
import hu.pridatra.webdp.api.ruledata.RuleDataManagerRemote;
import hu.pridatra.webdp.api.statemachine.TransitionExecutionContext;
import hu.pridatra.webdp.ejb.configuration.transfer.ConfigurationTransferTest;
import hu.pridatra.webdp.ejb.core.CrudManagerRemote;
import hu.pridatra.webdp.ejb.ruledata.RuleDataManagerTest;
import hu.pridatra.webdp.model.common.RuleType;
import hu.pridatra.webdp.model.configuration.version.ConfigVersion;
import hu.pridatra.webdp.model.configuration.version.ConfigVersionModelConstants;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.validation.ValidationException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigVersionTest {

    /**
     * Remote proxy shared by every test and helper; it is only set in setUp, so no helper can run
     * before the class setup.
     */
    private static ConfigVersionManagerRemote versions;

    @BeforeClass
    public static void setUp() throws Exception {
        // The container has to be up before the remote lookup below can resolve the bean name.
        WebdpContainer.initialized();
        versions = WebdpContainer.remote("ConfigVersionManagerBean");
    }

    private static ConfigVersion createVersion(String name) {
        // Creates a version from the current configuration; the null patch still goes into the
        // context under the patch file key.
        return saveVersion(name, ConfigVersionSaveType.CREATE_NEW_CONTENT, null);
    }

    private static ConfigVersion saveVersion(String name, ConfigVersionSaveType type, byte[] patch) {
        ConfigVersion version = new ConfigVersion();
        version.setVersion(name);
        // The file key is fixed as "PatchFileContent", so a PATCH_IMPORT save finds its patch
        // bytes there, and other save types carry null under it.
        return versions.saveConfigVersion(version, context(type, null, "PatchFileContent", patch));
    }

    /** The context the version screens hand over: save type, manifest and an uploaded file. */
    private static MethodExecutionContext context(ConfigVersionSaveType type, String transitionId, String fileKey, byte[] file) {
        TransitionExecutionContext transition = new TransitionExecutionContext(User.SYSTEM_USER);
        // Null for every save except rollback, which passes the rollback transition id from the
        // model constants.
        transition.setTransitionId(transitionId);
        MethodExecutionContext context = new MethodExecutionContext(User.SYSTEM_USER, transition);
        EntityInfo info = new EntityInfo();
        // The save type is keyed by the simple class name, i.e. "ConfigVersionSaveType".
        info.getCustomParameters().put(ConfigVersionSaveType.class.getSimpleName(), type);
        // With a null key no file entry is added at all, as in the rollback and activation tests.
        if (fileKey != null) {
            info.getCustomParameters().put(fileKey, file);
        }
        // An empty manifest map is always supplied, whatever the save type.
        info.getCustomParameters().put("ManifestInfo", new HashMap<String, String>());
        context.setEntityInfo(info);
        return context;
    }

    @Test
    public void newVersionHoldsTheConfigurationAndItsNameIsTaken() throws Exception {
        String name = "v" + System.nanoTime();
        createVersion(name);

        // The version content is an archive; entryNames lists its entries, and a stored version is
        // expected to include version_info.txt.
        byte[] content = versions.getVersionContent(name);
        assertTrue(ConfigurationTransferTest.entryNames(content).contains("version_info.txt"));
        try {
            // The name was just used, so this check has to throw ValidationException; the catch
            // then confirms the version can still be read by that name.
            versions.validateVersionUniqueness(name);
            fail("a version name in use was accepted");
        } catch (ValidationException expected) {
            assertNotNull(versions.getConfigVersion(name));
        }
    }

    @Test
    public void patchFromAVersionHoldsTheRuleAddedSince() throws Exception {
        String name = "p" + System.nanoTime();
        createVersion(name);
        // The rule is saved after the version exists, so it belongs to the changes made since that
        // version.
        RuleEntity rule = RuleDataManagerTest.save(RuleDataManagerTest.newRule("wdp/CodeBase", RuleType.GENERIC_RULE, "return 6;"));

        byte[] patch = versions.createConfigPatch(name, new HashMap<>());

        String text = null;
        // Walks every entry of the patch archive and keeps the text of the one named after the
        // base version plus ".patch"; text stays null if no such entry exists.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(patch))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (e.getName().equals(name + ".patch")) {
                    text = IOUtils.toString(in, StandardCharsets.UTF_8);
                }
            }
        }
        assertNotNull(text);
        // The patch names rule files with '/' in the id replaced by '_', so an id a/b is expected
        // as a_b.xml.
        assertTrue(text.contains(rule.getId().replace('/', '_') + ".xml"));
    }

    @Test
    public void importedPatchBringsBackTheRuleItAdded() throws Exception {
        String base = "b" + System.nanoTime();
        createVersion(base);
        RuleEntity rule = RuleDataManagerTest.save(RuleDataManagerTest.newRule("wdp/CodeBase", RuleType.GENERIC_RULE, "return 7;"));
        byte[] patch = versions.createConfigPatch(base, new HashMap<>());
        RuleDataManagerRemote rules = WebdpContainer.remote("RuleDataManagerBean");
        // Deleting the rule after building the patch means only the patch import can bring it
        // back.
        rules.deleteRule(rule, new MethodExecutionContext(User.SYSTEM_USER));

        // The import is saved under a new name, base plus "i", and that version is expected to
        // become the active one.
        ConfigVersion imported = saveVersion(base + "i", ConfigVersionSaveType.PATCH_IMPORT, patch);
        try {
            assertEquals("return 7;", rules.findById(rule.getId()).getRuleContent());
            assertEquals(base + "i", versions.getActiveConfigVersion().getVersion());
        } finally {
            // Deactivates the imported version even if an assertion failed, so later tests do not
            // see it as active.
            imported.setActive(false);
            CrudManagerRemote crud = WebdpContainer.remote("CrudManagerBean");
            crud.save(imported, new MethodExecutionContext(User.SYSTEM_USER));
        }
    }

    @Test
    public void patchOnALineChangedSinceIsStoredAsAConflict() throws Exception {
        // The rule exists with "return 1;" before the base version, so the version holds 1, the
        // patch carries the change to 2, and the later change to 3 leaves the patched line no
        // longer as the patch expects.
        RuleEntity rule = RuleDataManagerTest.save(RuleDataManagerTest.newRule("wdp/CodeBase", RuleType.GENERIC_RULE, "return 1;"));
        String base = "c" + System.nanoTime();
        createVersion(base);
        rule.setRuleContent("return 2;");
        rule = RuleDataManagerTest.save(rule);
        byte[] patch = versions.createConfigPatch(base, new HashMap<>());
        rule.setRuleContent("return 3;");
        RuleDataManagerTest.save(rule);

        try {
            saveVersion(base + "i", ConfigVersionSaveType.PATCH_IMPORT, patch);
            fail("a patch changing a line changed since was imported");
        } catch (PatchImportConflictException expected) {
            // The exception only carries an id; the stored conflict content is fetched by it and
            // must exist.
            assertNotNull(versions.getPatchImportConflictContent(expected.getPatchImportConflictId()));
        }
    }

    @Test
    public void uploadedArchiveTakesItsVersionFromItsVersionInfo() throws Exception {
        String name = "u" + System.nanoTime();
        HashMap<String, String> manifest = new HashMap<>();
        // The "ConfigVersion" manifest entry puts the version name into the exported archive.
        manifest.put("ConfigVersion", name);
        ConfigurationTransferManagerRemote transfer = WebdpContainer.remote("ConfigurationTransferManagerBean");
        byte[] archive = transfer.exportConfiguration(manifest);

        // The ConfigVersion is left empty, so its name can only come from the uploaded archive.
        ConfigVersion uploaded = versions.saveConfigVersion(new ConfigVersion(),
                context(ConfigVersionSaveType.VERSION_UPLOAD, null, "ConfigVersionFileContent", archive));

        assertEquals(name, uploaded.getVersion());
        assertNotNull(versions.getConfigVersion(name));
    }

    @Test
    public void rollbackRestoresTheConfigurationOfTheVersion() throws Exception {
        String name = "r" + System.nanoTime();
        ConfigVersion version = createVersion(name);
        // Saved after the version was created, so rolling back to that version should remove it.
        RuleEntity later = RuleDataManagerTest.save(RuleDataManagerTest.newRule("wdp/CodeBase", RuleType.GENERIC_RULE, "return 10;"));

        // Rollback is the only save here that passes a transition id.
        version = versions.saveConfigVersion(version,
                context(ConfigVersionSaveType.VERSION_ROLLBACK, ConfigVersionModelConstants.TRANSITION_VERSION_ROLLBACK, null, null));
        try {
            RuleDataManagerRemote rules = WebdpContainer.remote("RuleDataManagerBean");
            // After rollback the rule added later is no longer found.
            assertNull(rules.findById(later.getId()));
            assertEquals(name, versions.getActiveConfigVersion().getVersion());
        } finally {
            version.setActive(false);
            CrudManagerRemote crud = WebdpContainer.remote("CrudManagerBean");
            crud.save(version, new MethodExecutionContext(User.SYSTEM_USER));
        }
    }

    @Test
    public void ruleSavedAfterActivationMarksTheConfigurationModified() throws Exception {
        String name = "a" + System.nanoTime();
        ConfigVersion version = new ConfigVersion();
        version.setVersion(name);
        // The version is activated as part of creating it.
        version.setActive(true);
        version = versions.saveConfigVersion(version, context(ConfigVersionSaveType.CREATE_NEW_CONTENT, null, null, null));
        try {
            assertEquals(name, versions.getActiveConfigVersionInfo().getVersion());
            // Right after activation the configuration is expected to hold nothing outside the
            // version.
            assertFalse(versions.hasUnversionedConfigurationElements());

            // The short pause puts the following rule save at a later clock time than the
            // activation.
            Thread.sleep(5);
            RuleDataManagerTest.save(RuleDataManagerTest.newRule("wdp/CodeBase", RuleType.GENERIC_RULE, "return 11;"));
            assertTrue(versions.getActiveConfigVersionInfo().isConfigurationModified());
        } finally {
            version.setActive(false);
            CrudManagerRemote crud = WebdpContainer.remote("CrudManagerBean");
            crud.save(version, new MethodExecutionContext(User.SYSTEM_USER));
        }
    }
}
