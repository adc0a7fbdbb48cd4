/*
 * Exports the configuration as a ZIP archive and imports it back with
 * ConfigurationTransferManagerBean. exportConfiguration takes manifest entries, such as
 * ConfigVersion, or null. processArchive takes the archive bytes and three boolean flags; with all
 * three true, the tests expect it to remove rows saved after the export and to restore deleted
 * ones, while keeping rule creators, transition configurations, WS rule mappings, event
 * descriptors, user role assignments and reports. entryNames and withInsertion let tests list
 * entry names or inject XML into one entry. The shared transfer proxy is set once in setUp, and
 * tests that alter shared configuration restore it in finally blocks where needed.
 */
package hu.pridatra.webdp.ejb.configuration.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.evententity.EventEntityManagerRemote;
import hu.pridatra.webdp.api.statemachine.config.TransitionConfigurationDataManagerRemote;
import hu.pridatra.webdp.api.webservice.WebdpWebServiceManagerRemote;
import hu.pridatra.webdp.ejb.core.CrudManagerRemote;
import hu.pridatra.webdp.ejb.authorization.UserAuthorizationTest;
import hu.pridatra.webdp.ejb.businessmethod.GenerateReportTest;
import hu.pridatra.webdp.ejb.statemachine.config.TransitionConfigurationTest;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetContent;
import hu.pridatra.webdp.model.event.EventDescriptor;
import hu.pridatra.webdp.model.report.Report;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.rule.WSRuleMapping;
import hu.pridatra.webdp.model.statemachine.StateMachineEntity;
import hu.pridatra.webdp.model.statemachine.TransitionConfigurationEntity;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationTransferManagerRemote;
import hu.pridatra.webdp.api.ruledata.RuleDataManagerRemote;
import hu.pridatra.webdp.api.univ.UnivParameter;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.ejb.user.TestUsers;
import hu.pridatra.webdp.model.authorization.UserRole;
import hu.pridatra.webdp.ejb.ruledata.RuleDataManagerTest;
import hu.pridatra.webdp.model.common.RuleType;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.validation.ValidationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigurationTransferTest {

    private static ConfigurationTransferManagerRemote transfer;

    @BeforeClass
    public static void setUp() throws Exception {
        WebdpContainer.initialized();
        transfer = WebdpContainer.remote("ConfigurationTransferManagerBean");
    }

    /**
     * Collects only the entry names. getNextEntry skips past any unread content, and it returns
     * null after the last entry, which ends the loop.
     */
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
        // The rule is saved before the export, so its XML is part of the archive.
        RuleEntity exported = RuleDataManagerTest.save(RuleDataManagerTest.newRule("wdp/CodeBase", RuleType.GENERIC_RULE, "return 5;"));
        Map<String, String> manifest = new HashMap<>();
        // The version string is unique per run and comes back from the import as the archive's
        // version.
        manifest.put("ConfigVersion", "exp" + System.nanoTime());
        byte[] zip = transfer.exportConfiguration(manifest);

        Set<String> names = entryNames(zip);
        assertTrue(names.contains("version_info.txt"));
        // Entries are named module/entity type/id, with the slashes in the id turned into
        // underscores. For example, the id wdp/r1 becomes wdp/RuleEntity/wdp_r1.xml.
        assertTrue(names.contains("wdp/RuleEntity/" + exported.getId().replace('/', '_') + ".xml"));

        RuleDataManagerRemote rules = WebdpContainer.remote("RuleDataManagerBean");
        rules.deleteRule(exported, new MethodExecutionContext(User.SYSTEM_USER));
        // This rule exists only after the export, so the deleting import is expected to remove it.
        RuleEntity later = RuleDataManagerTest.save(RuleDataManagerTest.newRule("wdp/CodeBase", RuleType.GENERIC_RULE, "return 6;"));

        // The import reports the manifest's ConfigVersion, and the deleted rule returns with its
        // exported content.
        assertEquals(manifest.get("ConfigVersion"), transfer.processArchive(zip, true, true, true).getVersion());
        assertEquals("return 5;", rules.findById(exported.getId()).getRuleContent());
        assertNull(rules.findById(later.getId()));
    }

    @Test
    public void importKeepsTheCreatorOfAStoredRule() throws Exception {
        Long adminId = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();
        RuleDataManagerRemote rules = WebdpContainer.remote("RuleDataManagerBean");
        // The rule is saved under admin's user id. The import must keep admin as its creator
        // rather than the importing user.
        RuleEntity rule = rules.saveRule(RuleDataManagerTest.newRule("wdp/CodeBase", RuleType.GENERIC_RULE, "return 12;"), new MethodExecutionContext(adminId));
        byte[] zip = transfer.exportConfiguration(null);

        // Non-deleting import over the same rule, which is still stored.
        transfer.processArchive(zip, false, false, true);

        assertEquals("admin", rules.findById(rule.getId()).getCreateUser());
    }

    @Test
    public void transitionConfigurationMappingAndEventDescriptorSurviveADeletingImport() throws Exception {
        MethodExecutionContext context = new MethodExecutionContext(User.SYSTEM_USER);
        // One page-selector rule is referenced by both a transition configuration and a WS rule
        // mapping, and an event descriptor on wdp/MenuItem is added as well. All three are
        // exported, deleted and then expected back after the deleting import.
        RuleEntity rule = RuleDataManagerTest.save(RuleDataManagerTest.newRule("wdp/CodeBase", RuleType.PAGE_SELECTOR, "return \"p\";"));
        StateMachineEntity sm = TransitionConfigurationTest.newStateMachine();
        TransitionConfigurationEntity tc = TransitionConfigurationTest.newConfiguration(sm, "codeBaseDeleteTransitionConfiguration");
        tc.setPageChooseRule(rule);
        TransitionConfigurationDataManagerRemote configs = WebdpContainer.remote("TransitionConfigurationDataManagerBean");
        tc = configs.saveTransitionConfiguration(tc, context);
        WebdpWebServiceManagerRemote ws = WebdpContainer.remote("WebdpWebServiceManagerBean");
        WSRuleMapping mapping = new WSRuleMapping();
        // Building the message type from the rule's reference name keeps it unique to this test.
        mapping.setMessageType("m" + rule.getReferenceName());
        mapping.setWsRule(rule);
        mapping = ws.saveWsRuleMapping(mapping, context);
        EventEntityManagerRemote events = WebdpContainer.remote("EventEntityManagerBean");
        BusinessEntityManagerRemote entities = WebdpContainer.remote("BusinessEntityManagerBean");
        EventDescriptor descriptor = new EventDescriptor();
        descriptor.setReferenceName("ev" + System.nanoTime());
        descriptor.setDisplayNameUniv("ev");
        descriptor.setBusinessEntityDescriptor(entities.getBusinessEntityById("wdp/MenuItem"));
        descriptor.setType(EventDescriptor.EventType.DIRECT);
        descriptor = events.saveEventDescriptor(descriptor, context);
        Map<String, String> manifest = new HashMap<>();
        manifest.put("ConfigVersion", "exp" + System.nanoTime());
        byte[] zip = transfer.exportConfiguration(manifest);

        configs.deleteTransitionConfiguration(tc, context);
        ws.deleteWsRuleMapping(mapping, context);
        // This call deletes every event descriptor of wdp/MenuItem, not only this one. The finally
        // block does the same, so the restored descriptor does not outlive the test.
        events.deleteEventDescriptorsByDescriptor("wdp/MenuItem", context);
        try {
            transfer.processArchive(zip, true, true, true);

            // The restored transition configuration must still point at the same rule id.
            assertEquals(rule.getId(), configs.getTransitionConfiguration(sm.getId(), "codeBaseDeleteTransitionConfiguration").getPageChooseRule().getId());
            String messageType = mapping.getMessageType();
            assertTrue(ws.getWSRuleMappings("wdp/CodeBase").stream().anyMatch(m -> messageType.equals(m.getMessageType())));
            assertEquals(descriptor.getId(), events.findEventDescriptor(descriptor.getId()).getId());
        } finally {
            events.deleteEventDescriptorsByDescriptor("wdp/MenuItem", context);
        }
    }

    @Test
    public void deletingImportKeepsTheRolesOfUsersAndNamesTheRolesItLacks() throws Exception {
        // The kept role exists before the export and is assigned to a user. The lacked role and
        // its user are created after the export, so the archive does not contain that role.
        UserRole kept = UserAuthorizationTest.readerRole("transfer-kept", "wdp/UserRole");
        User keeper = TestUsers.create("transfer-keeper", "Pw-12345", true, "transfer-kept");
        byte[] zip = transfer.exportConfiguration(Collections.singletonMap("ConfigVersion", "roles" + System.nanoTime()));
        UserRole lacked = UserAuthorizationTest.readerRole("transfer-lacked", "wdp/UserRole");
        TestUsers.create("transfer-lacker", "Pw-12345", true, "transfer-lacked");

        ConfigImportResult result = transfer.processArchive(zip, true, true, true);

        UserManagerRemote users = WebdpContainer.remote("UserManagerBean");
        // The keeper's single role must still be the exported one after the deleting import.
        assertEquals(kept.getId(), users.getUserRoles(keeper.getId()).iterator().next().getId());
        UnivParameter message = result.getMessages().stream()
                .filter(m -> "wdp/invalidUserUserRoleAssignment".equals(m.getUnivId())).findFirst().get();
        // The message's first parameter is a comma-separated list of entries of the form id(n).
        // Wrapping it in commas lets one contains check match a whole entry, for example ",R(1),"
        // inside ",A(2),R(1),".
        assertTrue(("," + message.getParameters()[0] + ",").contains("," + lacked.getId() + "(1),"));
    }

    @Test
    public void deletingImportKeepsTheReportsOfAnExportedDescriptor() throws Exception {
        // The report on the descriptor wdp/User is saved before the export.
        Report report = GenerateReportTest.saveReport("transferCard", WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean")
                .getBusinessEntityById("wdp/User"), new MethodExecutionContext(User.SYSTEM_USER));
        byte[] zip = transfer.exportConfiguration(Collections.singletonMap("ConfigVersion", "reports" + System.nanoTime()));

        transfer.processArchive(zip, true, true, true);

        // The report is read back through the generic CRUD bean and must still reference wdp/User.
        assertEquals("wdp/User", WebdpContainer.<CrudManagerRemote> remote("CrudManagerBean").find(Report.class, report.getId()).getBusinessEntityDescriptor().getId());
    }

    /** The archive with the text inserted before the closing tag of one entry. */
    private static byte[] withInsertion(byte[] zip, String entryName, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)); ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Every entry is copied into the new archive, and only the named entry is changed.
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                // Reads the whole entry as UTF-8 text. ZipInputStream stops reading at the end of
                // the current entry.
                String content = IOUtils.toString(in, StandardCharsets.UTF_8);
                if (e.getName().equals(entryName)) {
                    // lastIndexOf("</") finds the final closing tag, so the text lands inside the
                    // root element, for example "<a><b/></a>" becomes "<a><b/>TEXT</a>". For an
                    // entry without "</", end is -1 and substring throws.
                    int end = content.lastIndexOf("</");
                    content = content.substring(0, end) + text + content.substring(end);
                }
                // A fresh ZipEntry carrying only the name is written, so ZipOutputStream works out
                // the sizes for the changed content.
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(content.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void importedIdentifierRuleNameOfADescriptorIsUsed() throws Exception {
        // A business identifier rule for wdp/SpreadsheetContent that returns "ID-1".
        RuleEntity rule = RuleDataManagerTest.save(RuleDataManagerTest.newRule("wdp/SpreadsheetContent", RuleType.BUSINESS_IDENTIFIER, "return \"ID-1\";"));
        byte[] zip = transfer.exportConfiguration(null);
        // The rule's reference name is injected into the descriptor's XML as
        // pageIdentifierRuleName. The import is therefore the only thing that links the rule to
        // the descriptor.
        byte[] changed = withInsertion(zip, "wdp/BusinessEntityDescriptor/wdp_SpreadsheetContent.xml",
                "<pageIdentifierRuleName>" + rule.getReferenceName() + "</pageIdentifierRuleName>");
        RuleDataManagerRemote rules = WebdpContainer.remote("RuleDataManagerBean");
        SpreadsheetContent content = new SpreadsheetContent();
        content.setBusinessEntityDescriptorId("wdp/SpreadsheetContent");

        // Non-deleting import of the changed archive. The unchanged archive is imported again in
        // finally, so the link is dropped even if the assertion fails.
        transfer.processArchive(changed, false, false, true);
        try {
            assertEquals("ID-1", rules.getBusinessIdentifierRuleResult(content, new RuleFiringContextImpl(User.SYSTEM_USER)));
        } finally {
            transfer.processArchive(zip, false, false, true);
        }
        // After the restore the result is the empty string, which shows that the link came only
        // from the changed archive.
        assertEquals("", rules.getBusinessIdentifierRuleResult(content, new RuleFiringContextImpl(User.SYSTEM_USER)));
    }

    @Test
    public void archiveWithoutVersionInfoIsRejectedWhenTheVersionIsChecked() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // An archive with one empty entry and no version_info.txt.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.closeEntry();
        }
        try {
            transfer.processArchive(bytes.toByteArray(), false, true, false);
            fail("an archive without version info was accepted");
        } catch (ValidationException expected) {
            // The first validation result must carry the univ id of the missing-version message.
            assertEquals("wdp/ConfigUpload_VersionInfoMissing", expected.getValidationResults().get(0).getValidationMessageUnivId());
        }
    }

    @Test
    public void ruleSavedAfterADateCountsAsAModifiedConfiguration() throws Exception {
        Date before = new Date();
        // The short sleep makes the rule's save time strictly later than before.
        Thread.sleep(5);
        RuleDataManagerTest.save(RuleDataManagerTest.newRule("wdp/CodeBase", RuleType.GENERIC_RULE, "return 9;"));

        // A save after before counts as a modified configuration. A date one hour ahead (3600000
        // ms) finds nothing.
        assertTrue(transfer.searchForModifiedConfiguration(before, null));
        assertFalse(transfer.searchForModifiedConfiguration(new Date(System.currentTimeMillis() + 3600000L), null));
    }
}
