/*
 * Time granularities ordered from the finest, seconds, to the coarsest, years.
 */
package hu.pridatra.webdp.mobile.api.model.descriptor;

public enum DateResolution {

    SEC,
    MIN,
    HOUR,
    DAY,
    MONTH,
    YEAR
}
