/*
 * Gives a layout a settable tab icon key, read through getTabIconKey.
 */
package hu.pridatra.webdp.model.visualelement;

public interface TabCapableLayout {

	String getTabIconKey();

	void setTabIconKey(String tabIconKey);

}
