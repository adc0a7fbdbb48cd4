/*
 * Carries input for a transition run in two string-keyed maps of serializable values, field values
 * and custom parameters. Both maps are created empty and handed out directly by the getters, so
 * callers fill them in place.
 */
package hu.pridatra.webdp.api.webservice.transition;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Állapotátmenet futtatási paraméterek. */
public class TransitionExecutionParameters implements Serializable {

    private final Map<String, Serializable> fieldValues = new HashMap<String, Serializable>();
    private final Map<String, Serializable> customParameters = new HashMap<String, Serializable>();

    public Map<String, Serializable> getFieldValues() {
        return fieldValues;
    }

    public Map<String, Serializable> getCustomParameters() {
        return customParameters;
    }
}
