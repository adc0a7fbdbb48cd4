/*
 * Lists three system states. Each one carries a universal language id, which
 * getUniversalLanguageId returns. The CodeListBasedEnum annotation gives the enum as a whole its
 * own univId.
 */
package hu.pridatra.webdp.model.systemstate;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

@CodeListBasedEnum(univId = "wdp/SystemStateCodeBaseEnum")
public enum SystemState implements UniversalLanguageHolder {
    ONLINE("wdp/SystemState_Online"),
    NORMAL_MODE_OFFLINE("wdp/SystemState_NormalModeOffline"),
    OFFLINE("wdp/SystemState_Offline");

    private final String universalLanguageId;

    SystemState(String universalLanguageId) {
        this.universalLanguageId = universalLanguageId;
    }

    @Override
    public String getUniversalLanguageId() {
        return universalLanguageId;
    }
}
