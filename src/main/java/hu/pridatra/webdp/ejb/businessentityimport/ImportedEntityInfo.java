package hu.pridatra.webdp.ejb.businessentityimport;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityParameter;
import hu.pridatra.webdp.model.statemachine.StateMachine;

import java.io.Serializable;
import java.util.Map;

/**
 * This class contains the imported entity and the id of the dummy entity defined in the import data.
 * 
 * @param <ID>
 *            the type of the entity's id
 */
public class ImportedEntityInfo<ID extends Serializable> implements BusinessEntityHolder<ID> {

	/**
	 * The entity.
	 */
	private final BusinessEntityHolder<ID> entity;

	/**
	 * id of the entity in the import data.
	 */
	private Object dummyEntityId;

	/**
	 * Map of the entity's dummy relations (key: property id, value: {@link DummyRelation}).
	 */
	private Map<String, DummyRelation> dummyRelations;

	/**
	 * Class for store a dummy relation for an entity.
	 */
	public static class DummyRelation {
		/**
		 * The dummy id is the trimmed cell text of a relation column that could not be converted.
		 * It is later matched against the rows' dummy entity ids.
		 */
		private final String dummyId;
		private final String targeEtityDescriptorId;

		/**
		 * @param dummyId
		 *            the dummy id of the target business entity.
		 * @param targeEtityDescriptorId
		 *            id of the target entity descriptor.
		 */
		public DummyRelation(final String dummyId, final String targeEtityDescriptorId) {
			this.dummyId = dummyId;
			this.targeEtityDescriptorId = targeEtityDescriptorId;
		}

		/**
		 * @return the dummyId
		 */
		public String getDummyId() {
			return dummyId;
		}

		/**
		 * @return the targeEtityDescriptorId
		 */
		public String getTargeEtityDescriptorId() {
			return targeEtityDescriptorId;
		}

		/**
		 * Only dummyId takes part in hashCode and equals. Two relations with the same dummy id but
		 * different target descriptors are equal.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((dummyId == null) ? 0 : dummyId.hashCode());
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			// Compares by exact class, so subclasses are never equal to this class.
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final DummyRelation other = (DummyRelation) obj;
			if (dummyId == null) {
				if (other.dummyId != null) {
					return false;
				}
			} else if (!dummyId.equals(other.dummyId)) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Wraps the imported business entity.
	 * 
	 * @param entity
	 *            the imported business entity
	 */
	public ImportedEntityInfo(final BusinessEntityHolder<ID> entity) {
		// The entity is kept as given. All holder methods except getParameterClass delegate to it,
		// so the entity's state and this wrapper's state are the same.
		this.entity = entity;
	}

	/**
	 * @return the entity id
	 */
	@Override
	public ID getId() {
		return entity.getId();
	}

	/**
	 * @param id
	 *            the entity id to set
	 */
	@Override
	public void setId(final ID id) {
		entity.setId(id);
	}

	/**
	 * @return the dummyRelations
	 */
	public Map<String, DummyRelation> getDummyRelations() {
		// This is null until the importer finds a relation value it could not convert.
		return dummyRelations;
	}

	/**
	 * @param dummyRelations
	 *            the dummyRelations to set
	 */
	public void setDummyRelations(final Map<String, DummyRelation> dummyRelations) {
		this.dummyRelations = dummyRelations;
	}

	/**
	 * @return the entity descriptor id string
	 */
	@Override
	public String getBusinessEntityDescriptorId() {
		return entity.getBusinessEntityDescriptorId();
	}

	/**
	 * @param businessEntityDescriptorId
	 *            the entity descriptor id string to set
	 */
	@Override
	public void setBusinessEntityDescriptorId(final String businessEntityDescriptorId) {
		entity.setBusinessEntityDescriptorId(businessEntityDescriptorId);
	}

	/**
	 * @return the state machine of the wrapped entity
	 */
	@Override
	public StateMachine getStateMachine() {
		return entity.getStateMachine();
	}

	/**
	 * @return the current state of the entity
	 */
	@Override
	public String getState() {
		return entity.getState();
	}

	/**
	 * @param state
	 *            the current state of the entity to set
	 */
	@Override
	public void setState(final String state) {
		entity.setState(state);
	}

	/**
	 * Always returns <code>null</code>.
	 */
	@Override
	public Class<? extends BusinessEntityParameter> getParameterClass() {
		// Returns null whatever the wrapped entity's parameter class is.
		return null;
	}

	/**
	 * @return the entity
	 */
	public BusinessEntityHolder<ID> getEntity() {
		return entity;
	}

	/**
	 * @return the dummyEntityId
	 */
	public Object getDummyEntityId() {
		// This is separate from the temporary id, which belongs to the wrapped entity. The CSV
		// importer stores the trimmed id column text here.
		return dummyEntityId;
	}

	/**
	 * @param dummyEntityId
	 *            the dummyEntityId to set
	 */
	public void setDummyEntityId(final Object dummyEntityId) {
		this.dummyEntityId = dummyEntityId;
	}

	/**
	 * @return the temporaryId
	 */
	@Override
	public Object getTemporaryId() {
		// This delegates to the wrapped entity, unlike the dummy entity id, which is held only by
		// this wrapper.
		return entity.getTemporaryId();
	}

	/**
	 * @param temporaryId
	 *            the temporaryId to set
	 */
	@Override
	public void setTemporaryId(final Object temporaryId) {
		entity.setTemporaryId(temporaryId);
	}
}
