package hu.pridatra.webdp.api.user;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.cache.CachingManager;
import hu.pridatra.webdp.model.authorization.UserRole;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.user.UserData;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Also a CachingManager, so implementations carry the cache operations that interface declares.
 */
public interface UserManagerRemote extends CachingManager {

    /**
     * Loads every user; getAllUsersFromCache is the variant that reads the cached list.
     */
    List<User> findAllUser();

    User findUserByLoginName(String loginName);

    String getUserName(String loginName);

    /**
     * The boolean overload lets callers choose whether user details are fetched as well.
     */
    User findUserByLoginName(String loginName, boolean fetchDetails);

    User findUserById(Long id);

    User findUserById(Long id, boolean fetchDetails);

    void deleteUser(User user, MethodExecutionContext executionContext);

    User saveUser(User user, MethodExecutionContext executionContext);

    /**
     * Felhasználói sikertelen belépési kísérletek számának növeléséhez
     *
     * @param loginName      A felhasználó loginNevére
     * @return A frissített {@link User} objektum
     */
    User raiseUserLoginAttempt(String loginName);

    /**
     * Felhasználói sikertelen belépési kísérletek számának nullázása
     *
     * @param loginName      A felhasználó loginNevére
     */
    void resetUserLoginAttempt(String loginName);

    /**
     * Új felhasználó létrehozása a megadott loginname-el.
     * Betöltésre kerül a felhasználóhoz rendelt user role szerepkör.
     *
     * @param loginname Felhasználó loginneve
     */
    User createUser(String loginname);

    String getUserLanguage(User user);
    String getUserHomePage(Long roleId);

    void setUserLanguage(User user, String language, MethodExecutionContext executionContext);
    /**
     * The validation outcome is returned rather than thrown, so callers must inspect the returned
     * value themselves.
     */
    ValidationException userPasswordChange(String loginName,
                                      String oldPassword,
                                      String newPassword,
                                      String retypedNewPassword,
                                      MethodExecutionContext executionContext);

    ValidationException userPasswordChange(User user,
                                           String oldPassword,
                                           String newPassword,
                                           String retypedNewPassword,
                                           MethodExecutionContext executionContext);

    List<User> getAllUsersFromCache();

    List<User> findUsersByUserRole(String roleName);

    Set<UserRole> getUserRoles(Long userId);

    boolean isUserRoleAssigned(UserRole userRole);

    UserData findUserDataByUser(User user);

    void removeUserData(UserData userData, Long cleanerUserId, MethodExecutionContext executionContext);

    /**
     * Session counters are keyed by login name here, while the reset variants below accept either
     * a user id or a login name.
     */
    void incrementSessionCounter(String loginName);
    void decrementSessionCounter(String loginName);

    void resetSessionCounter(Long userId);
    void resetSessionCounter(String loginName);
    /**
     * Node counters are reset separately from resetSessionCounter; this overload takes no user at
     * all.
     */
    void resetNodeSessionCounter();
    void resetNodeSessionCounter(Long userId);
    void resetNodeSessionCounter(String loginName);

    void logoutUserPublishing(Long userId);

    /**
     * Bulk form of logoutUserPublishing, taking an array of user ids.
     */
    void logoutUsersPublishing(Long[] userId);

    Collection<User> getOnlineUsers();

    boolean isOnline(String loginName);
    boolean isOnline(Long userId);

    /**
     * userId is a String here, unlike the Long ids elsewhere in this interface. defaultPageLength
     * is what the caller supplies for a list with no stored value.
     */
    Integer getPageLength(String userId, String pageName, String listName, Integer defaultPageLength);
    void savePageLength(String userId, String pageName, String listName, Integer pageLength, int firstResultIndex, MethodExecutionContext executionContext);
    void saveFilterComponentSettings(String key, Map<String, Object> newSettings, MethodExecutionContext executionContext);

    /**
     * Ellenőrzi, hogy a jelszó értéke megfelel-e a webdp.password.regexp property-ben rögzített regular kifejezésnek
     *
     * @return Üres listát ad vissza, ha a jelszó értéke megfelel a webdp.password.regexp-nek. Egyébként pedig a <code>webdp.password.regexp.description</code>
     * szöveges bejegyzés tartalmát adja vissza, listaelemekre felbontva a ';' karakter mentén
     */
    List<String> validatePasswordStrength(String loginName, String password);
}
