package hu.pridatra.webdp.model.statemachine;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetContent;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.CollectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Üzleti entitásokhoz kapcsolódó meta információk gyűjtőosztálya.
 */
public class EntityInfo implements Serializable {

	/**
	 * Prefix of the temporary ids that generatedId hands out. isGeneratedId treats any String key
	 * starting with it as generated, so hasNewComposite and removeAllCompositeGeneratedEntityInfos
	 * act on such keys whatever their origin.
	 */
	public static final String DUMMY_COMPOSITE_ID = "dummyCompositeId";

	/**
	 * Egy MAPPED, ONE_TO_MANY kompozíció üzleti entitásának lehetséges állapotai.
	 */
	public enum OneToManyCompositeStatus {
		Persisted,
		Added,
		Modified,
		Removed
	}

	/**
	 * Numbering starts at 1, so the first generated id is "dummyCompositeId1" and the next is
	 * "dummyCompositeId2". The counter belongs to this instance and is carried over by copy.
	 */
	private long idCounter = 1; // id-k generálásának forrása

	/**
	 * Association name to (entity id or temporary id to EntityInfo). An inner map can stay empty
	 * after removals, but its association key remains.
	 */
	private final Map<String, Map<Object, EntityInfo>> compositeEntityInfos = new HashMap<>();
	private OneToManyCompositeStatus oneToManyCompositeStatus;
	private Serializable generatedIdInEvent;
	private final Map<String, Object> oneToOneCompositeOrphanIds = new HashMap<>();
	private final Map<String, Set<Serializable>> oneToManyAddedIds = new HashMap<>();
	private final Map<String, Set<Serializable>> oneToManyRemovedIds = new HashMap<>();

	private final Map<String, Serializable> customParameters = new HashMap<>();
	private final Set<String> disableParameterCopy = new HashSet<>();

	/**
	 * Az az üzleti entitás és propertyName megadása, amely utasía az aktuális üzleti entitás létrehozására.
	 */
	private MainEntityInfo mainEntityInfo;
	private final Map<String, FieldValueToVerify> fieldValuesToVerify = new HashMap<>();
	private final Set<String> fieldVerificationsDisabled = new HashSet<>();
	private final Map<String, FieldValueToVerify> eventFieldValuesToVerify = new HashMap<>();
	private final Set<String> eventFieldVerificationsDisabled = new HashSet<>();

	private final Map<String, Object> replacedReferences = new HashMap<>();
	private Map<String, SpreadsheetContent> spreadsheetContents;


	/**
	 * Hozzaadja a kompozicio egy elemehez tartozo EntityInfo-t.
	 *
	 * @param associationName a kompozicio mezo neve.
	 * @param entity          a kompozicio eleme. Ha nincs id-ja es atmeneti id-ja sem, akkor generalt atmeneti
	 *                        id-t kap.
	 * @param entityInfo      az elemhez tartozo infok.
	 * @return az atmeneti vagy a valodi id.
	 */
	public Object addCompositeEntityInfo(String associationName, BusinessEntityHolder<?> entity,
												EntityInfo entityInfo) {
		// The key is chosen in this order: the real id, then an existing temporary id, then a
		// newly generated one. The generated id is written back as the entity's temporary id, so
		// later getId lookups find the same entry.
		Object id = null;
		if (missingId(entity)) {
			id = getId(entity);
			if (id == null) {
				id = generatedId(entity);
			}
		} else {
			id = entity.getId();
		}
		addCompositeEntityInfo(associationName, id, entityInfo);
		return id;
	}

	/**
	 * Betesszuk a belso mapba.
	 *
	 * @param associationName a kompozicio mezo neve.
	 * @param entityId        az id.
	 * @param entityInfo      a hozza tartozo infok.
	 */
	private void addCompositeEntityInfo(String associationName, Object entityId, EntityInfo entityInfo) {
		Map<Object, EntityInfo> innerMap = compositeEntityInfos.get(associationName);
		if (innerMap == null) {
			innerMap = new HashMap<>();
			compositeEntityInfos.put(associationName, innerMap);
		}
		// A second add with the same id replaces the earlier EntityInfo for that association.
		innerMap.put(entityId, entityInfo);
	}

	/**
	 * Torli a megadott kompozicio nevhez es entitashoz tartozo EntityInfo-t.
	 *
	 * @param associationName kompozicio nev
	 * @param entity          es az entitas
	 */
	public void removeCompositeEntityInfo(String associationName, BusinessEntityHolder<?> entity) {
		Map<Object, EntityInfo> innerMap = compositeEntityInfos.get(associationName);
		if (innerMap != null) {
			// The lookup key is the real id when set, else the temporary id. An entity that gained
			// a real id after being added under a temporary one is not found here.
			innerMap.remove(getId(entity));
		}
	}

	/**
	 * Torli a megadott kompozicio nevhez es id-hoz tartozo EntityInfo-t.
	 *
	 * @param associationName a kompozicio neve
	 * @param entityId        id
	 */
	public void removeCompositeEntityInfo(String associationName, Object entityId) {
		Map<Object, EntityInfo> innerMap = compositeEntityInfos.get(associationName);
		if (innerMap != null) {
			innerMap.remove(entityId);
		}
	}

	/**
	 * Torli a kompozicio azon EntityInfo-it, amelyek generalt id-val szerepelnek.
	 *
	 * @param associationName kompozicio nev
	 */
	public void removeAllCompositeGeneratedEntityInfos(final String associationName) {
		final Map<Object, EntityInfo> innerMap = compositeEntityInfos.get(associationName);
		if (innerMap != null) {
			// csak a generalt id-ju elemek torlodnek
			final Set<Object> keysToRemove = new HashSet<>();
			for (final Object key : innerMap.keySet()) {
				if (isGeneratedId(key)) {
					keysToRemove.add(key);
				}
			}

			for (final Object key : keysToRemove) {
				innerMap.remove(key);
			}
		}
	}

	/**
	 * Clears all composite data from EntityInfo for given association. Does not clears 1-1 or 1-n mappings!
	 *
	 * @param associationName the property name of the association starting from the entity to be persisted.
	 */
	public void deleteCompositeEntityInfos(final String associationName) {
		Assert.hasText(associationName, "associationName is null or has zero length!");

		compositeEntityInfos.remove(associationName);
	}

	/**
	 * Gets the EntityInfo instance for the given associationName and BusinessEntityHolder.
	 *
	 * @param associationName The association name in which the given entity occurs
	 * @param entity          The BusinessEntityHolder to look for
	 * @return The EntityInfo instance for the given associationName and BusinessEntityHolder. Returns null, if not found
	 * any.
	 */
	public EntityInfo getCompositeEntityInfo(String associationName, BusinessEntityHolder<?> entity) {
		Assert.hasText(associationName, "associationName is null or has zero length!");

		Map<Object, EntityInfo> entityInfos = compositeEntityInfos.get(associationName);
		if (entityInfos != null) {
			return entityInfos.get(getId(entity));
		}
		return null;
	}

	/**
	 * Gets a set of all associationNames in which composite candidate entities exist.
	 *
	 * @return The set of the associationNames in which composite candidate entities exist
	 */
	public Set<String> getCompositeEntityInfosAssociationNames() {
		// Returns a copy, so changes to the returned set do not touch the stored associations.
		return new HashSet<>(compositeEntityInfos.keySet());
	}

	/**
	 * Gets the map of associated candidate entities & their EntityInfo instances in the given association.
	 *
	 * @param associationName The association name, in which the candidates should be found
	 * @return A map, with the candidates and their EntityInfo as the values. Returns null, if not found any candidate(s)
	 * in the given association.
	 */
	public Map<Object, EntityInfo> getCompositeEntityInfo(String associationName) {
		Assert.hasText(associationName, "associationName is null or has zero length!");

		// Returns the live inner map or null, and changes write through.
		return compositeEntityInfos.get(associationName);
	}

	public OneToManyCompositeStatus getOneToManyCompositeStatus() {
		return oneToManyCompositeStatus;
	}

	public void setOneToManyCompositeStatus(OneToManyCompositeStatus oneToManyCompositeStatus) {
		this.oneToManyCompositeStatus = oneToManyCompositeStatus;
	}

	/**
	 * @return the generatedIdInEvent
	 */
	public Serializable getGeneratedIdInEvent() {
		return generatedIdInEvent;
	}

	/**
	 * @param generatedIdInEvent the generatedIdInEvent to set
	 */
	public void setGeneratedIdInEvent(Serializable generatedIdInEvent) {
		this.generatedIdInEvent = generatedIdInEvent;
	}

	/**
	 * Beallitja az adott asszociacio orphan id-jat, a korabbit lecserelve.
	 *
	 * @param associationName the property name of the candidate entity to be orphan.
	 * @param entityId        the id of that candidate entity.
	 * @see #removeOneToOneCompositeOrphanId(String) the opposite, to remove an orphan.
	 */
	public void addOneToOneCompositeOrphanId(final String associationName, final Object entityId) {
		removeOneToOneCompositeOrphanId(associationName);
		this.oneToOneCompositeOrphanIds.put(associationName, entityId);
	}

	/**
	 * Torli az adott asszociaciohoz tartozo orphan id-t.
	 *
	 * @param associationName the property name of the candidate entity to be no more orphan.
	 * @see #addOneToOneCompositeOrphanId(String, Object)
	 */
	public void removeOneToOneCompositeOrphanId(final String associationName) {
		this.oneToOneCompositeOrphanIds.remove(associationName);
	}

	/**
	 * the id of the orphan candidate entity for the given association
	 *
	 * @param associationName the property name of the candidate entity for which orphan id is searched
	 * @return the id of the orphan candidate entity. If there is no orphan, then null is returned.
	 */
	public Object getOneToOneCompositeOrphanId(final String associationName) {
		return this.oneToOneCompositeOrphanIds.get(associationName);
	}

	/**
	 *
	 * @return OneToOne kompozíció id-k
	 */
	public Map<String, Object> getOneToOneCompositeOrphanIds() {
		// Returns the live map, so callers can alter it directly.
		return this.oneToOneCompositeOrphanIds;
	}

	/**
	 * @param entity az esetleges uj business entity.
	 * @return id.
	 */
	private Object generatedId(BusinessEntityHolder<?> entity) {
		if (missingId(entity)) {
			// With idCounter at 3 this yields "dummyCompositeId3" and leaves the counter at 4.
			String newId = DUMMY_COMPOSITE_ID + idCounter++;
			entity.setTemporaryId(newId);
			return newId;
		}
		return entity.getId();
	}

	/**
	 * @param id id parametere.
	 * @return generalt id-e.
	 */
	private boolean isGeneratedId(Object id) {
		return id instanceof String && ((String) id).startsWith(DUMMY_COMPOSITE_ID);
	}

	/**
	 * Kontrolálja, hogy van-e új elem a compositionban.
	 *
	 * @return true, ha valamelyik kompozicioban van generalt id-ju elem.
	 */
	public boolean hasNewComposite() {
		// True only if some inner map has a generated key. Real ids and empty inner maps count as
		// nothing new.
		return compositeEntityInfos.values().stream()
				.anyMatch(entitInfoMap -> entitInfoMap.keySet().stream()
						.anyMatch(this::isGeneratedId));
	}

	private boolean missingId(BusinessEntityHolder<?> entity) {
		return entity.getId() == null;
	}

	/**
	 * Az entitas id-ja, ha nincs, akkor az atmeneti id-ja.
	 *
	 * @param entity amihez keresunk id-t.
	 * @return atmeneti id vagy id.
	 */
	private Object getId(BusinessEntityHolder<?> entity) {
		// The temporary id is used only when the real id is null, and it may itself be null.
		if (missingId(entity))
			return entity.getTemporaryId();
		else
			return entity.getId();
	}

	/**
	 * Hozzáadja a oneToMany asszociáció hozzáadott elemének id-ját
	 *
	 * @param associationName Az asszociáció neve.
	 * @param entityId        Az entitás id-ja
	 */
	public void addOneToManyAddedIds(String associationName, Serializable entityId) {
		Set<Serializable> ids = oneToManyAddedIds.get(associationName);
		if (ids == null) {
			ids = new HashSet<>();
			oneToManyAddedIds.put(associationName, ids);
		}
		// Set semantics: adding the same id twice keeps one copy.
		ids.add(entityId);
	}

	/**
	 * Torli az adott asszociaciohoz hozzaadott id-kat.
	 *
	 * @param associationName the name of the association whose ids are cleared
	 */
	public void removeAllOneToManyAddedIds(String associationName) {
		Set<Serializable> ids = oneToManyAddedIds.get(associationName);
		if (ids != null) {
			// Only the set is emptied. The association key stays, so hasAnyModification still
			// counts it and the getter returns an empty set, not null.
			ids.clear();
		}
	}

	/**
	 * Hozzáadja a oneToMany asszociáció eltávolított elemének id-ját
	 *
	 * @param associationName Az asszociáció neve.
	 * @param entityId        Az entitás id-ja
	 */
	public void addOneToManyRemovedIds(String associationName, Serializable entityId) {
		Set<Serializable> ids = oneToManyRemovedIds.get(associationName);
		if (ids == null) {
			ids = new HashSet<>();
			oneToManyRemovedIds.put(associationName, ids);
		}
		ids.add(entityId);
	}

	/**
	 * Torli az adott asszociaciohoz eltavolitott id-kat.
	 *
	 * @param associationName the name of the association whose ids are cleared
	 */
	public void removeAllOneToManyRemovedIds(String associationName) {
		Set<Serializable> ids = oneToManyRemovedIds.get(associationName);
		if (ids != null) {
			ids.clear();
		}
	}

	/**
	 * OneToMany kompozíció hozzáadott id-jait visszaadja
	 *
	 * @param associationName The association name for which we need the ids
	 * @return A megadott oneToMany kompozíció hozzáadott elemeinek id-jai
	 */
	public Set<Serializable> getOneToManyAddedIds(String associationName) {
		// Null if nothing was ever added for this association. Empty if the ids were added and
		// then cleared. The live set is returned either way.
		return oneToManyAddedIds.get(associationName);
	}

	/**
	 * OneToMany kompozíció eltávolított id-jait visszaadja
	 *
	 * @param associationName a kompozíció neve
	 * @return A megadott oneToMany kompozíció eltávolított elemeinek id-jai
	 */
	public Set<Serializable> getOneToManyRemovedIds(String associationName) {
		return oneToManyRemovedIds.get(associationName);
	}

	public Map<String, Serializable> getCustomParameters() {
		// Live map: copy and newInstanceWithCustomParameters copy whatever it holds at call time.
		return customParameters;
	}

	public Set<String> getDisableParameterCopy() {
		return disableParameterCopy;
	}

	/**
	 * Ez az az business entity, ami letrehozta a jelenlegi business entity-t infokkal.
	 *
	 * @return valami business entity.
	 */
	public MainEntityInfo getMainEntityInfo() {
		return mainEntityInfo;
	}

	/**
	 * Ez az az business entity, ami letrehozta a jelenlegi business entity-t infokkal.
	 *
	 * @param mainEntityInfo valami business entity.
	 */
	public void setMainEntityInfo(MainEntityInfo mainEntityInfo) {
		this.mainEntityInfo = mainEntityInfo;
	}

	/**
	 * Visszaadja az adott propertyId-hoz tartozó verifikálandó értéket.
	 *
	 * @param propertyId a mező azonosítója.
	 * @return A propertyId-hoz tartozó verifikációhoz szükséges adatokat tartalmazó struktúra
	 */
	public FieldValueToVerify getFieldValueToVerify(String propertyId) {
		return fieldValuesToVerify.get(propertyId);
	}

	/**
	 * Minden verifikalando mezo uj value-jat tartalmazza.
	 *
	 * @return a verifikalando value-k.
	 */
	public Collection<FieldValueToVerify> getFieldValuesToVerify() {
		return fieldValuesToVerify.values();
	}

	/**
	 * Berakja az uj valuejat.
	 *
	 * @param fieldValueToVerify a verifikalando mezo uj value-ja.
	 * @return az ugyanehhez a propertyId-hoz korabban tarolt ertek.
	 */
	public FieldValueToVerify putFieldValueToVerify(FieldValueToVerify fieldValueToVerify) {
		// Keyed by propertyId. Storing a second value with the same propertyId replaces the first.
		return fieldValuesToVerify.put(fieldValueToVerify.getPropertyId(), fieldValueToVerify);
	}

	/**
	 * Torli a mezo verifikalando erteket.
	 *
	 * @param fieldValueToVerify a torlendo ertek, lehet null.
	 * @return a torolt ertek vagy null.
	 */
	public FieldValueToVerify removeFieldValueToVerify(FieldValueToVerify fieldValueToVerify) {
		if (fieldValueToVerify != null) {
			// Removal goes by propertyId alone, so any value with the same propertyId removes the
			// stored one.
			return fieldValuesToVerify.remove(fieldValueToVerify.getPropertyId());
		}
		return null;
	}

	/**
	 * Megnézi, hogy a tulajdonság verifikációja le van-e tiltva.
	 *
	 * @param propertyId a mező azonosítója, nem lehet null
	 * @return true, ha a mező verifikálása le van tiltva
	 */
	public boolean isFieldVerificationDisabled(String propertyId) {
		Assert.notNull(propertyId, "propertyId must be not null!");
		return fieldVerificationsDisabled.contains(propertyId);
	}

	/**
	 * Beállítja a tulajdonság verifikációjának állapotát.
	 *
	 * @param propertyId the propertyId of the field to modify verifying state. MUST BE NOT NULL!
	 * @param enabled the new state of the field verifying - true, the field should be verified.
	 */
	public void setFieldVerificationState(String propertyId, boolean enabled) {
		Assert.notNull(propertyId, "propertyId must be not null!");

		if (enabled) {
			fieldVerificationsDisabled.remove(propertyId);
		} else {
			fieldVerificationsDisabled.add(propertyId);
		}
	}

	public Set<String> getFieldVerificationsDisabled() {
		return fieldVerificationsDisabled;
	}

	public FieldValueToVerify getEventFieldValueToVerify(String propertyId) {
		return eventFieldValuesToVerify.get(propertyId);
	}

	/**
	 * Az eventek altal megvaltoztatott, verifikalando mezok uj value-jat tartalmazza.
	 *
	 * @return a verifikalando value-k.
	 */
	public Collection<FieldValueToVerify> getEventFieldValuesToVerify() {
		return eventFieldValuesToVerify.values();
	}

	public FieldValueToVerify putEventFieldValueToVerify(FieldValueToVerify fieldValueToVerify) {
		return eventFieldValuesToVerify.put(fieldValueToVerify.getPropertyId(), fieldValueToVerify);
	}

	public FieldValueToVerify removeEventFieldValueToVerify(FieldValueToVerify fieldValueToVerify) {
		if (fieldValueToVerify != null) {
			return eventFieldValuesToVerify.remove(fieldValueToVerify.getPropertyId());
		}
		return null;
	}

	public boolean isEventFieldVerificationDisabled(String propertyId) {
		Assert.notNull(propertyId, "propertyId must be not null!");
		return eventFieldVerificationsDisabled.contains(propertyId);
	}

	public void setEventFieldVerificationState(String propertyId, boolean enabled) {
		Assert.notNull(propertyId, "propertyId must be not null!");

		if (enabled) {
			eventFieldVerificationsDisabled.remove(propertyId);
		} else {
			eventFieldVerificationsDisabled.add(propertyId);
		}
	}

	public Set<String> getEventFieldVerificationsDisabled() {
		return eventFieldVerificationsDisabled;
	}

	/**
	 * Copy of current instance. replacedReferences not copied!
	 *
	 * @return an EntityInfo with the same data as the current one.
	 */
	public EntityInfo copy() {
		EntityInfo info = new EntityInfo();
		copy(info);
		return info;
	}

	/**
	 * Copies the informations from the current instance to the parameter destination instance. replacedReferences not copied!
	 *
	 * @param destination the part to copy into.
	 */
	public void copy(EntityInfo destination) {
		Assert.notNull(destination, "destination must be not null!");

		// generatedIdInEvent, mainEntityInfo and replacedReferences are not touched here. Whatever
		// the destination already held in them stays.
		destination.setOneToManyCompositeStatus(getOneToManyCompositeStatus());
		// Copying the counter makes ids generated later in the destination continue after the
		// copied keys instead of colliding with them.
		destination.idCounter = idCounter;

		// The destination gets its own outer and inner maps, but the nested EntityInfo values are
		// shared, not copied. Null values, and associations with null or empty inner maps, do not
		// reach the destination.
		destination.compositeEntityInfos.clear();
		for (Map.Entry<String, Map<Object, EntityInfo>> entry : compositeEntityInfos.entrySet()) {
			if (entry.getValue() != null) {
				for (Map.Entry<Object, EntityInfo> entry2 : entry.getValue().entrySet()) {
					if (entry2.getValue() != null) {
						destination.addCompositeEntityInfo(entry.getKey(), entry2.getKey(), entry2.getValue());
					}
				}
			}
		}

		destination.oneToOneCompositeOrphanIds.clear();
		destination.oneToOneCompositeOrphanIds.putAll(oneToOneCompositeOrphanIds);

		destination.oneToManyAddedIds.clear();
		// Associations whose id set is empty or null are dropped in the copy, so
		// hasAnyModification can differ between source and destination.
		for (Map.Entry<String, Set<Serializable>> entry : oneToManyAddedIds.entrySet()) {
			if (entry.getValue() != null) {
				for (Serializable id : entry.getValue()) {
					destination.addOneToManyAddedIds(entry.getKey(), id);
				}
			}
		}

		destination.oneToManyRemovedIds.clear();
		for (Map.Entry<String, Set<Serializable>> entry : oneToManyRemovedIds.entrySet()) {
			if (entry.getValue() != null) {
				for (Serializable id : entry.getValue()) {
					destination.addOneToManyRemovedIds(entry.getKey(), id);
				}
			}
		}

		destination.fieldValuesToVerify.clear();
		// The map is new, but the FieldValueToVerify objects are shared with the source.
		destination.fieldValuesToVerify.putAll(fieldValuesToVerify);

		destination.eventFieldValuesToVerify.clear();
		destination.eventFieldValuesToVerify.putAll(eventFieldValuesToVerify);

		// The getters return the live sets, so clearing and filling through them changes the
		// destination itself.
		destination.getFieldVerificationsDisabled().clear();
		destination.getFieldVerificationsDisabled().addAll(getFieldVerificationsDisabled());

		destination.getEventFieldVerificationsDisabled().clear();
		destination.getEventFieldVerificationsDisabled().addAll(getEventFieldVerificationsDisabled());

		destination.getCustomParameters().clear();
		destination.getCustomParameters().putAll(getCustomParameters());

		destination.getDisableParameterCopy().clear();
		destination.getDisableParameterCopy().addAll(getDisableParameterCopy());

		// Null stays null. Otherwise the destination gets a new map holding the same
		// SpreadsheetContent objects under the same keys.
		if (spreadsheetContents == null) {
			destination.spreadsheetContents = null;
		} else {
			destination.spreadsheetContents = new HashMap<>();
			destination.spreadsheetContents.putAll(spreadsheetContents);
		}
	}

	/**
	 * Creates a new EntityInfo instance, filled with only the customParameters (and disableParameterCopy data treated as such).
	 *
	 * @return the new EntityInfo instance
	 */
	public EntityInfo newInstanceWithCustomParameters() {
		// The new instance starts with idCounter 1 and no composite, verification or spreadsheet
		// data.
		EntityInfo newInstance = new EntityInfo();
		newInstance.getCustomParameters().putAll(getCustomParameters());
		newInstance.getDisableParameterCopy().addAll(getDisableParameterCopy());

		return newInstance;
	}

	/**
	 * It contains the data of the business entity (and its field) which created another business entity.
	 */
	public static class MainEntityInfo implements Serializable {

		private String businessEntityDescriptorId;
		private Serializable entityId;
		private String fieldName;

		public MainEntityInfo(String businessEntityDescriptorId, Serializable entityId, String fieldName) {
			this.businessEntityDescriptorId = businessEntityDescriptorId;
			this.entityId = entityId;
			this.fieldName = fieldName;
		}

		public String getBusinessEntityDescriptorId() {
			return businessEntityDescriptorId;
		}

		public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
			this.businessEntityDescriptorId = businessEntityDescriptorId;
		}

		public Serializable getEntityId() {
			return entityId;
		}

		public void setEntityId(Serializable entityId) {
			this.entityId = entityId;
		}

		public String getFieldName() {
			return fieldName;
		}

		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}
	}

	/**
	 * A ponttal elvalasztott asszociacio lancon vegighaladva visszaadja az egyetlen kompozicio elem EntityInfo-jat.
	 *
	 * @param associationName the property name of the entity (iteratively) to be looked for.
	 * @return the entity informations for the given association.
	 */
	public EntityInfo getCompositeToOneEntityInfo(final String associationName) {
		Assert.hasText(associationName, "associationName is null or has zero length!");

		// Splits at the first dot and recurses. For "a.b.c", "a" is resolved here, then "b.c" is
		// resolved on the EntityInfo found.
		int index = associationName.indexOf('.');
		if (index == -1) {
			// Each segment must hold at most one EntityInfo. A missing segment ends the walk with
			// null.
			Map<Object, EntityInfo> entityInfoMap = getCompositeEntityInfo(associationName);

			// this search is only permitted, if there exists only 0 or 1 entities under the association.
			Assert.isTrue(entityInfoMap == null || entityInfoMap.values().size() <= 1,
					"More than 1 entityInfo found! Probably wrong association name!");

			// Null for a missing or empty association. Otherwise the single stored value is
			// returned.
			return entityInfoMap != null && !entityInfoMap.values().isEmpty() ? entityInfoMap.values()
					.iterator().next() : null;
		} else {
			EntityInfo entityInfo = getCompositeToOneEntityInfo(associationName.substring(0, index));

			return entityInfo == null ? null :
					entityInfo.getCompositeToOneEntityInfo(associationName.substring(index + 1));
		}
	}

	/**
	 * @return the replaced references.
	 */
	public Map<String, Object> getReplacedReferences() {
		return replacedReferences;
	}

	/**
	 * Munkafuzetet hozzaadja a spreadsheetContents-hez.
	 *
	 * @param content the new spreadsheet - may be null.
	 */
	public void addSpreadsheetContent(SpreadsheetContent content) {
		if (content != null) {
			if (spreadsheetContents == null) {
				spreadsheetContents = new HashMap<>();
			}

			// The key is descriptor id, entity id and content id joined by "@". For example
			// "D@5@c1". A content with the same three parts replaces the earlier one.
			spreadsheetContents.put(generateSpreadsheetContentKey(content), content);
		}
	}

	/**
	 * Munkafuzeteket hozzaadja a spreadsheetContents-hez.
	 *
	 * @param contents the new spreadsheets - may be null.
	 */ @SuppressWarnings("unused")
	public void addAllSpreadsheetContents(Collection<SpreadsheetContent> contents) {
		if (contents != null) {
			for (SpreadsheetContent c : contents) {
				addSpreadsheetContent(c);
			}
		}
	}

	/**
	 * Eltavolit egy munkafuzetet.
	 *
	 * @param content the spreadsheet to remove - may be null.
	 */
	public void removeSpreadsheetContent(SpreadsheetContent content) {
		if (content != null && spreadsheetContents != null) {
			// Removal rebuilds the key from the given content, so any content with matching
			// descriptor, entity and content ids removes the stored one.
			spreadsheetContents.remove(generateSpreadsheetContentKey(content));
		}
	}

	/**
	 * Eltavolitja az osszes munkafuzetet.
	 */
	@SuppressWarnings("unused")
	public void removeAllSpreadsheetContents() {
		if (spreadsheetContents != null) {
			spreadsheetContents.clear();
		}
	}

	/**
	 * A tarolt SpreadsheetContent-ek listaja.
	 *
	 * @return never null.
	 */
	public List<SpreadsheetContent> getSpreadsheetContents() {
		if (CollectionUtils.isEmpty(spreadsheetContents)) {
			return Collections.emptyList();
		} else {
			// Returns a snapshot list, so changes to it do not affect the stored contents. The
			// empty case returns the shared immutable empty list.
			return new ArrayList<>(spreadsheetContents.values());
		}
	}

	/**
	 * Generalja a munkafuzet kulcsat.
	 *
	 * @param content a munkafuzet, amihez a kulcs keszul.
	 * @return a kulcs.
	 */
	private String generateSpreadsheetContentKey(SpreadsheetContent content) {
		return content.getMainEntityDescrId() + "@" + content.getMainEntityId() + "@" + content.getContentId();
	}

	/**
	 * @return True, when a compositions, multi-references modifcations was registered.
	 */ @SuppressWarnings("unused")
	public boolean hasAnyModification() {
		// Counts association keys, not elements, so an association whose collection was emptied
		// still reports a modification.
		return compositeEntityInfos.size() > 0 || oneToManyRemovedIds.size() > 0 || oneToManyAddedIds.size() > 0 || oneToOneCompositeOrphanIds.size() > 0;
	}

}
