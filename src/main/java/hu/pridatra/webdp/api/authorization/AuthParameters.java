package hu.pridatra.webdp.api.authorization;

import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * One question of a batch right check: access to an entity type, optionally to one entity of it,
 * and optionally to a transition on that entity (or, without an entity, the initial transition).
 * Used as a map key, so equality covers all three parts.
 */
public class AuthParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityDescriptorId;
    private final Serializable entityId;
    private final String transitionId;

    public AuthParameters(String entityDescriptorId, Serializable entityId, String transitionId) {
        this.entityDescriptorId = entityDescriptorId;
        this.entityId = entityId;
        this.transitionId = transitionId;
    }

    public String getEntityDescriptorId() {
        return entityDescriptorId;
    }

    public Serializable getEntityId() {
        return entityId;
    }

    public String getTransitionId() {
        return transitionId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AuthParameters that = (AuthParameters) o;
        return Objects.equal(entityDescriptorId, that.entityDescriptorId) && Objects.equal(entityId, that.entityId)
                && Objects.equal(transitionId, that.transitionId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(entityDescriptorId, entityId, transitionId);
    }
}
