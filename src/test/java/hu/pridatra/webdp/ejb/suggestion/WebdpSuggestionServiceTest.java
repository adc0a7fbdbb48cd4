/*
 * Checks, against the running container, that a business entity appears among the English
 * suggestion categories and that a partial name finds it. The remote view of the suggestion bean
 * supplies the category map, and the local view of the same bean name runs the search.
 */
package hu.pridatra.webdp.ejb.suggestion;

import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.suggestion.SearchInfo;
import hu.pridatra.webdp.api.suggestion.WebdpSuggestionService;
import hu.pridatra.webdp.api.suggestion.Suggestion;
import hu.pridatra.webdp.api.suggestion.WebdpSuggestionServiceRemote;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class WebdpSuggestionServiceTest {

    @Test
    public void businessEntitiesAreCategoriesAndSuggestedByName() throws Exception {
        WebdpContainer.initialized();
        WebdpSuggestionServiceRemote service = WebdpContainer.remote("WebdpSuggestionServiceBean");

        assertTrue(service.getCategories("en").containsKey("DocumentEntity"));

        List<String> ids = new ArrayList<>();
        // "documentEnt" is only a prefix of "DocumentEntity" and differs in the case of its first
        // letter, so the test expects the search to match it anyway. Each result is cast to
        // Suggestion because the loop reads it as Object.
        for (Object suggestion : WebdpContainer.local("WebdpSuggestionServiceBean", WebdpSuggestionService.class).suggest(new SearchInfo("documentEnt", "en", "admin"))) {
            ids.add(((Suggestion) suggestion).getId());
        }
        assertTrue(ids.toString(), ids.contains("wdp/DocumentEntity"));
    }
}
