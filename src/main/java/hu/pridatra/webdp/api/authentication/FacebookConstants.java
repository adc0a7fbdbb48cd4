package hu.pridatra.webdp.api.authentication;

/**
 * Holds key names, not values; CLIENT_ID and CLIENT_SECRET name application properties read by
 * FacebookOauthService.
 */
public class FacebookConstants {

	/**
	 * System property to turn on facebook login.
	 */
	public static String LOGIN_ENABLED = "facebook_login_enabled";

	/**
	 * Config item to store session 'state' secret (set the 'state' value to the scribe API)
	 */
	public static String AUTH_SECRET_STATE = "fbSecret";

	/**
	 * Config item to store the clientSecret
	 */
	public static String CLIENT_SECRET = "facebook_clientSecret";
	public static String CLIENT_ID = "facebook_clientId";

	public static String DEFAULT_USER_ROLE = "facebook_default_user_roles";

	public static String ACCESS_TOKEN = "accessToken";
	
	public static String LOGIN_BUTTON_UNIV = "wdp/facebookLogin";
	
	/** 
	 * Facebook Graph API endpoint for the authenticated user, requesting these profile fields:
	 * >> id 							(user ID of the person using the app.)
	 * >> email 						(user's primary email address.)
	 * >> name 							(user's full name.)
	 */
	public static String FACEBOOK_ME_URL = "https://graph.facebook.com/me?fields=id,name,email";

	/**
	 * These names must match the fields requested in FACEBOOK_ME_URL.
	 */
	public static String FB_FIELD_ID = "id";
	public static String FB_FIELD_NAME = "name";
	public static String FB_FIELD_EMAIL = "email";

}
