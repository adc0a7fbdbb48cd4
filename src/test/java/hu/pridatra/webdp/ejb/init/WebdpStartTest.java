package hu.pridatra.webdp.ejb.init;

import static org.junit.Assert.assertEquals;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManagerRemote;
import hu.pridatra.webdp.api.init.WebdpInitializerRemote;

import org.junit.Test;

public class WebdpStartTest {

    @Test
    public void initCreatesTheWdpModuleFromItsCsv() throws Exception {
        WebdpInitializerRemote initializer = WebdpContainer.remote("WebdpInitializerBean");
        initializer.init();

        BusinessModuleManagerRemote modules = WebdpContainer.remote("BusinessModuleManagerBean");
        assertEquals("wdp", modules.getByName("wdp").getReferenceName());
    }
}
