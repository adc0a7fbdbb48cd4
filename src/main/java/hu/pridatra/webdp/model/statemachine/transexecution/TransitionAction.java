/*
 * Serializable grouping of a business entity holder, a transition id and a list of functions; it
 * declares no constructors or accessors.
 */
package hu.pridatra.webdp.model.statemachine.transexecution;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.statemachine.config.Function;

import java.io.Serializable;
import java.util.List;

public class TransitionAction implements Serializable {
    private BusinessEntityHolder businessEntityHolder;
    private String transitionId;
    private List<Function> functions;
}
