/*
 * Serializable, mutable carrier of one search request: the typed filter text, the language for
 * translated names and the login name.
 */
package hu.pridatra.webdp.api.suggestion;

import java.io.Serializable;

public class SearchInfo implements Serializable {

    private String filterText;
    private String lang;
    private String loginName;


    /**
     * No field is checked here, but SearchUtils lower-cases filterText, so it must be non-null on
     * that path.
     */
    public SearchInfo(final String filterText, final String lang, final String loginName) {
        this.filterText = filterText;
        this.lang = lang;
        this.loginName = loginName;
    }

    public String getFilterText() {
        return filterText;
    }

    public void setFilterText(final String filterText) {
        this.filterText = filterText;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(final String lang) {
        this.lang = lang;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(final String loginName) {
        this.loginName = loginName;
    }
}
