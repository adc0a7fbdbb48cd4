package hu.pridatra.webdp.api.businessentity;

import hu.pridatra.webdp.api.authorization.AuthorizationData;
import hu.pridatra.webdp.api.authorization.filter.expression.Expression;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.suggestion.Suggester;
import hu.pridatra.webdp.cache.CachingManager;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.DynamicEntityMapping;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.AbstractNumberFieldDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityParameter;
import hu.pridatra.webdp.model.statemachine.WizardEntityInfo;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.context.WebdpConversionContext;
import hu.pridatra.webdp.util.context.WebdpValidationContext;
import hu.pridatra.webdp.util.ejb.Cacheable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Üzleti entitásokkal kapcsolatos műveleteket nyújtó remote interfész.
 */
public interface BusinessEntityManagerRemote extends CachingManager, Suggester {


    BusinessEntityDescriptor save(BusinessEntityDescriptor businessEntityDescriptor, MethodExecutionContext context);

    /**
     * Saves a whole collection in one call, taking a single context for all of them.
     */
    void saveBusinessEntities(Collection<BusinessEntityDescriptor> descriptors, MethodExecutionContext context);

    /**
     * Separate from save, which takes the same argument types.
     */
    BusinessEntityDescriptor addNewBusinessEntity(BusinessEntityDescriptor businessEntityDescriptor, MethodExecutionContext context);

    /**
     * Returns a List, so item order is part of the result.
     */
    List<BusinessEntityDescriptorItem> getOverriddenAndDynamicItemsByDescriptor(BusinessEntityDescriptor businessEntityDescriptor);

    /**
     * Visszaadja az üzleti modulhoz tartozó leírókat a megadott authorizációs adatok figyelembevételével.
     */
    List<BusinessEntityDescriptor> getByBusinessModule(BusinessModuleEntity businessModuleEntity, AuthorizationData authorizationData, Map<String, Object> parameters);

    @Cacheable
    BusinessEntityDescriptor getBusinessEntityById(String id);

    BusinessEntityDescriptor getBusinessEntityById(String id, boolean withRelationFields);

    /**
     * Looks up by key, while the getBusinessEntityById methods take an id.
     */
    boolean hasBusinessEntityByKey(String key);

    BusinessEntityDescriptor getBusinessEntityByIdWithBusinessModule(String id);

    /**
     * Az üzleti modul üzleti entitásainak szinkronizálása.
     *
     * @param businessModule az üzleti modul, melynek üzleti entitásait szinkronizálni szeretnénk
     * @param context futási kontextus
     */
    void synchronizeBusinessEntities(BusinessModuleEntity businessModule, MethodExecutionContext context);

    /**
     * Az üzleti modul üzleti entitásait a megadott leírókkal szinkronizálja.
     *
     * @param businessModule az üzleti modul, melynek üzleti entitásait szinkronizálni szeretnénk
     * @param context futási kontextus
     * @param descriptors szinkronizálandó üzleti entitások listája
     */
    void synchronizeBusinessEntities(BusinessModuleEntity businessModule, MethodExecutionContext context, Collection<BusinessEntityDescriptor> descriptors);

    /**
     * Az üzleti modul üzleti entitásait exportálja.
     *
     * @param businessModuleEntity az üzleti modul, melynek üzleti entitásait exportáljuk
     * @return az exportált tartalom byte-jai
     */
    byte[] exportBusinessEntities(BusinessModuleEntity businessModuleEntity);

    /**
     * Exportálja az üzleti modul üzleti entitásait csv formátumban.
     *
     * @param businessModuleEntity az üzleti modul, melynek üzleti entitásait exportáljuk
     * @return az exportált tartalom byte-jai
     */
    byte[] syncBusinessEntitiesToCsv(BusinessModuleEntity businessModuleEntity);

    /**
     * Returns the item; callers should carry on with the returned instance.
     */
    BusinessEntityDescriptorItem saveBusinessEntityItem(BusinessEntityDescriptorItem businessEntityDescriptorItem, MethodExecutionContext context);

    List<BusinessEntityDescriptor> getAllBusinessEntity();

    /**
     * Visszaadja az entitásokat, {@link BusinessEntityDescriptor}-ban foglalt azonosítóját használva.
     */
    <BT extends AuditedEntity> List<BT> getEntitiesByBusinessEntity(BusinessEntityDescriptor businessEntityDescriptor, Class<BT> entityClass);

    /**
     * Adott üzleti entitást visszatölti.
     *
     * @param entity a betöltendő entitás
     * @return a betöltött entitás
     */
    <BT extends AuditedEntity> BT loadEntity(BT entity);

    /**
     * Visszaadja a megadott osztályhoz tartozó BusinessEntityDescriptor-t.
     */
    @Cacheable
    <BT> BusinessEntityDescriptor getBusinessEntity(Class<BT> clazz);

    <BT> BusinessEntityDescriptor getBusinessEntity(Class<BT> clazz, boolean withRelations);

    /**
     * Takes a descriptor id string and returns a List; the related getRelationItems returns a Set.
     */
    @Cacheable
    List<BusinessEntityDescriptorItem> getRelationFields(String descriptorId);

    @Cacheable
    List<BusinessEntityDescriptor> getFirstLevelChildrenByBusinessEntity(String parentId);

    /**
     * Returns a list of results rather than throwing, so callers must inspect it for failures.
     */
    List<ValidationResult> validateBaseBusinessEntityFields(BusinessEntityHolder entity, String localeCode,
                                                            Collection<String> itemKeys,
                                                            WebdpValidationContext validationContext);

    @Cacheable
    BusinessEntityDescriptorItem getBusinessEntityItemEntity(String businessEntityId, String businessEntityItemKey);

    <BT extends AuditedEntity> BT getEntityByClassAndId(Class<BT> entityClass, Object id);

    /**
     * A megadott id alapján lekéri az adott kapcsolat azonosítót használva az entitást.
     *
     * @param entityClass  az entitás osztálya
     * @param id           az entitás id értéke
     * @param businessItem a kapcsolat azonosítója
     * @return a kapcsolódó entitás
     */
    AuditedEntity getRelatedEntityByClassAndId(Class entityClass, Object id, String businessItem);

    <BT extends AuditedEntity> AuditedEntity getEntityByDescriptorAndId(String descId, String id);

    List<BusinessEntityDescriptor> getRelatedBusinessEntity(BusinessEntityDescriptor businessEntity);

    @Cacheable
    BusinessEntityDescriptor getBusinessEntityByIdOrClass(String id, Class entity);

    /**
     * Visszaadja a megadott entitás leíróját.
     *
     * @param holder üzleti entitás
     * @return entitás leíró
     **/
    BusinessEntityDescriptor getBusinessEntity(BusinessEntityHolder holder);

    /**
     * This id-based overload is cached; the overload taking an entity, authorization data and
     * parameters is not.
     */
    @Cacheable
    List<BusinessEntityDescriptor> getByBusinessModule(String moduleId);

    List<BusinessEntityDescriptor> getByParent(BusinessEntityDescriptor businessEntityDescriptor);

    @Cacheable
    BusinessEntityDescriptorItem getBusinessEntityDescriptorItemById(String id);

    /**
     * Child ids come back as a Set and parent ids as a List, so only the parent result keeps an
     * order.
     */
    Set<String> getAllChildIds(BusinessEntityDescriptor businessEntity);

    /**
     * All children are cached, while the active-only variant below is not.
     */
    @Cacheable
    List<BusinessEntityDescriptor> getAllChildBusinessEntityDescriptors(BusinessEntityDescriptor businessEntity);

    List<BusinessEntityDescriptor> getActiveChildBusinessEntityDescriptors(BusinessEntityDescriptor businessEntity);

    List<String> getAllParentIds(BusinessEntityDescriptor businessEntity);

    List<BusinessEntityDescriptor> getAllParents(BusinessEntityDescriptor businessEntity);

    /**
     * The descriptor overload is not cached; the id overload below is.
     */
    BusinessEntityDescriptor getRootParent(BusinessEntityDescriptor businessEntity);

    @Cacheable
    BusinessEntityDescriptor getRootParent(String descId);

    /**
     * Single-argument form is cached; the form with useInheritance is not.
     */
    @Cacheable
    Set<BusinessEntityDescriptorItem> getBusinessEntityItems(String businessEntityId);

    Set<BusinessEntityDescriptorItem> getBusinessEntityItems(String businessEntityId, boolean useInheritance);

    Set<BusinessEntityDescriptorItem> getAuthorizedBusinessEntityItems(Long userId, String businessEntityId);

    @Cacheable
    Set<BusinessEntityDescriptorItem> getRelationItems(String id);

    /**
     * Deleting a whole entity, a single item and all items of a descriptor are three separate
     * calls.
     */
    void deleteBusinessEntity(BusinessEntityDescriptor businessEntityDescriptor, MethodExecutionContext context);

    void deleteBusinessEntityItem(BusinessEntityDescriptorItem businessEntityDescriptorItem, MethodExecutionContext context);

    void deleteBusinessEntityItemsByDescriptor(BusinessEntityDescriptor businessEntityDescriptor, MethodExecutionContext context);

    BusinessEntityParameter saveBusinessEntityParameter(BusinessEntityDescriptor descriptor, BusinessEntityParameter parameter, MethodExecutionContext context);

    BusinessEntityParameter getBusinessEntityParameter(Class<? extends BusinessEntityParameter> parameter, BusinessEntityDescriptor businessEntityDescriptor);

    /**
     * Differs from getBusinessEntityParameter only by the WithParent suffix; both take the same
     * arguments.
     */
    BusinessEntityParameter getBusinessEntityParameterWithParent(Class<? extends BusinessEntityParameter> parameter, BusinessEntityDescriptor businessEntityDescriptor);

    BusinessEntityDescriptor setBusinessEntityParameter(Class<? extends BusinessEntityParameter> parameter, BusinessEntityDescriptor businessEntityDescriptor);

    BusinessEntityDescriptor setBusinessEntityParameter(BusinessEntityDescriptor businessEntityDescriptor);

    /**
     * Takes no arguments, so it returns a global setting rather than one per entity.
     */
    @Cacheable
    boolean isHistoryEnabled();

    /**
     * Takes the class itself, not a descriptor.
     */
    @Cacheable
    boolean isEntityClassAudited(Class<?> entityClass);

    /**
     * Megadja, hogy a megadott leírók rendelkeznek-e közös root szintű őssel.
     *
     * @param first  az egyik paraméter
     * @param second a másik paraméter
     * @return ha a két leíró rendelkezik közös root szintű őssel, akkor igaz értéket ad
     */
    @Cacheable
    boolean hasCommonParent(BusinessEntityDescriptor first, BusinessEntityDescriptor second);

    /**
     * Visszaadja a megadott leíró és a megadott mező nevek segítségével a leírók gyűjteményét.
     *
     * @param descriptor       entitás leíró objektum
     * @param fieldNames       az összegyűjtendő entitás mező nevek
     * @param ignoreOwnerItems a tulajdonos mezők figyelmen kívül hagyása
     * @return leíró aggregátor
     * @see Descriptors
     */
    @Cacheable
    Descriptors collectDescriptors(BusinessEntityDescriptor descriptor, Collection<String> fieldNames, boolean ignoreOwnerItems);

    /**
     * The two-argument form is cached; the three-argument form with fieldTypes is not.
     */
    @Cacheable
    Descriptors collectDescriptors(String id, Collection<String> fieldNames);

    Descriptors collectDescriptors(String id, Collection<String> fieldNames, Map<String, String> fieldTypes);

    /**
     * Returns Serializable because the id type depends on the descriptor; the String overload
     * takes a descriptor id instead of the descriptor.
     */
    Serializable getCastedId(BusinessEntityDescriptor businessEntityDescriptor, String id);

    Serializable getCastedId(String businessDescId, String entityId);

    /**
     * Leíró azonosító alapján eldönti, hogy a leíróhoz tartozik-e aktív gyerek.
     *
     * @param id leíró azonosítója
     * @return igaz értékkel tér vissza, ha a leíró rendelkezik aktív gyerekkel, különben hamissal
     */
    @Cacheable
    boolean hasActiveChildren(String id);

    /**
     * Descriptor-based lookup is uncached; the id-based one below is.
     */
    BusinessEntityDescriptorItem getBusinessEntityItemByPath(BusinessEntityDescriptor businessEntityDescriptor, String path);

    @Cacheable
    BusinessEntityDescriptorItem getBusinessEntityItemByPath(String id, String path);

    List<BusinessEntityDescriptor> loadBusinessEntityDescriptors(List<String> ids);

    /**
     * Both bounds are returned as BigDecimal whatever the number type of the descriptor.
     */
    BigDecimal generateMinValueForNumberItem(AbstractNumberFieldDescriptor<?> businessEntityDescriptorItem);

    BigDecimal generateMaxValueForNumberItem(AbstractNumberFieldDescriptor<?> businessEntityDescriptorItem);

    /**
     * Builds descriptor data from a Java class; the items method below works from the class alone,
     * without a descriptor.
     */
    BusinessEntityDescriptor buildDescriptorFromJavaClass(Class<?> clazz);

    List<BusinessEntityDescriptorItem> buildDescriptorItemsFromJavaClass(final Class<?> clazz);

    <T extends BusinessEntityHolder<?>> T copyEntity(T entity);

    /**
     * The three-argument form adds ignorableProperties, the names to leave out of the copy.
     */
    BusinessEntityHolder<?> copyPropertiesOfEntity(BusinessEntityHolder<?> source, BusinessEntityHolder<?> target);

    BusinessEntityHolder<?> copyPropertiesOfEntity(BusinessEntityHolder<?> source, BusinessEntityHolder<?> target, String[] ignorableProperties);

    /**
     * Takes a transaction id, so the loaded associations may differ by transaction.
     */
    BusinessEntityHolder<?> loadAssociations(BusinessEntityHolder<?> businessEntityHolder, Set<String> associations, Long transactionId);

    String[] getRelationItemPropertiesOf(String descriptorId);

    Set<BusinessEntityDescriptor> getRootBusinessEntityDescriptors();

    void createCodeBaseFromStates(BusinessEntityDescriptor businessEntityDescriptor, String fileId);

    String getPageIdentifierRuleName(String descriptorId);

    String getTaskIdentifierRuleName(String transitionId);

    /**
     * Visszaadja az aktuális adatbázis sémájának nevét.
     *
     * @return adatbázis séma neve
     */
    String getDefaultSchemaName();

    /**
     * The three-argument form adds a withRelations flag, which this two-argument form does not
     * expose.
     */
    BusinessEntityHolder<?> setDefaultValues(BusinessEntityHolder<?> entity, WebdpConversionContext conversionContext);

    BusinessEntityHolder<?> setDefaultValues(BusinessEntityHolder<?> entity, boolean withRelations, WebdpConversionContext conversionContext);

    <T extends BusinessEntityHolder> T createNewEntityWithDefaultValues(BusinessEntityDescriptor entityDescriptor, WebdpConversionContext conversionContext);

    <T extends BusinessEntityHolder> T createNewEntity(BusinessEntityDescriptor entityDescriptor, WebdpConversionContext conversionContext);

    /**
     * Beállítja a kapcsolat tulajdonos objektumát az adott entitás objektumon.
     *
     * @param descId       az entitás leírójának azonosítója
     * @param singleItem   az entitás objektum, aminek a kapcsolat mezőjét szeretnénk beállítani
     * @param relationItem a kapcsolat osztálya
     * @param entityId     a tulajdonos entitás azonosítója
     * @return az entitás objektum a beállított tulajdonossal
     */
    <T> T setRelationOwner(final String descId, final T singleItem, Class<?> relationItem, Object entityId);

    /**
     * Visszaadja a megadott entitáshoz tartozó dokumentum leíróját.
     *
     * @param entityName az entitás teljes neve
     * @return dokumentum leíró
     */
    BusinessEntityDescriptor getDocumentDescriptorByEntity(String entityName);

    /**
     * Separate from getDocumentDescriptorByEntity; both take the full entity name.
     */
    BusinessEntityDescriptor getReportDocumentDescriptorByEntity(String entityName);

    /**
     * Visszaadja a megadott reláció mező id-jét és az entitás leírójának id-jét.
     *
     * @param descId          az entitás leírójának id-je
     * @param parentFieldPath a reláció mező neve
     * @param id              az entitás id-je
     * @return az entitás reláció mező id-je és a leírójának id-je.
     */
    Pair<Object, String> getEntityIdAndDescriptorIdByField(String descId, String parentFieldPath, Object id);

    /**
     * Visszaadja a megadott entitás leíró, az id és a reláció mező alapján a reláció mező által mutatott entitást.
     *
     * @param descId          az entitás leírójának id-je
     * @param parentFieldPath a reláció mező neve
     * @param id              az entitás id-je
     * @return a reláció mező által mutatott entitás
     */
    Object getEntityByDescriptorAndField(String descId, String parentFieldPath, Object id);

    /**
     * Visszaadja a megadott entitás leíró id, entitás id, és a mező útvonala alapján az adott mező értékét.
     *
     * @param descId     az entitás leírójának id-je
     * @param entityId   az entitás id-je
     * @param parentPath a mező neve
     * @return a megadott mező értéke
     */
    Object getEntityFieldValueByPath(String descId, String entityId, String parentPath);

    /**
     * Works on a loaded entity instead of descriptor and entity ids.
     */
    Object getEntityFieldValueByPath(AuditedEntity<?> entity, String parentPath);

    /**
     * Visszaadja a megadott feltételre illeszkedő leírók azonosítóit.
     *
     * @param expression az alkalmazandó szabályrendszer
     * @param params     szabály futtatási paraméterek
     * @return a feltételre illeszkedő leírók azonosítóinak listája
     */
    List<String> getBusinessEntityDescriptorIds(Expression expression, Map<String, Object> params);

    /**
     * Frissíti a javasolt elemek cache-ét a megadott entitás alapján.
     *
     * @param businessEntity üzleti entitás
     */
    void updateEntityItemSuggestionCache(BusinessEntityHolder<?> businessEntity);

    /**
     * Lekéri a megadott leíró azonosítóhoz tartozó javasolt elemeket.
     *
     * @param businessEntityDescriptorId az üzleti entitás leírójának azonosítója
     * @return a javasolt elemeket tartalmazó halmaz
     */
    Set<Object> getEntityItemSuggestions(String businessEntityDescriptorId);

    /**
     * Visszaadja a leíró által mutatott dinamikus leíró hozzárendeléseket.
     *
     * @param id az üzleti leíró azonosítója
     * @return a leíró hozzárendelései
     */
    List<DynamicEntityMapping> getDynamicEntityMappings(String id);

    /**
     * Megkeresi a megadott osztályhoz tartozó id alapján az üzleti entitást.
     *
     * @param clazz     üzleti entitás társított osztálya
     * @param id        az üzleti entitás adatbázisbeli id-je
     * @param <ID>      a megadott üzleti entitás azonosító tipusa
     * @param <E>       a megadott üzleti entitás osztálya
     * @return a megadott üzleti entitás
     */
    <ID extends Serializable, E extends AuditedEntity<?>> E find(Class<E> clazz, ID id);

    /**
     * Cached per descriptor id.
     */
    @Cacheable
    String getEntityDescriptorIconKey(String id);

    /**
     * Takes and returns a holder and needs the user id as well as the infos.
     */
    BusinessEntityHolder processWizardEntityInfo(BusinessEntityHolder businessEntity, List<WizardEntityInfo> infos, Long userId);

}
