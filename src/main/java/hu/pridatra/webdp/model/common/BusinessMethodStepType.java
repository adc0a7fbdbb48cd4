/*
 * Business method step kinds. Each carries a universal language id.
 */
package hu.pridatra.webdp.model.common;

public enum BusinessMethodStepType {

    ACTION("wdp/2000"),
    PAGE("wdp/2010"),
    BUSINESS_METHOD("wdp/2020");

    private String univId;

    private BusinessMethodStepType(String univId) {
        this.univId = univId;
    }

    public String getUnivId() {
        return univId;
    }

}
