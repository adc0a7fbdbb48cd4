/*
 * Base of the audited entities. It holds the workflow state, the last transition, a soft-delete
 * flag, creation and last-modifier data, and a transient temporary id. The subclasses supply the
 * id and the last modification time. The state machine is built from the class's WebdpModule
 * annotation. The temporary id rules here work together with setId in AbstractBaseEntity: a
 * temporary id can only exist while the id is null.
 */
package hu.pridatra.webdp.model.common;

import com.fasterxml.jackson.annotation.JsonIgnore;

import hu.pridatra.webdp.model.AuditedEntityListener;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder;
import hu.pridatra.webdp.util.Assert;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EntityListeners;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.envers.Audited;

@MappedSuperclass
@Audited
@WebdpModule(defaultLabel = "Auditált entitás", value = "wdp")
@EntityListeners(AuditedEntityListener.class)
public abstract class AuditedEntity<ID extends Serializable> implements AuditedEntityIntf<ID> {

    /**
     * Set only through code such as state transitions, because the field metadata marks it as not
     * editable.
     */
    @Column(name = "state")
    @EntityFieldType(defaultLabel = "Állapot", fieldType = "StateField", editable = false)
    protected String state;

    @Column(name = "last_transition")
    @EntityFieldType(defaultLabel = "Utolsó Átmenet", fieldType = "TransitionField", editable = false)
    private String lastTransition;

    /**
     * Soft-delete marker. It is a Boolean with no default, so it is null until set; callers must
     * treat null separately from false.
     */
    @NotEntityItem
    @EntityFieldType(defaultLabel = "Törölt?", fieldType = "BooleanField")
    @Column(name = "is_deleted")
    protected Boolean deleted;

    @EntityFieldType(defaultLabel = "Utolsó módosító", fieldType = "UsernameField", editable = false)
    @Column(name = "last_user")
    protected String lastUser;

    @EntityFieldType(defaultLabel = "Létrehozás időpontja", fieldType = "DateField", editable = false)
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "create_time")
    protected Date createTime;

    @EntityFieldType(defaultLabel = "Létrehozta", fieldType = "UsernameField", editable = false)
    @Column(name = "create_user")
    protected String createUser;

    /**
     * Transient, so it is never stored and is lost when the entity is reloaded.
     */
    @Transient
    private Object temporaryId;

    @Override
    public abstract Date getLastTime();

    @Override
    public abstract void setLastTime(Date lastTime);

    public String getLastUser() {
        return lastUser;
    }

    public void setLastUser(String lastUser) {
        this.lastUser = lastUser;
    }

    @Override
    public Date getCreateTime() {
        return createTime;
    }

    @Override
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    @Override
    public String getCreateUser() {
        return createUser;
    }

    @Override
    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    /**
     * Returns the same value as getDeleted. It is hidden from JSON so the flag is not serialized
     * twice.
     */
    @JsonIgnore
    public Boolean isDeleted() {
        return deleted;
    }

    @Override
    public Boolean getDeleted() {
        return deleted;
    }

    @Override
    public void setDeleted(Boolean isDeleted) {
        this.deleted = isDeleted;
    }

    @Override
    public abstract ID getId();

    protected void beforeSetId(ID id) {
        /*
         * a setId-nek akkor nem szabad temporaryId-nek lennie, ha az id értéke
         * nem null
         */
        if (id != null) {
            // Runs before the id is written. This keeps the invariant that an entity never has
            // both a real id and a temporary id.
            this.setTemporaryId(null);
        }
    }

    /**
     * @return Generál egy új id értéket a megfelelő id típusra
     */
    public abstract ID generateId();

    @Override
    @JsonIgnore
    public StateMachine getStateMachine() {
        // Builds a fresh state machine on every call. Nothing is cached.
        return getStateMachineBuilder().build();
    }

    @JsonIgnore
    public StateMachineBuilder getStateMachineBuilder() {
        WebdpModule module = this.getClass().getAnnotation(WebdpModule.class);
        // Fails if the concrete class has no WebdpModule annotation, so every subclass that uses a
        // state machine needs one.
        Assert.notNull(module,
                "Entity " + this.getClass().getName()
                        + " must have WebdpModule annotation");

        // The key is the module value, a slash, and the simple class name. Example: CommentEntity
        // with module "wdp" gives "wdp/CommentEntity".
        return DefaultStateMachine.create(getClass(), module.value() + "/"
                + this.getClass().getSimpleName());
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String getLastTransition() {
        return lastTransition;
    }

    @Override
    public void setLastTransition(String lastTransition) {
        this.lastTransition = lastTransition;
    }

    @Override
    public Object getTemporaryId() {
        return temporaryId;
    }

    @Override
    public void setTemporaryId(Object temporaryId) {
        // Once an id exists, a non-null temporary id is silently ignored. Setting null is always
        // accepted.
        if (this.getId() == null || temporaryId == null) {
            this.temporaryId = temporaryId;
        }
    }

    @Override
    public Class<? extends BusinessEntityParameter> getParameterClass() {
        // Null means there is no parameter class by default. Subclasses may override this.
        return null;
    }

}
