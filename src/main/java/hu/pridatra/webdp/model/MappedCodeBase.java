/*
 * Audited JPA entity that ties a CodeBase to a connected system under a reference name, and owns
 * the MappedCodeElement rows that point back to it. Its id is built from the code base id and the
 * reference name, its breadcrumb parent is taken from the code base, and its state machine gets an
 * extra precondition on delete.
 */
package hu.pridatra.webdp.model;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;

import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

/**
 * Kapcsolatban álló rendszerhez rendelt kódtár
 */
@WebdpModule(value = "wdp", defaultLabel = "Kapcsolódó rendszerbeli kódtár")
@Entity
@Audited
@Table(name = "wdp_mapped_code_base")
@StaticViewConfigurations(
        list = "staticList",
        edit = "staticEdit",
        view = "staticEdit",
        selector = "staticList"
)
public class MappedCodeBase extends ModuleSpecificEntity implements BreadcrumbElement, Comparable<MappedCodeBase> {


    /**
     * Loaded eagerly and required, because generateId and getPreviousElement both read it.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "fk_code_base_id", nullable = false)
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Kódtár")
    private CodeBase codeBase;

    /**
     * Inverse side only; the element's mappedCodeBase field owns the foreign key, so changing this
     * set alone writes nothing.
     */
    @OneToMany(mappedBy = "mappedCodeBase")
    private Set<MappedCodeElement> mappedCodeElements;

    public CodeBase getCodeBase() {
        return codeBase;
    }

    public void setCodeBase(CodeBase codeBase) {
        this.codeBase = codeBase;
    }

    public Set<MappedCodeElement> getMappedCodeElements() {
        return mappedCodeElements;
    }

    public void setMappedCodeElements(Set<MappedCodeElement> mappedCodeElements) {
        this.mappedCodeElements = mappedCodeElements;
    }

    /**
     * A stored id is kept; otherwise code base id "cb1" and reference name "sys" give "cb1/sys",
     * which needs codeBase to be set.
     */
    @Override
    public String generateId() {
        if (getId() != null) return getId();
        return getCodeBase().getId() + "/" + getReferenceName();
    }

    @Override
    public AuditedEntity<?> getPreviousElement() {
        if (codeBase != null) return codeBase.getPreviousElement();
        return null;
    }

    @Override
    public String getBreadcrumbElementUniv() {
        return getDisplayNameUniv();
    }

    /**
     * Each call puts a new configuration on the "delete" transition of the superclass machine,
     * with precondition "ruleDeleteMappedCodeBase"; that machine must contain a "delete"
     * transition.
     */
    @Override
    public StateMachine getStateMachine() {
        StateMachine stateMachine = super.getStateMachine();
        TransitionConfiguration mappedCodeBaseDeleteTransitionConfiguration = new TransitionConfiguration();
        mappedCodeBaseDeleteTransitionConfiguration.setId("mappedCodeBaseDeleteTransitionConfiguration");
        mappedCodeBaseDeleteTransitionConfiguration.setPreConditionId("ruleDeleteMappedCodeBase");
        stateMachine.getTransition("delete").setConfiguration(mappedCodeBaseDeleteTransitionConfiguration);
        return stateMachine;
    }

    /**
     * Sorts by reference name only, so two bases with equal names compare as 0.
     */
    @Override
    public int compareTo(MappedCodeBase other) {
        return getReferenceName().compareTo(other.getReferenceName());
    }
}
