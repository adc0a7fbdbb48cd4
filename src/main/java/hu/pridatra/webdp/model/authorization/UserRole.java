/*
 * Defines a named role that users hold and that bundles its module role assignments and menu
 * assignments. The two child sets are loaded eagerly with the role and follow it through every
 * cascade, and dropping an element from either set deletes that row on flush. Users are linked
 * through a join table that this side writes, and that link is left out of XStream output. As a
 * breadcrumb element, a role shows its display name under a parent that is always the wdp module.
 */
package hu.pridatra.webdp.model.authorization;

import com.google.common.collect.Sets;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.ConfigurationIdentifiable;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.NonVersionedBaseEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.user.User;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

/**
 * The representation of the WebDP specific roles for users
 */
@Entity
@Audited
@Table(name = "WDP_USER_ROLE")
@WebdpModule(value = "wdp", defaultLabel = "Szerepk\u00f6r")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class UserRole extends NonVersionedBaseEntity implements ConfigurationIdentifiable, Serializable, BreadcrumbElement {
    /**
     * Required by both the column and the field annotation, not configurable, and returned by
     * toString.
     */
    @Column(name = "reference_name", length = 255, nullable = false)
    @EntityFieldType(fieldType = "KeyField", defaultLabel = "Referencia n\u00e9v", mandatory = true, configurable = false)
    private String referenceName;

    /**
     * Required; getBreadcrumbElementUniv returns it as the breadcrumb label.
     */
    @Column(name = "display_name_univ", nullable = false)
    @EntityFieldType(fieldType = "UnivField", defaultLabel = "Megjelen\u00edt\u00e9si n\u00e9v", mandatory = true, configurable = false)
    private String displayNameUniv;

    @Column(name = "description")
    @EntityFieldType(fieldType = "TextAreaField", defaultLabel = "Le\u00edr\u00e1s")
    private String description;

    @Column(name = "dashboard")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Dashboard")
    private String dashboard;

    /**
     * Inverse of RoleAssignment.userRole; cascade plus orphan removal makes this role manage each
     * assignment's lifecycle. On a managed instance mutate the returned set instead of replacing
     * it through the setter, since Hibernate tracks orphans on the collection instance it loaded.
     */
    @OneToMany(mappedBy = "userRole", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<RoleAssignment> roleAssignments = Sets.newHashSet();

    /**
     * Same lifecycle rules as roleAssignments, mapped by UserRoleMenuAssignment.userRole; both
     * eager sets are fetched whenever a role loads.
     */
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Szerepk\u00f6r - men\u00fc \u00f6sszerendel\u00e9s")
    @OneToMany(mappedBy = "userRole", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<UserRoleMenuAssignment> userRoleMenuAssignment = Sets.newHashSet();

    /**
     * Owning side of the user link: rows in wdp_user_userrole pair userroles_id, this role, with
     * users_id. The mapping asks for no foreign key constraint, and XStream skips the field on
     * export.
     */
    @XStreamOmitField
    @ManyToMany
    @JoinTable(name = "wdp_user_userrole", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT),
            joinColumns = {@JoinColumn(name = "userroles_id", referencedColumnName = "id")},
            inverseJoinColumns = {@JoinColumn(name = "users_id", referencedColumnName = "id")})
    private Set<User> users = Sets.newHashSet();

    @Override
    public String getReferenceName() {
        return referenceName;
    }

    @Override
    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    @Override
    public String getDisplayNameUniv() {
        return displayNameUniv;
    }

    @Override
    public void setDisplayNameUniv(String displayNameUniv) {
        this.displayNameUniv = displayNameUniv;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    public String getDashboard() {
        return dashboard;
    }

    public void setDashboard(String dashboard) {
        this.dashboard = dashboard;
    }

    public Set<RoleAssignment> getRoleAssignments() {
        return roleAssignments;
    }

    public void setRoleAssignments(Set<RoleAssignment> roleAssignments) {
        this.roleAssignments = roleAssignments;
    }

    public Set<User> getUsers() {
        return users;
    }

    public void setUsers(Set<User> users) {
        this.users = users;
    }

    /**
     * Builds a fresh, unsaved BusinessModuleEntity with id "wdp" on every call, matching the
     * module value in the WebdpModule annotation, so callers get a new object each time.
     */
    @Override
    public AuditedEntity<?> getPreviousElement() {
        BusinessModuleEntity module = new BusinessModuleEntity();
        module.setId("wdp");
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

    public Set<UserRoleMenuAssignment> getUserRoleMenuAssignment() {
        return userRoleMenuAssignment;
    }

    public void setUserRoleMenuAssignment(Set<UserRoleMenuAssignment> userRoleMenuAssignment) {
        this.userRoleMenuAssignment = userRoleMenuAssignment;
    }
}
