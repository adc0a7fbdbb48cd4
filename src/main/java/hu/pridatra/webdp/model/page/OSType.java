/*
 * Three operating-system kinds: iOS, Android and OTHER.
 */
package hu.pridatra.webdp.model.page;

public enum OSType {
	IOS,
	ANDROID,
	OTHER;
}
