/*
 * Request for a user's menu items, with the fixed message type "getUserMenuItems", a mobile-mode
 * flag and a language code.
 */
package hu.pridatra.webdp.model.webservice;

public class WSGetUserMenuItemsRequest extends AbstractWSRequest {

    /**
     * Primitive, so an instance from the no-argument constructor reports false.
     */
    private boolean mobileMode;

    private String languageCode;

    public WSGetUserMenuItemsRequest() {
        super();
    }

    public WSGetUserMenuItemsRequest(boolean mobileMode, String languageCode, String senderSystemId, String targetSystemId, String user) {
        super(senderSystemId, targetSystemId, "getUserMenuItems", user);
        setMobileMode(mobileMode);
        setLanguageCode(languageCode);
    }

    public boolean getMobileMode() {
        return mobileMode;
    }

    public void setMobileMode(boolean mobileMode) {
        this.mobileMode = mobileMode;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    /**
     * Repeats the base fields by hand rather than calling super.toString, then appends the mobile
     * flag and the unquoted language code. A field added to the base class must be added here too.
     */
    @Override
    public String toString() {
        return "" + getClass().getSimpleName() + "{" +
            "id='" + getId() + '\'' +
            ", type='" + getMessageType() + '\'' +
            ", senderSystemId='" + getSenderSystemId() + '\'' +
            ", targetSystemId='" + getTargetSystemId() + '\'' +
            ", user='" + getUser() + '\'' +
            ", time=" + getTime() +
            '\'' +
            ", mobileMode=" + getMobileMode() +
            ", languageCode=" + getLanguageCode() +
            '}';
    }

}
