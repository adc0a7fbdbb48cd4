/*
 * Process-wide registry, reached through get(), that maps tab names to universal language ids;
 * putTabName registers entries, getTabNameUniversalLanguageId reads them back, and both throw
 * ComponentTabNameException on bad input.
 */
package hu.pridatra.webdp.util;

import com.google.common.collect.Maps;

import hu.pridatra.webdp.util.exception.ComponentTabNameException;

import java.util.Map;

public class ComponentTabNames {
    private final static ComponentTabNames instance = new ComponentTabNames();
    private Map<String, String> tabNames = Maps.newHashMap();

    public static ComponentTabNames get() {
        return instance;
    }

    public void putTabName(String tabName, String universalLanguageId) {
        // Registering a name again overwrites its earlier id; a null id is stored as is.
        if (StringUtils.isNotEmpty(tabName)) {
            this.tabNames.put(tabName, universalLanguageId);
        } else {
            throw new ComponentTabNameException("Invalid tab name: " + tabName);
        }
    }

    public String getTabNameUniversalLanguageId(String tabName) {
        // Checking containsKey lets a name registered with a null id return null rather than
        // throw.
        if (this.tabNames.containsKey(tabName)) {
            return this.tabNames.get(tabName);
        } else {
            throw new ComponentTabNameException("Tab name not exsist: " + tabName);
        }
    }

}
