package hu.pridatra.webdp.api.suggestion;

import java.io.Serializable;

/**
 * Serializable factory; each call to createSuggester supplies a Suggester.
 */
public interface SuggesterFactory extends Serializable {

    Suggester createSuggester();
}
