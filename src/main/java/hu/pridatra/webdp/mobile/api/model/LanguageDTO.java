/*
 * Pairs a languageCode with a languageUniv string; AboutDTO holds a list of these, and neither
 * field is checked or given a default.
 */
package hu.pridatra.webdp.mobile.api.model;

import java.io.Serializable;

public class LanguageDTO implements Serializable {
    private String languageCode;

    private String languageUniv;

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLanguageUniv() {
        return languageUniv;
    }

    public void setLanguageUniv(String languageUniv) {
        this.languageUniv = languageUniv;
    }
}
