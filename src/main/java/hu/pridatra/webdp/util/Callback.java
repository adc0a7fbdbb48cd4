/*
 * Serializable callback that takes one typed argument and returns nothing.
 */
package hu.pridatra.webdp.util;

import java.io.Serializable;

public interface Callback<T> extends Serializable {
	public void call(T arg);
}
