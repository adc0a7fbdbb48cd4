package hu.pridatra.webdp.api.suggestion;

import java.util.Map;

/**
 * Extends the raw Suggester type, so results are typed only as Suggestion.
 */
public interface WebdpSuggestionServiceRemote extends Suggester {

    /**
     * Category map for the given language.
     */
    public Map<String, String> getCategories(String language);

}
