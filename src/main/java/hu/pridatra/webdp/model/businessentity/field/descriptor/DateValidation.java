/*
 * Lists the extra checks a date field can carry, each with a universal language id for the option
 * itself and one for its error message. The sysdate and current-date variants of each comparison
 * share one error id, and NONE has an empty error id.
 */
package hu.pridatra.webdp.model.businessentity.field.descriptor;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

/**
 * A datum mezõ hozzáadott kodálással terhelhetõ.<br />
 */
public enum DateValidation implements UniversalLanguageHolder
{
    NONE("wdp/none", ""),
    GT_SYSDATE("wdp/gtSysdate", "wdp/gtDateError"),
    GT_CURRENT_DATE("wdp/gtCurrentDate", "wdp/gtDateError"),
    GT_EQ_SYSDATE("wdp/gtEqSysdate", "wdp/gtEqDateError"),
    GT_EQ_CURRENT_DATE("wdp/gtEqCurrentDate", "wdp/gtEqDateError"),
    LT_SYSDATE("wdp/ltSysdate", "wdp/ltDateError"),
    LT_CURRENT_DATE("wdp/ltCurrentDate", "wdp/ltDateError"),
    LT_EQ_SYSDATE("wdp/ltEqSysdate", "wdp/ltEqDateError"),
    LT_EQ_CURRENT_DATE("wdp/ltEqCurrentDate", "wdp/ltEqDateError");

    private String univId;
    private String errorUnivId;

    DateValidation( String univId, String errorUnivId )
    {
        this.univId = univId;
        this.errorUnivId = errorUnivId;
    }

    public String getUniversalLanguageId()
    {
        return univId;
    }

    public String getErrorUnivId()
    {
        return errorUnivId;
    }
}
