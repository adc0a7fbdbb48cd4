package hu.pridatra.webdp.util.context;

import java.io.Serializable;

/**
 * Context of a field validation. Serializable, so any field added here must be serializable as
 * well.
 */
public class WebdpValidationContext implements Serializable {

    private String languageCode;

    public WebdpValidationContext(final String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLanguageCode() {
        return languageCode;
    }
}
