package hu.pridatra.webdp.ejb.user;

import hu.pridatra.webdp.model.user.User;

/**
 * 
 * Handles user from external source
 * 
 */
public interface ExternalUserHandler {
  
  /**
   * Creates User based on user name. If exist, returns existing user.
   * @param userName Login name of the user.
   * @return The existing or newly created user.
   */
  public User createUser(final String userName);
  
}
