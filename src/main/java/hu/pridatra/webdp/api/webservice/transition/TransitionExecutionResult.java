/*
 * Collects the information messages of a transition run in one list that callers fill through the
 * getter.
 */
package hu.pridatra.webdp.api.webservice.transition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Állapotátmenet futtatási eredmény. */
public class TransitionExecutionResult implements Serializable {

    private final List<InformationMessageInfo> infoMessages = new ArrayList<InformationMessageInfo>();

    public List<InformationMessageInfo> getInfoMessages() {
        return infoMessages;
    }
}
