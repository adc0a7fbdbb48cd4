package hu.pridatra.webdp.api.suggestion;

/**
 * Produces suggestions for a search request. Implementations may return lazy iterables, as
 * SearchUtils does.
 */
public interface Suggester<T extends Suggestion> {

    Iterable<T> suggest(final SearchInfo searchInfo);

}
