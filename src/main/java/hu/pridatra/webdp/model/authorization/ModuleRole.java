/*
 * Audited JPA entity for a role inside one business module, stored in WDP_modulerole and owning
 * the rights and role assignments mapped back to it. Its id joins the module's id with its
 * reference name, and the module is also returned as the element before it. It takes the inherited
 * state machine and adds a copy transition that loops on CREATED and saves through a post
 * function.
 */
package hu.pridatra.webdp.model.authorization;

import com.google.common.collect.Sets;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

@Entity
@Audited
@WebdpModule(value = "wdp", defaultLabel = "Modul szerepkör")
@Table(name = "WDP_modulerole")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class ModuleRole extends ModuleSpecificEntity implements Serializable, BreadcrumbElement {

    /**
     * Key of the copy transition added in getStateMachineBuilder.
     */
    public static final String COPY_TRANSITION = "copyComponent";

    /**
     * Excluded from XStream serialization; save, delete and other operations cascade to the
     * rights.
     */
    @XStreamOmitField
    @OneToMany(mappedBy = "moduleRole", cascade = CascadeType.ALL)
    private Set<Right> rights = Sets.newHashSet();

    /**
     * Loaded with the role and excluded from XStream; no cascade, so assignments are persisted on
     * their own.
     */
    @XStreamOmitField
    @OneToMany(mappedBy = "moduleRole", fetch = FetchType.EAGER)
    private Set<RoleAssignment> roleAssignments = Sets.newHashSet();

    @ManyToOne
    private BusinessModuleEntity module;

    public Set<Right> getRights() {
        return rights;
    }

    public void setRights(Set<Right> rights) {
        this.rights = rights;
    }

    public Set<RoleAssignment> getRoleAssignments() {
        return roleAssignments;
    }

    public void setRoleAssignments(Set<RoleAssignment> roleAssignments) {
        this.roleAssignments = roleAssignments;
    }

    public BusinessModuleEntity getModule() {
        return module;
    }

    public void setModule(BusinessModuleEntity module) {
        this.module = module;
    }

    @Override
    public String generateId() {
        // Module must be set first or this throws; e.g. module "wdp/core" and reference "admin"
        // give "wdp/core/admin".
        return module.getId() + "/" + getReferenceName();
    }

    @Override
    public AuditedEntity<?> getPreviousElement() {
        // The owning module is the element before this one.
        return module;
    }

    @Override
    public String getBreadcrumbElementUniv() {
        return getDisplayNameUniv();
    }

    @Override
    public String toString() {
        return getReferenceName();
    }

    /**
     * Adds the copy transition on top of the inherited ones; the page and config ids are plain
     * string ids.
     */
    @Override
    public StateMachineBuilder getStateMachineBuilder() {
        StateMachineBuilder stateMachineBuilder = super.getStateMachineBuilder();

        // Masolas
        TransitionConfiguration copyTransitionConfig = new TransitionConfiguration();
        copyTransitionConfig.setId("ModuleRoleCopyConfig");
        copyTransitionConfig.setBusinessEntityDescriptorId(getBusinessEntityDescriptorId());
        copyTransitionConfig.setPageId("ModuleRoleCopyPage");
        // Save runs after the transition, so the copy is persisted.
        copyTransitionConfig.getPostFunctions().add(DefaultStateMachine.getSaveFunction(this.getClass()));
        // CREATED to CREATED, so copying leaves the role's state unchanged.
        stateMachineBuilder.addTransition(StateMachineBuilder.StateMachineTransitionBuilder.transition(
                COPY_TRANSITION, "wdp/copyStatement"
                ).from(DefaultStateMachine.Status.CREATED.name()).to(DefaultStateMachine.Status.CREATED.name()
                ).withConfiguration(copyTransitionConfig)
        );


        return stateMachineBuilder;
    }
}
