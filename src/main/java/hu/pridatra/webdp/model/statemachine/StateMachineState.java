/*
 * Graph node that shows a page, chosen either directly by pageId or through a page chooser rule,
 * and carries the human tasks available in that state. A state counts as final when it has no
 * outgoing transitions. The active flag defaults to false and is reported by subclasses to the
 * editor.
 */
package hu.pridatra.webdp.model.statemachine;

import com.google.common.collect.Sets;

import hu.pridatra.webdp.model.annotation.RuleReferenceMethod;
import hu.pridatra.webdp.model.annotation.RuleReferenced;
import hu.pridatra.webdp.model.humantask.HumanTask;
import hu.pridatra.webdp.util.CollectionUtils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

@RuleReferenced
public abstract class StateMachineState extends StateMachineNode {

	private String pageId;
	private String pageRuleId;

	protected Boolean active = false;

	/**
	 * Kept in insertion order by default; the full constructor and setHumanTasks replace it with
	 * the caller's set.
	 */
	private Set<HumanTask> humanTasks = Sets.newLinkedHashSet();

	StateMachineState() {
	}

	public StateMachineState(String id, String nameUniv, List<StateMachineTransition> transitions, String pageId, String pageRuleId,
			BigDecimal posX, BigDecimal posY, Set<HumanTask> humanTasks) {
		super(id, nameUniv, transitions, posX, posY);
		this.pageId = pageId;
		this.pageRuleId = pageRuleId;
		this.humanTasks = humanTasks;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	/**
	 * @return pageChooserRule id
	 */
	@RuleReferenceMethod(referenceDataType = RuleReferenceMethod.ReferenceDataType.REFERENCE_NAME, referenceType = RuleReferenceMethod.ReferenceType.PAGE_CHOOSER_RULE)
	public String getPageRuleId() {
		return pageRuleId;
	}

	public void setPageRuleId(String pageRuleId) {
		this.pageRuleId = pageRuleId;
	}

	/**
	 * True for both a null and an empty transition list, going by the CollectionUtils.isEmpty
	 * name.
	 */
	public boolean isFinal() {
		return CollectionUtils.isEmpty(getTransitions());
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Set<HumanTask> getHumanTasks() {
		return humanTasks;
	}

	/**
	 * Linear search by task key; returns null when nothing matches, and a task with a null key
	 * throws.
	 */
	public HumanTask getHumanTask(String humanTaskId) {
		for (HumanTask ht : getHumanTasks()) {
			if (ht.getKey().equals(humanTaskId)) {
				return ht;
			}
		}
		return null;
	}

	/**
	 * When no task matches, null is passed to remove.
	 */
	public void removeHumanTask(String humanTaskId) {
		humanTasks.remove(getHumanTask(humanTaskId));
	}

	public void setHumanTasks(Set<HumanTask> humanTasks) {
		this.humanTasks = humanTasks;
	}
}
