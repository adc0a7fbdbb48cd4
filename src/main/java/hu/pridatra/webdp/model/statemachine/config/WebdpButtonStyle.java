/*
 * Styles a button may take, each tied to a universal-language id returned through
 * UniversalLanguageHolder.
 */
package hu.pridatra.webdp.model.statemachine.config;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

public enum WebdpButtonStyle implements UniversalLanguageHolder {

    PRIMARY("wdp/buttonStyle-primary"),
    HIGHLIGHTED("wdp/buttonStyle-highlighted"),
    OUTLINED("wdp/buttonStyle-outlined");

    private String univId;

    WebdpButtonStyle(String univId) {
        this.univId = univId;
    }

    @Override
    public String getUniversalLanguageId() {
        return univId;
    }
}
