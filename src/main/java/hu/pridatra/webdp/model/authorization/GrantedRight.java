/*
 * Pairs a Right with the role assignments it is granted through; both are stored as given, and the
 * list is neither copied nor null-checked.
 */
package hu.pridatra.webdp.model.authorization;

import java.io.Serializable;
import java.util.List;

public class GrantedRight implements Serializable {

    private final Right right;

    private final List<RoleAssignment> roleAssignments;

    public GrantedRight(final Right right, final List<RoleAssignment> roleAssignments) {
        this.roleAssignments = roleAssignments;
        this.right = right;
    }

    public Right getRight() {
        return right;
    }

    public List<RoleAssignment> getRoleAssignments() {
        return roleAssignments;
    }
}
