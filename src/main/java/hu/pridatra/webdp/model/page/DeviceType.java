/*
 * The three device kinds: desktop, mobile and tablet.
 */
package hu.pridatra.webdp.model.page;

public enum DeviceType {
	DESKTOP,
	MOBILE,
	TABLET
}
