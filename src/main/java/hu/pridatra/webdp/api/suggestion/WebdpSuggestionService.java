package hu.pridatra.webdp.api.suggestion;

/**
 * Local view of the suggestion service.
 */
public interface WebdpSuggestionService extends WebdpSuggestionServiceRemote {

}
