package hu.pridatra.webdp.ejb.hotkey;

import static hu.pridatra.webdp.model.statemachine.StateMachineBuilder.StateMachineTransitionBuilder.transition;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.hotkey.HotKeyManagerRemote;
import hu.pridatra.webdp.api.statemachine.StateMachineEntityDataManagerRemote;
import hu.pridatra.webdp.ejb.statemachine.StateMachineEntityDataManagerTest;
import hu.pridatra.webdp.model.statemachine.StateMachineEntity;

import org.junit.Test;

public class HotKeyManagerTest {

    @Test
    public void hotKeyOfOneEntityIsUnavailableOnlyForUnrelatedEntities() throws Exception {
        StateMachineEntityDataManagerTest.setUp();
        StateMachineEntityDataManagerRemote machines = WebdpContainer.remote("StateMachineEntityDataManagerBean");
        HotKeyManagerRemote manager = WebdpContainer.remote("HotKeyManagerBean");
        StateMachineEntity saved = machines.save(StateMachineEntityDataManagerTest.machine("wdp/EmailEntity", "j23keys",
                transition("j23send", "wdp/j23send").from("OPEN").to("DONE").hotKey("F7")), StateMachineEntityDataManagerTest.context());
        try {
            assertTrue(manager.getUnavailableHotKeys("wdp/SystemPropertyEntity", null, null).contains("F7"));
            assertFalse(manager.getUnavailableHotKeys("wdp/EmailEntity", null, null).contains("F7"));
        } finally {
            machines.delete(saved, StateMachineEntityDataManagerTest.context());
        }
    }
}
