/*
 * Models one transition of a state machine: an edge from a start node to a final node, carrying
 * its business configuration, button and display settings, web method call data and the workflow
 * process and task links used when it fires. Its predicates classify the edge from the runtime
 * types of its two nodes and its flags, and isTechnical decides which of the configurable steps
 * (precondition, page and validation, calculation, post function) are offered. Whether cancelling
 * asks for confirmation comes from a stored mode name, with a fallback to an application property
 * read once when the class loads. The copy methods do a field-by-field transfer that shares,
 * rather than clones, nodes, configuration and maps. readResolve fills in a missing button style
 * after deserialization.
 */
package hu.pridatra.webdp.model.statemachine;

import com.fasterxml.jackson.annotation.JsonIgnore;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;
import hu.pridatra.webdp.model.statemachine.config.WebdpButtonStyle;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.StringUtils;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class StateMachineTransition extends StateMachineElement implements BusinessConfigurationHolder<TransitionConfiguration> {
    /**
     * Read once, when the class is initialised, so a later change to the property has no effect on
     * a running class. Boolean.valueOf gives true only for "true" in any letter case. An absent
     * property uses the "false" default, and any other text also yields false.
     */
    private static final boolean SYSTEM_PROPERTY_CONFIRMATION_CANCEL_VALUE = Boolean.valueOf(ApplicationProperties.getProperty("show_confirm_dialog_before_cancel", "false"));

    /**
     * Combined with the element id in generateCacheKey, so it scopes the id to one state machine
     * entity.
     */
    private String stateMachineEntityId;
    private StateMachineNode startNode;
    private StateMachineNode finalNode;
    /**
     * Exposed through the BusinessConfigurationHolder accessors. It may be null, and the null
     * checks in isAutoWithPage, getTransitionConfigurationUniv and isPreconditionEnabled allow for
     * that.
     */
    private TransitionConfiguration configuration;
    /**
     * A wrapper, so it can hold null when the no-argument constructor is used and nothing sets it.
     */
    private Boolean multiple;
    /**
     * Values of cancelConfirmDialogMode are the name() strings of these constants, not the
     * constants themselves, and showCancelConfirmDialog matches them after upper-casing.
     */
    public enum CancelConfirmDialogMode implements UniversalLanguageHolder {
        NECESSARY("wdp/StateMachineTransition/CancelConfirmDialogMode/necessary"),
        NOT_NECESSARY("wdp/StateMachineTransition/CancelConfirmDialogMode/notNecessary"),
        SYSTEM_PROPERTY("wdp/StateMachineTransition/CancelConfirmDialogMode/systemProperty");

        private String univ;

        CancelConfirmDialogMode(String univ) {
            this.univ = univ;
        }

        @Override
        public String getUniversalLanguageId() {
            return univ;
        }
    }


    /**
     * Starts as true but is a wrapper, so setVisible or the full constructor can make it null.
     */
    private Boolean visible = true;
    private boolean auto;
    private boolean subOut;
    private boolean enableAuditLog = false;
    /**
     * PRIMARY applies only to instances built in memory. readResolve uses HIGHLIGHTED for a
     * deserialized instance whose style is null.
     */
    private WebdpButtonStyle buttonStyle = WebdpButtonStyle.PRIMARY;
    private String webMethodId;
    private Map<String, String> webMethodParameters;
    private TransitionType transitionType = TransitionType.DEFAULT;
    private Integer displayOrder;
    private String hotKey;
    private String processToStart;
    private String processId;
    private String taskId;
    private boolean closeUserTask = true;
    /**
     * Groups workflow parameters by the run type they apply to. It stays null until set, and no
     * constructor fills it.
     */
    private Map<CustomWorkflowParameter.RunType, Set<CustomWorkflowParameter>> customWorkflowParameters;

    private String processToStartAfterEventStart;
    private String processToSendMessage;
    private String processMessageIds;
    private boolean nextTaskOnMainEntity;
    private boolean nextTaskOnEvent;


    /**
     * The no-argument constructor keeps SYSTEM_PROPERTY, which defers to the static property. The
     * short constructor passes NOT_NECESSARY, so the two ways of building an instance start with
     * different cancel behaviour.
     */
    private String cancelConfirmDialogMode = CancelConfirmDialogMode.SYSTEM_PROPERTY.name();

    private boolean groupTransition = false;


    private String mobileNameUniv;

    private String iconKey;

    private boolean quickEdit = false;

    public StateMachineTransition() {
    }

    /**
     * Delegates with these defaults: no hot key, visible, not auto, not sub-out, no audit log,
     * PRIMARY style, not a group transition, no web method, display order or process and task ids,
     * closeUserTask true, NOT_NECESSARY confirmation and no quick edit.
     */
    public StateMachineTransition(String id, String stateMachineEntityId, String nameUniv, StateMachineNode startNode, StateMachineNode finalNode,
                                  TransitionConfiguration configuration, Boolean multiple) {
        this(id, stateMachineEntityId, nameUniv, startNode, finalNode, configuration, null, multiple, true, false, false, false, WebdpButtonStyle.PRIMARY, false, null, null, null, null, null, true, CancelConfirmDialogMode.NOT_NECESSARY.name(), false);
    }

    /**
     * The Boolean arguments auto, subOut and enableAuditLog are unboxed into primitive fields, so
     * passing null for any of them throws NullPointerException. Fields without a parameter here
     * keep their declared values. For example, transitionType stays DEFAULT and
     * webMethodParameters stays null.
     */
    public StateMachineTransition(String id, String stateMachineEntityId, String nameUniv, StateMachineNode startNode, StateMachineNode finalNode,
                                  TransitionConfiguration configuration, String hotKey, Boolean multiple, Boolean visible, Boolean auto,
                                  Boolean subOut, Boolean enableAuditLog, WebdpButtonStyle buttonStyle, boolean groupTransition,
                                  String webMethodId, Integer displayOrder, String processToStart, String processId, String taskId,
                                  boolean closeUserTask, String cancelConfirmDialogMode, boolean quickEdit) {
        super(id, nameUniv);

        this.stateMachineEntityId = stateMachineEntityId;
        this.startNode = startNode;
        this.finalNode = finalNode;

        this.configuration = configuration;
        this.hotKey = hotKey;
        this.multiple = multiple;
        this.visible = visible;
        this.auto = auto;
        this.subOut = subOut;
        this.enableAuditLog = enableAuditLog;

        this.buttonStyle = buttonStyle;

        this.groupTransition = groupTransition;

        this.webMethodId = webMethodId;
        this.displayOrder = displayOrder;
        this.processToStart = processToStart;
        this.processId = processId;
        this.taskId = taskId;
        this.closeUserTask = closeUserTask;

        this.cancelConfirmDialogMode = cancelConfirmDialogMode;

        this.quickEdit = quickEdit;
    }

    /**
     * Builds a name suggestion from the two node ids. For example, start "s1" and final "s2" give
     * "s1-to-s2". Both nodes must be set.
     */
    public String createReferenceNameTip() {
        return startNode.getId() + "-to-" + finalNode.getId();
    }

    public StateMachineNode getStartNode() {
        return startNode;
    }

    public StateMachineNode getFinalNode() {
        return finalNode;
    }

    @Override
    public TransitionConfiguration getConfiguration() {
        return configuration;
    }

    @JsonIgnore
    public Boolean isMultiple() {
        return multiple;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setStartNode(StateMachineNode startNode) {
        this.startNode = startNode;
    }

    public void setFinalNode(StateMachineNode finalNode) {
        this.finalNode = finalNode;
    }

    @Override
    public void setConfiguration(TransitionConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setMultiple(Boolean multiple) {
        this.multiple = multiple;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public Boolean getMultiple() {
        return multiple;
    }

    public boolean isAuto() {
        return auto;
    }

    public boolean getAuto() {
        return auto;
    }

    /**
     * All three conditions must hold: auto is set, a configuration exists, and it names either a
     * page id or a page rule id. An auto transition with no configuration yields false rather than
     * failing.
     */
    public boolean isAutoWithPage() {
        return isAuto()
                && configuration != null
                && (configuration.getPageId() != null || configuration.getPageRuleId() != null);
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }

    public boolean getSubOut() {
        return subOut;
    }

    public boolean isSubOut() {
        return subOut;
    }

    public void setSubOut(boolean subOut) {
        this.subOut = subOut;
    }

    public boolean getEnableAuditLog() {
        return enableAuditLog;
    }

    public boolean isEnableAuditLog() {
        return enableAuditLog;
    }

    public void setEnableAuditLog(boolean enableAuditLog) {
        this.enableAuditLog = enableAuditLog;
    }

    public void setButtonStyle(WebdpButtonStyle buttonStyle) {
        this.buttonStyle = buttonStyle;
    }

    public WebdpButtonStyle getButtonStyle() {
        return buttonStyle;
    }

    @Override
    public String toString() {
        // Gives for example "s1 -> s2". It dereferences both nodes, so it fails while either is
        // still null.
        return startNode.getId() + " -> " + finalNode.getId();
    }

    public String getTransitionConfigurationUniv() {
        // Returns null when no configuration is attached, instead of failing.
        return configuration != null ? configuration.getUnivId() : null;
    }

    public Boolean isUnivBased() {
        // Always returns true, whatever the state of the instance.
        return true;
    }

    /**
     * Compares node ids, not object identity, so two distinct node objects that share an id count
     * as a self-transition.
     */
    public boolean isSelfTransition() {
        return startNode.getId().equals(finalNode.getId());
    }

    public boolean isStartTransition() {
        return startNode instanceof StateMachineInitialNode;
    }

    public boolean isFromDecisionNode() {
        return startNode instanceof StateMachineDecisionNode;
    }

    public boolean isToDecisionNode() {
        return finalNode instanceof StateMachineDecisionNode;
    }

    public boolean isDeleteTransition() {
        return finalNode instanceof StateMachineTerminateNode;
    }

    /**
     * The parent-state check separates the two cases. An edge from a top-level initial node is a
     * start transition but not technical, while the same edge inside a parent state is technical.
     */
    public boolean isTechnical() {
        // sub-out transitions and transitions leaving a nested initial node are technical
        return isSubOut() || (startNode instanceof StateMachineInitialNode && startNode.getParentState() != null);
    }

    public String getWebMethodId() {
        return webMethodId;
    }

    public void setWebMethodId(String webMethodId) {
        this.webMethodId = webMethodId;
    }

    public Map<String, String> getWebMethodParameters() {
        return webMethodParameters;
    }

    public void setWebMethodParameters(Map<String, String> webMethodParameters) {
        this.webMethodParameters = webMethodParameters;
    }

    public TransitionType getTransitionType() {
        return transitionType;
    }

    public void setTransitionType(TransitionType transitionType) {
        this.transitionType = transitionType;
    }

    /**
     * Needs a configured precondition id, and even then is false for start transitions and
     * technical ones. For example, a sub-out transition with a precondition id yields false.
     */
    public boolean isPreconditionEnabled() {
        return configuration != null && configuration.getPreConditionId() != null
                && !isStartTransition() && !isTechnical();
    }

    /**
     * This and the next two predicates are the plain negation of isTechnical, so technical
     * transitions offer none of these steps.
     */
    public boolean isPageAndValidationEnabled() {
        return !isTechnical();
    }

    public boolean isCalculationEnabled() {
        return !isTechnical();
    }

    public boolean isPostFunctionEnabled() {
        return !isTechnical();
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public String getHotKey() {
        return hotKey;
    }

    public void setHotKey(String hotKey) {
        this.hotKey = hotKey;
    }

    /**
     * Sets a default button style on deserialized instances that have none.
     */
    protected Object readResolve() throws ObjectStreamException {
        if (buttonStyle == null) {
            buttonStyle = WebdpButtonStyle.HIGHLIGHTED;
        }
        return this;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public boolean isCloseUserTask() {
        return closeUserTask;
    }

    public void setCloseUserTask(boolean closeUserTask) {
        this.closeUserTask = closeUserTask;
    }

    public Map<CustomWorkflowParameter.RunType, Set<CustomWorkflowParameter>> getCustomWorkflowParameters() {
        return customWorkflowParameters;
    }

    public void setCustomWorkflowParameters(Map<CustomWorkflowParameter.RunType, Set<CustomWorkflowParameter>> customWorkflowParameters) {
        this.customWorkflowParameters = customWorkflowParameters;
    }

    public String getProcessToStart() {
        return processToStart;
    }

    public void setProcessToStart(String processToStart) {
        this.processToStart = processToStart;
    }

    public String getCancelConfirmDialogMode() {
        return cancelConfirmDialogMode;
    }

    public void setCancelConfirmDialogMode(String cancelConfirmDialogMode) {
        this.cancelConfirmDialogMode = cancelConfirmDialogMode;
    }

    public String getMobileNameUniv() {
        return mobileNameUniv;
    }

    public void setMobileNameUniv(String mobileNameUniv) {
        this.mobileNameUniv = mobileNameUniv;
    }
    public String getIconKey() {
        return iconKey;
    }

    public void setIconKey(String iconKey) {
        this.iconKey = iconKey;
    }

    public String getStateMachineEntityId() {
        return stateMachineEntityId;
    }

    public void setStateMachineEntityId(String stateMachineEntityId) {
        this.stateMachineEntityId = stateMachineEntityId;
    }

    public String getProcessToStartAfterEventStart() {
        return processToStartAfterEventStart;
    }

    public void setProcessToStartAfterEventStart(String processToStartAfterEventStart) {
        this.processToStartAfterEventStart = processToStartAfterEventStart;
    }

    public String getProcessToSendMessage() {
        return processToSendMessage;
    }

    public void setProcessToSendMessage(String processToSendMessage) {
        this.processToSendMessage = processToSendMessage;
    }

    public String getProcessMessageIds() {
        return processMessageIds;
    }

    public void setProcessMessageIds(String processMessageIds) {
        this.processMessageIds = processMessageIds;
    }

    public boolean isNextTaskOnMainEntity() {
        return nextTaskOnMainEntity;
    }

    public void setNextTaskOnMainEntity(boolean nextTaskOnMainEntity) {
        this.nextTaskOnMainEntity = nextTaskOnMainEntity;
    }

    public boolean isNextTaskOnEvent() {
        return nextTaskOnEvent;
    }

    public void setNextTaskOnEvent(boolean nextTaskOnEvent) {
        this.nextTaskOnEvent = nextTaskOnEvent;
    }

    public boolean isGroupTransition() {
        return groupTransition;
    }

    public void setGroupTransition(boolean groupTransition) {
        this.groupTransition = groupTransition;
    }

    public boolean isQuickEdit() {
        return quickEdit;
    }

    public void setQuickEdit(boolean quickEdit) {
        this.quickEdit = quickEdit;
    }

    /**
     * Joins the entity id and the element id with a slash. For example, entity "e1" and id "t1"
     * give "e1/t1", and a null entity id gives "null/t1" through string concatenation.
     */
    public String generateCacheKey() {
        return getStateMachineEntityId() + "/" + getId();
    }

    public boolean showCancelConfirmDialog() {
        // an empty mode falls back to the system property setting
        String confirmMode = StringUtils.isNotEmpty(cancelConfirmDialogMode) ? cancelConfirmDialogMode.toUpperCase() : CancelConfirmDialogMode.SYSTEM_PROPERTY.name().toUpperCase();

        // The match ignores case because the mode is upper-cased first. For example, "necessary"
        // becomes NECESSARY and gives true, while SYSTEM_PROPERTY gives the static property value.
        // NOT_NECESSARY or any unrecognised name gives false.
        return CancelConfirmDialogMode.SYSTEM_PROPERTY.name().toUpperCase().equals(confirmMode) ? SYSTEM_PROPERTY_CONFIRMATION_CANCEL_VALUE :
                CancelConfirmDialogMode.NECESSARY.name().toUpperCase().equals(confirmMode);

    }

    /**
     * Fills a fresh no-argument instance, so any field that copy(destination) does not set would
     * keep the no-argument defaults.
     */
    public StateMachineTransition copy() {
        StateMachineTransition transition = new StateMachineTransition();
        copy(transition);
        return transition;
    }

    /**
     * Transfers the values by plain assignment. The copy therefore shares the same start and final
     * node objects, configuration, web method parameter map and custom workflow parameter map, and
     * changing one of these through either instance is visible through the other. The nested
     * parameters are not copied with CustomWorkflowParameter.copy.
     */
    public void copy(StateMachineTransition destination) {
        // The destination is checked with Assert.notNull before any field is written.
        Assert.notNull(destination, "stateMachineTransition must be not null!");

        destination.setId(this.getId());
        destination.setStateMachineEntityId(this.getStateMachineEntityId());
        destination.setNameUniv(this.getNameUniv());
        destination.setStartNode(this.getStartNode());
        destination.setFinalNode(this.getFinalNode());
        destination.setConfiguration(this.getConfiguration());
        destination.setHotKey(this.getHotKey());
        destination.setMultiple(this.getMultiple());
        destination.setVisible(this.getVisible());
        destination.setAuto(this.getAuto());
        destination.setSubOut(this.getSubOut());
        destination.setEnableAuditLog(this.getEnableAuditLog());
        destination.setButtonStyle(this.getButtonStyle());
        destination.setGroupTransition(this.isGroupTransition());
        destination.setWebMethodId(this.getWebMethodId());
        destination.setWebMethodParameters(this.getWebMethodParameters());
        destination.setDisplayOrder(this.getDisplayOrder());
        destination.setProcessToStart(this.getProcessToStart());
        destination.setProcessId(this.getProcessId());
        destination.setTaskId(this.getTaskId());
        destination.setCloseUserTask(this.isCloseUserTask());
        destination.setCustomWorkflowParameters(this.getCustomWorkflowParameters());
        destination.setCancelConfirmDialogMode(this.getCancelConfirmDialogMode());
        destination.setTransitionType(this.getTransitionType());
        destination.setProcessToStartAfterEventStart(this.getProcessToStartAfterEventStart());
        destination.setProcessToSendMessage(this.getProcessToSendMessage());
        destination.setProcessMessageIds(this.getProcessMessageIds());
        destination.setNextTaskOnMainEntity(this.isNextTaskOnMainEntity());
        destination.setNextTaskOnEvent(this.isNextTaskOnEvent());
        destination.setMobileNameUniv(this.getMobileNameUniv());
        destination.setIconKey(this.getIconKey());
        destination.setQuickEdit(this.isQuickEdit());
    }


    /**
     * One named value passed to a workflow. The assignment type and value type describe how to
     * read value, which is held as a plain Object. The run type matches the key it is grouped
     * under in customWorkflowParameters.
     */
    public static class CustomWorkflowParameter implements Serializable {
        private String name;
        private Object value;

        public enum ValueAssignmentType implements UniversalLanguageHolder {
            TEXT("wdp/CustomWorkflowParameter/valueAssignmentType/TEXT"),
            FIELD("wdp/CustomWorkflowParameter/valueAssignmentType/FIELD");

            private final String univId;

            ValueAssignmentType(String univId) {
                this.univId = univId;
            }

            @Override
            public String getUniversalLanguageId() {
                return this.univId;
            }
        }

        public enum ValueType implements UniversalLanguageHolder {
            STRING("wdp/CustomWorkflowParameter/valueType/STRING"),
            LONG("wdp/CustomWorkflowParameter/valueType/LONG"),
            BOOLEAN("wdp/CustomWorkflowParameter/valueType/BOOLEAN"),
            DATE("wdp/CustomWorkflowParameter/valueType/DATE");

            private final String univId;

            ValueType(String univId) {
                this.univId = univId;
            }

            @Override
            public String getUniversalLanguageId() {
                return this.univId;
            }
        }

        /**
         * These constants key the customWorkflowParameters map of the enclosing transition.
         */
        public enum RunType implements UniversalLanguageHolder {
            START("wdp/CustomWorkflowParameter/runType/START"),
            CLOSE("wdp/CustomWorkflowParameter/runType/CLOSE"),
            SET("wdp/CustomWorkflowParameter/runType/SET"),
            SEND("wdp/CustomWorkflowParameter/runType/SEND");

            private final String univId;

            RunType(String univId) {
                this.univId = univId;
            }

            @Override
            public String getUniversalLanguageId() {
                return this.univId;
            }
        }


        /**
         * The TEXT and STRING defaults apply only to the no-argument constructor. The full
         * constructor overwrites them with whatever it is given, including null.
         */
        private ValueAssignmentType valueAssignmentType = ValueAssignmentType.TEXT;
        private ValueType valueType = ValueType.STRING;
        /**
         * Has no default, so it is null until set.
         */
        private RunType runType;

        private String processId;

        public CustomWorkflowParameter() {
        }

        public CustomWorkflowParameter(String name, Object value, ValueAssignmentType valueAssignmentType, ValueType valueType,
                                       RunType runType, String processId) {
            this.name = name;
            this.value = value;
            this.valueAssignmentType = valueAssignmentType;
            this.valueType = valueType;
            this.runType = runType;
            this.processId = processId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public ValueAssignmentType getValueAssignmentType() {
            return valueAssignmentType;
        }

        public void setValueAssignmentType(ValueAssignmentType valueAssignmentType) {
            this.valueAssignmentType = valueAssignmentType;
        }

        public ValueType getValueType() {
            return valueType;
        }

        public void setValueType(ValueType valueType) {
            this.valueType = valueType;
        }

        public RunType getRunType() {
            return runType;
        }

        public void setRunType(RunType runType) {
            this.runType = runType;
        }

        public String getProcessId() {
            return processId;
        }

        public void setProcessId(String processId) {
            this.processId = processId;
        }

        /**
         * Builds a new parameter from the no-argument constructor and overwrites every field
         * through copy(destination).
         */
        public CustomWorkflowParameter copy(){
            CustomWorkflowParameter customWorkflowParameter = new CustomWorkflowParameter();
            copy(customWorkflowParameter);
            return customWorkflowParameter;
        }

        /**
         * Copies by reference, so value is shared with the destination and not cloned. There is no
         * null check, so a null destination throws NullPointerException at the first setter.
         */
        public void copy(CustomWorkflowParameter destination) {
            destination.setName(this.getName());
            destination.setValue(this.getValue());
            destination.setValueAssignmentType(this.getValueAssignmentType());
            destination.setValueType(this.getValueType());
            destination.setRunType(this.getRunType());
            destination.setProcessId(this.getProcessId());
        }

    }

}
