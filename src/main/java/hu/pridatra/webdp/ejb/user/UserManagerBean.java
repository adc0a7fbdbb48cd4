/*
 * Stateless EJB that manages users, their role memberships, per-user data and login session
 * counters, with in-memory caches in front of the database. Reads check a cache keyed by id first.
 * Lookups by login name or fingerprint token resolve to an id, and role names are kept in a
 * separate per-user cache and copied onto detached User objects. loadCaches fills every cache from
 * two queries, and saveUser and deleteUser evict the affected entries. Changes to UserData, such
 * as settings and counters, go through UserDataUpdate callbacks handed to
 * UserDataUpdateManagerBean. Session counting keeps one global counter plus a per-node map keyed
 * by the nodeName system property.
 */
package hu.pridatra.webdp.ejb.user;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.authorization.UserAuthorizationDataManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.cache.AbstractCacheLoader;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.exception.InvalidFieldsException;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.api.jms.BroadcastMessage;
import hu.pridatra.webdp.api.jms.NotificationMessage;
import hu.pridatra.webdp.api.pagetemplatemanagement.PageTemplateDataManager;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyException;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.Dashboard;
import hu.pridatra.webdp.model.Identifiable;
import hu.pridatra.webdp.model.authorization.UserRole;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.PageType;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.notification.EmailNotification;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.user.UserData;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EntityUtils;
import hu.pridatra.webdp.util.PasswordValidationUtil;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.enterprise.event.Event;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposed through both a local and a remote interface. Being stateless, it keeps no per-caller
 * state, so all shared state lives in the caches obtained in init.
 */
@Stateless
@Local(UserManager.class)
@Remote(UserManagerRemote.class)
public class UserManagerBean extends AbstractManager implements UserManager {

    private static final Logger LOG = LoggerFactory.getLogger(UserManagerBean.class);

    /**
     * This and VIEW_MODE_VIEW are the fixed parts of the dashboard path built in getUserHomePage.
     */
    private static final String TEMPLATE_PUBLIC = "public";

    private static final String VIEW_MODE_VIEW = "view";

    /**
     * The first character must be a lowercase letter or digit, followed by at least two more of
     * letters, digits, '-', '_', '.' or '@'. So the minimum length is three: "ab" fails, "a.b"
     * passes.
     */
    public static final String USERNAME_REGEXP = "^[a-z0-9][a-z0-9\\-_\\.@]{2,}";

    /**
     * Eagerly fetches the authorization entities and their descriptors. Callers append a "where"
     * clause on the alias "user".
     */
    public static final String FIND_USER = "select user from User user "
            + "LEFT JOIN FETCH user.userAuthorizationEntities uae "
            + "LEFT JOIN FETCH uae.businessEntityDescriptor ";

    /**
     * Uses the same joins with "distinct", because the fetch joins would otherwise repeat a user
     * once per joined row. Roles are not joined here; loadCaches takes them from
     * getUserRolesByUserId.
     */
    public static final String FIND_USERS_WITHOUT_ROLES =
            "select distinct user from User user " +
                    "LEFT JOIN FETCH user.userAuthorizationEntities uae " +
                    "LEFT JOIN FETCH uae.businessEntityDescriptor";

    /**
     * Fetches a role together with its assignments, module roles, conditions and rights. Callers
     * append a "where" clause on the alias "ur".
     */
    public static final String FIND_USER_ROLES =
            "select distinct ur from UserRole ur " +
                    "LEFT JOIN FETCH ur.roleAssignments ra " +
                    "LEFT JOIN FETCH ra.moduleRole mr " +
                    "LEFT JOIN FETCH ra.roleConditions rc " +
                    "LEFT JOIN FETCH mr.rights rights";

    /**
     * Native SQL over the user/role join table. Hibernate replaces the {h-schema} placeholder with
     * the configured default schema.
     */
    public static final String FIND_USER_USERROLE_MAPPINGS = "select users_id, userroles_id from {h-schema}wdp_user_userrole";

    /**
     * The positional parameter is bound to the User entity itself, not to its id.
     */
    public static final String FIND_USER_DATA_BY_USER = "select data from UserData data where data.user = ?1";

    /**
     * These names are the keys under which init looks the caches up in WebdpCacheManager. Changing
     * one selects a different cache.
     */
    public static final String USER_ID_CACHE_NAME = "User cache by id";
    public static final String USER_NAME_CACHE_NAME = "User cache by login name";
    public static final String FINGERPRINT_TOKEN_CACHE_NAME = "User cache by fingerprint token";
    public static final String USER_DATA_CACHE_NAME = "UserData cahce by user id";
    public static final String USER_ROLES_CACHE_NAME = "UserData roles by user id";
    public static final String USER_ROLES_CACHE_BY_NAME = "UserRole cache by name";

    /**
     * Read once when the class loads. Boolean.valueOf gives true only for "true" in any letter
     * case, so any other value keeps the notification off.
     */
    public static final boolean CREATE_EMAIL_NOTIFICATION = Boolean.valueOf(ApplicationProperties.getProperty("send_email_after_password_change", "false"));

    /**
     * Also read once at class load. Used as the forcePasswordChange flag given to every newly
     * created user.
     */
    public static final boolean CHANGE_PASSWORD_AFTER_ADMIN_MODIFIED = Boolean.valueOf(ApplicationProperties.getProperty("change_password_after_admin_modified", "false"));

    /**
     * JVM system property. When it is unset or empty, the session methods skip the per-node
     * counter map.
     */
    public static final String NODE_NAME = System.getProperty("nodeName");
    public static final String NODE_SESSION_COUNTER_MAP_KEY = "nodeSessionCounterMap";

    /**
     * Read once at class load. When true, every session counter method returns before doing
     * anything.
     */
    public static final Boolean SESSION_COUNTING_DISABLED = Boolean.valueOf(ApplicationProperties.getProperty("session_counting_disabled", "false"));

    /**
     * Receives the UserDataUpdate callbacks for settings and session counters.
     */
    @EJB
    private UserDataUpdateManagerBean userDataUpdateManagerBean;

    private WebdpCache<String, UserRole> userRolesCacheByName;

    @EJB
    private UniversalLanguageManager universalLanguageManager;

    @EJB
    private SystemPropertyManager systemPropertyManager;

    /**
     * Chosen in init from the externalUserHandler property.
     */
    private ExternalUserHandler externalUserHandler;

    @EJB
    private WebdpCacheManager cacheManager;

    @EJB
    private UserAuthorizationDataManager userAuthorizationDataManager;

    @EJB
    private PageTemplateDataManager pageTemplateDataManager;

    @EJB
    private BusinessEntityManager businessEntityManager;

    /**
     * Used only for the logout broadcasts.
     */
    @Inject
    Event<BroadcastMessage> broadcastMessageEvent;

    /**
     * Fired after a password change email notification has been saved.
     */
    @Inject
    Event<NotificationMessage> notificationMessageEvent;

    /**
     * The login-name and fingerprint caches map to ids rather than to User objects, so the only
     * User instance for an id is the one held here. userRolesCacheByUserId holds role reference
     * names.
     */
    private WebdpCache<Long, User> userCacheById;
    private WebdpCache<String, Long> userCacheByLoginName;
    private WebdpCache<String, Long> userCacheByFingerprintToken;
    private WebdpCache<Long, UserData> userDataCacheByUserId;
    private WebdpCache<Long, Set<String>> userRolesCacheByUserId;

    @PostConstruct
    private void init() {
        // The caches come from the container-managed cache manager, so they can only be obtained
        // after injection. That is why this runs in @PostConstruct and not in a constructor.
        userCacheById = cacheManager.getCache(USER_ID_CACHE_NAME);
        userCacheByLoginName = cacheManager.getCache(USER_NAME_CACHE_NAME);
        userCacheByFingerprintToken = cacheManager.getCache(FINGERPRINT_TOKEN_CACHE_NAME);
        userDataCacheByUserId = cacheManager.getCache(USER_DATA_CACHE_NAME);
        userRolesCacheByUserId = cacheManager.getCache(USER_ROLES_CACHE_NAME);
        userRolesCacheByName = cacheManager.getCache(USER_ROLES_CACHE_BY_NAME);

        // The property holds a class name instantiated by reflection. A class that does not
        // implement ExternalUserHandler fails with ClassCastException at this cast.
        String externalUserHandlerClass = ApplicationProperties.getProperty("externalUserHandler");
        if (!StringUtils.isEmpty(externalUserHandlerClass)) {
            this.externalUserHandler = (ExternalUserHandler) BeanUtils.instantiate(externalUserHandlerClass);
        } else {
            this.externalUserHandler = new DefaultExternalUserHandler();
        }
    }

    /**
     * Pure delegation. The language manager is passed so the messages can be localized.
     */
    public List<String> validatePasswordStrength(String password, String defaultLanguage) {
        return PasswordValidationUtil.validatePasswordStrength(password, defaultLanguage, universalLanguageManager);
    }

    @Override
    public User saveUser(User user, MethodExecutionContext executionContext)
            throws InvalidFieldsException {
        // One timestamp is used both as the password history key and as lastPasswordChangeTime, so
        // the two always match exactly.
        Date currentDate = new Date();
        // Edit user
        if (null != user.getId()) {
            // The stored user is loaded, cache first, to compare passwords. The stored value is
            // already the output of hashPassword, so a form that posts back the unchanged stored
            // value compares equal and is not hashed a second time.
            User oldUser = findUserById(user.getId());
            // If the password changed save the new password
            if (user.getPassword() != null
                    && user.getPassword().trim().length() > 0
                    && !oldUser.getPassword().equals(user.getPassword())) { // Password changed
                // The history TreeMap keeps its entries sorted by change date. It stores the
                // hashPassword output, never the submitted text.
                user.setPassword(PasswordValidationUtil.hashPassword(user.getPassword()));

                TreeMap<Date, String> lastPasswordsTreeMap = user.getPreviousPasswordsTreeMap();
                if (lastPasswordsTreeMap == null) {
                    lastPasswordsTreeMap = Maps.newTreeMap();
                }
                lastPasswordsTreeMap.put(currentDate, user.getPassword());
                user.setPreviousPasswordsTreeMap(lastPasswordsTreeMap);
                user.setLastPasswordChangeTime(currentDate);

                // Returns null when notifications are disabled or the user has no email. The event
                // carries only the saved notification's id and class name, so a listener must load
                // the notification itself.
                EmailNotification passwordChangeEmailNotification = createPasswordChangeEmailNotification(user, executionContext);
                if (passwordChangeEmailNotification != null) {
                    notificationMessageEvent.fire(new NotificationMessage(passwordChangeEmailNotification.getId(),
                            passwordChangeEmailNotification.getClass().getName()));
                }
            } else { // Password not changed
                // A null or blank password on an edit keeps the stored value.
                user.setPassword(oldUser.getPassword());
            }
        } // Create new user
        else {
            user.setPassword(PasswordValidationUtil.hashPassword(user.getPassword()));
            // A new user without a language code gets the system default.
            if (StringUtils.isEmpty(user.getLanguageCode())) {
                user.setLanguageCode(universalLanguageManager.getSystemDefaultLanguage());
            }
            TreeMap<Date, String> lastPasswordsTreeMap = user.getPreviousPasswordsTreeMap();
            if (lastPasswordsTreeMap == null) {
                lastPasswordsTreeMap = Maps.newTreeMap();
            }
            lastPasswordsTreeMap.put(currentDate, user.getPassword());
            user.setPreviousPasswordsTreeMap(lastPasswordsTreeMap);
            user.setLastPasswordChangeTime(currentDate);
            // Whether an admin-created user must change the password at first use depends only on
            // the property.
            user.setForcePasswordChange(CHANGE_PASSWORD_AFTER_ADMIN_MODIFIED);
        }

        // The device-keyed refresh token map is serialized to XML into the persisted field before
        // saving.
        user.setRefreshTokens(EntityUtils.toXml(user.getRefreshTokensByDeviceId()));

        // Role membership is rewritten only for the "create" and "modify" transitions. Any other
        // transition, or none at all, leaves the roles and the role cache unchanged.
        String transitionId = executionContext.getTransitionExecutionContext() != null ? executionContext.getTransitionExecutionContext().getTransitionId() : null;
        boolean updateUserRoles = "create".equals(transitionId) || "modify".equals(transitionId);

        Set<String> userRoles = new HashSet<>();

        if (updateUserRoles) {
            // This must run before save, because it edits the users collection on the UserRole
            // side. The returned set holds only the names that matched an existing role.
            userRoles = updateUserRolesOnUser(user);
        }

        user = save(user, executionContext);

        if (updateUserRoles) {
            // The role cache is written after save, since a new user only gets its id from save. A
            // copy is stored so later changes to userRoles cannot reach the cache.
            userRolesCacheByUserId.put(user.getId(), new HashSet<>(userRoles));
        }

        // Flush pending changes and detach all managed entities
        getEntityManager().flush();
        // clear detaches every managed entity. Together with the evictions below, this makes the
        // reread at the end of the method go to the database instead of returning a stale
        // instance.
        getEntityManager().clear();

        // Refresh cache
        userCacheById.remove(user.getId());
        userCacheByLoginName.remove(user.getLoginName());
        userDataCacheByUserId.remove(user.getId());
        userAuthorizationDataManager.clearUserCache(user);

        // Scans all fingerprint entries and removes the first one pointing to this user. The break
        // means at most one token per user is removed.
        for (Map.Entry<String, Long> entry : userCacheByFingerprintToken.entrySet()) {
            if (entry.getValue().equals(user.getId())) {
                userCacheByFingerprintToken.remove(entry.getKey());
                break;
            }
        }

        // Rereading fills the caches again and applies the role names from userRolesCacheByUserId,
        // so the caller gets the same shape as findUserById.
        user = findUserById(user.getId());
        return user;
    }

    /**
     * Delegates to the handler chosen in init. The Assert fails if init has not set it.
     */
    public User createUser(String principalName) {
        Assert.notNull(externalUserHandler, "ExternalUserHandler is mandatory");
        return externalUserHandler.createUser(principalName);
    }

    @Override
    public void deleteUser(User user, MethodExecutionContext executionContext) {
        // clear the set on the "owner" side
        if (user.getUserRoles() != null) {
            user.getUserRoles().clear();
        }

        updateUserRolesOnUser(user);

        delete(user, executionContext);

        // The fingerprint cache and the per-user role cache are not touched here.
        userCacheById.remove(user.getId());
        userDataCacheByUserId.remove(user.getId());
        if (user.getLoginName() != null) {
            userCacheByLoginName.remove(user.getLoginName());
        }
        userAuthorizationDataManager.clearUserCache(user);
    }

    @Override
    public User findUserById(Long id) {
        return findUserById(id, true);
    }

    /**
     * The SYSTEM_USER id returns a freshly built user that is never queried or cached. On a miss,
     * or when useCache is false, the database is queried. A missing user returns null and leaves
     * the caches as they were. A loaded user is detached, given its role names and written to both
     * caches, even when useCache is false.
     */
    public User findUserById(Long id, boolean useCache) {

        if (User.SYSTEM_USER.equals(id)) {
            return createSystemUser();
        }

        User user = null;

        if (useCache) {
            user = userCacheById.get(id);
        }

        if (user == null) {

            user = runJPQLQueryWithSingleResult(FIND_USER + " where user.id = ?1", User.class, id);
            if (user == null) {
                return null;
            }

            updateUserRoles(Collections.singletonList(user));

            userCacheById.put(id, user);
            if (user.getLoginName() != null) {
                userCacheByLoginName.put(user.getLoginName(), user.getId());
            }
        }

        return user;
    }

    private User createSystemUser() {
        // Built fresh on every call, with an empty password and the default_language property as
        // its language.
        User user =  new User("SYSTEM", "", "SYSTEM", ApplicationProperties.getProperty("default_language"));
        user.setId(User.SYSTEM_USER);
        return user;
    }

    @Override
    public User findUserByLoginName(String loginName) {
        return findUserByLoginName(loginName, true);
    }

    /**
     * Returns null for a null login name or an unknown user.
     */
    public String getUserName(String loginName) {
        if(loginName != null) {
            User user = findUserByLoginName(loginName);
            return user != null ? user.getName() : null;
        } else {
            return null;
        }
    }

    @Override
    public User findUserByLoginName(String loginName, boolean useCache) {

        // The literal login "SYSTEM" short-circuits to the synthetic system user, as the
        // SYSTEM_USER id does in findUserById.
        if ("SYSTEM".equals(loginName)) {
            return createSystemUser();
        }

        Long userId = userCacheByLoginName.get(loginName);
        // With useCache true, a login name missing from userCacheByLoginName returns null without
        // any query. Only users already loaded by loadCaches or findUserById can be found this
        // way. With useCache false the query below always runs.
        if (userId == null && useCache) {
            return null;
        }

        User user = null;

        if (useCache) {
            user = userCacheById.get(userId);
        }

        if (user == null) {

            user = runJPQLQueryWithSingleResult("select user from User user where user.loginName = ?1", User.class, loginName);

            if (user != null) {
                // The result is discarded. The call is made to fill the id and login-name caches
                // for this user.
                findUserById(user.getId(), useCache);
            }
        }

        return user;
    }

    /**
     * Reads straight from the database and bypasses every cache.
     */
    public List<User> findAllUser() {
        return runJPQLQuery("select distinct user from User user", User.class);
    }

    public String getUserLanguage(User user) {
        return user.getLanguageCode();
    }

    public void setUserLanguage(User user, String languageCode, MethodExecutionContext executionContext) {
        user.setLanguageCode(languageCode);
        // Uses the generic save instead of saveUser, so there is no password handling, no role
        // update and no cache eviction.
        user = save(user, executionContext);
    }

    public ValidationException userPasswordChange(String loginName, String oldPassword, String newPassword, String retypedPassword, MethodExecutionContext executionContext) {

        // Queries the database directly, bypassing the caches. The Assert fails when no user has
        // this login name.
        User userWithData = runJPQLQueryWithSingleResult("select user from User user where user.loginName = ?1", User.class, loginName);
        Assert.notNull(userWithData);
        return userPasswordChange(userWithData, oldPassword, newPassword, retypedPassword, executionContext);
    }

    public ValidationException userPasswordChange(User user, String oldPassword, String newPassword, String retypedPassword, MethodExecutionContext executionContext) {

        // check oldpassword
        if (!PasswordValidationUtil.passwordMatches(oldPassword, user.getPassword())) {
            LOG.error("A régi jelszó nem megfelelő!");
            throw new ValidationException("password", "wdp/User/password", "wdp/oldPasswordIsInvalid");
        }

        user.setPassword(newPassword);
        // The retyped value is stored alongside the new one and reaches saveUser with it.
        user.setPassword2(retypedPassword);

        // A completed change clears any pending forced change.
        if (Boolean.TRUE.equals(user.getForcePasswordChange())) {
            user.setForcePasswordChange(false);
        }

        try {
            saveUser(user, executionContext);
            LOG.info("A jelszó módosítása megtörtént.");
            return null;
        } catch (ValidationException vex) {
            // The user is detached before returning, so the new password values set on it above
            // are not flushed by a later flush in this transaction.
            getEntityManager().detach(user);
            vex.printStackTrace();
            return vex;
        } catch (Exception e) {
            // Any other failure is wrapped in BaseException and thrown.
            throw new BaseException(e);
        }
    }

    public String getUserHomePage(Long userId) {
        Assert.notNull(userId);
        String result = null;
        User user = findUserById(userId);

        String dashboard = getDashboardName(user);
        if (StringUtils.isNotEmpty(dashboard)) {
            // A dashboard named "sales" gives "public/wdp/Dashboard/view/sales".
            result = TEMPLATE_PUBLIC + '/' + "wdp" + "/" + Dashboard.class.getSimpleName() + '/' + VIEW_MODE_VIEW + '/' + dashboard;
        } else {
            String homePageKey = "HomePage";
            String homePageSection = "dashboard";
            try {
                // Without a dashboard, the home page comes from the system property
                // wdp/dashboard/HomePage. A missing property is only logged, and the null is
                // turned into "" below.
                result = systemPropertyManager.getPropertyValueAsString("wdp", homePageSection, homePageKey);
            } catch (SystemPropertyException e) {
                LOG.warn("Cannot find system property " + "wdp" + '/' + homePageSection + '/' + homePageKey + ".");
            }
        }

        if (result == null) {
            result = "";
        }

        return result;
    }

    /**
     * The user's own dashboard wins. Otherwise the dashboards named by the user's roles are
     * matched against DASHBOARD pages, and the first one is returned after sorting. Pages with a
     * dashboardOrder come first in ascending order, ties are broken by reference name, and pages
     * without an order come last, by name. Example: "a" with order 2, "b" with order 1 and "c"
     * with no order give "b". Returns null when no role dashboard matches a page.
     */
    private String getDashboardName(User user) {
        Assert.notNull(user, "user must be not null!");
        if (StringUtils.isNotEmpty(user.getDashboard())) {
            return user.getDashboard();
        }

        List<String> dashboardNames = new ArrayList<>();
        if (user.getUserRoles() != null) {
            for (String role : user.getUserRoles()) {
                UserRole userRole = userAuthorizationDataManager.findUserRole(role);
                if (StringUtils.isNotEmpty(userRole.getDashboard())) {
                    dashboardNames.add(userRole.getDashboard());
                }
            }
        }

        if (CollectionUtils.isNotEmpty(dashboardNames)) {
            List<PageEntity> pageEntities = pageTemplateDataManager.getPagesByBusinessEntity(businessEntityManager.getBusinessEntity(Dashboard.class));
            ImmutableList<PageEntity> sortedDashboards = FluentIterable.from(pageEntities).filter(new Predicate<PageEntity>() {
                @Override
                public boolean apply(PageEntity pageEntity) {
                    return PageType.DASHBOARD.equals(pageEntity.getPageType()) && dashboardNames.contains(pageEntity.getReferenceName());
                }
            }).toSortedList(new Comparator<PageEntity>() {
                @Override
                public int compare(PageEntity o1, PageEntity o2) {
                    if (o1.getDashboardOrder() == null && o2.getDashboardOrder() == null) {
                        return o1.getReferenceName().compareTo(o2.getReferenceName());
                    } else if (o1.getDashboardOrder() == null) {
                        return 1;
                    } else if (o2.getDashboardOrder() == null) {
                        return -1;
                    } else {
                        int compare = o1.getDashboardOrder().compareTo(o2.getDashboardOrder());
                        return compare != 0 ? compare : o1.getReferenceName().compareTo(o2.getReferenceName());
                    }
                }
            });
            if (!sortedDashboards.isEmpty()) {
                return sortedDashboards.get(0).getReferenceName();
            }
        }

        return null;
    }

    private void clearCaches() {
        // userRolesCacheByUserId is left out on purpose. The loader refills it before calling this
        // method, so clearing it here would drop the roles just loaded.
        userCacheById.clear();
        userCacheByLoginName.clear();
        userCacheByFingerprintToken.clear();
        userDataCacheByUserId.clear();
        userRolesCacheByName.clear();
    }

    @Override
    public List<User> getAllUsersFromCache() {
        List<User> users = Lists.newArrayList();
        for (Map.Entry<Long, User> userEntry : userCacheById.entrySet()) {
            users.add(userEntry.getValue());
        }
        return users;
    }

    public List<User> findUsersByUserRole(String userRoleReferenceName) {
        List<User> users = Lists.newArrayList();
        for (User user : getAllUsersFromCache()) {
            if (user.getUserRoles() != null && user.getUserRoles().contains(userRoleReferenceName)) {
                users.add(user);
            }
        }
        return users;
    }

    public UserRole findUserRoleByName(String userRoleName) {
        Assert.notNull(userRoleName, "UserRole name must be not null");
        UserRole userRole = userRolesCacheByName.get(userRoleName);
        // A missing role is logged but not cached, so each later lookup of that name queries the
        // database again.
        if (userRole == null) {
            userRole = runJPQLQueryWithSingleResult(FIND_USER_ROLES + " where ur.referenceName = ?1", UserRole.class, userRoleName);
            if (userRole == null) {
                LOG.warn("UserRole '{}' doesn't exists", userRoleName);
            } else {
                userRolesCacheByName.put(userRoleName, userRole);
            }
        }
        return userRole;
    }

    private void updateUserRoles(Collection<User> users) {
        for (User user : users) {
            // The user is detached first so that setting the transient role names cannot be
            // flushed back to the database. Role names come only from userRolesCacheByUserId, and
            // a user absent from it gets an empty set.
            getEntityManager().detach(user);
            Set<String> userRoles = userRolesCacheByUserId.get(user.getId());
            user.setUserRoles(userRoles == null ? new HashSet<String>() : userRoles);
        }
    }

    /**
     * Builds a map from user id to role reference names, using the full role list and the raw
     * join-table rows. Row values go through toString because the numeric type of a native column
     * depends on the JDBC driver. Example: row (7, 3) where role 3 is "admin" gives {7=[admin]}. A
     * user whose role ids all fail to resolve still appears, with an empty set.
     */
    private Map<Long, Set<String>> getUserRolesByUserId() {
        List<UserRole> allUserRole = runJPQLQuery(FIND_USER_ROLES, UserRole.class);

        Map<Long, UserRole> userRolesById = indexById(allUserRole);
        Map<Long, Set<String>> userRolesByUser = new HashMap<>();

        for (Object[] row : runSQLQuery(FIND_USER_USERROLE_MAPPINGS)) {
            Long userId = Long.valueOf(row[0].toString());
            Long roleId = Long.valueOf(row[1].toString());

            Set<String> userRoles = userRolesByUser.get(userId);
            if (userRoles == null) {
                userRoles = new HashSet<>();
                userRolesByUser.put(userId, userRoles);
            }

            UserRole userRole = userRolesById.get(roleId);
            if (userRole != null) {
                userRoles.add(userRole.getReferenceName());
            }
        }

        return userRolesByUser;
    }

    @Override
    public Set<UserRole> getUserRoles(Long userId) {
        // A user with no entry gets an immutable empty set. Names that no longer resolve to a role
        // are skipped.
        Set<String> userRoleNames = userRolesCacheByUserId.get(userId);
        if (userRoleNames == null) {
            return Collections.emptySet();
        }

        Set<UserRole> userRoles = new HashSet<>();
        for (String userRoleName : userRoleNames) {
            UserRole userRole = findUserRoleByName(userRoleName);
            if (userRole != null) {
                userRoles.add(userRole);
            }
        }

        return userRoles;
    }

    /**
     * When two items share an id, the later one wins.
     */
    private <ID extends Serializable, T extends Identifiable<ID>> Map<ID, T> indexById(Collection<T> identifiables) {
        Map<ID, T> indexed = new HashMap<>();

        for (Identifiable<ID> identifiable : identifiables) {
            indexed.put(identifiable.getId(), (T) identifiable);
        }

        return indexed;
    }

    @Override
    public boolean isUserRoleAssigned(UserRole userRole) {
        Assert.notNull(userRole);

        // Any row in the join table for this role id counts as assigned.
        String query = "select users_id, userroles_id from {h-schema}wdp_user_userrole where userroles_id = ?";
        @SuppressWarnings("unchecked")
        List<Object[]> userUserRoles = runSQLQuery(query, userRole.getId());

        return !CollectionUtils.isEmpty(userUserRoles);
    }

    /**
     * Membership is kept on the UserRole.users side. A saved user is first removed from every role
     * that lists it, then added to each role whose reference name is in the user's role set. Names
     * with no matching role are dropped: {"admin", "ghost"} where only "admin" exists returns
     * {"admin"}. An empty or null role set leaves the user in no role and returns an empty set.
     */
    public Set<String> updateUserRolesOnUser(User user) {
        // clean old user roles
        if (user.getId() != null) {
            List<UserRole> currentUserRoles = getCrudManager().runJPQLQuery(FIND_USER_ROLES + " where ?1 member of ur.users", UserRole.class, user);
            for (UserRole currentUserRole : currentUserRoles) {
                currentUserRole.getUsers().remove(user);
            }
        }

        List<UserRole> newUserRoles = new ArrayList<>();

        // set new roles
        if (CollectionUtils.isNotEmpty(user.getUserRoles())) {
            newUserRoles = getCrudManager().runJPQLQuery(FIND_USER_ROLES + " where ur.referenceName in ?1", UserRole.class, user.getUserRoles());
            for (UserRole ur : newUserRoles) {
                ur.getUsers().add(user);
            }
        }

        Set<String> userRoleNames = new HashSet<>();
        for (UserRole newUserRole : newUserRoles) {
            userRoleNames.add(newUserRole.getReferenceName());
        }
        return userRoleNames;
    }

    @Override
    public void loadCaches() {
        // The loader fills the role cache first, because updateUserRoles reads it. It builds all
        // maps before clearing, so the caches are empty only between clearCaches and the putAll
        // calls.
        AbstractCacheLoader cacheLoader = new AbstractCacheLoader() {
            @Override
            public void load() {
                List<User> users = runJPQLQuery(FIND_USERS_WITHOUT_ROLES, User.class);
                Map<Long, Set<String>> userRolesByUserId = getUserRolesByUserId();

                userRolesCacheByUserId.clear();
                userRolesCacheByUserId.putAll(userRolesByUserId);

                updateUserRoles(users);

                Map<Long, User> usersById = new HashMap<>();
                Map<String, Long> usersByName = new HashMap<>();
                // Nothing is ever put into this map, so each load leaves the fingerprint cache
                // empty.
                Map<String, Long> usersByFingerprintToken = new HashMap<>();
                Map<Long, UserData> userDataByUserId = new HashMap<>();

                for (User user : users) {
                    usersById.put(user.getId(), user);
                    usersByName.put(user.getLoginName(), user.getId());
                    if (user.getUserData() != null) {
                        userDataByUserId.put(user.getId(), user.getUserData());
                    }
                }

                clearCaches();

                userCacheById.putAll(usersById);
                userCacheByLoginName.putAll(usersByName);
                userCacheByFingerprintToken.putAll(usersByFingerprintToken);
                userDataCacheByUserId.putAll(userDataByUserId);
            }
        };

        // Registered only on the user, login-name, fingerprint and UserData caches, not on either
        // role cache. The caches can use it to reload themselves, and it also runs once right
        // away.
        userCacheById.setCacheLoader(cacheLoader);
        userCacheByLoginName.setCacheLoader(cacheLoader);
        userCacheByFingerprintToken.setCacheLoader(cacheLoader);
        userDataCacheByUserId.setCacheLoader(cacheLoader);

        cacheLoader.load();
    }

    @Override
    public User raiseUserLoginAttempt(String loginName) {
        // A maximum of 0 turns off attempt counting, and the user is returned unchanged and
        // unsaved.
        Integer passwordMaximumLoginAttempt = PasswordValidationUtil.getPasswordMaximumLoginAttempt();

        User user = findUserByLoginName(loginName);

        if (passwordMaximumLoginAttempt == 0) {
            return user;
        }
        if (user.getLoginAttempts() == null) {
            user.setLoginAttempts(0);
        }
        user.setLoginAttempts(user.getLoginAttempts() + 1);
        // Example with a maximum of 3: a count of 2 becomes 3, which reaches the limit and
        // deactivates the user.
        if (user.getLoginAttempts() >= passwordMaximumLoginAttempt) {
            user.setActive(false);
        }
        // The user usually comes from the cache, so saveUser's old copy is the same object with
        // the same password and takes the unchanged-password branch. No transition is set, so the
        // roles stay as they are.
        return saveUser(user, new MethodExecutionContext(User.SYSTEM_USER));
    }

    @Override
    public void resetUserLoginAttempt(String loginName) {
        // This bulk update goes straight to the database. Cached User objects keep their old count
        // until they are evicted or reloaded.
        getCrudManager().executeUpdate("update User u set u.loginAttempts = 0 where u.loginName = ?1", loginName);
    }

    @Override
    public UserData findUserDataByUser(User user) {
        Assert.notNull(user);

        // An unsaved user cannot have data, so null is returned without a query.
        if (user.getId() == null) {
            return null;
        }

        UserData userData = userDataCacheByUserId.get(user.getId());
        // A user with no data is not cached as missing, so it is queried again on every call.
        if (userData == null) {
            userData = runJPQLQueryWithSingleResult(FIND_USER_DATA_BY_USER, UserData.class, user);
            if (userData != null) {
                userDataCacheByUserId.put(user.getId(), userData);
            }
        }

        return userData;
    }

    public void removeUserData(UserData userData, Long userId, MethodExecutionContext executionContext) {
        Assert.notNull(userData);
        Assert.notNull(userId);
        Assert.notNull(executionContext);
        delete(userData, executionContext);
        // The UserData cache is keyed by user id, which is why the id is passed separately.
        userDataCacheByUserId.remove(userId);
    }

    public void incrementSessionCounter(String loginName) {
        if(SESSION_COUNTING_DISABLED) {
            return;
        }
        Assert.hasText(loginName);
        // useCache false makes the login query always run, even for users not yet in the caches.
        User user = findUserByLoginName(loginName, false);
        userDataUpdateManagerBean.updateUserData(user, new UserDataUpdate() {
            @Override
            public UserData update(UserData userData) {
                // A null counter counts as 0, so the first session gives 1. The node entry is
                // raised the same way.
                Integer newValue = userData.getSessionCounter() == null ? 1 : userData.getSessionCounter() + 1;
                userData.setSessionCounter(newValue);

                if(StringUtils.isNotEmpty(NODE_NAME)) {
                    Map<String, Integer> nodeSessionCounterMap = getNodeSessionCounterMap(userData);
                    Integer newNodeSessionCounterValue = nodeSessionCounterMap.get(NODE_NAME) == null ? 1 : nodeSessionCounterMap.get(NODE_NAME) + 1;
                    nodeSessionCounterMap.put(NODE_NAME, newNodeSessionCounterValue);
                }

                return userData;
            }
        });
    }

    public void decrementSessionCounter(String loginName) {
        if(SESSION_COUNTING_DISABLED) {
            return;
        }
        Assert.hasText(loginName);
        User user = findUserByLoginName(loginName);
        userDataUpdateManagerBean.updateUserData(user, new UserDataUpdate() {
            @Override
            public UserData update(UserData userData) {
                // Both counters are clamped at 0: 1 becomes 0, and 0 stays 0 instead of going to
                // -1.
                Integer newValue = userData.getSessionCounter() == null ? 0 : userData.getSessionCounter() - 1;
                userData.setSessionCounter(newValue < 0 ? 0 : newValue);

                if(StringUtils.isNotEmpty(NODE_NAME)) {
                    Map<String, Integer> nodeSessionCounterMap = getNodeSessionCounterMap(userData);
                    Integer newNodeSessionCounterValue = nodeSessionCounterMap.get(NODE_NAME) == null ? 0 : nodeSessionCounterMap.get(NODE_NAME) - 1;
                    nodeSessionCounterMap.put(NODE_NAME, newNodeSessionCounterValue < 0 ? 0 : newNodeSessionCounterValue);
                }

                return userData;
            }
        });
    }

    public void resetSessionCounter(Long userId) {
        if(SESSION_COUNTING_DISABLED) {
            return;
        }
        Assert.notNull(userId);
        User user = findUserById(userId);
        // Resolves the login name and delegates.
        resetSessionCounter(user.getLoginName());
    }

    public void resetSessionCounter(String loginName) {
        if(SESSION_COUNTING_DISABLED) {
            return;
        }
        Assert.hasText(loginName);
        User user = findUserByLoginName(loginName);
        userDataUpdateManagerBean.updateUserData(user, new UserDataUpdate() {
            @Override
            public UserData update(UserData userData) {
                // Clears the whole per-node map, not only this node's entry.
                userData.setSessionCounter(0);
                if(StringUtils.isNotEmpty(NODE_NAME)) {
                    Map<String, Integer> nodeSessionCounterMap = getNodeSessionCounterMap(userData);
                    nodeSessionCounterMap.clear();
                }
                return userData;
            }
        });
    }

    @Override
    public void resetNodeSessionCounter() {
        if(SESSION_COUNTING_DISABLED) {
            return;
        }
        // Resets this node's share for each user that the UserData cache shows online.
        for(User user : getOnlineUsers()) {
            resetNodeSessionCounter(user.getLoginName());
        }
    }

    public void resetNodeSessionCounter(Long userId) {
        if(SESSION_COUNTING_DISABLED) {
            return;
        }
        Assert.notNull(userId);
        User user = findUserById(userId);
        resetNodeSessionCounter(user.getLoginName());
    }

    public void resetNodeSessionCounter(String loginName) {
        if(SESSION_COUNTING_DISABLED) {
            return;
        }
        Assert.hasText(loginName);
        // Without a node name there is no per-node share to subtract, so a full reset is done
        // instead.
        if(StringUtils.isEmpty(NODE_NAME)) {
            resetSessionCounter(loginName);
        }
        User user = findUserByLoginName(loginName);
        userDataUpdateManagerBean.updateUserData(user, new UserDataUpdate() {
            @Override
            public UserData update(UserData userData) {
                // Nothing to change when there is no data, the global counter is already 0, or
                // this node has no recorded sessions.
                if (userData == null || (userData.getSessionCounter() != null && userData.getSessionCounter() == 0)) {
                    return userData;
                }
                Map<String, Integer> nodeSessionCounterMap = getNodeSessionCounterMap(userData);
                Integer nodeSessionCounterValue = nodeSessionCounterMap.get(NODE_NAME);

                if (nodeSessionCounterValue == null || nodeSessionCounterValue == 0) {
                    return userData;
                }

                // Subtract this node's sessions from the global counter
                int newSessionCounter = userData.getSessionCounter() - nodeSessionCounterValue;
                // Example: a global count of 5 with 2 on this node gives 3, and this node's entry
                // is removed. The result is clamped at 0.
                userData.setSessionCounter(newSessionCounter < 0 ? 0 : newSessionCounter);
                nodeSessionCounterMap.remove(NODE_NAME);
                return userData;
            }
        });
    }

    public void logoutUserPublishing(Long userId) {
        Assert.notNull(userId);
        // The same message name is used for one id and for an array of ids. An empty array sends
        // nothing.
        broadcastMessageEvent.fire(new BroadcastMessage("logoutUserPublishing", userId));
    }

    public void logoutUsersPublishing(Long[] userIds) {
        Assert.notNull(userIds);
        if(userIds.length == 0) {
            return;
        }
        broadcastMessageEvent.fire(new BroadcastMessage("logoutUserPublishing", userIds));
    }

    public Collection<User> getOnlineUsers() {
        // A user is online when its cached UserData has a counter above 0. UserData that is not in
        // the cache is not seen.
        return userDataCacheByUserId.entrySet().stream()
                .filter(entry -> entry.getValue().getSessionCounter() != null && entry.getValue().getSessionCounter() > 0)
                .map(entry -> findUserById(entry.getKey()))
                .collect(Collectors.toList());
    }

    public boolean isOnline(String loginName) {
        Assert.hasText(loginName);
        User user = findUserByLoginName(loginName);
        // An unknown login name counts as offline.
        return user != null && isOnline(user.getId());
    }

    public boolean isOnline(Long userId) {
        Assert.notNull(userId);
        UserData userData = userDataCacheByUserId.get(userId);
        return userData != null && userData.getSessionCounter() != null && userData.getSessionCounter() > 0;
    }

    public Integer getPageLength(String username, String pageId, String componentId, Integer componentCounter) {
        Assert.hasText(username);
        Assert.hasText(pageId);
        Assert.hasText(componentId);

        User user = findUserByLoginName(username);
        UserData userData = findUserDataByUser(user);
        if (userData != null) {
            Map<String, Object> customSettingsMap = userData.getCustomSettingsMap();
            // Page lengths are stored under "pageLength" in the custom settings map. The cast is
            // unchecked.
            Map<String, Integer> pageLengths = (Map<String, Integer>) customSettingsMap.get("pageLength");
            if (pageLengths != null) {
                // Page "p1", component "grid" and counter 2 give key "p1@grid@2". A null counter
                // gives "p1@grid@null".
                return pageLengths.get(generatePageKey(pageId, componentId, componentCounter));
            }
        }

        return null;
    }

    public void savePageLength(String username, String pageId, String componentId, Integer componentCounter, int pageLength, MethodExecutionContext executionContext) {
        Assert.hasText(username);
        Assert.hasText(pageId);
        Assert.hasText(componentId);

        User user = findUserByLoginName(username);

        // The callback dereferences userData, so it relies on the update manager passing a
        // non-null instance.
        userDataUpdateManagerBean.updateUserData(user, new UserDataUpdate() {
            @Override
            public UserData update(UserData userData) {
                Map<String, Object> customSettingsMap = userData.getCustomSettingsMap();
                Map<String, Integer> pageLengths = (Map<String, Integer>) customSettingsMap.get("pageLength");
                if (pageLengths == null) {
                    pageLengths = Maps.newHashMap();
                    // The new map is put into the settings so the value stored below stays
                    // reachable through userData.
                    customSettingsMap.put("pageLength", pageLengths);
                }

                pageLengths.put(generatePageKey(pageId, componentId, componentCounter), pageLength);
                return userData;
            }
        });
    }

    public void saveFilterComponentSettings(String loginName, final Map<String, Object> filterSettings, MethodExecutionContext context) {
        Assert.hasText(loginName);

        User user = findUserByLoginName(loginName);

        userDataUpdateManagerBean.updateUserData(user, new UserDataUpdate() {
            @Override
            public UserData update(UserData userData) {
                // The whole filter map is serialized to XML and replaces the previous value.
                userData.setFilterCompSettingsXml(EntityUtils.toXml(filterSettings));
                return userData;
            }
        });
    }

    /**
     * Receives the current UserData and returns the instance to keep. Every implementation in this
     * class changes the given object and returns it.
     */
    public interface UserDataUpdate extends  Serializable {
        UserData update(UserData userData);
    }


    private Map<String, Integer> getNodeSessionCounterMap(UserData userData) {
        Assert.notNull(userData);
        Map<String, Integer> nodeSessionCounterMap = (Map<String, Integer>) userData.getCustomSettingsMap().get(NODE_SESSION_COUNTER_MAP_KEY);
        // Created on first use and stored back into the settings, so later puts on the returned
        // map are visible through userData.
        if(nodeSessionCounterMap == null) {
            nodeSessionCounterMap = Maps.newHashMap();
            userData.getCustomSettingsMap().put(NODE_SESSION_COUNTER_MAP_KEY, nodeSessionCounterMap);
        }
        return nodeSessionCounterMap;
    }

    private String generatePageKey(String pageId, String componentId, Integer componentCounter) {
        Assert.hasText(pageId);
        Assert.hasText(componentId);
        return pageId + "@" + componentId + "@" + componentCounter;
    }

    private EmailNotification createPasswordChangeEmailNotification(User user, MethodExecutionContext executionContext) {
        // Returns null when notifications are off or the user has no email, and saveUser then
        // fires no event.
        if (!CREATE_EMAIL_NOTIFICATION) {
            return null;
        }

        Assert.notNull(user);
        Assert.notNull(executionContext);

        if (StringUtils.isEmpty(user.getEmail())) {
            return null;
        }

        // Falls back to the default_language property when the user has no language code.
        String defaultLanguage = StringUtils.isEmpty(user.getLanguageCode()) ? ApplicationProperties.getProperty("default_language") : user.getLanguageCode();

        EmailNotification emailNotification = new EmailNotification();
        emailNotification.setEmailAddress(user.getEmail());
        // The subject and body come from language keys, with the user's name as the argument.
        emailNotification.setEmailSubject(universalLanguageManager.getValue("wdp/passwordChangeEmailSubject", defaultLanguage, user.getName()));
        emailNotification.setEmailContent(universalLanguageManager.getValue("wdp/passwordChangeEmailBody", defaultLanguage, user.getName()));
        // Saved first so that the notification has the id that saveUser puts into the
        // NotificationMessage.
        return save(emailNotification, executionContext);
    }

}
