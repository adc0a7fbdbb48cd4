package hu.pridatra.webdp.mobile.api.model;

import java.io.Serializable;

/**
 * The authenticated user with the tokens issued for it. The underscores carry into the accessor
 * names, so a bean-based JSON mapping uses the keys access_token and refresh_token.
 */
public class UserDTO implements Serializable {

    private String loginName;
    private String name;
    private String languageCode;
    private String access_token;
    private String refresh_token;
    private String googleMapsApiKey;

    public UserDTO(String loginName, String name, String languageCode) {
        this.loginName = loginName;
        this.name = name;
        this.languageCode = languageCode;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getName() {
        return name;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public String getGoogleMapsApiKey() {
        return googleMapsApiKey;
    }

    public void setGoogleMapsApiKey(String googleMapsApiKey) {
        this.googleMapsApiKey = googleMapsApiKey;
    }
}
