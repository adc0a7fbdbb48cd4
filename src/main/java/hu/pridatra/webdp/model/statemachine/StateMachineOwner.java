/*
 * Operations for a container of states, decision nodes and transitions: finding the initial node
 * and transition, looking up states and human tasks by id, and adding or removing nodes and
 * transitions.
 */
package hu.pridatra.webdp.model.statemachine;

import hu.pridatra.webdp.model.humantask.HumanTask;

import java.io.Serializable;
import java.util.List;

public interface StateMachineOwner extends Serializable {

    StateMachineInitialNode getInitialNode();

    StateMachineTransition getInitialTransition();

    StateMachineState getState(String id);

    List<StateMachineState> getStates();

    List<StateMachineDecisionNode> getDecisionNodes();

    List<StateMachineTransition> getTransitionsToNode(StateMachineNode nodeFind);

    HumanTask getHumanTaskById(String id);

    void addNode(StateMachineNode nodeFind);

    void removeNode(StateMachineNode nodeFind);

    void removeTransition(StateMachineTransition transition);

    void addTransition(StateMachineTransition transition);

    List<StateMachineTransition> getTransitionsFromNode(StateMachineNode nodeFind);

}
