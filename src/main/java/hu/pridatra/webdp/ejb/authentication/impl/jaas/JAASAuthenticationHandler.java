package hu.pridatra.webdp.ejb.authentication.impl.jaas;

import hu.pridatra.webdp.api.authentication.AuthenticationUtil;
import hu.pridatra.webdp.api.authentication.exception.AuthenticationException;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.ejb.authentication.UserAuthenticationHandler;
import hu.pridatra.webdp.ejb.authentication.impl.WebdpCallbackHandler;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.EJBHelper;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authenticates user against a JAAS login module (which is directly configured in the application properties)
 * If the user is authenticated it should create or locate a {@link hu.pridatra.webdp.model.user.User} instance
 * on the basis of the JAAS attributes returned by the login module.
 */
@Deprecated
public class JAASAuthenticationHandler implements UserAuthenticationHandler {

    public static final String USER_PROVIDER = "userProvider";
    public static final String USER_FILTER = "userFilter";

    public static final Pattern USERNAME_PATTERN = Pattern.compile("\\{USERNAME\\}");

    private String configurationName;

    private Class<? extends LoginModule> loginModule;

    private String initialContextFactory;

    private UserManager userManager = EJBHelper.getInstance().getEjb(UserManager.class);

    public JAASAuthenticationHandler() {
        this(ApplicationProperties.getProperty("jaas.configurationName"),
                ApplicationProperties.getProperty("jaas.loginModule"),
                ApplicationProperties.getProperty("jaas.contextFactory"));
    }

    /**
     * Creates a configured instance
     *
     * @param configurationName the name of the security configuration set up in the JAAS Configuration
     * @param loginModule       the type of   the login module used by the JAAS configuration
     * @param initialContextFactory the initial context factory used for the directory lookup
     */
    public JAASAuthenticationHandler(String configurationName, String loginModule, String initialContextFactory) {
        Assert.notNull(configurationName, "Configuration name is mandatory");
        Assert.notNull(loginModule, "LoginModule is mandatory");
        Assert.notNull(initialContextFactory, "InitialContextFactory is mandatory");

        this.configurationName = configurationName;
        try {
            this.loginModule = (Class<? extends LoginModule>) Class.forName(loginModule);
        } catch (ClassNotFoundException e) {
            throw new BaseException(e);
        }
        this.initialContextFactory = initialContextFactory;
    }

    private static final Logger logger = LoggerFactory.getLogger(JAASAuthenticationHandler.class);

    @Override
    public User authenticate(String userName, String password, Map<?, ?> parameters) throws AuthenticationException {
        User user;
        try {
            LoginContext lc = new LoginContext(configurationName, new WebdpCallbackHandler(userName, password));
            lc.login();
            user = handleUser(lc, userName, password);
            logger.info("Authentication succeeded for user:" + userName);
        } catch (LoginException le) {
            throw new AuthenticationException("Authentication failed for user:" + userName, le);
        } catch (SecurityException se) {
            throw new AuthenticationException("Authentication failed for user:" + userName, se);
        }

        return AuthenticationUtil.createUserDTO(user);
    }

    @Override
    public void logout(User user) {
    }

    @Override
    public boolean isUserActive(User user) {
        Assert.notNull(user);
        return user.getActive();
    }

    /**
     * Method called after the authentication succeded. Retrieves the attributes of the authenticated user and
     * locates the webdp user by the login name; when there is none, it is created, named by the directory's
     * <code>cn</code> attribute (or the login name).
     *
     * @param lc       the {@link javax.security.auth.login.LoginContext} representing the logged in user. It should
     *                 contain all the information about the authenticated subject
     * @param userName the name of the user from the login form
     * @param password the password of the user from the login form
     * @return the located or created user
     */
    public User handleUser(LoginContext lc, String userName, String password) {
        Map<String, Attribute> attributes = getAttributes(lc, userName, password);
        User user = userManager.findUserByLoginName(userName, false);
        if (user == null) {
            user = new User();
            user.setState(DefaultStateMachine.Status.CREATED.toString());
            try {
                user.setName(attributes.containsKey("cn") ? (String) attributes.get("cn").get() : userName);
            } catch (NamingException e) {
                throw new BaseException(e);
            }
            user.setLoginName(userName);
            user.setActive(true);
            user.setLanguageCode(ApplicationProperties.getProperty("default_language"));
            user.setValidatePassword(false);
            // a password nobody knows: saveUser needs one to hash, and only the directory signs this user in
            user.setPassword(UUID.randomUUID().toString());
            user = userManager.saveUser(user, new MethodExecutionContext(User.SYSTEM_USER));
        }
        return user;
    }

    /**
     * Retrieves the attributes for the authenticated user from the LDAP server.
     * The attributes are stored in a map keyed by the name of the attribute.
     *
     * @param lc       The {@link javax.security.auth.login.LoginContext} representing the logged in user. It should
     *                 contain all the information about the authenticated subject
     * @param userName the name of the user from the login form
     * @param password the password of the user from the login form
     * @return a map of the retrieved attributes for the user. The keys are the attribute names themselves.
     */
    public Map<String, Attribute> getAttributes(LoginContext lc, String userName, String password) {
        Map<String, Attribute> attributes = new HashMap<String, Attribute>();

        if (lc.getSubject() != null) {
            AppConfigurationEntry[] configurationEntries =
                    Configuration.getConfiguration().getAppConfigurationEntry(configurationName);

            String userFilter = "";

            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);

            for (AppConfigurationEntry configurationEntry : configurationEntries) {
                if (configurationEntry.getLoginModuleName().equals(loginModule.getName())) {
                    env.put(Context.PROVIDER_URL, (String) configurationEntry.getOptions().get(USER_PROVIDER));
                    if (!lc.getSubject().getPrincipals().isEmpty()) {
                        env.put(Context.SECURITY_PRINCIPAL,
                                lc.getSubject().getPrincipals().iterator().next().getName());
                    }
                    env.put(Context.SECURITY_CREDENTIALS, password);
                    userFilter = (String) configurationEntry.getOptions().get(USER_FILTER);
                }
            }
            InitialDirContext initialDirContext = null;
            NamingEnumeration<SearchResult> searchResults = null;
            try {
                SearchControls searchControls = new SearchControls();
                searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                initialDirContext = new InitialDirContext(env);
                // the user name is passed as a filter argument so that it is escaped by the directory context
                searchResults = initialDirContext.search("",
                        USERNAME_PATTERN.matcher(userFilter).replaceAll("{0}"), new Object[]{userName},
                        searchControls);
                if (searchResults.hasMoreElements()) {
                    SearchResult searchResult = searchResults.nextElement();
                    Attributes resultAttributes = searchResult.getAttributes();
                    NamingEnumeration<? extends Attribute> attributesAll = resultAttributes.getAll();
                    while (attributesAll.hasMoreElements()) {
                        Attribute attr = attributesAll.next();
                        attributes.put(attr.getID(), attr);
                    }
                }
            } catch (NamingException e) {
                throw new BaseException(e);
            } finally {
                if (searchResults != null) {
                    try {
                        searchResults.close();
                    } catch (NamingException e) {
                        logger.warn("Could not close the search results", e);
                    }
                }
                if (initialDirContext != null) {
                    try {
                        initialDirContext.close();
                    } catch (NamingException e) {
                        logger.warn("Could not close the directory context", e);
                    }
                }
            }
        }
        return attributes;
    }
}
