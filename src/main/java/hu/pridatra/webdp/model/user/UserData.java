/*
 * Per-user data kept in its own table and linked one-to-one to a User through the unique FK_USER
 * column, which makes this side the owner of the relation. It holds a session counter, a mobile
 * device label and three stores kept as XML text columns. Each store has a map view built with
 * EntityUtils.fromXml: the two settings maps are cached in transient fields, while device tokens
 * are parsed again on every call. Device tokens are excluded from Envers auditing.
 */
package hu.pridatra.webdp.model.user;

import com.google.common.collect.Maps;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.util.EntityUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;

@Entity
@Audited
@Table(name = "wdp_user_data")
@WebdpModule(value = "wdp", defaultLabel = "Felhasználó adat")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class UserData extends BaseEntity implements Serializable {
    /**
     * Starts at 0 on new objects. The column is declared not null and the field mandatory, so keep
     * it set.
     */
    @Column(name = "session_counter", precision = 3, nullable = false)
    @EntityFieldType(fieldType = "IntegerNumberField", defaultLabel = "Session számláló", mandatory = true)
    private Integer sessionCounter = 0;

    @Lob
    @Column(name = "custom_settings")
    @NotEntityItem
    private String customSettingsXml;

    @XStreamOmitField
    @Transient
    private Map<String, Object> customSettingsMap;

    @Lob
    @Column(name = "filter_comp_settings")
    @NotEntityItem
    private String filterCompSettingsXml;

    @XStreamOmitField
    @Transient
    private Map<String, Object> filterCompSettingsMap;


    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FK_USER", unique = true)
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Felhasználó", editable = false)
    private User user;

    @Lob
    @Column(name = "device_tokens")
    @NotEntityItem
    @NotAudited
    private String deviceTokens;

    @Column(name = "mobile_device_info")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Mobil eszköz")
    private String mobileDeviceInfo;

    public Integer getSessionCounter() {
        return sessionCounter;
    }

    public void setSessionCounter(Integer sessionCounter) {
        this.sessionCounter = sessionCounter;
    }

    public String getCustomSettingsXml() {
        return customSettingsXml;
    }

    public void setCustomSettingsXml(String customSettingsXml) {
        this.customSettingsXml = customSettingsXml;
    }

    public Map<String, Object> getCustomSettingsMap() {
        // Parsed once and then cached; empty or null XML gives an empty HashMap.
        // setCustomSettingsXml does not reset the cache, and map changes are not written back to
        // customSettingsXml here.
        if (customSettingsMap == null) {
            if (StringUtils.isEmpty(customSettingsXml)) {
                customSettingsMap = Maps.newHashMap();
            } else {
                customSettingsMap = (Map) EntityUtils.fromXml(customSettingsXml);
            }
        }
        return customSettingsMap;
    }

    public String getFilterCompSettingsXml() {
        return filterCompSettingsXml;
    }

    public void setFilterCompSettingsXml(String filterCompSettingsXml) {
        this.filterCompSettingsXml = filterCompSettingsXml;
    }

    public Map<String, Object> getFilterCompSettingsMap() {
        // Never reads filterCompSettingsXml. It returns whatever map is cached, or creates and
        // caches an empty one; call getFilterComponentSettingsFromXml to load the stored settings.
        if (filterCompSettingsMap == null) {
            filterCompSettingsMap = Maps.newHashMap();
        }
        return filterCompSettingsMap;
    }

    public Map<String, Object> getFilterComponentSettingsFromXml() {
        // Parses the XML again on every call and replaces the cached map, so unsaved changes to
        // the previous map are dropped.
        if (StringUtils.isEmpty(filterCompSettingsXml)) {
            filterCompSettingsMap = Maps.newHashMap();
        } else {
            filterCompSettingsMap = (Map) EntityUtils.fromXml(filterCompSettingsXml);
        }
        return filterCompSettingsMap;
    }

    public String getMobileDeviceInfo() {
        return mobileDeviceInfo;
    }

    public void setMobileDeviceInfo(String mobileDeviceInfo) {
        this.mobileDeviceInfo = mobileDeviceInfo;
    }

    public void setCustomSettingsMap(Map<String, Object> customSettingsMap) {
        this.customSettingsMap = customSettingsMap;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        // Sets only this side of the relation. User.setUserData calls this so that both sides
        // point at each other.
        this.user = user;
    }

    public Map<String, String> getDeviceTokens() {
        // A null column gives null rather than an empty map. Each call parses a new map, so
        // changes to it persist only when passed back to setDeviceTokens.
        if (deviceTokens == null) {
            return null;
        }
        return (Map) EntityUtils.fromXml(deviceTokens);
    }

    public void setDeviceTokens(Map<String, String> deviceTokens) {
        // Passing null clears the column; otherwise the map is stored as XML.
        this.deviceTokens = deviceTokens != null ? EntityUtils.toXml(deviceTokens) : null;
    }
}
