/*
 * Assigns one menu item to one user role for an assignment type, DESKTOP or MOBILE. UserRole holds
 * these in a cascading, orphan-removing set, and this entity owns the user_role_id column behind
 * it. Equality checks the parent's equality, the menu item, the role and the type, so assignments
 * that differ only in type stay distinct.
 */
package hu.pridatra.webdp.model.authorization;

import com.thoughtworks.xstream.annotations.XStreamConverter;

import hu.pridatra.webdp.model.MenuItem;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.RuleReferenced;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.NonVersionedBaseEntity;
import hu.pridatra.webdp.model.configuration.transfer.AuditedEntityConverter;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name = "WDP_USERROLE_MENU_ASSIGN")
@WebdpModule(value = "wdp", defaultLabel = "Szerepk\u00f6r - men\u00fc \u00f6sszerendel\u00e9s")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
@RuleReferenced
public class UserRoleMenuAssignment extends NonVersionedBaseEntity {
    /**
     * Mandatory and not editable in field metadata; XStream writes it through
     * AuditedEntityConverter.
     */
    @ManyToOne
    @JoinColumn(name = "menu_item_id")
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Men\u00fc elem", mandatory = true, editable = false)
    @XStreamConverter(AuditedEntityConverter.class)
    private MenuItem menuItem;

    @ManyToOne
    @JoinColumn(name = "user_role_id")
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Szerepk\u00f6r", mandatory = true, editable = false)
    @XStreamConverter(AuditedEntityConverter.class)
    private UserRole userRole;

    /**
     * Stored by constant name in a 40-character column; renaming DESKTOP or MOBILE leaves stored
     * rows with no matching constant.
     */
    @Column(name = "assignment_type", length = 40)
    @Enumerated(EnumType.STRING)
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "\u00d6sszerendel\u00e9s t\u00edpusa", mandatory = true, editable = false)
    private UserRoleMenuAssignmentType assignmentType;

    public UserRoleMenuAssignmentType getAssignmentType() {
        return assignmentType;
    }

    public void setAssignmentType(UserRoleMenuAssignmentType assignmentType) {
        this.assignmentType = assignmentType;
    }

    public MenuItem getMenuItem() {
        return menuItem;
    }

    public void setMenuItem(MenuItem menuItem) {
        this.menuItem = menuItem;
    }

    public UserRole getUserRole() {
        return userRole;
    }

    public void setUserRole(UserRole userRole) {
        this.userRole = userRole;
    }

    /**
     * Requires the same runtime class and agreement from super.equals before comparing fields.
     * Example: two assignments with the same menu item and role, one DESKTOP and one MOBILE, are
     * unequal; matching triples are equal only if super.equals also holds.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        UserRoleMenuAssignment that = (UserRoleMenuAssignment) o;
        return Objects.equals(menuItem, that.menuItem) &&
                Objects.equals(userRole, that.userRole) &&
                assignmentType == that.assignmentType;
    }

}
