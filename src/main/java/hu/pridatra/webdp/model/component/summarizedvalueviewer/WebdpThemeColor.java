/*
 * Code-list enum of theme colors, each carrying a label key, a visibleInRule flag and a CSS style
 * name derived from the constant.
 */
package hu.pridatra.webdp.model.component.summarizedvalueviewer;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

@CodeListBasedEnum(univId = "wdp/themeColors")
public enum WebdpThemeColor implements UniversalLanguageHolder {

    RED("wdp/themeColors/red", true),
    BLUE("wdp/themeColors/blue"),
    GREEN("wdp/themeColors/green", true),
    YELLOW("wdp/themeColors/yellow"),
    ORANGE("wdp/themeColors/orange", true),
    BROWN("wdp/themeColors/brown"),
    PINK("wdp/themeColors/pink");

    private final String univId;
    private final boolean visibleInRule;

    /**
     * Colors declared with only a key get visibleInRule false. Only RED, GREEN and ORANGE pass
     * true.
     */
    WebdpThemeColor(String univId) {
        this.univId = univId;
        this.visibleInRule = false;
    }

    WebdpThemeColor(String univId, boolean visibleInRule) {
        this.univId = univId;
        this.visibleInRule = visibleInRule;
    }

    public String getUnivId() {
        return univId;
    }

    @Override
    public String getUniversalLanguageId() {
        return univId;
    }

    /**
     * Appends the lower-cased constant name to a fixed prefix. For example, BROWN gives
     * webdp-theme-color-brown.
     */
    public String getStyleName() {
        return "webdp-theme-color-" + this.name().toLowerCase();
    }

    public boolean isVisibleInRule() {
        return visibleInRule;
    }
}
