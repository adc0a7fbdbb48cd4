/*
 * Persistent, audited entity describing one configured function of a transition: its FunctionType,
 * a display-name key, a reference id, a free string parameter map, a priority and a
 * transaction-boundary flag. Every constructor first runs the no-arg one, which derives the
 * business entity descriptor id from the WebdpModule annotation. Functions order by priority
 * through compareTo, where a missing priority counts as 0. Equality and hashing rest on
 * referenceId, type and the stored priority, not on the database id.
 */
package hu.pridatra.webdp.model.statemachine.config;

import com.google.common.base.MoreObjects;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.NonVersionedBaseEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.TransitionConfigurationEntity;

import java.util.Map;
import java.util.Objects;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

@Entity
@Table(name = "WDP_FUNCTION")
@Audited
@WebdpModule(value = "wdp", defaultLabel = "Művelet")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class Function extends NonVersionedBaseEntity implements Comparable<Function> {

    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Típus")
    @Enumerated(EnumType.STRING)
    private FunctionType type;

    @EntityFieldType(fieldType = "UnivField", defaultLabel = "Megjelenítési név")
    private String displayNameUniv;

    @Column(length = 360)
    private String referenceId;

    /**
     * Lazy, so reading this association from a detached instance depends on it having been loaded
     * while the session was open.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "trans_config_id")
    private TransitionConfigurationEntity transitionConfigurationEntity;

    // Parameters of different kind of functions
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "WDP_FUNCTION_PARAMETERS")
    private Map<String, String> parameters;

    @EntityFieldType(fieldType = "IntegerNumberField", defaultLabel = "Prioritás")
    private Integer priority;

    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Tranzakció határ")
    @Column(name = "transaction_boundary")
    private Boolean transactionBoundary = false;

    /**
     * The id is the module value, a slash and the runtime simple class name, e.g. "wdp/Function";
     * it stays unset if the runtime class does not report the annotation.
     */
    public Function() {
        if (getClass().isAnnotationPresent(WebdpModule.class)) {
            setBusinessEntityDescriptorId(getClass().getAnnotation(WebdpModule.class).value() + "/" + getClass().getSimpleName());
        }
    }

    /**
     * Leaves priority, parameters and the transition configuration null; getPriority still yields
     * 0 for such an instance.
     */
    public Function(String referenceId, FunctionType type, String displayNameUniv) {
        this();
        this.referenceId = referenceId;
        this.type = type;
        this.displayNameUniv = displayNameUniv;
    }

    public Function(String referenceId, FunctionType type, String displayNameUniv, Integer priority) {
        this();
        this.referenceId = referenceId;
        this.type = type;
        this.displayNameUniv = displayNameUniv;
        this.priority = priority;
    }

    public Function(String referenceId, FunctionType type, String displayNameUniv, Integer priority, TransitionConfigurationEntity transitionConfigurationEntity, Map<String, String> parameters,
                    boolean transactionBoundary) {
        this();
        this.type = type;
        this.displayNameUniv = displayNameUniv;
        this.referenceId = referenceId;
        this.transitionConfigurationEntity = transitionConfigurationEntity;
        this.parameters = parameters;
        this.priority = priority;
        this.transactionBoundary = transactionBoundary;
    }

    public FunctionType getType() {
        return type;
    }

    public void setType(FunctionType type) {
        this.type = type;
    }

    /**
     * Returns the stored map itself, which is null when the instance was built without one and no
     * setter call followed.
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public TransitionConfigurationEntity getTransitionConfigurationEntity() {
        return transitionConfigurationEntity;
    }

    public void setTransitionConfigurationEntity(TransitionConfigurationEntity transitionConfigurationEntity) {
        this.transitionConfigurationEntity = transitionConfigurationEntity;
    }

    public Function(Integer priority) {
        this();
        this.priority = priority;
    }

    /**
     * A null priority reads as 0, so unset functions sort alongside functions with an explicit
     * priority of 0.
     */
    public Integer getPriority() {
        return priority != null ? priority : 0;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    /**
     * Compares the raw priority field, so a null priority and a priority of 0 make two functions
     * unequal even though getPriority returns 0 for both; the getClass check keeps a subclass from
     * equalling a base instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Function function = (Function) o;

        if (!Objects.equals(referenceId, function.referenceId))
            return false;

        if (type != function.type)
            return false;

        if (!Objects.equals(priority, function.priority))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Starts from the superclass hash, then folds in type, referenceId and priority with the
        // multiplier 31, each null field adding 0.
        int result = super.hashCode();
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (referenceId != null ? referenceId.hashCode() : 0);
        result = 31 * result + (priority != null ? priority.hashCode() : 0);
        return result;
    }

    public String getDisplayNameUniv() {
        return displayNameUniv;
    }

    public void setDisplayNameUniv(String displayNameUniv) {
        this.displayNameUniv = displayNameUniv;
    }

    @Override
    public int compareTo(Function o) {
        // Lower priority sorts first: priority 2 against 5 gives 2 - 5 = -3, and a null priority
        // takes part as 0.
        return getPriority() - o.getPriority();
    }

    @Override
    public String toString() {
        // Includes the inherited id next to the fields of this class; displayNameUniv and the
        // transition configuration are left out.
        return MoreObjects.toStringHelper(this).add("id", id).add("referenceId", referenceId).add("type", type).add("priority", priority).add("transactionBoundary", transactionBoundary)
                .add("parameters", parameters).toString();
    }

    public Boolean getTransactionBoundary() {
        return transactionBoundary;
    }

    public void setTransactionBoundary(Boolean transactionBoundary) {
        this.transactionBoundary = transactionBoundary;
    }
}
