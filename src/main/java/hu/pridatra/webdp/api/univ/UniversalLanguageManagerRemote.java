package hu.pridatra.webdp.api.univ;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.cache.CachingManager;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.UnivType;
import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.util.ejb.Cacheable;

import java.util.Collection;
import java.util.List;

/**
 * Remote interface of language management functions.
 */
public interface UniversalLanguageManagerRemote extends CachingManager {

    /**
     * Get the corresponding language object for the given universal id.
     *
     * @param univId The universal id, for which the related language entity is requested.
     * @return The corresponding language object to the given universal id, if not found, than null.
     */
    public UniversalLanguage getUniversalLanguageById(String univId);

    /**
     * Creates a new universal language item for universal id and language.
     *
     * @param univId
     * @param language
     * @return
     */
    public UniversalLanguage universalLanguageItem(String univId, String language);

    /**
     * Returns all the univ values with respect to the univId except the current language.
     *
     * @param univId
     * @param currentLanguage
     * @return
     */
    public Collection<String> getAllUnivValueWithoutCurrentLang(String univId, UniversalLanguage currentLanguage);

    /**
     * Get the value of a univ string by a language.
     *
     * @param universalLanguage
     * @param language
     * @return
     */
    public String getValueByLang(UniversalLanguage universalLanguage, String language);

    /**
     * Sets a universal string's value for the given language in the given entity, and return it with the new value.
     *
     * @param universalLanguage Universal entity instance for set new value.
     * @param language          Language to be set.
     * @param newValue          New value of universal string, in this language.
     * @return UniversalLanguage with the new value, for the given language.
     */
    public UniversalLanguage setValueByLang(UniversalLanguage universalLanguage, String language, String newValue);

    /**
     * get similar univ items
     *
     * @param currentValue
     * @param language
     * @param businessEntity
     * @return
     */
    Collection<UniversalLanguage> getSimilarValues(String currentValue, String language, BusinessModuleEntity businessEntity, UnivType univType);

    /**
     * get matching univ items
     *
     * @param currentValue
     * @param language
     * @param entity
     * @param univType
     * @return
     */

    Collection<UniversalLanguage> getMatchingValues(String currentValue, String language, BusinessModuleEntity entity, UnivType univType);

    /**
     * Get the value for the given Universal's Id.
     * If the given id is not exists, than empty string is returned.
     *
     * @param univId     Universal Id
     * @param parameters The objects to be be substituted as the arguments of the given
     *                   universal string.
     * @return Value of universal for given univ id.
     */
    @Cacheable
    String getValue(String univId, String language, Object... parameters);

    /**
     * Search a universal language object by its identifier.
     *
     * @param id The identifier of the universal string to be found.
     * @return The corresponding universal string instance, or null if cannot be found.
     */
    @Cacheable
    UniversalLanguage findById(String id);

    /**
     * Sets the universal string for every existing language for the given universal identifier. If the identifier is exists, than updates the
     * values of the universal string for every existing language.
     *
     * @param univId      The unique identifier of the universal string.
     * @param newValueMap The collection of universal string values for every existing language.
     * @return The corresponding persisted entity instance.
     */
    public UniversalLanguage save(String univId, String newValueMap);

    /**
     * Save An universal language to database.
     *
     * @param universalLanguage The new entity to be saved.
     * @param context           Current method execution context information. In this context the fully qualified method name, and current user is filled.
     * @return The saved entity datum.
     */
    public UniversalLanguage save(UniversalLanguage universalLanguage, MethodExecutionContext context);

    /**
     * Deletes an universal string and all of its corresponding values for every language. If the entity is not persisted, than nothing happened.
     * If there is any other entity's attribute is using the given universal string, than cannot delete it.
     *
     * @param universalLanguage The universal language entity that needed to be deleted with all of its relations.
     * @param context           Current method execution context information. In this context the fully qualified method name, and current user is filled.
     */
    public void delete(UniversalLanguage universalLanguage, MethodExecutionContext context);

    /**
     * Return system default language from language settings.
     *
     * @return System default language.
     */
    public String getSystemDefaultLanguage();

    /**
     * @return the content of localization XML.
     */
    public List<UniversalLanguageProperties> getLanguages();

    /**
     * @return the content of localization XML for Univ Chooser
     */
    List<UniversalLanguageProperties> getLanguagesForUnivChooser();

    /**
     * Retrieve all the sorted UniversalLanguage instances for the universal strings.
     *
     * @return UniversalLanguage instances which mean the universal strings.
     */
    public List<UniversalLanguage> findAllUniv();

    /**
     * Creates a new universal string by prepending the module identifier to the given univId parameter, as "moduleId__univId".
     * If the module identifier cannot be determined by the method attempt, than the non persisted entity instance will contain the univId parameter
     * as value of the universal identifier.
     *
     * @param univId        The universal string identifier to be added to the module identifier as prefix.
     * @param language      One of the supported language.
     * @param stringInstance Value of the universal string.
     * @return The new universal id, that is created.
     */
    public String createUniv(String univId, String language , String stringInstance);

    /**
     * Creates a new universal string for the given business entity descriptor.
     *
     * @param businessEntityDescriptor
     * @param univId
     * @param value
     * @param language
     * @param context
     * @return  the new universal id, that is created.
     */
    public String createUniv(BusinessEntityDescriptor businessEntityDescriptor, String univId, String value, String language, MethodExecutionContext context);


    /**
     * Checks if the given language is an available and supported language. See the definition of the univstring_id_property variable in the configuration file.
     *
     * @param language The language to check.
     * @return Returns true if language is available and supported, false if not.
     */
    @Cacheable
    boolean isAvailableLanguage(String language);

    /**
     * Checks if the given language is a supported language. See the definition of the univstring_id_property variable in the configuration file.
     *
     * @param language The language to check.
     * @return Returns true if language is a supported language, false if not.
     */
    boolean isSupportedLanguage(String language);

}
