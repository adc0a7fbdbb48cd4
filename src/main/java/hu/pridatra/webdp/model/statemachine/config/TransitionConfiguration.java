/*
 * Business configuration for one state-machine transition: the precondition and page-chooser rule
 * names, the page, the functions run afterwards, text keys for buttons and messages, event
 * settings, and how other transitions are blocked. Getters carrying RuleReferenceMethod declare
 * which properties hold rule references and of which kind.
 */
package hu.pridatra.webdp.model.statemachine.config;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.model.annotation.RuleReferenceMethod;
import hu.pridatra.webdp.model.annotation.RuleReferenced;
import hu.pridatra.webdp.model.statemachine.TransitionBlockMethod;

import java.util.List;

@RuleReferenced
public class TransitionConfiguration extends BusinessConfiguration {

    private String preConditionId;
    private String pageId;
    private String pageRuleId;
    /**
     * Starts as an empty list, so getPostFunctions returns null only after setPostFunctions(null).
     */
    private List<Function> postFunctions = Lists.newArrayList();
    private String saveButtonNameUniv;
    private String confirmationUniv;
    private String successUniv;
    private String buttonGroupNameUniv;
    private String eventDescriptorId;
    private String eventPreconditionId;
    /**
     * Defaults to ALL_TRANSITIONS when nothing else is set.
     */
    private TransitionBlockMethod transitionBlockMethod = TransitionBlockMethod.ALL_TRANSITIONS;
    /**
     * Kept as one string rather than a list.
     */
    private String blockedTransitions;

	/**
	 * Marks the precondition as a rule referenced by name, of the transition-precondition kind.
	 */
	@RuleReferenceMethod(referenceDataType = RuleReferenceMethod.ReferenceDataType.REFERENCE_NAME, referenceType = RuleReferenceMethod.ReferenceType.TRANSITION_PRECONDITION_RULE)
    public String getPreConditionId() {
        return preConditionId;
    }

    public void setPreConditionId(String preConditionId) {
        this.preConditionId = preConditionId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

	/**
	 * Marks the page rule as a rule referenced by name, of the page-chooser kind.
	 */
	@RuleReferenceMethod(referenceDataType = RuleReferenceMethod.ReferenceDataType.REFERENCE_NAME, referenceType = RuleReferenceMethod.ReferenceType.PAGE_CHOOSER_RULE)
    public String getPageRuleId() {
        return pageRuleId;
    }

    public void setPageRuleId(String pageRuleId) {
        this.pageRuleId = pageRuleId;
    }

	/**
	 * Marks the post-function list itself as a rule reference of function-list data type; no
	 * reference type is given here.
	 */
	@RuleReferenceMethod(referenceDataType = RuleReferenceMethod.ReferenceDataType.FUNCTION_LIST)
    public List<Function> getPostFunctions() {
        return postFunctions;
    }

    public void setPostFunctions(List<Function> postFunctions) {
        this.postFunctions = postFunctions;
    }

    public String getSaveButtonNameUniv() {
        return saveButtonNameUniv;
    }

    public void setSaveButtonNameUniv(String saveButtonNameUniv) {
        this.saveButtonNameUniv = saveButtonNameUniv;
    }

    public String getButtonGroupNameUniv() {
        return buttonGroupNameUniv;
    }

    public void setButtonGroupNameUniv(String buttonGroupNameUniv) {
        this.buttonGroupNameUniv = buttonGroupNameUniv;
    }

    public String getConfirmationUniv() {
        return confirmationUniv;
    }

    public void setConfirmationUniv(String confirmationUniv) {
        this.confirmationUniv = confirmationUniv;
    }

    public String getSuccessUniv() {
        return successUniv;
    }

    public void setSuccessUniv(String successUniv) {
        this.successUniv = successUniv;
    }

    public String getEventDescriptorId() {
        return eventDescriptorId;
    }

    public void setEventDescriptorId(String eventDescriptorId) {
        this.eventDescriptorId = eventDescriptorId;
    }

    public String getEventPreconditionId() {
        return eventPreconditionId;
    }

    public void setEventPreconditionId(String eventPreconditionId) {
        this.eventPreconditionId = eventPreconditionId;
    }

    public TransitionBlockMethod getTransitionBlockMethod() {
        return transitionBlockMethod;
    }

    public void setTransitionBlockMethod(TransitionBlockMethod transitionBlockMethod) {
        this.transitionBlockMethod = transitionBlockMethod;
    }

    public String getBlockedTransitions() {
        return blockedTransitions;
    }

    public void setBlockedTransitions(String blockedTransitions) {
        this.blockedTransitions = blockedTransitions;
    }
}
