/*
 * Finds a user by login name and, when none exists, creates and saves an active one under the
 * system user, so repeated calls with the same name return the stored user instead of creating
 * duplicates.
 */
package hu.pridatra.webdp.ejb.user;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.ejb.univ.languageconfiguration.UniversalLanguageConfiguration;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.EJBHelper;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * 
 * Handles user from external source based on login name
 * 
 *
 */
public class DefaultExternalUserHandler implements ExternalUserHandler {

  private static final SecureRandom RANDOM = new SecureRandom();

  private UserManager userManager;

  public DefaultExternalUserHandler() {
    // The no-argument constructor looks up UserManager through EJBHelper, while the other
    // constructor takes one directly.
    userManager = (UserManager) EJBHelper.getInstance().getEjb(UserManager.class);
  }

  public DefaultExternalUserHandler(UserManager userManager) {
    this.userManager = userManager;
  }

  @Override
  public User createUser(String userName) {
    User user = userManager.findUserByLoginName(userName);

    if (user == null) {

      user = new User();
      user.setState(DefaultStateMachine.Status.CREATED.toString());
      user.setName(userName);
      user.setLoginName(userName);
      user.setActive(true);

      String password = generatePassword();
      user.setPassword(password);
      user.setPassword2(password);

      // Taken straight from the default_language property as written, without the trimming and
      // lower-casing that UniversalLanguageConfiguration applies.
      user.setLanguageCode(ApplicationProperties.getProperty(UniversalLanguageConfiguration.PROPERTY_DEFAULT_LANGUAGE));

      user = userManager.saveUser(user,new MethodExecutionContext(User.SYSTEM_USER));

    }

    return user;
  }

  private static String generatePassword() {
    // 130 random bits in base 32 give at most 26 digits (130 / 5). Leading zero bits make the
    // string shorter.
    return new BigInteger(130, RANDOM).toString(32);
  }

}
