/*
 * Serializable, mutable holder for the language code and an optional code element display type,
 * which conversion code reads. Both fields can be changed after construction.
 */
package hu.pridatra.webdp.util.context;

import java.io.Serializable;

public class WebdpConversionContext implements Serializable {

    /**
     * Two presentation modes a caller can set on the context.
     */
    public enum CodeElementDisplayType {
        LIST,
        FORM
    }

    private String languageCode;
    private CodeElementDisplayType codeElementDisplayType;

    /**
     * Leaves the display type null, so readers must handle a context where no display type was
     * chosen.
     */
    public WebdpConversionContext(final String languageCode) {
        this(languageCode, null);
    }

    public WebdpConversionContext(final String languageCode, CodeElementDisplayType codeElementDisplayType) {
        this.languageCode = languageCode;
        this.codeElementDisplayType = codeElementDisplayType;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(final String languageCode) {
        this.languageCode = languageCode;
    }

    public CodeElementDisplayType getCodeElementDisplayType() {
        return codeElementDisplayType;
    }

    public void setCodeElementDisplayType(CodeElementDisplayType codeElementDisplayType) {
        this.codeElementDisplayType = codeElementDisplayType;
    }

}
