/*
 * Local view of the mobile API, inheriting every operation from MobileApiManagerRemote without
 * adding any.
 */
package hu.pridatra.webdp.api.mobile;

public interface MobileApiManager extends MobileApiManagerRemote {
}
