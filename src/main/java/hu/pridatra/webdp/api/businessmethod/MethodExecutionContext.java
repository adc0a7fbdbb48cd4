package hu.pridatra.webdp.api.businessmethod;

import com.google.common.base.Objects;

import hu.pridatra.webdp.api.authorization.AuthorizationData;
import hu.pridatra.webdp.api.statemachine.AcceptedWarningsInfo;
import hu.pridatra.webdp.api.statemachine.TransitionExecutionContext;
import hu.pridatra.webdp.model.document.DocumentListHolder;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.message.InformationMessage;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.statemachine.transexecution.NavigationRequest;
import hu.pridatra.webdp.model.workflow.WorkflowServerState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The context of method execution.
 *
 */
public class MethodExecutionContext implements Serializable, AcceptedWarningsInfo {
	/**If user is not set, the modifier user will be used. */
	private boolean useModifierUserAsCreatorIfNull = false;
    /**
     * The user id
     */
    private Long userId;
    /**
     * The selected user configuration id
     */
    private String userConfigurationId;
    /**
     * The authorization data
     */
    private AuthorizationData authorizationData;
    /**
     * The session log id. Default value: system.
     */
    private String sessionLogID = "system";
    /**
     * The transition execution context. Contains the method parameters
     */
    private TransitionExecutionContext transitionExecutionContext;
    /**
     * The entity info. Contains the entity descriptor id, and it's entity id
     */
    private EntityInfo entityInfo;
    /**
     * The function id for easy access, without hibernate context
     */
    private Long functionId;
    /**
     * The business method execution parameters map.
     */
    private Map<String, String> methodExecutionParameters;
    /**
     * The information messages
     */
    private final List<InformationMessage> informationMessages = new ArrayList<>();
    /**
     * The navigation request after executing the method.
     */
    private NavigationRequest navigationRequest;
    /**
     * The current workflow server state for easy access, without hibernate context.
     */
    private WorkflowServerState workflowServerState;
    /**
     * The "old" notification event, for easy access for methods needs to get it from DB
     */
    private EventEntity eventEntity;

    /**
     * The additional report parameters.
     * This map is filled when front-end methods are executed in order to provide the report method some
     * front params like the selected mail template, sendCopyToMyself, notation and etc.
     */
    private final Map<String, Object> additionalReportParameters = new HashMap<>();

    /**
     * A DocumentListHolder példány. Háttér logika számára elérhető.
     */
    private DocumentListHolder documentListHolder;

    /**
     * Instántiates a new Method execution context with the given user id.
     *
     * @param userId                  the user id
     */
    public MethodExecutionContext(Long userId) {
        // The cast is required. Two constructors take (Long, WorkflowServerState) and (Long,
        // TransitionExecutionContext), so a bare null would be ambiguous.
        this(userId, (TransitionExecutionContext) null);
    }

    /**
     * Instantiates a new Method execution context with the workflow state parameter for create process.
     *
     * @param userId  the user id
     * @param workflowServerState the workflow server state
     */
    public MethodExecutionContext(Long userId, WorkflowServerState workflowServerState) {
        // Passes the default "system" sessionLogID, because the four-argument constructor overwrites
        // the field's initializer.
        this(userId, "system", workflowServerState, null);
    }

    /**
     * Instantiates a new Method execution context with the given transition execution context and user id.
     *
     * @param userId                  the user id
     * @param transitionExecutionContext the transition execution context
     */
    public MethodExecutionContext(Long userId, TransitionExecutionContext transitionExecutionContext) {
        // The session log id is the default "system" value here too. Callers may pass one
        // explicitly through the longer constructors.
        this(userId, "system", transitionExecutionContext);
    }

    /**
     * Instantiates a new Method execution context with the given transition execution context.
     *
     * @param userId                  the user id
     * @param transitionExecutionContext the transition execution context
     * @param sessionLogID the session log id
     */
    public MethodExecutionContext(Long userId, String sessionLogID, TransitionExecutionContext transitionExecutionContext) {
        this(userId, sessionLogID, null, transitionExecutionContext);
    }

    /**
     * Instantiates a new Method execution context, using the given workflow state and the given transition execution context for
     * initializing the context fields
     *
     * @param userId                  the user id
     * @param sessionLogID the session log id
     * @param workflowServerState the workflow server state
     * @param transitionExecutionContext the transition execution context
     */
    public MethodExecutionContext(Long userId, String sessionLogID, WorkflowServerState workflowServerState, TransitionExecutionContext transitionExecutionContext) {
        // Every constructor ends here. Field initializers have already run, so sessionLogID takes
        // whatever is passed, including null.
        this.userId = userId;
        this.sessionLogID = sessionLogID;
        this.workflowServerState = workflowServerState;
        this.transitionExecutionContext = transitionExecutionContext;
        // An explicit workflow server state wins. The transition context's state is used only when
        // none is given. If both are null, the field stays null.
        if (transitionExecutionContext != null && workflowServerState == null) {

            this.workflowServerState = transitionExecutionContext.getWorkflowServerState();
        }
    }

    /**
     * Get the user id
     *
     * @return the user id
     */
    public Long getUserId() {
        return userId;
    }

    /**
     * Sets the user id
     *
     * @param userId the user id
     */
    public void setUser(Long userId) {
        // Stores only the id. It is the setter paired with getUserId despite its name.
        this.userId = userId;
    }

    /**
     * Get user configuration id
     *
     * @return the user configuration id
     */
    public String getUserConfigurationId() {
        return userConfigurationId;
    }

    /**
     * Sets the user configuration id
     *
     * @param userConfigurationId the user configuration id
     */
    public void setUserConfigurationId(String userConfigurationId) {
        this.userConfigurationId = userConfigurationId;
    }

    /**
     * Gets authorization data
     *
     * @return the authorization data
     */
    public AuthorizationData getAuthorizationData() {
        return authorizationData;
    }

    /**
     * Sets the authorization data
     *
     * @param authorizationData the authorization data
     */
    public void setAuthorizationData(AuthorizationData authorizationData) {
        this.authorizationData = authorizationData;
    }

    /**
     * Gets the session log id
     *
     * @return the session log id
     */
    public String getSessionLogID() {
        return sessionLogID;
    }

    /**
     * Sets the session log id
     *
     * @param sessionLogID the session log id
     */
    public void setSessionLogID(String sessionLogID) {
        // Replaces the default "system" session log id of a context built through the shorter
        // constructors.
        this.sessionLogID = sessionLogID;
    }

    /**
     * Gets transition execution context
     *
     * @return the transition execution context
     */
    public TransitionExecutionContext getTransitionExecutionContext() {
        return transitionExecutionContext;
    }

    /**
     * Sets the transition execution context
     *
     * @param transitionExecutionContext the transition execution context
     */
    public void setTransitionExecutionContext(TransitionExecutionContext transitionExecutionContext) {
        // Does not refresh workflowServerState. The transition context supplies that value only
        // inside the constructor.
        this.transitionExecutionContext = transitionExecutionContext;
    }

    public EntityInfo getEntityInfo() {
        return entityInfo;
    }

    public void setEntityInfo(EntityInfo entityInfo) {
        this.entityInfo = entityInfo;
    }

    /**
     * Gets the method execution parameters
     *
     * @return the method execution parameters
     */
    public Map<String, String> getMethodExecutionParameters() {
        // Null until set. No default map is created.
        return methodExecutionParameters;
    }

    /**
     * Sets the method execution parameters map
     *
     * @param methodExecutionParameters the method execution parameters map
     */
    public void setMethodExecutionParameters(Map<String, String> methodExecutionParameters) {
        this.methodExecutionParameters = methodExecutionParameters;
    }

    /**
     * Gets the function id
     *
     * @return the function id
     */
    public Long getFunctionId() {
        return functionId;
    }

    /**
     * Sets the function id
     *
     * @param functionId the function id
     */
    public void setFunctionId(Long functionId) {
        this.functionId = functionId;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals. Entity info, function id, parameters, messages,
        // navigation, workflow state, event, report parameters, document holder and the flag never
        // affect equality or hashing. Keep both methods in step.
        return Objects.hashCode(userId, userConfigurationId, authorizationData, sessionLogID, transitionExecutionContext);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Comparing getClass() means a subclass instance never equals a base instance, which keeps
        // equals symmetric.
        if (obj == null || getClass() != obj.getClass())
            return false;
        MethodExecutionContext other = (MethodExecutionContext) obj;
        return Objects.equal(userId, other.userId)
                && Objects.equal(userConfigurationId, other.userConfigurationId)
                && Objects.equal(authorizationData, other.authorizationData)
                && Objects.equal(sessionLogID, other.sessionLogID)
                && Objects.equal(transitionExecutionContext, other.transitionExecutionContext);
    }

    @Override
	public boolean isWarningAccepted(String transitionId, Long functionId, String warningId) {
        // With no transition context, no warning counts as accepted. Returns false rather than
        // dereferencing null.
        if (getTransitionExecutionContext() == null) {
            return false;
        }
		return getTransitionExecutionContext().isWarningAccepted(transitionId, functionId, warningId);
	}

    /**
     * Check if the given warning id is accepted for the current function.
     * @param warningId the warning id to check
     * @return the flag informing about warning accepted
     */
    public boolean isWarningAccepted(String warningId) {
        if (getTransitionExecutionContext() == null) {
            return false;
        }
        // Combines the current transition id with this context's function id. The function id is
        // null unless setFunctionId was called.
        return isWarningAccepted(getTransitionExecutionContext().getTransitionId(), getFunctionId(), warningId);
    }

    /**
     * Gets information messages
     *
     * @return the information messages
     */
    public List<InformationMessage> getInformationMessages() {
        // Returns the live final list, never null. Callers add messages to it directly.
        return informationMessages;
    }

    /**
     * Gets navigation request
     *
     * @return the navigation request
     */
    public NavigationRequest getNavigationRequest() {
        return navigationRequest;
    }

    /**
     * Sets navigation request
     *
     * @param navigationRequest the navigation request
     */
    public void setNavigationRequest(NavigationRequest navigationRequest) {
        this.navigationRequest = navigationRequest;
    }

    /**
     * False unless set explicitly.
     */
    public boolean isUseModifierUserAsCreatorIfNull() {
        return useModifierUserAsCreatorIfNull;
    }

    public void setUseModifierUserAsCreatorIfNull(boolean useModifierUserAsCreatorIfNull) {
        this.useModifierUserAsCreatorIfNull = useModifierUserAsCreatorIfNull;
    }

    public WorkflowServerState getWorkflowServerState() {
        return workflowServerState;
    }

    /**
     * Replaces any state taken from the transition context at construction.
     */
    public void setWorkflowServerState(WorkflowServerState workflowServerState) {
        this.workflowServerState = workflowServerState;
    }

    public EventEntity getEventEntity() {
        return eventEntity;
    }

    public void setEventEntity(EventEntity eventEntity) {
        this.eventEntity = eventEntity;
    }

    /**
     * Returns the live final map, never null. Callers fill it in place.
     */
    public Map<String, Object> getAdditionalReportParameters() {
		return additionalReportParameters;
	}

    /**
     * Gets the document list holder.
     *
     * @return the document list holder
     */
    public DocumentListHolder getDocumentListHolder() {
        // Null until set.
        return documentListHolder;
    }

    /**
     * Sets the document list holder.
     *
     * @param documentListHolder the document list holder
     */
    public void setDocumentListHolder(DocumentListHolder documentListHolder) {
        this.documentListHolder = documentListHolder;
    }
}
