/*
 * Suggester of business entity suggestions that can also convert a single entity holder into a
 * suggestion for a given language.
 */
package hu.pridatra.webdp.api.suggestion;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;

public interface BusinessEntitySuggester extends Suggester<BusinessEntitySuggestion> {

    @Override
    Iterable<BusinessEntitySuggestion> suggest(final SearchInfo searchInfo);

    BusinessEntitySuggestion convertEntityToSuggestion(final BusinessEntityHolder entity, final String lang);

}
