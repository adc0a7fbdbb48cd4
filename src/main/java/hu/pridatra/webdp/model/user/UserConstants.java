/*
 * String constants shared by the user model: the edit page id and transition ids that
 * User.getStateMachineBuilder wires into its state machine, a settings key, an event type and an
 * error message. The private constructor prevents instances.
 */
package hu.pridatra.webdp.model.user;

/**
 * Constants.
 */
public class UserConstants {
    public static final String USER_EDIT_NORMAL_PAGE_ID = "staticEditNormal";
    public static final String TRANSITION_USER_NORMAL_MODIFY = "modify_normal";
    public static final String TRANSITION_USER_ACTIVATE = "activateUser";
    public static final String TRANSITION_USER_INACTIVATE = "inactivateUser";

    public static final String SETTINGS_PAGE_LENGTH_KEY = "pageLength";

    public static final String LOGOUT_USER_PUBLISHING_EVENT_TYPE = "logoutUserPublishing";
    public static final String INVALID_USERNAME_PASSWORD_OR_TOKEN = "Invalid username,password or token!";

    private UserConstants() {
    }
}
