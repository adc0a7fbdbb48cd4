/*
 * The five aggregate kinds a pivot or kanban calculation can use. Each constant carries the
 * universal language id that getUniversalLanguageId returns.
 */
package hu.pridatra.webdp.model.component.pivot;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

public enum CalculationType implements UniversalLanguageHolder {

    SUM("wdp/PivotCalculationType_SUM"),
    AVG("wdp/PivotCalculationType_AVG"),
    MIN("wdp/PivotCalculationType_MIN"),
    MAX("wdp/PivotCalculationType_MAX"),
    COUNT("wdp/PivotCalculationType_COUNT");

    private final String univId;

    CalculationType(String univId) {
        this.univId = univId;
    }

    @Override
    public String getUniversalLanguageId() {
        return univId;
    }

}
