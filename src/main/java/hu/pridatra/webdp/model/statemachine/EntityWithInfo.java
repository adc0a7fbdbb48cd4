package hu.pridatra.webdp.model.statemachine;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityParameter;
import hu.pridatra.webdp.util.Assert;

import java.io.Serializable;

/**
 * Üzleti entitást és a hozzá tartozó EntityInfo entitás értékeit tartalmazó osztály.
 *
 * @param <ID> A példányosított ID osztály megadására szolgál.
 */
public class EntityWithInfo<ID extends Serializable> implements BusinessEntityHolder<ID> {

	/**
	 * Never null once constructed, because every constructor passes through setEntity.
	 */
	private BusinessEntityHolder<ID> entity;
	/**
	 * May be null, and the single-argument constructor leaves it so.
	 */
	private EntityInfo entityInfo;

	/**
	 * A konstruktor beállítja be az attribútumokat.
	 *
	 * @param entity Az üzleti entitás példány.
	 */
	public EntityWithInfo(BusinessEntityHolder<ID> entity) {
		this(entity, null);
	}

	/**
	 * A konstruktor beállítja be az attribútumokat.
	 *
	 * @param entity Az üzleti entitás példány.
	 * @param entityInfo Az entitáshoz tartozó EntityInfo példány.
	 */
	public EntityWithInfo(BusinessEntityHolder<ID> entity, EntityInfo entityInfo) {
		// Going through the setter makes the constructor reject a null entity as well.
		setEntity(entity);
		setEntityInfo(entityInfo);
	}

	/**
	 * Visszaadja az attribútumot.
	 *
	 * @return Az attribútum értéke.
	 */
	public BusinessEntityHolder<ID> getEntity() {
		return entity;
	}

	/**
	 * Beállítja az attribútumot.
	 *
	 * @param entity Az attribútum értéke. MUST BE NOT NULL!
	 */
	public void setEntity(BusinessEntityHolder<ID> entity) {
		Assert.notNull(entity, "entity must be not null!");

		this.entity = entity;
	}

	/**
	 * Visszaadja az attribútumot.
	 *
	 * @return Az attribútum értéke.
	 */
	public EntityInfo getEntityInfo() {
		return entityInfo;
	}

	/**
	 * Beállítja az attribútumot.
	 *
	 * @param entityInfo Az attribútum értéke.
	 */
	public void setEntityInfo(EntityInfo entityInfo) {
		this.entityInfo = entityInfo;
	}

	/**
	 * Visszaadja az üzleti entitás azonosítóját.
	 *
	 * @return A BusinessEntity azonosítója.
	 */
	@Override
	public ID getId() {
		// All BusinessEntityHolder methods delegate to the wrapped entity. Ids and state read or
		// set through the wrapper live on that entity.
		return getEntity().getId();
	}

	/**
	 * Beállítja az üzleti entitás azonosítóját.
	 *
	 * @param id A BusinessEntity azonosítója.
	 */
	@Override
	public void setId(ID id) {
		getEntity().setId(id);
	}

	/**
	 * Az üzleti entitás leírójának azonosítója.
	 *
	 * @return Az üzleti entitás leírójának azonosítója.
	 */
	@Override
	public String getBusinessEntityDescriptorId() {
		return getEntity().getBusinessEntityDescriptorId();
	}

	/**
	 * Beállítja az üzleti entitás leírójának azonosítóját.
	 *
	 * @param businessEntityDescriptorId Az entitás leírójának azonosítója.
	 */
	@Override
	public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
		getEntity().setBusinessEntityDescriptorId(businessEntityDescriptorId);
	}

	@Override
	public StateMachine getStateMachine() {
		return getEntity().getStateMachine();
	}

	@Override
	public String getState() {
		return getEntity().getState();
	}

	@Override
	public void setState(String state) {
		getEntity().setState(state);
	}

	@Override
	public Class<? extends BusinessEntityParameter> getParameterClass() {
		return getEntity().getParameterClass();
	}

	@Override
	public Object getTemporaryId() {
		return getEntity().getTemporaryId();
	}

	@Override
	public void setTemporaryId(Object temporaryId) {
		// The temporary id is stored on the wrapped entity, so EntityInfo's id lookups give the
		// same key for the wrapper and for the wrapped entity.
		getEntity().setTemporaryId(temporaryId);
	}

}
