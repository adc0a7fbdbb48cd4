/*
 * Holds an icon's key together with its raw bytes.
 */
package hu.pridatra.webdp.mobile.api.model;

import java.io.Serializable;

public class IconDTO implements Serializable {
    private String iconKey;
    private byte[] content;

    public IconDTO() {super();}

    /**
     * Stores the array reference itself, so later writes to the caller's array show through
     * getContent.
     */
    public IconDTO(String iconKey, byte[] content) {
        super();
        this.iconKey = iconKey;
        this.content = content;
    }

    public String getIconKey() {
        return iconKey;
    }

    public void setIconKey(String iconKey) {
        this.iconKey = iconKey;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
