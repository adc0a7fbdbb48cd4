/*
 * Remote contract for suggesting business entities and converting one entity holder into a
 * suggestion in a language.
 */
package hu.pridatra.webdp.api.suggestion;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;

public interface BusinessEntitySuggesterServiceRemote extends Suggester<BusinessEntitySuggestion> {

    BusinessEntitySuggestion convertEntityToSuggestion(final BusinessEntityHolder entity, final String lang);

}
