package hu.pridatra.webdp.ejb.configcheck;

import java.util.List;

/**
 * Settings of one config check run: whether related elements are validated too, and which languages
 * the univ checks look at (null means all of them).
 */
public class ValidationConfig {

    private Boolean checkRelations;

    private List<String> languages;

    public boolean isCheckRelations() {
        return Boolean.TRUE.equals(checkRelations);
    }

    public void setCheckRelations(Boolean checkRelations) {
        this.checkRelations = checkRelations;
    }

    public List<String> getLanguages() {
        return languages;
    }

    public void setLanguages(List<String> languages) {
        this.languages = languages;
    }
}
