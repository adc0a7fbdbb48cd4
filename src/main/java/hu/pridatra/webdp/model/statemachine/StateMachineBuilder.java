/*
 * Collects node and transition builders for a state machine and turns them into a linked
 * StateMachine graph. build() first converts each node builder into a node and caches it by id in
 * nodeCache. It then resolves each transition's from and to ids against that cache and attaches
 * the resulting transitions to their source nodes. Finally it copies nodes and transitions into a
 * new StateMachine. Composite states carry their own StateMachineBuilder, which is built
 * recursively while the outer nodes are converted. Because nodeCache and initialNode are filled
 * during build and never reset, a builder instance is meant to be built only once.
 */
package hu.pridatra.webdp.model.statemachine;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.model.humantask.HumanTask;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;
import hu.pridatra.webdp.model.statemachine.config.WebdpButtonStyle;
import hu.pridatra.webdp.util.Assert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StateMachineBuilder {

	/**
	 * Set during node conversion to the node made for the last InitialNodeBuilder in the list. It
	 * stays null if the list has none, and build then passes null to the StateMachine constructor.
	 */
	private StateMachineInitialNode initialNode;

	private List<StateMachineNodeBuilder> nodes = Lists.newArrayList();

	/**
	 * Holds the built nodes keyed by their id. buildNodes fills it and buildTransitions reads it
	 * to resolve endpoints, so a transition can only point at nodes of this builder level, not at
	 * nodes inside a composite's sub-builder.
	 */
	private Map<String, StateMachineNode> nodeCache = Maps.newHashMap();

	private List<StateMachineTransitionBuilder> transitions = Lists.newArrayList();

	public String name;

	/**
	 * Keeps its position in its own fields and overrides the getters, so buildNodes still reads
	 * the values through getPosX and getPosY. It sets no id or name, because buildNodes creates
	 * the initial node with the no-argument constructor.
	 */
	public static class InitialNodeBuilder extends StateMachineNodeBuilder {

		private BigDecimal posX;

		private BigDecimal posY;

		@Override
		public InitialNodeBuilder withPosY(BigDecimal posY) {
			this.posY = posY;
			return this;
		}

		@Override
		public InitialNodeBuilder withPosX(BigDecimal posX) {
			this.posX = posX;
			return this;
		}

		@Override
		public BigDecimal getPosX() {
			return posX;
		}

		@Override
		public void setPosX(BigDecimal posX) {
			this.posX = posX;
		}

		@Override
		public BigDecimal getPosY() {
			return posY;
		}

		@Override
		public void setPosY(BigDecimal posY) {
			this.posY = posY;
		}

		public static InitialNodeBuilder initialNode(BigDecimal posX, BigDecimal posY) {
			return new InitialNodeBuilder().withPosX(posX).withPosY(posY);
		}
	}

	/**
	 * Holds the id, name and position shared by all node kinds. The with* methods return this for
	 * chaining, and subclasses override them with narrower return types so a chain keeps its
	 * concrete builder type.
	 */
	public static abstract class StateMachineNodeBuilder {

		private String id;
		private String name;
		private BigDecimal posX;
		private BigDecimal posY;

		protected StateMachineNodeBuilder() {
		}

		public StateMachineNodeBuilder withId(String id) {
			this.id = id;
			return this;
		}

		public StateMachineNodeBuilder withNameUniv(String name) {
			this.name = name;
			return this;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public StateMachineNodeBuilder withPosY(BigDecimal posY) {
			this.posY = posY;
			return this;
		}

		public StateMachineNodeBuilder withPosX(BigDecimal posX) {
			this.posX = posX;
			return this;
		}

		public BigDecimal getPosX() {
			return posX;
		}

		public void setPosX(BigDecimal posX) {
			this.posX = posX;
		}

		public BigDecimal getPosY() {
			return posY;
		}

		public void setPosY(BigDecimal posY) {
			this.posY = posY;
		}

	}

	/**
	 * Becomes a StateMachineNormalState with an empty transition list. Human tasks default to an
	 * empty set, and withHumanTasks replaces that set with the given reference.
	 */
	public static class StateMachineStateBuilder extends StateMachineNodeBuilder {

		private String pageId;
		private String pageRuleId;
		private Set<HumanTask> humanTasks = Sets.newHashSet();

		protected StateMachineStateBuilder() {
			super();
		}

		@Override
		public StateMachineStateBuilder withId(String id) {
			super.withId(id);
			return this;
		}

		@Override
		public StateMachineStateBuilder withNameUniv(String name) {
			super.withNameUniv(name);
			return this;
		}

		@Override
		public StateMachineStateBuilder withPosX(BigDecimal posX) {
			super.withPosX(posX);
			return this;
		}

		@Override
		public StateMachineStateBuilder withPosY(BigDecimal posY) {
			super.withPosY(posY);
			return this;
		}

		/**
		 * These factory overloads differ only in which optional page and position values they set;
		 * any value left out stays null.
		 */
		public static StateMachineStateBuilder state(String id, String name) {
			return new StateMachineStateBuilder().withId(id).withNameUniv(name);
		}

		public static StateMachineStateBuilder state(String id, String name, String pageId, String pageRuleId) {
			return new StateMachineStateBuilder().withId(id).withNameUniv(name).withPageId(pageId).withPageRuleId(pageRuleId);
		}

		public static StateMachineStateBuilder state(String id, String name, BigDecimal posX, BigDecimal posY) {
			return new StateMachineStateBuilder().withId(id).withNameUniv(name).withPosX(posX).withPosY(posY);
		}

		public static StateMachineStateBuilder state(String id, String name, String pageId, String pageRuleId, BigDecimal posX, BigDecimal posY) {
			return new StateMachineStateBuilder().withId(id).withNameUniv(name).withPageId(pageId).withPageRuleId(pageRuleId).withPosX(posX).withPosY(posY);
		}

		public StateMachineStateBuilder withPageId(String pageId) {
			this.pageId = pageId;
			return this;
		}

		public StateMachineStateBuilder withPageRuleId(String pageRuleId) {
			this.pageRuleId = pageRuleId;
			return this;
		}

		public StateMachineStateBuilder withHumanTasks(Set<HumanTask> humanTasks) {
			this.humanTasks = humanTasks;
			return this;
		}

		public String getPageId() {
			return pageId;
		}

		public String getPageRuleId() {
			return pageRuleId;
		}

		public Set<HumanTask> getHumanTasks() {
			return humanTasks;
		}
	}

	/**
	 * Describes a composite state whose inner graph is a separate StateMachineBuilder. buildNodes
	 * requires that sub-builder to have at least one node.
	 */
	public static class StateMachineCompositeStateBuilder extends StateMachineNodeBuilder {

		private StateMachineBuilder stateMachine;

		protected StateMachineCompositeStateBuilder() {
			super();
		}

		@Override
		public StateMachineCompositeStateBuilder withId(String id) {
			super.withId(id);
			return this;
		}

		@Override
		public StateMachineCompositeStateBuilder withNameUniv(String name) {
			super.withNameUniv(name);
			return this;
		}

		@Override
		public StateMachineCompositeStateBuilder withPosX(BigDecimal posX) {
			super.withPosX(posX);
			return this;
		}

		@Override
		public StateMachineCompositeStateBuilder withPosY(BigDecimal posY) {
			super.withPosY(posY);
			return this;
		}

		public static StateMachineCompositeStateBuilder compositeState(String id, String name, StateMachineBuilder subStateMachine) {
			StateMachineCompositeStateBuilder stateMachineCompositeStateBuilder = new StateMachineCompositeStateBuilder().withId(id).withNameUniv(name);
			stateMachineCompositeStateBuilder.stateMachine = subStateMachine;
			return stateMachineCompositeStateBuilder;
		}

		public StateMachineBuilder getStateMachine() {
			return stateMachine;
		}
	}

	/**
	 * The rule id must be non-null, because the StateMachineDecisionNode constructor asserts it
	 * when buildNodes creates the node.
	 */
	public static class StateMachineDecisionNodeBuilder extends StateMachineNodeBuilder {

		private String decisionRuleId;

		protected StateMachineDecisionNodeBuilder() {
			super();
		}

		@Override
		public StateMachineDecisionNodeBuilder withId(String id) {
			super.withId(id);
			return this;
		}

		@Override
		public StateMachineDecisionNodeBuilder withNameUniv(String name) {
			super.withNameUniv(name);
			return this;
		}

		public static StateMachineDecisionNodeBuilder decisionNode(String id, String name, String decisionRuleId) {
			StateMachineDecisionNodeBuilder stateMachineDecisionNodeBuilder = new StateMachineDecisionNodeBuilder().withId(id).withNameUniv(name);
			stateMachineDecisionNodeBuilder.setDecisionRuleId(decisionRuleId);
			return stateMachineDecisionNodeBuilder;
		}

		public String getDecisionRuleId() {
			return decisionRuleId;
		}

		public void setDecisionRuleId(String decisionRuleId) {
			this.decisionRuleId = decisionRuleId;
		}
	}

	/**
	 * Describes an edge between two nodes by their ids and reuses the node builder's id and name.
	 * The constructor is private, so instances come only from transition, autoTransition or
	 * subOutTransition. Unless a setter changes them, visible, closeUserTask and the PRIMARY
	 * button style are on, while multiple, audit log, group transition and quick edit are off.
	 */
	public static class StateMachineTransitionBuilder extends StateMachineNodeBuilder {

		private String fromNodeId;
		private String toNodeId;
		private boolean multiple = false;
		private boolean auto;
		private boolean visible = true;
		private boolean subOut;
		private boolean enableAuditLog = false;
		private WebdpButtonStyle buttonStyle = WebdpButtonStyle.PRIMARY;
		private boolean groupTransition = false;
		private TransitionConfiguration configuration;
		private String hotKey;
		private String webMethodId;
		private Integer displayOrder;
		private String processToStart;
		private String processId;
		private String taskId;
		private boolean closeUserTask = true;
		private String cancelConfirmDialogMode;
		private boolean quickEdit = false;

		private StateMachineTransitionBuilder() {
		}

		@Override
		public StateMachineTransitionBuilder withId(String id) {
			super.withId(id);
			return this;
		}

		@Override
		public StateMachineTransitionBuilder withNameUniv(String name) {
			super.withNameUniv(name);
			return this;
		}

		/**
		 * Only stores the id; buildTransitions checks later whether a node with that id exists.
		 */
		public StateMachineTransitionBuilder from(String fromStateId) {
			this.fromNodeId = fromStateId;
			return this;
		}

		public StateMachineTransitionBuilder to(String toStateId) {
			this.toNodeId = toStateId;
			return this;
		}

		public StateMachineTransitionBuilder withConfiguration(TransitionConfiguration configuration) {
			this.configuration = configuration;
			return this;
		}

		public TransitionConfiguration getConfiguration() {
			return configuration;
		}

		public StateMachineTransitionBuilder enableMultiple() {
			this.multiple = true;
			return this;
		}

		public StateMachineTransitionBuilder hotKey(String hotKey) {
			this.hotKey = hotKey;
			return this;
		}

		public StateMachineTransitionBuilder auto(boolean auto) {
			this.auto = auto;
			return this;
		}

		public StateMachineTransitionBuilder subOut(boolean subOut) {
			this.subOut = subOut;
			return this;
		}

		public StateMachineTransitionBuilder webMethodId(String webMethodId) {
			this.webMethodId = webMethodId;
			return this;
		}

		public StateMachineTransitionBuilder displayOrder(Integer displayOrder) {
			this.displayOrder = displayOrder;
			return this;
		}

		/**
		 * The Boolean argument is unboxed into a primitive field, so passing null throws
		 * NullPointerException here.
		 */
		public StateMachineTransitionBuilder visible(Boolean visible) {
			this.visible = visible;
			return this;
		}

		public StateMachineTransitionBuilder enableAuditLog(boolean enableAuditLog) {
			this.enableAuditLog = enableAuditLog;
			return this;
		}

		public StateMachineTransitionBuilder buttonStyle(WebdpButtonStyle buttonStyle) {
			this.buttonStyle = buttonStyle;
			return this;
		}

		public StateMachineTransitionBuilder groupTransition(boolean groupTransition) {
			this.groupTransition = groupTransition;
			return this;
		}

		public StateMachineTransitionBuilder quickEdit(boolean quickEdit) {
			this.quickEdit = quickEdit;
			return this;
		}

		public StateMachineTransitionBuilder processId(String processId) {
			this.processId = processId;
			return this;
		}

		/**
		 * Sets processToStart, which is a separate field from the one processId() sets.
		 */
		public StateMachineTransitionBuilder processToStart(String processId) {
			this.processToStart = processId;
			return this;
		}

		public StateMachineTransitionBuilder taskId(String taskId) {
			this.taskId = taskId;
			return this;
		}

		public StateMachineTransitionBuilder closeUserTask(boolean closeUserTask) {
			this.closeUserTask = closeUserTask;
			return this;
		}

		public StateMachineTransitionBuilder cancelConfirmDialogMode(String cancelConfirmDialogMode) {
			this.cancelConfirmDialogMode = cancelConfirmDialogMode;
			return this;
		}

		/**
		 * Works like transition() but presets subOut;
		 * StateMachineCompositeState.getSubOutTransition selects the composite's exit by this
		 * flag.
		 */
		public static StateMachineTransitionBuilder subOutTransition(String id, String name) {
			StateMachineTransitionBuilder subOut = new StateMachineTransitionBuilder().withId(id).withNameUniv(name);
			subOut.subOut = true;
			return subOut;
		}

		public static StateMachineTransitionBuilder transition(String id, String name) {
			return new StateMachineTransitionBuilder().withId(id).withNameUniv(name);
		}

		/**
		 * Works like transition() but presets the auto flag to true.
		 */
		public static StateMachineTransitionBuilder autoTransition(String id, String name) {
			StateMachineTransitionBuilder autoState = new StateMachineTransitionBuilder().withId(id).withNameUniv(name);
			autoState.auto = true;
			return autoState;
		}
	}

	public static class FinalNodeBuilder extends StateMachineNodeBuilder {

		@Override
		public FinalNodeBuilder withId(String id) {
			super.withId(id);
			return this;
		}

		@Override
		public FinalNodeBuilder withNameUniv(String name) {
			super.withNameUniv(name);
			return this;
		}

		@Override
		public FinalNodeBuilder withPosY(BigDecimal posY) {
			super.withPosY(posY);
			return this;
		}

		@Override
		public FinalNodeBuilder withPosX(BigDecimal posX) {
			super.withPosX(posX);
			return this;
		}

		/**
		 * Stores the numeric id as its decimal string, so 3 becomes "3". buildNodes parses it back
		 * with Integer.valueOf, so a final node given a non-numeric id through withId fails there
		 * with NumberFormatException.
		 */
		public static FinalNodeBuilder finalNode(int generatedId, String name) {
			return new FinalNodeBuilder().withId(generatedId + "").withNameUniv(name);
		}
	}

	public static class TerminateNodeBuilder extends StateMachineNodeBuilder {

		/**
		 * Keeps the number next to the string id because buildNodes constructs the terminate node
		 * from the number, not from the string.
		 */
		private int generatedId;

		@Override
		public TerminateNodeBuilder withId(String id) {
			super.withId(id);
			return this;
		}

		@Override
		public TerminateNodeBuilder withNameUniv(String name) {
			super.withNameUniv(name);
			return this;
		}

		@Override
		public TerminateNodeBuilder withPosY(BigDecimal posY) {
			super.withPosY(posY);
			return this;
		}

		@Override
		public TerminateNodeBuilder withPosX(BigDecimal posX) {
			super.withPosX(posX);
			return this;
		}

		public TerminateNodeBuilder withGeneratedId(int generatedId) {
			this.generatedId = generatedId;
			return this;
		}

		/**
		 * Adds the number to a fixed prefix, so 2 gives "TERMINATE2".
		 */
		public static String createTerminateNodeId(int generatedId) {
			return "TERMINATE" + generatedId;
		}

		public static TerminateNodeBuilder terminateNode(int generatedId) {
			// Derives both the string id and the stored number from one argument, so the two
			// cannot diverge.
			return new TerminateNodeBuilder().withId(createTerminateNodeId(generatedId)).withGeneratedId(generatedId).withNameUniv("wdp/terminatenode");
		}
	}

	/**
	 * Replaces the whole node list rather than appending to it; a null array leaves an empty list.
	 */
	public StateMachineBuilder withNodes(StateMachineNodeBuilder... node) {
		if (node == null) {
			nodes = Lists.newArrayList();
		} else {
			nodes = Lists.newArrayList(node);
		}
		return this;
	}

	/**
	 * Appends one node and silently ignores null.
	 */
	public StateMachineBuilder addNode(StateMachineNodeBuilder node) {
		if (node != null) {
			if (nodes == null) {
				nodes = Lists.newArrayList();
			}
			nodes.add(node);
		}
		return this;
	}

	/**
	 * Removes the first node with this id, or failing that the first transition with it. Returning
	 * right after the removal ends the loop before the iterator sees the changed list. A null or
	 * unknown id leaves both lists unchanged.
	 */
	public StateMachineBuilder removeNode(String nodeId) {
		if (nodeId != null) {
			for (StateMachineNodeBuilder builder : nodes) {
				if (nodeId.equals(builder.getId())) {
					nodes.remove(builder);
					return this;
				}
			}
			// not found in node list -> search in transition list
			for (StateMachineTransitionBuilder builder : transitions) {
				if (nodeId.equals(builder.getId())) {
					transitions.remove(builder);
					return this;
				}
			}
		}
		return this;
	}

	/**
	 * Unlike withNodes, this appends to the existing transitions instead of replacing them.
	 */
	public StateMachineBuilder withTransitions(StateMachineTransitionBuilder... transition) {
		transitions.addAll(Lists.newArrayList(transition));
		return this;
	}

	public StateMachineBuilder addTransition(StateMachineTransitionBuilder transition) {
		transitions.add(transition);
		return this;
	}

	public StateMachine build() {
		// Must run before the StateMachine is created, because initialNode is only assigned while
		// the node builders are converted.
		preProcess();
		StateMachine sm = new StateMachine(initialNode);
		for (StateMachineNode stateMachineNode : nodeCache.values()) {
			sm.addNode(stateMachineNode);
		}
		// Transitions are read back from the nodes that buildTransitions attached them to, so each
		// one is added once, through its source node.
		for (StateMachineNode stateMachineNode : nodeCache.values()) {
			for (StateMachineTransition stateMachineTransition : stateMachineNode.getTransitions()) {
				sm.addTransition(stateMachineTransition);
			}
		}
		sm.setMain(true); // alapertelmezetten fomain
		return sm;
	}

	private void preProcess() {
		buildNodes(nodes);
		buildTransitions();
	}

	/**
	 * Converts the builders in list order by their concrete type, registers each node in nodeCache
	 * and returns the built list. A builder subclass that matches no branch throws
	 * IllegalStateException naming its id.
	 */
	private List<StateMachineNode> buildNodes(List<StateMachineNodeBuilder> smNodes) {
		List<StateMachineNode> builtNodes = Lists.newArrayList();
		for (StateMachineNodeBuilder stateMachineNodeBuilder : smNodes) {
			StateMachineNode node;
			if (stateMachineNodeBuilder instanceof StateMachineStateBuilder) {
				StateMachineStateBuilder stateMachineStateBuilder = (StateMachineStateBuilder) stateMachineNodeBuilder;
				node = new StateMachineNormalState(stateMachineNodeBuilder.getId(), stateMachineNodeBuilder.getName(), Lists.newArrayList(),
						stateMachineStateBuilder.getPageId(), stateMachineStateBuilder.getPageRuleId(), stateMachineNodeBuilder.getPosX(),
						stateMachineNodeBuilder.getPosY(), stateMachineStateBuilder.getHumanTasks());

			} else if (stateMachineNodeBuilder instanceof StateMachineCompositeStateBuilder) {
				// A missing sub-builder is replaced by an empty list. The assertion then fails
				// with its message instead of a NullPointerException on the next line.
				Assert.isNotEmpty(((StateMachineCompositeStateBuilder) stateMachineNodeBuilder).getStateMachine() == null
						? Lists.<StateMachineNodeBuilder>newArrayList()
						: ((StateMachineCompositeStateBuilder) stateMachineNodeBuilder).getStateMachine().nodes,
						"The composite state must have at least 1 state");

				// The sub-builder is built recursively with its own nodeCache, so ids inside it
				// are checked for duplicates only among themselves.
				StateMachine subStateMachine = ((StateMachineCompositeStateBuilder) stateMachineNodeBuilder).getStateMachine().build();
				// A composite state gets no page id, page rule id or human tasks of its own; its
				// getHumanTasks collects them from the sub machine instead.
				node = new StateMachineCompositeState(stateMachineNodeBuilder.getId(), stateMachineNodeBuilder.getName(), null, null,
						stateMachineNodeBuilder.getPosX(), stateMachineNodeBuilder.getPosY(), Sets.newHashSet(), subStateMachine);

			} else if (stateMachineNodeBuilder instanceof FinalNodeBuilder) {
				// Parses the id string back into the number that finalNode turned into text.
				node = new StateMachineFinalNode(Integer.valueOf(stateMachineNodeBuilder.getId()));
			} else if (stateMachineNodeBuilder instanceof TerminateNodeBuilder) {
				node = new StateMachineTerminateNode(((TerminateNodeBuilder) stateMachineNodeBuilder).generatedId);
			} else if (stateMachineNodeBuilder instanceof InitialNodeBuilder) {
				// A fresh initial node is made for each InitialNodeBuilder, and the field keeps
				// the last one.
				initialNode = new StateMachineInitialNode();
				node = initialNode;
			} else if (stateMachineNodeBuilder instanceof StateMachineDecisionNodeBuilder) {
				node = new StateMachineDecisionNode(stateMachineNodeBuilder.getId(), stateMachineNodeBuilder.getName(), Lists.newArrayList(),
						((StateMachineDecisionNodeBuilder) stateMachineNodeBuilder).getDecisionRuleId(), stateMachineNodeBuilder.getPosX(),
						stateMachineNodeBuilder.getPosY());
			} else {
				throw new IllegalStateException("Invalid node " + stateMachineNodeBuilder.getId());
			}

			// Ids must be unique within one builder. For example, a second state with id "A" makes
			// the conversion throw before the second node is cached.
			if (nodeCache.containsKey(node.getId()))
				throw new IllegalStateException("Node " + node.getId() + " already exists");
			if (node != null) {
				// Copies the position from the builder for every node kind, including final and
				// terminate nodes whose constructors take no position.
				node.setPosX(stateMachineNodeBuilder.getPosX());
				node.setPosY(stateMachineNodeBuilder.getPosY());
			}
			nodeCache.put(node.getId(), node);
			builtNodes.add(node);
		}
		return builtNodes;
	}

	/**
	 * Resolves both endpoint ids through nodeCache, so buildNodes must run first. A missing
	 * endpoint throws IllegalStateException naming the transition's id.
	 */
	private void buildTransitions() {
		// Groups transitions by source node, but HashMultimap keeps each node's transitions in a
		// hash set. Equal transitions therefore collapse into one, and the resulting list order
		// need not match the order in which transitions were added.
		HashMultimap<StateMachineNode, StateMachineTransition> multimap = HashMultimap.create();
		for (StateMachineTransitionBuilder tb : transitions) {
			StateMachineNode startNode = nodeCache.get(tb.fromNodeId);
			StateMachineNode finalNode = nodeCache.get(tb.toNodeId);
			if (startNode == null) {
				throw new IllegalStateException("Start state " + tb.fromNodeId + " does not exists in transition '" + tb.getId() + "'");
			}
			if (finalNode == null) {
				throw new IllegalStateException("Final state " + tb.toNodeId + " does not exists in transition '" + tb.getId() + "'");
			}
			StateMachineTransition transition = new StateMachineTransition(tb.getId(), null, tb.getName(), startNode, finalNode, tb.getConfiguration(),
					tb.hotKey, Boolean.valueOf(tb.multiple), Boolean.valueOf(tb.visible), Boolean.valueOf(tb.auto), Boolean.valueOf(tb.subOut),
					Boolean.valueOf(tb.enableAuditLog), tb.buttonStyle,
					tb.groupTransition, tb.webMethodId, tb.displayOrder, tb.processToStart, tb.processId, tb.taskId, tb.closeUserTask, tb.cancelConfirmDialogMode,
					tb.quickEdit);

			((Multimap<StateMachineNode, StateMachineTransition>) multimap).put(startNode, transition);
		}
		// Only nodes with at least one outgoing transition get setTransitions called; the others
		// keep the transitions they were constructed with.
		for (StateMachineNode stateMachineNode : multimap.keySet()) {
			stateMachineNode.setTransitions(new ArrayList<StateMachineTransition>(multimap.get(stateMachineNode)));
		}
	}

	/**
	 * Returns null until build has run.
	 */
	public StateMachineInitialNode getInitialNode() {
		return initialNode;
	}
}
