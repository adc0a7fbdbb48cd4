/*
 * Models a process as a graph of nodes and transitions, each kept by id, where a composite state
 * can carry its own nested StateMachine that lookups search in turn. addNode sorts each node into
 * the initial node, the state id set or the decision-node id set, and addTransition links a
 * transition to the registered instances of its end nodes. init() fills these maps by walking the
 * transitions out of the initial node, then initialises each composite state's sub-machine and
 * records it in compositeStateStructures. Most lookups check the machine's own maps first and then
 * the nested structures, while removeNode and removeTransition keep the node-side transition lists
 * in step with the maps.
 */
package hu.pridatra.webdp.model.statemachine;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import hu.pridatra.webdp.model.humantask.HumanTask;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;

/**
 * Serves as a root machine and also as the nested structure of a composite state, so most finders
 * call themselves on the entries of compositeStateStructures.
 */
public class StateMachine implements StateMachineOwner, Serializable {

    /** The Constant INITIAL_NODE. */
    public static final String INITIAL_NODE = "INITIAL";

    /** The Constant FINAL_NODE. */
    public static final String FINAL_NODE = "FINAL";

    /** The Constant TERMINATE_NODE. */
    public static final String TERMINATE_NODE = "TERMINATE";

    /** The nodes map. */
    private final Map<String, StateMachineNode> nodesMap = new HashMap<String, StateMachineNode>();

    /** The transitions map. */
    private final Map<String, StateMachineTransition> transitionsMap = new HashMap<String, StateMachineTransition>();

    /** The state ids. */
    private final Set<String> stateIds = new HashSet<String>();

    /** The decision node ids. */
    private final Set<String> decisionNodeIds = new HashSet<String>();

    /** The business entity descriptor id. */
    private String businessEntityDescriptorId;

    private String referenceName;

    private String displayNameUniv;

    /** The stat machine entity id. */
    private String statMachineEntityId;

    /** The initial node. */
    private StateMachineInitialNode initialNode;

    /** The initial transition. */
    private StateMachineTransition initialTransition;

    /** The compositeStateStructures. */
    private Map<String, StateMachine> compositeStateStructures = Maps.newHashMap(); // id -> structure

    /**
     * Omitted from XStream output, so its value is not carried through XStream serialization.
     */
    @XStreamOmitField
    private boolean runnable = true;

    private boolean main;

    /**
     * Created lazily by its getter as an insertion-ordered set, so keys come back in the order
     * they were added.
     */
    private Set<String> workflowParameterKeys;

    /**
     * Instantiates a new state machine.
     */
    public StateMachine() {
        // Leaves initialNode null, so init() does nothing until addNode registers an initial node.
        super();
    }

    /**
     * Stores the initial node without putting it into nodesMap; init() or getOwnNodes() are what
     * bring it in alongside the other nodes.
     */
    public StateMachine(final StateMachineInitialNode initialNode) {
        super();
        Assert.notNull(initialNode, "Initial node cannot be null");
        this.initialNode = initialNode;
    }

    /**
     * Method 'getStatMachineEntityId'.
     * 
     * @return String
     */
    public String getStatMachineEntityId() {
        return this.statMachineEntityId;
    }

    /**
     * Method 'setStatMachineEntityId'.
     * 
     * @param statMachineEntityId
     *            String
     */
    public void setStatMachineEntityId(final String statMachineEntityId) {
        this.statMachineEntityId = statMachineEntityId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * hu.pridatra.webdp.model.statemachine.StateMachineOwner#getInitialNode()
     */
    @Override
    public StateMachineInitialNode getInitialNode() {
        return this.initialNode;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * hu.pridatra.webdp.model.statemachine.StateMachineOwner#getState(java.
     * lang .String)
     */
    @Override
    public StateMachineState getState(final String stateId) {
        // Resolves through getNode, so nested structures are searched as well; the result is null
        // both for an unknown id and for an id that names a non-state node such as a decision
        // node.
        final StateMachineNode node = getNode(stateId);
        return node instanceof StateMachineState ? (StateMachineState) node
                : null;
    }

    /**
     * Searches own nodes first, then each nested structure depth-first in HashMap iteration order,
     * so when two structures share an id which one wins is not fixed.
     */
    public StateMachineNode getNode(final String nodeId) {
        final StateMachineNode node = this.nodesMap.get(nodeId);
        if (node != null) {
            return node;
        }
        for (final StateMachine stateMachine : this.compositeStateStructures
                .values()) {
            // Null entries are skipped because init() stores a composite state's sub-machine even
            // when it is null.
            if (stateMachine != null && stateMachine.getNode(nodeId) != null) {
                return stateMachine.getNode(nodeId);
            }
        }
        // Reaching this point means node is still null, so an unknown id yields null.
        return node;
    }

    /**
     * Search for human task.
     * 
     * @param humanTaskId
     *            the human task id
     * @return the human task
     */
    @Override
    public HumanTask getHumanTaskById(final String humanTaskId) {
        // Walks every state including nested ones and returns the first state that knows the task
        // id, or null if none does.
        for (final StateMachineState state : getStates()) {
            final HumanTask humanTask = state.getHumanTask(humanTaskId);
            if (humanTask != null) {
                return humanTask;
            }
        }
        return null;
    }

    /**
     * Method 'getInitialTransition'.
     * 
     * @return StateMachineTransition
     */
    @Override
    public StateMachineTransition getInitialTransition() {
        // Reads the transition from the initial node rather than the initialTransition field, so
        // an initial node must be set before calling this.
        return this.initialNode.getTransition();
    }

    /**
     * Own transitions take precedence over any in nested structures with the same id.
     */
    public StateMachineTransition getTransition(final String transitionId) {
        if (this.transitionsMap.containsKey(transitionId)) {
            return this.transitionsMap.get(transitionId);
        }
        for (final StateMachine stateMachine : this.compositeStateStructures
                .values()) {
            if (stateMachine != null) {
                final StateMachineTransition transition = stateMachine
                        .getTransition(transitionId);
                if (transition != null) {
                    return transition;
                }
            }
        }
        return null;
    }

    /**
     * Find transition.
     * 
     * @param currentNode
     *            the current node
     * @param transitionId
     *            the transition id
     * @param visitedNodes
     *            the visited nodes
     * @return the state machine transition
     */
    private StateMachineTransition findTransition(
            final StateMachineNode currentNode, final String transitionId,
            final List<StateMachineNode> visitedNodes) {
        // Depth-first search that first checks the current node's direct outgoing transitions,
        // then descends into each target node; visitedNodes is shared across the whole recursion
        // and is filled as it goes.
        Assert.notNull(transitionId, "transitionId cannot be null");
        // Avoid endless loop
        visitedNodes.add(currentNode);
        if (currentNode.getTransitions() != null) {
            for (final StateMachineTransition transition : currentNode
                    .getTransitions()) {
                if (transition.getId().equals(transitionId)) {
                    return transition;
                }
            }
            for (final StateMachineTransition transition : currentNode
                    .getTransitions()) {
                // Skipping targets already visited is what stops a cycle such as A to B to A from
                // recursing forever.
                if (visitedNodes.contains(transition.getFinalNode())) {
                    continue;
                }
                final StateMachineTransition searchedTransition = findTransition(
                        transition.getFinalNode(), transitionId, visitedNodes);
                if (searchedTransition != null) {
                    return searchedTransition;
                }
            }
        }
        return null;
    }

    /**
     * Builds a fresh list on each call: own transitions followed by those of every nested
     * structure, recursively.
     */
    public List<StateMachineTransition> getAllTransitions() {
        final List<StateMachineTransition> transitions = Lists
                .newArrayList(this.transitionsMap.values());
        for (final StateMachine stateMachine : this.compositeStateStructures
                .values()) {
            if (stateMachine != null) {
                transitions.addAll(stateMachine.getAllTransitions());
            }
        }
        return transitions;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * hu.pridatra.webdp.model.statemachine.StateMachineOwner#getStates()
     */
    @Override
    public List<StateMachineState> getStates() {
        final List<StateMachineState> states = Lists.newArrayList();
        for (final String stateId : this.stateIds) {
            // The cast holds because addNode puts an id into stateIds only for StateMachineState
            // nodes.
            states.add((StateMachineState) this.nodesMap.get(stateId));
        }
        for (final StateMachine stateMachine : this.compositeStateStructures
                .values()) {
            if (stateMachine != null) {
                states.addAll(stateMachine.getStates());
            }
        }
        return states;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * hu.pridatra.webdp.model.statemachine.StateMachineOwner#getDecisionNodes
     * ()
     */
    @Override
    public List<StateMachineDecisionNode> getDecisionNodes() {
        // Unlike getStates, only this machine's own decision nodes are returned; nested structures
        // are not searched.
        final List<StateMachineDecisionNode> states = Lists.newArrayList();
        for (final String stateId : this.decisionNodeIds) {
            states.add((StateMachineDecisionNode) this.nodesMap.get(stateId));
        }
        return states;
    }

    /**
     * Method 'getNodes'.
     * 
     * @return List<StateMachineNode>
     */
    List<StateMachineNode> getNodes() {
        // Snapshot of own nodes only; an initial node set through the constructor alone is not in
        // it.
        return Lists.newArrayList(this.nodesMap.values());
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * hu.pridatra.webdp.model.statemachine.StateMachineOwner#getTransitionsToNode
     * (hu.pridatra.webdp.model.statemachine.StateMachineNode)
     */
    @Override
    public List<StateMachineTransition> getTransitionsToNode(
            final StateMachineNode node) {
        // Scans only this machine's own transitions and matches by target id, so a different
        // instance with the same id also counts; every transition must have a final node.
        final List<StateMachineTransition> transitionsToNode = Lists
                .newArrayList();
        for (final StateMachineTransition transition : this.transitionsMap
                .values()) {
            if (Objects.equal(transition.getFinalNode().getId(), node.getId())) {
                transitionsToNode.add(transition);
            }
        }
        return transitionsToNode;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * hu.pridatra.webdp.model.statemachine.StateMachineOwner#getTransitionsFromNode
     * (hu.pridatra.webdp.model.statemachine.StateMachineNode)
     */
    @Override
    public List<StateMachineTransition> getTransitionsFromNode(
            final StateMachineNode node) {
        // Hands back whatever the node itself holds; no lookup in this machine's maps is involved.
        return node.getTransitions();
    }

    /**
     * Gets the business entity descriptor id.
     * 
     * @return the business entity descriptor id
     */
    public String getBusinessEntityDescriptorId() {
        return this.businessEntityDescriptorId;
    }

    /**
     * Sets the business entity descriptor id.
     * 
     * @param businessEntityDescriptorId
     *            the new business entity descriptor id
     */
    public void setBusinessEntityDescriptorId(
            final String businessEntityDescriptorId) {
        this.businessEntityDescriptorId = businessEntityDescriptorId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * hu.pridatra.webdp.model.statemachine.StateMachineOwner#addNode(hu.pridatra.
     * webdp.model. statemachine.StateMachineNode)
     */
    @Override
    public void addNode(final StateMachineNode node) {
        // A second node with the same id replaces the first in nodesMap; the initial node is
        // stored here too, so it can be found by id like any other node.
        this.nodesMap.put(node.getId(), node);
        if (node instanceof StateMachineInitialNode) {
            // The initial node is tested first, so it is never counted among states or decision
            // nodes.
            this.initialNode = (StateMachineInitialNode) node;
        } else if (node instanceof StateMachineState) {
            this.stateIds.add(node.getId());
        } else if (node instanceof StateMachineDecisionNode) {
            this.decisionNodeIds.add(node.getId());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * hu.pridatra.webdp.model.statemachine.StateMachineOwner#addTransition(hu
     * .pridatra .webdp.model.statemachine.StateMachineTransition)
     */
    @Override
    public void addTransition(final StateMachineTransition transition) {
        // Rewires the start to the registered node with the same id, searching nested structures
        // too; the start node must already be registered, otherwise the start becomes null and the
        // call on the next lines fails.
        transition.setStartNode(getNode(transition.getStartNode().getId()));
        final StateMachineNode finalNode = getNode(transition.getFinalNode()
                .getId());
        // The final node is swapped only when a registered match exists; otherwise the transition
        // keeps the node object it came with.
        if (finalNode != null) {
            transition.setFinalNode(finalNode);
        }
        transition.getStartNode().addTransition(transition);
        if (transition.getStartNode() instanceof StateMachineInitialNode) {
            this.initialTransition = transition;
        }
        // Keyed by id, so re-adding a transition with an existing id replaces the map entry.
        this.transitionsMap.put(transition.getId(), transition);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * hu.pridatra.webdp.model.statemachine.StateMachineOwner#removeTransition
     * (hu .pridatra.webdp.model.statemachine.StateMachineTransition)
     */
    @Override
    public void removeTransition(final StateMachineTransition transition) {
        // Detaches the transition from the registered start node found by id rather than from the
        // object the transition points at.
        final StateMachineNode state = getNode(transition.getStartNode()
                .getId());
        if (state != null) {
            state.removeTransition(transition);
        } else if (this.initialNode != null
                && Objects.equal(transition.getStartNode().getId(),
                        this.initialNode.getId())) {
            this.initialNode.removeTransition(transition);
        }
        if (this.initialTransition != null
                && this.initialTransition.getId().equals(transition.getId())) {
            this.initialTransition = null;
        }
        // Only this machine's own map is touched; a transition registered in a nested structure
        // stays there.
        this.transitionsMap.remove(transition.getId());
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * hu.pridatra.webdp.model.statemachine.StateMachineOwner#removeNode(hu.pridatra
     * .webdp.model. statemachine.StateMachineNode)
     */
    @Override
    public void removeNode(final StateMachineNode node) {
        // Incoming transitions are first detached from their start nodes, then removed again
        // through removeTransition together with the outgoing ones.
        final List<StateMachineTransition> transitions = getTransitionsToNode(node);
        for (final StateMachineTransition transition : transitions) {
            transition.getStartNode().removeTransition(transition);
        }
        // The list from getTransitionsToNode is a new list, so appending the outgoing transitions
        // leaves the maps untouched, and the loop below walks this separate list while
        // removeTransition alters the transition lists the nodes hold.
        transitions.addAll(getTransitionsFromNode(node));
        for (final StateMachineTransition transition : transitions) {
            removeTransition(transition);
        }
        // The initial node is held in a field and not in the id sets, so it only needs clearing
        // here; any other node is dropped from both id sets, whichever one holds it.
        if (this.initialNode != null
                && this.initialNode.getId().equals(node.getId())) {
            this.initialNode = null;
            this.nodesMap.remove(node.getId());
        } else {
            this.stateIds.remove(node.getId());
            this.decisionNodeIds.remove(node.getId());
            this.nodesMap.remove(node.getId());
        }
        // Removing a composite state also discards its nested structure, so its inner nodes no
        // longer show up in lookups.
        if (node instanceof StateMachineCompositeState) {
            this.compositeStateStructures.remove(node.getId());
        }
    }

    /**
     * Gets the own nodes.
     * 
     * @return the own nodes
     */
    public Collection<StateMachineNode> getOwnNodes() {
        // Adds initialNode explicitly because a constructor-supplied initial node is not in
        // nodesMap; when it is, the set still holds the same instance once.
        final Collection<StateMachineNode> allNodes = new HashSet<>(
                this.nodesMap.values());
        if (this.initialNode != null) {
            allNodes.add(this.initialNode);
        }
        return allNodes;
    }

    /**
     * Gets the own transitions.
     * 
     * @return the own transitions
     */
    public Collection<StateMachineTransition> getOwnTransitions() {
        // Adds initialTransition for the same reason as getOwnNodes; a transition already in the
        // map appears only once.
        final Collection<StateMachineTransition> allTransitions = new HashSet<>(
                this.transitionsMap.values());
        if (this.initialTransition != null) {
            allTransitions.add(this.initialTransition);
        }
        return allTransitions;
    }

    /**
     * Method 'removeAllTransition'.
     */
    public void removeAllTransition() {
        // Iterates the snapshot from getOwnTransitions, so removeTransition can delete map entries
        // without disturbing the loop.
        for (final StateMachineTransition transition : getOwnTransitions()) {
            removeTransition(transition);
        }
    }

    /**
     * Gets the own elements.
     * 
     * @return the own elements
     */
    public Collection<StateMachineElement> getOwnElements() {
        // Merges own nodes and own transitions into one set; nested structures are not included.
        final Set<StateMachineElement> allElements = new HashSet<>(
                getOwnNodes());
        allElements.addAll(getOwnTransitions());
        return allElements;
    }

    /**
     * Find state with given stateId
     * 
     * @param stateId
     *            the state id
     * @return the composite state, state
     */
    private StateMachineState findMainState(final String stateId) {
        // Looks only at this machine's own states; both branches return the same stored object.
        if (this.stateIds.contains(stateId)) {
            final StateMachineNode stateMachineNode = this.nodesMap.get(stateId);
            if (stateMachineNode instanceof StateMachineCompositeState) {
                return (StateMachineCompositeState) this.nodesMap.get(stateId);
            }
            return (StateMachineState) this.nodesMap.get(stateId);
        }
        return null;
    }

    public StateMachineState getState(final String stateId,
            final boolean searchInCompositeStates,
            final Set<String> excludedCompositeStateIds) {
        // A direct hit in own states is returned at once; searchInCompositeStates only matters
        // when that fails.
        final StateMachineState state = findMainState(stateId);
        if (state == null && searchInCompositeStates) {
            for (final String id : this.stateIds) {
                final StateMachineNode stateNode = this.nodesMap.get(id);
                if (stateNode instanceof StateMachineCompositeState) {
                    // Exclusions are checked only at this level; the nested getState call below
                    // still searches deeper structures without them. For example, with state S
                    // inside composite C1 and excluded ids {C1}, S is skipped here and null is
                    // returned unless another composite holds it.
                    if ((excludedCompositeStateIds == null
                            || !excludedCompositeStateIds.contains(id))) {
                        final StateMachine compositeStateMachineStructure = this.compositeStateStructures
                                .get(stateNode.getId());
                        if (compositeStateMachineStructure != null) {
                            final StateMachineState stateInComposite = compositeStateMachineStructure
                                    .getState(stateId);
                            if (stateInComposite != null) {
                                return stateInComposite;
                            }
                        }
                    }
                }
            }
            // Returned only after every allowed composite was tried without a match; with
            // searchInCompositeStates false the null from findMainState is returned instead.
            return null;
        }
        return state;
    }

    public StateMachineElement getElement(final String elementId) {
        // Transitions are tried before nodes, so when a transition and a node share an id the
        // transition is returned; both lookups already include nested structures.
        StateMachineElement element = getTransition(elementId);
        if (element == null) {
            element = getNode(elementId);
            return element == null ? null : element;
        }
        return element;
    }

    /**
     * Gets the element.
     * 
     * @param elementId
     *            the element id
     * @param searchInCompositeStates
     *            the search in composite states
     * @param excludedCompositeStateIds
     *            the excluded composite state ids
     * @return the element
     */
    public StateMachineElement getElement(final String elementId,
            final boolean searchInCompositeStates,
            final Set<String> excludedCompositeStateIds) {
        // The first getElement call already searches every nested structure, without regard to
        // excludedCompositeStateIds; the exclusions filter only the second pass below.
        final StateMachineElement element = getElement(elementId);
        if (element == null && searchInCompositeStates) {
            for (final String id : this.stateIds) {
                final StateMachineNode stateNode = this.nodesMap.get(id);
                if (stateNode instanceof StateMachineCompositeState) {
                    if (excludedCompositeStateIds == null
                            || !excludedCompositeStateIds.contains(id)) {
                        final StateMachine compositeStateStructure = this.compositeStateStructures
                                .get(id);
                        if (compositeStateStructure != null) {
                            final StateMachineElement elementInComposite = compositeStateStructure
                                    .getElement(elementId);
                            if (elementInComposite != null) {
                                return elementInComposite;
                            }
                        }
                    }
                }
            }
            return null;
        }
        return element;
    }

    /**
     * Gets the compositeStateStructures.
     * 
     * @return the compositeStateStructures
     */
    public Map<String, StateMachine> getCompositeStateStructures() {
        // Returns the live map, so changes a caller makes to it change what the lookups find; a
        // null field is replaced with an empty map first.
        if (this.compositeStateStructures == null) {
            this.compositeStateStructures = Maps.newHashMap();
        }
        return this.compositeStateStructures;
    }

    /**
     * Copy.
     * 
     * @return the state machine
     */
    public StateMachine copy() {
        try {
            // Built with the no-argument constructor; addNode sets the copy's initial node when it
            // meets the cloned one.
            final StateMachine copy = new StateMachine();
            for (final StateMachineNode stateMachineNode : getOwnNodes()) {
                if (stateMachineNode instanceof StateMachineFinalNode) {
                    // Final nodes are rebuilt through their constructor from the generated id,
                    // then given the same position, id and name, instead of being bean-cloned like
                    // the rest.
                    final StateMachineFinalNode finalNode = new StateMachineFinalNode(
                            ((StateMachineFinalNode) stateMachineNode)
                                    .getGeneratedId());
                    finalNode.setPosX(stateMachineNode.getPosX());
                    finalNode.setPosY(stateMachineNode.getPosY());
                    finalNode.setId(stateMachineNode.getId());
                    finalNode.setNameUniv(stateMachineNode.getNameUniv());
                    copy.addNode(finalNode);
                } else {
                    // BeanUtils.cloneBean makes a new bean and copies the readable properties onto
                    // it through its setters.
                    copy.addNode((StateMachineNode) BeanUtils
                            .cloneBean(stateMachineNode));
                }
            }
            // Nodes are copied first because addTransition rewires each cloned transition to the
            // copy's nodes by id; the clones still point at the original nodes until then.
            for (final StateMachineTransition transition : getOwnTransitions()) {
                copy.addTransition((StateMachineTransition) BeanUtils
                        .cloneBean(transition));
            }
            // Only nodes and transitions are carried over; composite structures, names and flags
            // keep their defaults and init() is not called.
            return copy;
        } catch (final Exception e) {
            // Any exception from bean cloning, checked ones included, is wrapped in BaseException.
            throw new BaseException(e);
        }
    }

    /**
     * The Class StateMachineElementPredicate.
     */
    private static class StateMachineElementPredicate implements
            Predicate<StateMachineElement> {

        /** The element class. */
        private final Class<? extends StateMachineElement> elementClass;

        /** The element id. */
        private final Optional<String> elementId;

        /**
         * Instantiates a new state machine element predicate.
         * 
         * @param nodeClass
         *            the node class
         * @param elementId
         *            the element id
         */
        private StateMachineElementPredicate(
                final Class<? extends StateMachineElement> nodeClass,
                final Optional<String> elementId) {
            // A null class is rejected; a null elementId means the predicate matches on class
            // alone.
            super();
            Assert.notNull(nodeClass);
            this.elementId = elementId;
            this.elementClass = nodeClass;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.google.common.base.Predicate#apply(java.lang.Object)
         */
        @Override
        public boolean apply(final StateMachineElement element) {
            if (this.elementId == null) {
                // Uses isAssignableFrom, so subclasses match too: ofClass(StateMachineState.class)
                // also accepts composite states.
                return this.elementClass.isAssignableFrom(element.getClass());
            }
            // With an id given, the element must match the class and have an equal id.
            return this.elementClass.isAssignableFrom(element.getClass())
                    && this.elementId.isPresent()
                    && Objects.equal(this.elementId.get(), element.getId());
        }

        /**
         * Of class.
         * 
         * @param elementClass
         *            the element class
         * @return the state machine element predicate
         */
        public static StateMachineElementPredicate ofClass(
                final Class<? extends StateMachineElement> elementClass) {
            // Passes null instead of an Optional, which apply reads as match any id.
            return new StateMachineElementPredicate(elementClass, null);
        }

        /**
         * Of class and id.
         * 
         * @param elementClass
         *            the element class
         * @param id
         *            the id
         * @return the state machine element predicate
         */
        public static StateMachineElementPredicate ofClassAndId(
                final Class<? extends StateMachineElement> elementClass,
                final String id) {
            // Guava's Optional.of rejects a null id, so a concrete id is required here.
            return new StateMachineElementPredicate(elementClass,
                    Optional.of(id));
        }
    }

    /**
     * Builds the nodes.
     * 
     * @param node
     *            the node
     * @param processedNodes
     *            the processed nodes
     */
    private Set<StateMachineNode> buildNodes(final StateMachineNode node,
            final Set<StateMachineNode> processedNodes) {
        // processedNodes is both the visited marker and the result; checking it before recursing
        // keeps cycles from looping, and every node reached must have a non-null transition list.
        if (!processedNodes.contains(node)) {
            processedNodes.add(node);
            for (final StateMachineTransition transition : node.getTransitions()) {
                buildNodes(transition.getFinalNode(), processedNodes);
            }
        }
        return processedNodes;
    }

    /**
     * Collects all nodes and transitions reachable from the initial node into
     * the maps, links them to initialNode, initialTransition and initializes
     * the composite state structures.
     */
    public void init() {
        if (this.initialNode != null) {
            final Set<StateMachineNode> machineNodes = buildNodes(
                    this.initialNode, Sets.<StateMachineNode> newHashSet());
            // Only nodes reachable from the initial node are registered; the initial node itself
            // goes through addNode and so into nodesMap.
            for (final StateMachineNode node : machineNodes) {
                addNode(node);
            }
            // Transitions are added only after all nodes, because addTransition resolves start and
            // final nodes by id through getNode.
            for (final StateMachineNode node : machineNodes) {
                for (final StateMachineTransition transition : node
                        .getTransitions()) {
                    addTransition(transition);
                }
            }
            for (final StateMachineState state : getStates()) {
                if (state instanceof StateMachineCompositeState) {
                    final StateMachine compositeStateMachine = ((StateMachineCompositeState) state)
                            .getStateMachine();
                    if (compositeStateMachine != null) {
                        // Each nested machine is initialised before it is stored, so its own maps
                        // are filled when this machine's lookups reach it.
                        compositeStateMachine.init();
                    }
                    // Stored even when null, which is why the lookups skip null entries.
                    this.compositeStateStructures.put(state.getId(),
                            compositeStateMachine);
                }
            }
        }
    }

    /**
     * @return the runnable
     */
    public boolean isRunnable() {
        // Defaults to true for a newly constructed machine.
        return this.runnable;
    }

    /**
     * @param runnable
     *            the runnable to set
     */
    public void setRunnable(final boolean runnable) {
        this.runnable = runnable;
    }

    /**
     * @return the referenceName
     */
    public String getReferenceName() {
        return this.referenceName;
    }

    /**
     * @param referenceName
     *            the referenceName to set
     */
    public void setReferenceName(final String referenceName) {
        this.referenceName = referenceName;
    }

    /**
     * @return the displayNameUniv
     */
    public String getDisplayNameUniv() {
        return this.displayNameUniv;
    }

    /**
     * @param displayNameUniv
     *            the displayNameUniv to set
     */
    public void setDisplayNameUniv(final String displayNameUniv) {
        this.displayNameUniv = displayNameUniv;
    }

    /**
     * @return the main
     */
    public boolean isMain() {
        return this.main;
    }

    /**
     * @param main
     *            the main to set
     */
    public void setMain(final boolean main) {
        this.main = main;
    }

    /**
     * @return the workflowParameterKeys
     */
    public Set<String> getWorkflowParameterKeys() {
        // Created on first access, so callers never get null and can add keys to the returned set
        // directly.
        if (this.workflowParameterKeys == null) {
            this.workflowParameterKeys = Sets.newLinkedHashSet();
        }
        return this.workflowParameterKeys;
    }
}
