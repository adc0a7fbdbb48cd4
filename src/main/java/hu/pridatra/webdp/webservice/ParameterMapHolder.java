package hu.pridatra.webdp.webservice;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Carries the named parameters of a business method call. JAX-WS cannot bind a bare Map as an
 * operation parameter, so the map is wrapped in this bean; it is written as a list of key/value
 * entries.
 */
public class ParameterMapHolder implements Serializable {

	private Map<String, Object> parameters = new HashMap<String, Object>();

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}

}
