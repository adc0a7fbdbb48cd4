/*
 * Tests hot key availability across state machines. setUp reuses the setup of the state machine
 * tests and saves a machine for StateMachineManagerTest.ENTITY whose OPEN-to-DONE transition uses
 * F7, and tearDown deletes that machine. With a temporary wdp/hotkeys code list of F7 and F8, the
 * unrelated wdp/SystemPropertyEntity is offered only F8, while ENTITY is still offered F7.
 * Validating a new F7 machine for the unrelated entity reports the key as unavailable.
 */
package hu.pridatra.webdp.ejb.hotkey;

import static hu.pridatra.webdp.model.statemachine.StateMachineBuilder.StateMachineTransitionBuilder.transition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManagerRemote;
import hu.pridatra.webdp.api.codelist.CodeListManagerRemote;
import hu.pridatra.webdp.api.hotkey.HotKeyManagerRemote;
import hu.pridatra.webdp.api.statemachine.StateMachineEntityDataManagerRemote;
import hu.pridatra.webdp.ejb.statemachine.StateMachineEntityDataManagerTest;
import hu.pridatra.webdp.ejb.statemachine.StateMachineManagerTest;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.statemachine.StateMachineEntity;
import hu.pridatra.webdp.model.validation.ValidationResult;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Module wdp: a machine of user authorization entities (made non-system, so their stored machines count) uses F7;
 * wdp/SystemPropertyEntity is unrelated to it.
 */
public class HotKeyManagerTest {

    private static StateMachineEntityDataManagerRemote machines;
    private static HotKeyManagerRemote manager;
    /**
     * Holds the F7 machine saved in setUp. It stays stored for every test and is removed only in
     * tearDown.
     */
    private static StateMachineEntity emailMachine;

    @BeforeClass
    public static void setUp() throws Exception {
        // The data manager setup runs before the stored machine is prepared, and both run before
        // the remotes are looked up and the F7 machine is saved.
        StateMachineEntityDataManagerTest.setUp();
        StateMachineManagerTest.storedStateMachine();
        machines = WebdpContainer.remote("StateMachineEntityDataManagerBean");
        manager = WebdpContainer.remote("HotKeyManagerBean");
        // This transition is what takes F7 for ENTITY and its related entities.
        emailMachine = machines.save(StateMachineEntityDataManagerTest.machine(StateMachineManagerTest.ENTITY, "shortcutkeys",
                transition("shortcutsend", "wdp/shortcutsend").from("OPEN").to("DONE").hotKey("F7")), StateMachineEntityDataManagerTest.context());
    }

    @AfterClass
    public static void tearDown() {
        // Deleting the machine releases F7 after the class.
        machines.delete(emailMachine, StateMachineEntityDataManagerTest.context());
    }

    @Test
    public void hotKeyOfOneEntityIsOfferedOnlyToItselfAndRelatedEntities() throws Exception {
        CodeListManagerRemote codeLists = WebdpContainer.remote("CodeListManagerBean");
        // The elements of this code base are the candidate hot keys, stored as strings.
        CodeBase hotKeys = new CodeBase("hotkeys", "wdp/hotkeys");
        hotKeys.setFieldType(CodeBase.CodeBaseFieldType.StringField);
        hotKeys.setModule(WebdpContainer.<BusinessModuleManagerRemote> remote("BusinessModuleManagerBean").getByName("wdp"));
        hotKeys = codeLists.saveCodeBase(hotKeys, StateMachineEntityDataManagerTest.context());
        List<CodeElement> elements = new ArrayList<>();
        for (String key : Arrays.asList("F7", "F8")) {
            elements.add(codeLists.saveCodeElement(new CodeElement("wdp/hotkey" + key, hotKeys, key), StateMachineEntityDataManagerTest.context()));
        }
        try {
            // F7 is taken by ENTITY's machine, so the unrelated entity is offered only F8.
            assertEquals(Arrays.asList("F8"), manager.getAvailableHotKeysAsString("wdp/SystemPropertyEntity", null, null));
            // ENTITY's own machine does not make F7 unavailable to ENTITY itself.
            assertTrue(manager.getAvailableHotKeysAsString(StateMachineManagerTest.ENTITY, null, null).contains("F7"));
        } finally {
            // the last first: deleting one renumbers the later ones
            for (CodeElement element : Lists.reverse(elements)) {
                codeLists.deleteCodeElement(element, StateMachineEntityDataManagerTest.context());
            }
            // The code base is looked up by id again and deleted only after all its elements.
            codeLists.deleteCodeBase(codeLists.getCodeBaseById("wdp/hotkeys"), StateMachineEntityDataManagerTest.context());
        }
    }

    @Test
    public void validatingAMachineReportsAHotKeyTakenByAnUnrelatedEntity() throws Exception {
        // This machine is only validated, never saved, so it leaves nothing to clean up.
        StateMachineEntity clash = StateMachineEntityDataManagerTest.machine("wdp/SystemPropertyEntity", "shortcutclash",
                transition("shortcutalso", "wdp/shortcutalso").from("OPEN").to("DONE").hotKey("F7"));
        Set<String> messages = new HashSet<>();
        for (ValidationResult result : machines.validateStateMachine(clash, StateMachineEntityDataManagerTest.context()).getValidationResults()) {
            messages.add(result.getValidationMessageUnivId());
        }
        assertTrue(messages.contains("wdp/StateMachineTransitionHotKeyUnavailable"));
        // The same F7 is not listed as unavailable for ENTITY itself.
        assertFalse(manager.getUnavailableHotKeys(StateMachineManagerTest.ENTITY, null, null).contains("F7"));
    }
}
