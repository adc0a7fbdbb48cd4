package hu.pridatra.webdp.api.codelist;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.model.MappedCodeBase;
import hu.pridatra.webdp.model.MappedCodeElement;

import java.util.Set;

/**
 * Save, delete and lookup for mapped code bases. The lookups by reference name exist only on the
 * local MappedCodeBaseManager, not on this remote view.
 */
public interface MappedCodeBaseManagerRemote {

	/**
	 * Save the specified mapped code base
	 * 
	 * @param mappedCodeBase
	 *            the entity to save
	 * @return the exists entity
	 */
	MappedCodeBase saveMappedCodeBase(MappedCodeBase mappedCodeBase, MethodExecutionContext context);

	/**
	 * Delete the specified mapped code base
	 * 
	 * @param mappedCodeBase
	 *            the mapped code base to delete
	 */
	void deleteMappedCodeBase(MappedCodeBase mappedCodeBase, MethodExecutionContext context);

	/**
	 * Delete the specified mapped code element
	 * 
	 * @param mappedCodeElement
	 *            the mapped code element to delete
	 */
	void deleteMappedCodeElement(MappedCodeElement mappedCodeElement, MethodExecutionContext context);

	/**
	 * This method will find all anambiguous external code base elements for a
	 * source code base by source code base id.
	 */
	Set<MappedCodeBase> getMappedCodeBasesByCodeBase(String sourceCodeBaseId);
}
