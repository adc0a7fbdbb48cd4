package hu.pridatra.webdp.api.configuration.version;

import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.util.Assert;

import javax.ejb.ApplicationException;

/**
 * Indicates that the patch import reached a conflict on a model for which a user
 * interaction has to be processed. The transaction is rolled back.
 */
@ApplicationException(rollback = true)
public class PatchImportConflictException extends ValidationException {

	/** The id of the patch import conflict entity */
	private final Long patchImportConflictId;

	/**
	 * Constructor for patch import conflict exception
	 * @param patchImportConflictId
	 */
	public PatchImportConflictException(Long patchImportConflictId) {
		// With rollback set to true, the container rolls the transaction back when this is thrown.
		// The id is required so the stored conflict can be looked up afterwards.
		super();
		Assert.notNull(patchImportConflictId, "patchImportConflictId must be not null!");
		this.patchImportConflictId = patchImportConflictId;
	}

	/**
	 * patchImportConflictId getter
	 * @return patchImportConflictId
	 */
	public Long getPatchImportConflictId() {
		return patchImportConflictId;
	}
}
