/*
 * Declares no members of its own; every method comes from HolidayManagerRemote.
 */
package hu.pridatra.webdp.api.holiday;

public interface HolidayManager extends HolidayManagerRemote {
}
