/*
 * LazyDynaMap subclass with no added behaviour, built either empty or from a given map.
 */
package hu.pridatra.webdp.webservice;

import java.util.Map;

import org.apache.commons.beanutils.LazyDynaMap;

public class DynamicWSMessage extends LazyDynaMap {

	public DynamicWSMessage() {
		super();
	}

	public DynamicWSMessage(Map values) {
		super(values);
	}
	
}
