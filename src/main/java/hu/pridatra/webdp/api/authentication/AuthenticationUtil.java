package hu.pridatra.webdp.api.authentication;

import com.google.common.collect.Sets;

import hu.pridatra.webdp.model.user.User;

/**
 * This class provide utility method for the authentication system.
 */
public final class AuthenticationUtil {

	/** Private constructor for utility class. */
	private AuthenticationUtil() {
	}

	/**
	 * Create the DTO of an user object.
	 * 
	 * @param user User to create DTO from.
	 * @return Created DTO.
	 */
	public static User createUserDTO(User user) {
		// Null in gives null out, so callers must handle a missing user.
		if (user == null) {
			return null;
		}
		
		// A fresh User is filled field by field; any field not listed stays as the constructor
		// leaves it.
		User userDTO = new User();

		userDTO.setLanguageCode(user.getLanguageCode());
		userDTO.setDashboard(user.getDashboard());
		userDTO.setForcePasswordChange(user.getForcePasswordChange());
		userDTO.setCheckOldPassword(user.getCheckOldPassword());
		userDTO.setName(user.getName());
		userDTO.setLoginName(user.getLoginName());
		userDTO.setEmail(user.getEmail());
		userDTO.setActive(user.getActive());
		// Copied into a new HashSet, so adding to or removing from the DTO's set leaves the source
		// user's set unchanged.
		userDTO.setUserAuthorizationEntities(Sets.newHashSet(user.getUserAuthorizationEntities()));
		userDTO.setLastTime(user.getLastTime());

		userDTO.setId(user.getId());
		userDTO.setBusinessEntityDescriptorId(user.getBusinessEntityDescriptorId());
		userDTO.setState(user.getState());
		userDTO.setDeleted(user.getDeleted());
		userDTO.setLastUser(user.getLastUser());
		userDTO.setCreateTime(user.getCreateTime());
		userDTO.setCreateUser(user.getCreateUser());
		userDTO.setDynamicFieldMap(user.getDynamicFieldMap());
		
		userDTO.setLastPasswordChangeTime(user.getLastPasswordChangeTime());
		userDTO.setLoginAttempts(user.getLoginAttempts());
		userDTO.setUserRoles(user.getUserRoles());
		return userDTO;
	}
}
