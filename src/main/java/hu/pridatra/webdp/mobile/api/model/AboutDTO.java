/*
 * Carries a flat set of settings and descriptive values in one Serializable object: contact
 * details (email, webPage, phone), the server URL, two version strings, flags such as humanTask
 * and offlineSyncEnabled, the coordinate field defaults, a theme and a first page, plus two lists,
 * languages and defaultUnivs. Every accessor reads or writes one field directly, with no
 * validation and no derived values, so whatever a caller sets is exactly what a reader gets back.
 */
package hu.pridatra.webdp.mobile.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AboutDTO implements Serializable {

    /**
     * Starts as an empty list, so a fresh instance returns [] rather than null; setLanguages
     * replaces the reference, and passing null there makes the getter return null.
     */
    private List<LanguageDTO> languages = new ArrayList<>();

    private String email;
    private String webPage;
    private String serverURL;
    private String webdpVersion;
    private String appVersion;
    private String phone;
    /**
     * This Boolean wrapper, like offlineSyncEnabled, stays null until set, so readers must treat
     * null as a third state beside true and false; unboxing a null into a boolean throws
     * NullPointerException.
     */
    private Boolean humanTask;
    private String humanTaskPageId;
    private String coordinateField_default_location;
    /**
     * Location and zoom are both held as Strings, so no numeric range is checked here; "12" and
     * "abc" are stored alike.
     */
    private String coordinateField_default_zoom;
    private Boolean offlineSyncEnabled;
    private String systemTheme;
    private String firstPage;

    /**
     * Has the same empty-list default as languages and holds UniversalLanguageDTO rows; the getter
     * hands out the live list, so adding to it changes this object.
     */
    private List<UniversalLanguageDTO> defaultUnivs = new ArrayList<>();

    public List<UniversalLanguageDTO> getDefaultUnivs() {
        return defaultUnivs;
    }

    public void setDefaultUnivs(List<UniversalLanguageDTO> defaultUnivs) {
        this.defaultUnivs = defaultUnivs;
    }

    public List<LanguageDTO> getLanguages() {
        return languages;
    }

    public void setLanguages(List<LanguageDTO> languages) {
        this.languages = languages;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebPage() {
        return webPage;
    }

    public void setWebPage(String webPage) {
        this.webPage = webPage;
    }

    public String getServerURL() {
        return serverURL;
    }

    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    public String getWebdpVersion() {
        return webdpVersion;
    }

    public void setWebdpVersion(String webdpVersion) {
        this.webdpVersion = webdpVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Boolean getHumanTask() {
        return humanTask;
    }

    public void setHumanTask(Boolean humanTask) {
        this.humanTask = humanTask;
    }

    public String getHumanTaskPageId() {
        return humanTaskPageId;
    }

    public void setHumanTaskPageId(String humanTaskPageId) {
        this.humanTaskPageId = humanTaskPageId;
    }

    public String getCoordinateField_default_location() {
        return coordinateField_default_location;
    }

    public void setCoordinateField_default_location(String coordinateField_default_location) {
        this.coordinateField_default_location = coordinateField_default_location;
    }

    public String getCoordinateField_default_zoom() {
        return coordinateField_default_zoom;
    }

    public void setCoordinateField_default_zoom(String coordinateField_default_zoom) {
        this.coordinateField_default_zoom = coordinateField_default_zoom;
    }

    public Boolean getOfflineSyncEnabled() {
        return offlineSyncEnabled;
    }

    public void setOfflineSyncEnabled(Boolean offlineSyncEnabled) {
        this.offlineSyncEnabled = offlineSyncEnabled;
    }

    public String getSystemTheme() {
        return systemTheme;
    }

    public void setSystemTheme(String systemTheme) {
        this.systemTheme = systemTheme;
    }

    public String getFirstPage() {
        return firstPage;
    }

    public void setFirstPage(String firstPage) {
        this.firstPage = firstPage;
    }
}
