/*
 * Links one user role to one module role and, as the inverse side, exposes the conditions attached
 * to that link. UserRole's set of these assignments cascades every operation and removes orphans,
 * so dropping an assignment from that set deletes it on flush. The condition rows hold the foreign
 * key that points back here.
 */
package hu.pridatra.webdp.model.authorization;

import com.google.common.collect.Sets;
import com.thoughtworks.xstream.annotations.XStreamConverter;

import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.NonVersionedBaseEntity;
import hu.pridatra.webdp.model.configuration.transfer.AuditedEntityConverter;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

/**
 * Assignment of a {@link UserRole} to a {@link hu.pridatra.webdp.model.authorization.ModuleRole}
 * with its conditions {@link #getRoleConditions()}
 */
@Entity
@Audited
@Table(name = "WDP_role_assignment")
@WebdpModule(value = "wdp", defaultLabel = "Szerepk\u00f6r \u00f6sszerendel\u00e9s")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class RoleAssignment extends NonVersionedBaseEntity {

    @ManyToOne
    @XStreamConverter(AuditedEntityConverter.class)
    private ModuleRole moduleRole;

    @ManyToOne
    @XStreamConverter(AuditedEntityConverter.class)
    private UserRole userRole;

    /**
     * Inverse side mapped by RoleCondition.roleAssignment: adding to this set alone writes
     * nothing, the condition's own roleAssignment must be set. Starts as an empty set rather than
     * null.
     */
    @OneToMany(mappedBy = "roleAssignment")
    private Set<RoleCondition> roleConditions = Sets.newHashSet();

    public ModuleRole getModuleRole() {
        return moduleRole;
    }

    public void setModuleRole(ModuleRole moduleRole) {
        this.moduleRole = moduleRole;
    }

    public Set<RoleCondition> getRoleConditions() {
        return roleConditions;
    }

    public void setRoleConditions(Set<RoleCondition> roleConditions) {
        this.roleConditions = roleConditions;
    }

    public UserRole getUserRole() {
        return userRole;
    }

    public void setUserRole(UserRole userRole) {
        this.userRole = userRole;
    }

    /**
     * Needs both roles set; example: roles with reference names ADMIN and SALES print as "ADMIN<->
     * SALES", with a space only after the arrow.
     */
    @Override
    public String toString() {
        return userRole.getReferenceName() + "<-> " + moduleRole.getReferenceName();
    }
}
