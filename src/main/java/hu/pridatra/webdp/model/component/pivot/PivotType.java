/*
 * The two pivot layouts, field-based rows and value-based rows, each with a universal language id.
 * PivotComponentEntity stores the constant name, so the names must stay stable.
 */
package hu.pridatra.webdp.model.component.pivot;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

/**
 * Pivot típusát meghatározó enum.
 */
@CodeListBasedEnum(univId = "wdp/PivotTypeEnumCodeBase")
public enum PivotType implements UniversalLanguageHolder {

    FIELD_BASED_ROW("wdp/PivotType_fieldBasedRow"),
    VALUE_BASED_ROW("wdp/PivotType_valueBasedRow");

    private final String univId;

    PivotType(String univId) {
        this.univId = univId;
    }

    @Override
    public String getUniversalLanguageId() {
        return univId;
    }

}
