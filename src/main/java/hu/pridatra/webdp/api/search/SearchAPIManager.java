/*
 * Adds JWT parameter names and the search scope to SearchAPIManagerRemote.
 */
package hu.pridatra.webdp.api.search;

public interface SearchAPIManager extends SearchAPIManagerRemote {

    String JWT_PARAM_NAME = "name";
    String JWT_PARAM_SCOPE = "scope";
    String SCOPE_SEARCH = "search";

}
