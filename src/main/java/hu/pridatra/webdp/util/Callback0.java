/*
 * Serializable callback that takes no arguments and returns nothing.
 */
package hu.pridatra.webdp.util;

import java.io.Serializable;

public interface Callback0 extends Serializable {
	public void call();
}
