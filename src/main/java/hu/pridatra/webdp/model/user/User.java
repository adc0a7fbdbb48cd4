/*
 * JPA entity for an application user, audited by Hibernate Envers. It holds login data, password
 * history, login attempts and refresh tokens, plus links to authorizations, watched items and a
 * one-to-one UserData record. Password history and refresh tokens are stored as XML text and read
 * back as maps that are parsed through EntityUtils on first access and then cached. Only
 * setPreviousPasswordsTreeMap updates a map and its text column together. Transient fields carry
 * form input that is never stored, such as the repeated and old password. getStateMachineBuilder
 * extends the inherited state machine with modify, activate, inactivate and logout-users
 * transitions, whose ids come from UserConstants.
 */
package hu.pridatra.webdp.model.user;

import static hu.pridatra.webdp.model.user.UserConstants.TRANSITION_USER_ACTIVATE;
import static hu.pridatra.webdp.model.user.UserConstants.TRANSITION_USER_INACTIVATE;
import static hu.pridatra.webdp.model.user.UserConstants.TRANSITION_USER_NORMAL_MODIFY;
import static hu.pridatra.webdp.model.user.UserConstants.USER_EDIT_NORMAL_PAGE_ID;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.ModuleUtils;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.audit.DontShowInHistory;
import hu.pridatra.webdp.model.authorization.UserAuthorizationEntity;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.DynamicBaseEntity;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder.StateMachineTransitionBuilder;
import hu.pridatra.webdp.model.statemachine.config.Function;
import hu.pridatra.webdp.model.statemachine.config.FunctionType;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;
import hu.pridatra.webdp.model.streamline.StreamlineWatcher;
import hu.pridatra.webdp.util.EntityUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name = "WDP_user", uniqueConstraints = @UniqueConstraint(columnNames = {"loginName"}))
@WebdpModule(value = "wdp", defaultLabel = "Felhasználó")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class User extends DynamicBaseEntity implements Serializable, BreadcrumbElement {

    public static final Long SYSTEM_USER = -1L;
    public static final String SYSTEM_LOGIN_NAME = "SYSTEM";

    public static final String SETTINGS_PAGE_COMPONENT_ID = "userSettingsPageComponent";

    @Column(name = "language_code")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Nyelv")
    private String languageCode;

    @Column(name = "dashboard")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Dashboard")
    private String dashboard;

    /**
     * The user's name.
     */
    @Column(name = "name")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Felhasználó neve")
    private String name;

    // Stored by constant name through the type field (EnumType.STRING), so renaming INTERNAL or
    // EXTERNAL would leave existing rows unreadable, while reordering them is harmless. Each
    // constant's label id is returned by getUniversalLanguageId.
    @CodeListBasedEnum(univId = "wdp/UserType")
    public enum UserType implements UniversalLanguageHolder {
        INTERNAL("wdp/UserType/internal"),
        EXTERNAL("wdp/UserType/external");

        private final String univId;

        UserType(String univId) {
            this.univId = univId;
        }

        @Override
        public String getUniversalLanguageId() {
            return univId;
        }
    }

    // New instances start at false. The field configuration marks it neither editable nor
    // configurable, so it changes only through code calling the setter.
    @Column(name = "force_pwd_change")
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Jelszó csere szükséges", editable = false, configurable = false)
    private Boolean forcePasswordChange = false;

    // XML text that getRefreshTokensByDeviceId parses into a map keyed by device id. It is kept
    // out of the history display and out of the entity items.
    @Lob
    @Column(name = "refresh_tokens")
    @DontShowInHistory
    @NotEntityItem
    private String refreshTokens;

    // Parsed cache of refreshTokens. It is not persisted and is left out of XStream output.
    @XStreamOmitField
    @Transient
    private Map<String, String> refreshTokensByDeviceId;

    /**
     * The user's password.
     */
    @DontShowInHistory
    @Column(name = "password")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Felhasználó jelszava")
    private String password;

    // Repeated password from a form; never stored. The four-argument constructor fills it with the
    // same value as password so that both fields agree.
    @XStreamOmitField
    @Transient
    private String password2;

    @XStreamOmitField
    @Transient
    private String oldPassword;

    // Transient flag that defaults to false on each new instance. It is not stored, so a loaded
    // entity always starts with false.
    @XStreamOmitField
    @Transient
    private boolean checkOldPassword = false;

    /**
     * User's login name.
     */
    @Column(name = "loginName")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Login név")
    private String loginName;

    /**
     * User's email address.
     */
    @Column(name = "email")
    @EntityFieldType(fieldType = "EmailField", defaultLabel = "Email cím")
    private String email;

    /**
     * Active state.
     */
    @Column(name = "active")
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Aktív?")
    private Boolean active;

    /**
     * Set of user's authorizations.
     */
    @OneToMany(mappedBy = "user")
    private Set<UserAuthorizationEntity> userAuthorizationEntities = Sets.newHashSet();

    /**
     * State Machine of Entity.
     */
    @XStreamOmitField
    @Transient
    private StateMachine stateMachine;

    // Cascade ALL with orphanRemoval: watchers are saved and deleted together with the user, and
    // removing a watcher from this set deletes its row.
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Feliratkozások")
    @OneToMany(mappedBy = "user", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<StreamlineWatcher> watchList = Sets.newHashSet();

    // Inverse side of the relation, since the foreign key lives in wdp_user_data on UserData.user.
    // Use setUserData so that the owning side is filled as well; otherwise the link is not
    // written.
    @OneToOne(mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true)
    private UserData userData;

    @Column(name = "last_password_change_time")
    @EntityFieldType(fieldType = "DateField", defaultLabel = "Legutóbbi jelszó módosítás ideje")
    private Date lastPasswordChangeTime;

    // Holds the XML form of the date-to-password map written by setPreviousPasswordsTreeMap, with
    // a declared column length of 10000.
    @Lob
    @DontShowInHistory
    @Column(name = "previous_passwords", length = 10000)
    @EntityFieldType(fieldType = "TextAreaField", defaultLabel = "Korábbi jelszavak")
    private String previousPasswords;

    // Has no default, so a new user starts with null rather than 0.
    @Column(name = "login_attempts")
    @EntityFieldType(fieldType = "IntegerNumberField", defaultLabel = "Bejelentkezési kísérletek")
    private Integer loginAttempts;

    // Persisted as the enum constant's name, for example "INTERNAL".
    @Column(name = "type")
    @Enumerated(EnumType.STRING)
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Felhasználó jellege")
    private UserType type;

    // not persisted, parsed lazily from previousPasswords
    @XStreamOmitField
    @Transient
    private TreeMap<Date, String> previousPasswordsTreeMap;

    // Transient flag that defaults to true; it is not stored, so every loaded entity starts with
    // true again.
    @XStreamOmitField
    @Transient
    private boolean validatePassword = true;

    /**
     * A Felhasználó szerepköreinek nevei.
     */
    @Transient
    private Set<String> userRoles;

    // No-argument constructor required by JPA for loading rows.
    public User() {
    }

    // password2 receives the same value as password, so the password and its repeat match from the
    // start.
    public User(String name, String password, String loginName, String languageCode) {
        this.name = name;
        this.password = password;
        this.password2 = password;
        this.loginName = loginName;
        this.languageCode = languageCode;
    }

    /**
     * Constructor.
     * @param id id
     * @param name name
     * @param loginName loginName
     * @param email email
     * @param active active
     * @param type type
     * @param dynamicFieldMap dynamicFieldMap
     * @param languageCode languageCode
     */
    public User(final Long id, final String name, final String loginName, final String email, final Boolean active, final UserType type,
                final Map<String, Object> dynamicFieldMap, String languageCode) {
        // Sets the inherited id directly, so the resulting object can refer to an existing row.
        this.id = id;
        this.name = name;
        this.loginName = loginName;
        this.type = type;
        this.email = email;
        this.active = active;
        this.languageCode = languageCode;
        // Copies the map into a new HashMap, so later changes to the caller's map do not reach the
        // entity; a null map is passed on as null.
        setDynamicFieldMap(dynamicFieldMap == null ? null : new HashMap<>(dynamicFieldMap));
    }

    @Override
    public String getBusinessEntityDescriptorId() {
        // Built from the runtime class, so a User gives "wdp/User" and a subclass gives "wdp/"
        // followed by its own simple name.
        return "wdp/" + this.getClass().getSimpleName();
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getForcePasswordChange() {
        return forcePasswordChange;
    }

    public void setForcePasswordChange(Boolean forcePasswordChange) {
        this.forcePasswordChange = forcePasswordChange;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLoginName() {
        return this.loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword2() {
        return password2;
    }

    public void setPassword2(String password2) {
        this.password2 = password2;
    }

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public boolean getCheckOldPassword() {
        return checkOldPassword;
    }

    public void setCheckOldPassword(boolean checkOldPassword) {
        this.checkOldPassword = checkOldPassword;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Set<UserAuthorizationEntity> getUserAuthorizationEntities() {
        return userAuthorizationEntities;
    }

    public void setUserAuthorizationEntities(Set<UserAuthorizationEntity> userAuthorizationEntities) {
        this.userAuthorizationEntities = userAuthorizationEntities;
    }

    @Override
    public String toString() {
        // Password fields, password history and tokens are left out of the text.
        return String.format("User [id=%s, language=%s, name=%s, loginName=%s, email=%s, active=%s]", id, languageCode, name,
                loginName, email, active);
    }

    @Override
    public AuditedEntity<?> getPreviousElement() {
        // The breadcrumb parent is a new, unsaved module entity whose only value set here is the
        // id "wdp"; it is created again on each call.
        BusinessModuleEntity parentModule = new BusinessModuleEntity();
        parentModule.setId("wdp");
        return parentModule;
    }

    @Override
    public String getBreadcrumbElementUniv() {
        // The breadcrumb label is the user's display name, which may be null.
        return name;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getDashboard() {
        return dashboard;
    }

    public void setDashboard(String dashboard) {
        this.dashboard = dashboard;
    }

    @Override
    public StateMachineBuilder getStateMachineBuilder() {
        // Starts from the inherited builder and adds the four user transitions to it. New
        // configuration objects are created on every call.
        final StateMachineBuilder stateMachineBuilder = super.getStateMachineBuilder();

        // Configuration for the hidden modify transition. It opens the page staticEditNormal and
        // registers the save function as a post function.
        final TransitionConfiguration modifyTransition = new TransitionConfiguration();
        modifyTransition.setId("staticEdit3");
        modifyTransition.setBusinessEntityDescriptorId(getBusinessEntityDescriptorId());
        modifyTransition.setPageId(USER_EDIT_NORMAL_PAGE_ID);
        modifyTransition.getPostFunctions().add(DefaultStateMachine.getSaveFunction(getClass()));

        final TransitionConfiguration activateConfig = new TransitionConfiguration();
        activateConfig.setId(TRANSITION_USER_ACTIVATE);
        activateConfig.setBusinessEntityDescriptorId(getBusinessEntityDescriptorId());
        // The pre-condition id is the transition id with a suffix, giving
        // "activateUserPreCondition"; inactivate follows the same pattern.
        activateConfig.setPreConditionId(TRANSITION_USER_ACTIVATE + "PreCondition");
        activateConfig.getPostFunctions().add(DefaultStateMachine.getSaveFunction(getClass()));
        // The post-function list holds the save function first, then an OPERATION function
        // addressed by the entity URL that ModuleUtils builds for the transition id.
        activateConfig.getPostFunctions().add(new Function(
                ModuleUtils.getFullUrlForEntity(getClass(), TRANSITION_USER_ACTIVATE), FunctionType.OPERATION, "", -10));

        final TransitionConfiguration inactivateConfig = new TransitionConfiguration();
        inactivateConfig.setId(TRANSITION_USER_INACTIVATE);
        inactivateConfig.setBusinessEntityDescriptorId(getBusinessEntityDescriptorId());
        inactivateConfig.setPreConditionId(TRANSITION_USER_INACTIVATE + "PreCondition");
        inactivateConfig.getPostFunctions().add(DefaultStateMachine.getSaveFunction(getClass()));
        inactivateConfig.getPostFunctions().add(new Function(
                ModuleUtils.getFullUrlForEntity(getClass(), TRANSITION_USER_INACTIVATE), FunctionType.OPERATION, "", -10));

        // CREATED is the state that the modify, activate and inactivate transitions leave and
        // return to.
        final String createdState = DefaultStateMachine.Status.CREATED.toString();

        // Self-loop from CREATED back to CREATED, marked not visible, that runs the modify
        // configuration.
        stateMachineBuilder.addTransition(StateMachineTransitionBuilder
                .transition(TRANSITION_USER_NORMAL_MODIFY, "wdp/2030")
                .from(createdState)
                .to(createdState)
                .withConfiguration(modifyTransition)
                .visible(false));

        // Self-loops in CREATED, so activate (display order 10) and inactivate (display order 11)
        // never change the state-machine state.
        stateMachineBuilder.addTransition(StateMachineTransitionBuilder.transition(TRANSITION_USER_ACTIVATE, "wdp/activate").from(createdState)
                .to(createdState)
                .displayOrder(10).withConfiguration(activateConfig));

        stateMachineBuilder.addTransition(StateMachineTransitionBuilder.transition(TRANSITION_USER_INACTIVATE, "wdp/inactivate").from(createdState)
                .to(createdState)
                .displayOrder(11).withConfiguration(inactivateConfig));

        // Goes from INITIAL to CREATED and calls the web method "wdp/User/logoutUsersWebMethod",
        // an id built from the descriptor id.
        stateMachineBuilder.addTransition(StateMachineTransitionBuilder.transition("logoutUsersWebMethod", "wdp/logoutUsersWebMethod")
                .from("INITIAL")
                .to(DefaultStateMachine.Status.CREATED.name())
                .webMethodId(getBusinessEntityDescriptorId() + "/logoutUsersWebMethod"));

        return stateMachineBuilder;
    }

    public Set<StreamlineWatcher> getWatchList() {
        return watchList;
    }

    public void setWatchList(Set<StreamlineWatcher> watchList) {
        this.watchList = watchList;
    }

    public UserData getUserData() {
        return userData;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
        // Sets the back reference on UserData, which owns the foreign key; a null argument only
        // clears this side.
        if (userData != null) {
            userData.setUser(this);
        }
    }

    public Date getLastPasswordChangeTime() {
        return lastPasswordChangeTime;
    }

    public void setLastPasswordChangeTime(Date lastPasswordChange) {
        this.lastPasswordChangeTime = lastPasswordChange;
    }

    public String getPreviousPasswords() {
        return previousPasswords;
    }

    public void setPreviousPasswords(String lastPasswords) {
        this.previousPasswords = lastPasswords;
    }

    public TreeMap<Date, String> getPreviousPasswordsTreeMap() {
        // Parses only on the first call and then returns the cached map. setPreviousPasswords does
        // not reset this cache, so a later text change is not seen until a new instance is used.
        if (previousPasswordsTreeMap == null) {
            previousPasswordsTreeMap = (TreeMap) EntityUtils.fromXml(previousPasswords);
        }
        return previousPasswordsTreeMap;
    }

    public void setPreviousPasswordsTreeMap(TreeMap<Date, String> passwords) {
        // Writes the XML text and the cached map together, so that getPreviousPasswords and
        // getPreviousPasswordsTreeMap agree.
        previousPasswords = EntityUtils.toXml(passwords);
        previousPasswordsTreeMap = passwords;
    }

    public Integer getLoginAttempts() {
        return loginAttempts;
    }

    public void setLoginAttempts(Integer loginAttempts) {
        this.loginAttempts = loginAttempts;
    }

    public UserType getType() {
        return type;
    }

    public void setType(UserType type) {
        this.type = type;
    }

    public boolean isValidatePassword() {
        return validatePassword;
    }

    public void setValidatePassword(boolean validatePassword) {
        this.validatePassword = validatePassword;
    }

    public Set<String> getUserRoles() {
        return userRoles;
    }

    public void setUserRoles(Set<String> userRoles) {
        this.userRoles = userRoles;
    }

    public String getRefreshTokens() {
        return refreshTokens;
    }

    public void setRefreshTokens(String refreshTokens) {
        this.refreshTokens = refreshTokens;
    }

    public Map<String, String> getRefreshTokensByDeviceId() {
        // Builds the map once per instance. Empty text, or a parse that yields null, gives an
        // empty HashMap, so callers never get null. Changes to the map are not written back to
        // refreshTokens here, and setRefreshTokens does not reset the cache.
        if (refreshTokensByDeviceId == null) {
            if (StringUtils.isEmpty(refreshTokens)) {
                refreshTokensByDeviceId = Maps.newHashMap();
            } else {
                refreshTokensByDeviceId = (Map) EntityUtils.fromXml(refreshTokens);
                if (refreshTokensByDeviceId == null) {
                    refreshTokensByDeviceId = Maps.newHashMap();
                }
            }
        }
        return refreshTokensByDeviceId;
    }
}
