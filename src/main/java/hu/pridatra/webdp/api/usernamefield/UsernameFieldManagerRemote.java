/*
 * Contract for deriving a username field value from a login name and mapping a generated value
 * back to a login name.
 */
package hu.pridatra.webdp.api.usernamefield;

public interface UsernameFieldManagerRemote {
    String getUsernameFieldValue(String fieldName, String originalLoginName);
    String getLoginNameFromGeneratedValue(String generatedValue);
}
