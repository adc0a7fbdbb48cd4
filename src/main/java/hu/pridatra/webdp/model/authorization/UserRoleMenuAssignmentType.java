/*
 * Names the two assignment types a menu item can have for a role.
 */
package hu.pridatra.webdp.model.authorization;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;

@CodeListBasedEnum(univId = "wdp/userRoleMenuAssignmentType")
public enum UserRoleMenuAssignmentType {
    DESKTOP, MOBILE;

}
