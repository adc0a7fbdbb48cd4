package hu.pridatra.webdp.model.user;

/**
 * Constants.
 */
public final class UserColumnConstants {
    /**
     * Name of the user - user role join table.
     */
    public static final String USER_USERROLE_TABLE = "wdp_user_userrole";

    /**
     * JoinColumn for user entity in join table.
     */
    public static final String USER_USERROLE_TABLE_JOIN_COLUMN = "users_id";

    /**
     * InverseJoinColumn for UserRole entity in join table.
     */
    public static final String USER_USERROLE_TABLE_INVERSE_JOIN_COLUMN = "userroles_id";

    /**
     * Disabled default constructor.
     */
    private UserColumnConstants() {
    }
}
