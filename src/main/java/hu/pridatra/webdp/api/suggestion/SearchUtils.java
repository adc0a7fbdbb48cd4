/*
 * Turns business entities into search suggestions and merges the results of several suggesters.
 * convertBusinessEntitiesToSuggestions builds a lazy chain of two steps. First comes a
 * case-insensitive text filter that knows four entity kinds. Then a converter fills a
 * BusinessEntitySuggestion with id, category and title. Both steps use the language and
 * entity-descriptor managers held in static fields. combine runs several suggesters in order and
 * joins their results into one list.
 */
package hu.pridatra.webdp.api.suggestion;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.model.MenuItem;
import hu.pridatra.webdp.model.applicationproperty.ApplicationPropertyCustomEntity;
import hu.pridatra.webdp.model.authorization.UserRole;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.util.EJBHelper;

import java.util.List;

public class SearchUtils {

    public final static String PROPERTY_SUGGESTER_CLASSES = "suggester_classes";

    /**
     * Both managers are fetched through EJBHelper when the class first initializes, then shared by
     * every predicate and function built here.
     */
    private static UniversalLanguageManager universalLanguageManager = (UniversalLanguageManager) EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
    private static BusinessEntityManager businessEntityManager = (BusinessEntityManager) EJBHelper.getInstance().getEjb(BusinessEntityManager.class);

    /**
     * Builds the filter predicate. filter must already be lower case, because each candidate text
     * is lower-cased and tested with contains. For example, filter "role" matches a reference name
     * "AdminRole", since "adminrole" contains it.
     */
    private static Predicate<BusinessEntityHolder> filterBusinessEntity(final String filter, final String lang) {
        return new Predicate<BusinessEntityHolder>() {
            @Override
            public boolean apply(BusinessEntityHolder entity) {
                // Module entities match on reference name or, when one is present, on the display
                // name translated into lang.
                if (entity instanceof ModuleSpecificEntity) {
                    ModuleSpecificEntity moduleEntity = (ModuleSpecificEntity) entity;
                    return moduleEntity.getReferenceName().toLowerCase().contains(filter) ||
                            (moduleEntity.getDisplayNameUniv() != null &&
                             universalLanguageManager.getValue(moduleEntity.getDisplayNameUniv(), lang).toLowerCase().contains(filter));
                } else if (entity instanceof ApplicationPropertyCustomEntity) {
                    // Application properties match on reference name or plain name, without
                    // translation.
                    ApplicationPropertyCustomEntity property = (ApplicationPropertyCustomEntity) entity;
                    return property.getReferenceName().toLowerCase().contains(filter) ||
                           property.getName().toLowerCase().contains(filter);
                } else if (entity instanceof MenuItem) {
                    // Menu items match only on translated text; a null text excludes the item.
                    MenuItem menuItem = (MenuItem) entity;
                    return menuItem.getText() != null &&
                           universalLanguageManager.getValue(menuItem.getText(), lang).toLowerCase().contains(filter);
                } else if (entity instanceof UserRole) {
                    UserRole userRole = (UserRole) entity;
                    // && binds tighter than ||, so this means: a reference name match, or a
                    // present display name whose translation matches. That is the same shape as
                    // the module case.
                    return userRole.getReferenceName().toLowerCase().contains(filter) ||
                           userRole.getDisplayNameUniv() != null &&
                           universalLanguageManager.getValue(userRole.getDisplayNameUniv(), lang).toLowerCase().contains(filter);
                }
                // Any other entity type is dropped, so the converter used after this filter only
                // sees these four kinds.
                return false;
            }
        };
    }

    /**
     * Builds the mapping from a filtered entity to a BusinessEntitySuggestion, using the entity's
     * descriptor found by descriptor id and class.
     */
    private static Function<BusinessEntityHolder, Suggestion> convertToSuggestion(final String lang) {
        return new Function<BusinessEntityHolder, Suggestion>() {

            @Override
            public Suggestion apply(BusinessEntityHolder entity) {
                BusinessEntityDescriptor businessEntityDescriptorItem = businessEntityManager
                        .getBusinessEntityByIdOrClass(entity.getBusinessEntityDescriptorId(), entity.getClass());
                // The descriptor holds a translatable key, which is translated into lang when it
                // is set as the category display name.
                String category = businessEntityDescriptorItem.getDisplayNameUniv();
                BusinessEntitySuggestion suggestion = new BusinessEntitySuggestion();
                suggestion.setMemoryBased(isMemoryBased(entity));
                suggestion.setEntityId(getEntityId(entity));
                suggestion.setBusinessEntityDescriptorId(entity.getBusinessEntityDescriptorId());
                suggestion.setCategoryDisplayName(universalLanguageManager.getValue(category, lang));
                // The title source follows the filter's type tests: translated display name, plain
                // property name, translated menu text, or translated role display name.
                if (entity instanceof ModuleSpecificEntity) {
                    suggestion.setTitle(universalLanguageManager.getValue(((ModuleSpecificEntity) entity).getDisplayNameUniv(), lang));
                } else if (entity instanceof ApplicationPropertyCustomEntity) {
                    suggestion.setTitle(((ApplicationPropertyCustomEntity) entity).getName());
                } else if (entity instanceof MenuItem) {
                    suggestion.setTitle(universalLanguageManager.getValue(((MenuItem) entity).getText(), lang));
                } else if (entity instanceof UserRole) {
                    suggestion.setTitle(universalLanguageManager.getValue(((UserRole) entity).getDisplayNameUniv(), lang));
                }
                return suggestion;
            }

            // True only for a BusinessEntityDescriptorItem whose id is null or that is flagged
            // only in code; every other entity gives false.
            private boolean isMemoryBased(BusinessEntityHolder entity) {
                return (entity instanceof BusinessEntityDescriptorItem) && (entity.getId() == null|| ((BusinessEntityDescriptorItem) entity).isOnlyInCode());
            }

            // A null id on an AuditedEntity is replaced by a generated one; other entities pass
            // their id through, even when it is null.
            private Object getEntityId(BusinessEntityHolder entity) {
                if (entity.getId() == null && entity instanceof AuditedEntity) {
                    return ((AuditedEntity) entity).generateId();
                } else {
                    return entity.getId();
                }
            }
        };
    }

    /**
     * Returns a raw Suggester whose suggest calls each given suggester in argument order with the
     * same SearchInfo. With no suggesters it returns an empty list.
     */
    public static Suggester combine(final Suggester... suggesters) {
        return new Suggester() {
            @Override
            public Iterable<Suggestion> suggest(final SearchInfo searchInfo) {
                List<Suggestion> suggestions = Lists.newArrayList();
                for (Suggester suggester : suggesters) {
                    Iterable<Suggestion> res = suggester.suggest(searchInfo);
                    // Copying each result into the list forces lazy iterables to be walked right
                    // away, in suggester order.
                    suggestions.addAll(Lists.newArrayList(res));
                }
                return suggestions;
            }
        };
    }

    /**
     * Entry point for suggesters that already hold entities: keeps the entities whose text matches
     * the search and converts them in the search language.
     */
    public static Iterable<Suggestion> convertBusinessEntitiesToSuggestions(
            Iterable<? extends BusinessEntityHolder> entities,
            final SearchInfo searchInfo) {
        // The filter text is lower-cased once here, so it must not be null. The returned iterable
        // is lazy: each iteration runs the filter and conversion again, including their manager
        // calls.
        return FluentIterable.from(entities).filter(filterBusinessEntity(searchInfo.getFilterText().toLowerCase(), searchInfo.getLang()))
                .transform(convertToSuggestion(searchInfo.getLang()));
    }
}
