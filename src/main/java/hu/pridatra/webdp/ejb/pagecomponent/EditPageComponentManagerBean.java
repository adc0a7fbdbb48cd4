package hu.pridatra.webdp.ejb.pagecomponent;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentity.BusinessEntityUtils;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSource;
import hu.pridatra.webdp.api.datasource.BusinessEntityDataSourceManager;
import hu.pridatra.webdp.api.datasource.DataSourceContext;
import hu.pridatra.webdp.api.entityFilter.EntityFilterDataManager;
import hu.pridatra.webdp.api.entityFilter.EntityFilterEntityOwner;
import hu.pridatra.webdp.api.entityFilter.FilterExpressionOwner;
import hu.pridatra.webdp.api.pagecomponent.EditPageComponentManager;
import hu.pridatra.webdp.api.pagecomponent.EditPageComponentManagerRemote;
import hu.pridatra.webdp.api.screencomponentmanagement.ScreenComponentManager;
import hu.pridatra.webdp.model.DynamicEntityMapping;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityHolderReference;
import hu.pridatra.webdp.model.component.EditComponentEntity;
import hu.pridatra.webdp.model.component.ScreenComponentEntity;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.CollectionUtils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

/**
 * Stateless bean with local and remote views. Each lookup loads the edited entity and then calls
 * its relation getters, so the properties the edit component needs are loaded before the entity is
 * returned.
 */
@Stateless
@Local({ EditPageComponentManager.class })
@Remote({ EditPageComponentManagerRemote.class })
public class EditPageComponentManagerBean implements EditPageComponentManager {

	@EJB
	private BusinessEntityManager businessEntityManager;

	@EJB
	private BusinessEntityDataSourceManager businessEntityDataSourceManager;

	@EJB
	private EntityFilterDataManager entityFilterDataManager;

	@EJB
	private ScreenComponentManager screenComponentManager;

	/**
	 * Visszaadja a szerkesztett entitást a szerkesztendő entitás szerint tartalmazó entitás típusa és azonosítója alapján
	 *
	 * @param entityType
	 *            A szülő entitás típusa
	 * @param id
	 *            A szülő entitás azonosítója
	 * @param relationPropertyId
	 *            A szerkesztendő entitásra mutató tulajdonság ID
	 * @param editComponentName
	 *            A szerkesztő komponens neve
	 * @param propertyIdsToFetch
	 *            Az entitásból lekérdezni kívánt tulajdonságok listája
	 * @return A szerkesztett entitás
	 */
	public AuditedEntity getEditedEntityByParentClassAndId(Class entityType, Serializable id, String relationPropertyId,
			String editComponentName, Set<String> propertyIdsToFetch) {
		// There is no null check here because fetchPropertyIds skips a null entity, so a missing
		// related entity is returned as null.
		AuditedEntity<?> relatedEntity = businessEntityManager.getRelatedEntityByClassAndId(entityType, id, relationPropertyId);
		fetchPropertyIds(relatedEntity, editComponentName, propertyIdsToFetch);
		return relatedEntity;
	}

	/**
	 * Visszaadja az entitást, és lekérdezi az entitáshoz szükséges vagy csak <em>lazy</em> módon megjelenített tulajdonságok
	 * azonosítóit
	 *
	 * @param entityId
	 *            Az entitás elsődleges kulcsa
	 * @param entityDescriptorId
	 *            azon üzleti entitás azonosítója, mely az entitás DTO-kat tartalmazó táblát azonosítja
	 * @param dataSourceContext
	 *            további szűrőfeltételeket tartalmazó adatforrás környezet
	 * @param propertyIdsToFetch
	 *            Az entitásból lekérdezni kívánt tulajdonságok listája
	 * @param editComponentName
	 *            A szerkesztő komponens neve
	 * @return A visszakapott entitás
	 */
	public BusinessEntityHolder getEditedEntity(Serializable entityId, String entityDescriptorId, DataSourceContext dataSourceContext, Set<String> propertyIdsToFetch, String editComponentName) {
		Assert.notNull(entityId, "entityId must be not null!");
		Assert.notNull(entityDescriptorId, "entityDescriptorId must be not null!");
		Assert.notNull(dataSourceContext, "dataSourceContext must be not null!");

		// a legfelső szülő entitás leíró szerint kérdezünk le
		entityDescriptorId = businessEntityManager.getRootParent(entityDescriptorId).getId();

		// The lookup always uses the root parent descriptor, and joined data is fetched in
		// separate queries.
		BusinessEntityHolder entity = (BusinessEntityHolder) businessEntityDataSourceManager
				.findById(entityDescriptorId, null, dataSourceContext, entityId, BusinessEntityDataSource.JoinFetchMode.SEPARATE_QUERIES);
		fetchPropertyIds(entity, editComponentName, propertyIdsToFetch);
		return entity;
	}

    /**
     * Visszaadja an entitást, a paraméterben kapott <em>parentEntityId</em> és <em>dynamicEntityMappingId</em> paraméterek
     * alapján
     *
     * @param parentEntityDescriptorId
     *            A szülő üz. ent. azonosítója
     * @param parentEntityId
     *            A szerkesztendő entitásra szűrő {@link DynamicEntityMapping}-ben beállított szűrő szülő entitás elsődleges
     *            adata
     * @param dynamicEntityMappingId
     *            A {@link DynamicEntityMapping} id-ja
     * @return A szerkesztett entitás
     */
    public BusinessEntityHolder getEditedDynamicMappedEntity(String parentEntityDescriptorId, Serializable parentEntityId, String dynamicEntityMappingId,
            String editComponentName, Set<String> propertyIdsToFetch, DataSourceContext dataSourceContext) {
        // This stays null if the mapping is not found or the query does not return exactly one
        // entity.
        BusinessEntityHolder resultEntity = null;

        DynamicEntityMapping mapping = (DynamicEntityMapping) businessEntityManager.find(DynamicEntityMapping.class, dynamicEntityMappingId);
        if (mapping != null) {
            List<FilterExpressionOwner> filters = Lists.newArrayList();
            filters.add(new EntityFilterEntityOwner(mapping.getMappingFilter()));

            // This overwrites the primary filter and the filter referenced object on the caller's
            // context, so the caller still sees both after the call returns.
            dataSourceContext.setPrimaryFilter(
                    entityFilterDataManager.createFilterExpressionsFromMultipleOwners(filters, dataSourceContext.getUserId()));
            // The parent entity becomes the object the mapping filter refers to.
            dataSourceContext.setFilterReferencedObject(new BusinessEntityHolderReference(parentEntityDescriptorId, parentEntityId));

            List<BusinessEntityHolder> relatedEntities = businessEntityDataSourceManager
                    .find(mapping.getMappedEntity(), null, null, null, null, dataSourceContext, 0, 1);
            // A null list or any size other than one leaves the result null.
            if (relatedEntities != null && relatedEntities.size() == 1) {
                resultEntity = relatedEntities.get(0);
                fetchPropertyIds(resultEntity, editComponentName, propertyIdsToFetch);
            }
        }

        return resultEntity;
    }

	/**
	 * Lekérdezi a szerkesztendő entitáshoz szükséges vagy csak <em>lazy</em> módon megjelenített tulajdonságok azonosítóit és
	 * betölti ezeket a tulajdonságokat az entitásban
	 *
	 * @param entity
	 *            A szerkesztendő entitás
	 * @param editComponentName
	 *            A szerkesztő komponens neve
	 * @param additionalPropertyIdsToFetch
	 *            Az entitásból lekérdezni kívánt további tulajdonságok listája
	 */
	private void fetchPropertyIds(BusinessEntityHolder<?> entity, String editComponentName, Set<String> additionalPropertyIdsToFetch) {
		// A null entity is left untouched, so callers can pass a lookup result directly.
		if (entity != null) {
			BusinessEntityDescriptor relatedEntityDescr = businessEntityManager.getBusinessEntityByIdOrClass(entity.getBusinessEntityDescriptorId(),
					entity.getClass());
			Set<String> editComponentPropertyIdsToFetch = getPropertyIdsToFetchFromEditComponent(relatedEntityDescr, editComponentName);
			// Both sets may be null, and relation getters are called only when at least one set
			// has entries.
			if (CollectionUtils.isNotEmpty(additionalPropertyIdsToFetch) || CollectionUtils.isNotEmpty(editComponentPropertyIdsToFetch)) {
				// The union is a set, so a property named in both sources is fetched once.
				Set<String> allPropertyIdsToFetch = new HashSet<>();
				if (additionalPropertyIdsToFetch != null) {
					allPropertyIdsToFetch.addAll(additionalPropertyIdsToFetch);
				}
				if (editComponentPropertyIdsToFetch != null) {
					allPropertyIdsToFetch.addAll(editComponentPropertyIdsToFetch);
				}
				// The relation getters are called to load those properties into the entity before
				// it goes back to the caller.
				BusinessEntityUtils.callRelationGetterMethodsOfEntity(entity, allPropertyIdsToFetch);
			}
		}
	}

	/**
	 * Kikeresi, hogy az összeállított szerkesztő komponenshez mely tulajdonságok szükségesek, vagy lehet lazy
	 *
	 * @param relatedEntityDescr
	 *            Az üz. entitás leíró
	 * @param editComponentName
	 *            A szerkesztő komponens neve
	 * @return A lekérdezni kívánt tulajdonság azonosítók listája
	 */
	private Set<String> getPropertyIdsToFetchFromEditComponent(BusinessEntityDescriptor relatedEntityDescr, String editComponentName) {
		// Without a component name there are no extra properties, and the descriptor is not
		// checked at all.
		if (editComponentName == null) {
			return null;
		}
		Assert.notNull(relatedEntityDescr, "entity descriptor not found!");
		ScreenComponentEntity<?> screenComponentEntity = screenComponentManager.getScreenComponentByName(editComponentName, relatedEntityDescr);
		// instanceof is also false for null, so a missing component and a non-edit component both
		// fail this assertion.
		Assert.isTrue(screenComponentEntity instanceof EditComponentEntity, "Edit component entity '" + editComponentName + "' not found!");
		EditComponentEntity editComponentEntity = (EditComponentEntity) screenComponentEntity;

		// A null nested property list gives null. Otherwise the list is copied into a new set.
		return editComponentEntity.getNestedPropertiesList() == null ? null : new HashSet<String>(editComponentEntity.getNestedPropertiesList());
	}
}
