/*
 * Holds the extra data that checking and executing one state machine transition needs: audit log
 * identity fields, association and wizard entity info, accepted warnings, global parameters and
 * execution flags. Audit fields are not stored here directly; their getters and setters delegate
 * to an inner AuditLogParametersImpl built in the constructor. Warning acceptance is checked first
 * in a local nested map and then in an optional fallback AcceptedWarningsInfo, and fallback hits
 * are recorded in the local map. copy derives a context for another entity or transition, passing
 * on the same list and map references rather than new ones.
 */
package hu.pridatra.webdp.api.statemachine;

import hu.pridatra.webdp.api.auditlog.AuditLogParametersImpl;
import hu.pridatra.webdp.api.auditlog.EntityRelatedAuditLogParameters;
import hu.pridatra.webdp.model.association.AssociationModificationInfo;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityHolderReference;
import hu.pridatra.webdp.model.event.IndirectEventInfo;
import hu.pridatra.webdp.model.page.DeviceType;
import hu.pridatra.webdp.model.statemachine.WizardEntityInfo;
import hu.pridatra.webdp.model.workflow.WorkflowServerState;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A tranzíció ellenőrzéséhez és végrehajtásához szükséges kiegészítő paraméterek csoportosított tárháza.
 */
public class TransitionExecutionContext
    implements EntityRelatedAuditLogParameters, AcceptedWarningsInfo, Serializable
{
    /**
     * Created once in the constructor and never reassigned, so the delegating getters and setters
     * can use it without a null check.
     */
    private final AuditLogParametersImpl auditLogParameters;
    /** Módosított asszociációs példányokról gyűjtött adatok listája. */
    private List<AssociationModificationInfo> associationModificationInfo;
    /**
     * Kept in step with the list above: copy passes both on, or neither, depending on its
     * copyAssociationModificationInfo argument.
     */
    private AssociationModificationInfo associationModificationInfoOfParent;
    /** Dinamikus dependenciák közé tartozó entitásokról gyűjtött adatok listája. */
    private List<WizardEntityInfo> wizardEntityInfo;
    /** Accepted warnings keyed by transitionId, then by functionId, holding the accepted warningIds. */
    private Map<String, Map<Long, Set<String>>> acceptedWarnings;
    /**
     * Fallback consulted by isWarningAccepted only when acceptedWarnings has no match; each
     * positive answer from it is written into acceptedWarnings.
     */
    private AcceptedWarningsInfo acceptedWarningsInfo;
    /**
     * copy hands the same map object to the new context, so changes made through either context
     * are visible in both.
     */
    private Map<String, Object> globalParameters;
    private String applicationUrl;
    private BusinessEntityHolder entityBeforeSave;
    /**
     * Starts as true and is carried over by copy; it is set independently of deviceType, so the
     * two can disagree.
     */
    private boolean desktopView = true;
    private boolean newTransactionEnabled = true; // shall transition start new transaction
    /**
     * getEventId reads the id through this reference and returns null while it is unset.
     */
    private BusinessEntityHolderReference<Long> eventRef;
    private String stateMachineId;

    // Bekapcsolása esetén csak a post funkciók kerülnek végrehajtásra.
    private boolean executeOnlyPostFunctions = false;

    /**
     * Not passed on by copy, so a derived context starts with null here.
     */
    private IndirectEventInfo indirectEventInfo;
    /**
     * Passed on by copy as the same object.
     */
    private WorkflowServerState workflowServerState;

    /**
     * Defaults to false and is not passed on by copy.
     */
    private boolean composite;
    /** Ha true, a tranzíció job-ból lett indítva. */
    private boolean executedFromJob = false;

    /**
     * Defaults to DESKTOP and is passed on by copy, independently of desktopView.
     */
    private DeviceType deviceType = DeviceType.DESKTOP;

    /**
     * The user id is the only value set at construction; every other field keeps its declared
     * default or null until a setter runs.
     */
    public TransitionExecutionContext(Long userId) {
        this.auditLogParameters = new AuditLogParametersImpl(userId);
    }
    
    @Override
    public String getEntityId() {
        return auditLogParameters.getEntityId();
    }

    @Override
    public void setEntityId(String entityId) {
        auditLogParameters.setEntityId(entityId);
    }

    @Override
    public String getBusinessEntityDescriptorId() {
        return auditLogParameters.getBusinessEntityDescriptorId();
    }

    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
        auditLogParameters.setBusinessEntityDescriptorId(businessEntityDescriptorId);
    }

    @Override
    public String getTransitionId() {
        return auditLogParameters.getTransitionId();
    }

    public void setTransitionId(String transitionId) {
        auditLogParameters.setTransitionId(transitionId);
    }

    @Override
    public String getWorkstationIpAddress() {
        return auditLogParameters.getWorkstationIpAddress();
    }

    public void setWorkstationIpAddress(String workstationIpAddress) {
        auditLogParameters.setWorkstationIpAddress(workstationIpAddress);
    }

    @Override
    public String getServerIpAddress() {
        return auditLogParameters.getServerIpAddress();
    }

    public void setServerIpAddress(String serverIpAddress) {
        auditLogParameters.setServerIpAddress(serverIpAddress);
    }

    @Override
    public Long getUserId() {
        return auditLogParameters.getUserId();
    }

    /**
     * Writes the same value that getUserId reads back through the audit log parameters.
     */
    public void setUser(Long userId) {
        auditLogParameters.setUserId(userId);
    }

    public void setAssociationModificationInfo(List<AssociationModificationInfo> associationModificationInfo) {
        this.associationModificationInfo = associationModificationInfo;
    }

    /**
     * Builds a new context for a follow-up transition. The entity, descriptor, transition, event
     * reference, state machine id, transaction flag and job flag come from the arguments, and the
     * rest is taken from this context. For example, copy("D", "7", "t2", ref, "sm", false, true,
     * false, true) gives a context for entity 7 of D with the same user, addresses and accepted
     * warnings, no association info, no new transaction and executedFromJob true.
     */
    public TransitionExecutionContext copy(String newBusinessEntityDescriptorId, String newEntityId, String newTransitionId, BusinessEntityHolderReference<Long> eventRef, String stateMachineId, boolean copyAssociationModificationInfo, boolean copyAcceptedWarningsInfo, boolean newTransactionEnabled, boolean executedFromJob) {
        // The user is always inherited; the constructor is the only place it is set here.
        TransitionExecutionContext newContext = new TransitionExecutionContext(getUserId());
        newContext.setEntityId(newEntityId);
        newContext.setBusinessEntityDescriptorId(newBusinessEntityDescriptorId);
        newContext.setTransitionId(newTransitionId);
        newContext.setWorkstationIpAddress(getWorkstationIpAddress());
        newContext.setServerIpAddress(getServerIpAddress());
        // When false, both the association list and the parent's info stay null in the new
        // context.
        if (copyAssociationModificationInfo) {
            newContext.setAssociationModificationInfo(getAssociationModificationInfo());
            newContext.setAssociationModificationInfoOfParent(getAssociationModificationInfoOfParent());
        }
        // The same warnings map is shared, so warnings added or removed through the copy also
        // change this context.
        if (copyAcceptedWarningsInfo) {
            newContext.setAcceptedWarningsInfo(acceptedWarningsInfo);
            newContext.setAcceptedWarnings(acceptedWarnings);
        }
        newContext.setGlobalParameters(getGlobalParameters());
        newContext.setApplicationUrl(getApplicationUrl());
        newContext.setDesktopView(isDesktopView());
        newContext.setEventRef(eventRef);
        newContext.setStateMachineId(stateMachineId);
        newContext.setWorkflowServerState(getWorkflowServerState());
        // Taken from the argument, not from this context's own flag.
        newContext.setNewTransactionEnabled(newTransactionEnabled);
        newContext.setExecutedFromJob(executedFromJob);
        newContext.setDeviceType(getDeviceType());

        // entityBeforeSave, wizardEntityInfo, executeOnlyPostFunctions, indirectEventInfo,
        // composite and systemId are not transferred and keep their defaults.
        return newContext;
    }

    public List<AssociationModificationInfo> getAssociationModificationInfo() {
        return associationModificationInfo;
    }

    public AssociationModificationInfo getAssociationModificationInfoOfParent() {
        return associationModificationInfoOfParent;
    }

    public void setAssociationModificationInfoOfParent(AssociationModificationInfo associationModificationInfoOfParent) {
        this.associationModificationInfoOfParent = associationModificationInfoOfParent;
    }

    public List<WizardEntityInfo> getWizardEntityInfo() {
        return wizardEntityInfo;
    }

    public void setWizardEntityInfo(List<WizardEntityInfo> wizardEntityInfo) {
        this.wizardEntityInfo = wizardEntityInfo;
    }
    
    public void setAcceptedWarningsInfo(AcceptedWarningsInfo acceptedWarningsInfo) {
        this.acceptedWarningsInfo = acceptedWarningsInfo;
    }
    
    public void setAcceptedWarnings(Map<String, Map<Long, Set<String>>> acceptedWarnings) {
        this.acceptedWarnings = acceptedWarnings;
    }

    /**
     * Looks up transitionId, then functionId, then warningId in the local map. If that fails, it
     * asks the fallback and caches a positive answer. For example, with local {"t1": {5: {"w1"}}},
     * a call for ("t1", 5, "w2") misses locally; if the fallback accepts it, "w2" is added under
     * t1/5 and true is returned.
     */
    @Override
    public boolean isWarningAccepted(String transitionId, Long functionId, String warningId) {
        boolean accepted = false;
        // A null map, an empty or null id, or a null functionId skips only the local lookup; the
        // fallback is still asked with the same arguments.
        if (acceptedWarnings != null && StringUtils.isNotEmpty(transitionId) && functionId != null && StringUtils.isNotEmpty(warningId)) {
            Map<Long, Set<String>> warningsOfTransition = acceptedWarnings.get(transitionId);
            if (warningsOfTransition != null) {
                Set<String> warningIds = warningsOfTransition.get(functionId);
                accepted = warningIds != null && warningIds.contains(warningId);
            }
        }
        // Caching a fallback hit makes later lookups for the same triple succeed locally. With an
        // empty id, addAcceptedWarning stores nothing, but true is still returned.
        if (!accepted && acceptedWarningsInfo != null && acceptedWarningsInfo.isWarningAccepted(transitionId, functionId, warningId)) {
            accepted =  true;
            addAcceptedWarning(transitionId, functionId, warningId);
        }
        return accepted;
    }

    /**
     * Ignores the call when any id is null or empty. Otherwise it creates the outer map and the
     * nested map and set on demand. A duplicate warningId leaves the set unchanged.
     */
    public void addAcceptedWarning(String transitionId, Long functionId, String warningId) {
        if (StringUtils.isNotEmpty(transitionId) && functionId != null && StringUtils.isNotEmpty(warningId)) {
            if (acceptedWarnings == null) {
                acceptedWarnings = new HashMap<>();
            }
            Map<Long, Set<String>> warningsOfTransition = acceptedWarnings.get(transitionId);
            if (warningsOfTransition == null) {
                // The assignment inside put keeps the local variable pointing at the newly stored
                // map, so the next steps fill the map that is now in acceptedWarnings.
                acceptedWarnings.put(transitionId, warningsOfTransition = new HashMap<>());
            }
            Set<String> warningIds = warningsOfTransition.get(functionId);
            if (warningIds == null) {
                warningsOfTransition.put(functionId, warningIds = new HashSet<>());
            }
            warningIds.add(warningId);
        }
    }

    public Map<String, Object> getGlobalParameters() {
        return globalParameters;
    }
    
    public void setGlobalParameters(Map<String, Object> globalParameters) {
        this.globalParameters = globalParameters;
    }

    public String getApplicationUrl() {
        return applicationUrl;
    }

    public void setApplicationUrl(String applicationUrl) {
        this.applicationUrl = applicationUrl;
    }

    public BusinessEntityHolder getEntityBeforeSave() {
        return entityBeforeSave;
    }

    public void setEntityBeforeSave(BusinessEntityHolder entityBeforeSave) {
        this.entityBeforeSave = entityBeforeSave;
    }

    /**
     * Removes one warning and prunes levels that become empty, so no empty set or empty map is
     * left behind. For example, removing "w1" from {"t1": {5: {"w1"}}} leaves an empty outer map.
     */
    public void removeAcceptedWarning(String transitionId, Long functionId, String warningId) {
        if (acceptedWarnings != null  && StringUtils.isNotEmpty(transitionId) && functionId != null && StringUtils.isNotEmpty(warningId)) {
            Map<Long, Set<String>> warningsOfTransition = acceptedWarnings.get(transitionId);
            if (warningsOfTransition != null) {
                Set<String> warningIds = warningsOfTransition.get(functionId);
                if (warningIds != null) {
                    warningIds.remove(warningId);
                    if (warningIds.isEmpty()) {
                        warningsOfTransition.remove(functionId);
                    }
                }
                // Checked even when functionId had no entry, so an empty entry for the transition
                // is also dropped.
                if (warningsOfTransition.isEmpty()) {
                    acceptedWarnings.remove(transitionId);
                }
            }
        }
    }

    @Override
    public String getSystemId() {
        return auditLogParameters.getSystemId();
    }

    @Override
    public String getStateMachineId() {
        return stateMachineId;
    }

    public void setStateMachineId(String stateMachineId) {
        this.stateMachineId = stateMachineId;
    }

    public void setSystemId(String systemId) {
        auditLogParameters.setSystemId(systemId);
    }

    public boolean isDesktopView() {
        return desktopView;
    }
    
    public void setDesktopView(boolean desktopView) {
        this.desktopView = desktopView;
    }

    
    public BusinessEntityHolderReference<Long> getEventRef() {
        return eventRef;
    }

    public void setEventRef(BusinessEntityHolderReference<Long> eventRef) {
        this.eventRef = eventRef;
    }

    public Long getEventId() {
        return eventRef == null ? null : eventRef.getId();
    }

    public boolean isExecuteOnlyPostFunctions() {
        return executeOnlyPostFunctions;
    }

    public void setExecuteOnlyPostFunctions(boolean executeOnlyPostFunctions) {
        this.executeOnlyPostFunctions = executeOnlyPostFunctions;
    }

    public IndirectEventInfo getIndirectEventInfo() {
        return indirectEventInfo;
    }

    public boolean isComposite() {
        return composite;
    }

    /**
     * Returns the value just stored, so a caller can set and test the flag in one expression.
     */
    public boolean setComposite(boolean composite) {
        this.composite = composite;
        return composite;
    }

    public boolean isExecutedFromJob() {
        return executedFromJob;
    }

    public void setExecutedFromJob(boolean executedFromJob) {
        this.executedFromJob = executedFromJob;
    }

    public void setIndirectEventInfo(IndirectEventInfo indirectEventInfo) {
        this.indirectEventInfo = indirectEventInfo;
    }

    public void setNewTransactionEnabled(boolean newTransactionEnabled) {
        this.newTransactionEnabled = newTransactionEnabled;
    }

    public boolean isNewTransactionEnabled() {
        return newTransactionEnabled;
    }

    public WorkflowServerState getWorkflowServerState() {
        return workflowServerState;
    }

    public void setWorkflowServerState(WorkflowServerState workflowServerState) {
        this.workflowServerState = workflowServerState;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }
}
