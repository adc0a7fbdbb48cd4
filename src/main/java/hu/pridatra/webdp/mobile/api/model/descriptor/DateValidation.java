/*
 * Optional date check: greater or less, strict or equal, against sysdate or current date.
 */
package hu.pridatra.webdp.mobile.api.model.descriptor;

public enum DateValidation {

    NONE,
    GT_SYSDATE,
    GT_CURRENT_DATE,
    GT_EQ_SYSDATE,
    GT_EQ_CURRENT_DATE,
    LT_SYSDATE,
    LT_CURRENT_DATE,
    LT_EQ_SYSDATE,
    LT_EQ_CURRENT_DATE
}
