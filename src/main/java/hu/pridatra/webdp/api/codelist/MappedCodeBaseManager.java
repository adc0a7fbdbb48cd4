package hu.pridatra.webdp.api.codelist;

import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.MappedCodeBase;
import hu.pridatra.webdp.model.MappedCodeElement;

/**
 * Local interface that adds lookups by reference name to the remote contract. Each lookup is
 * documented to return null when nothing matches, so callers must check the result. Mapped code
 * base reference names are unique globally, while code element reference names are unique only
 * within their mapped code base.
 */
public interface MappedCodeBaseManager extends MappedCodeBaseManagerRemote {

	/**
	 * Get mapped code list based on the specified business module id, code list
	 * id and mapped code list reference name.
	 * 
	 * @param businessModuleId
	 *            the business module id
	 * @param codeBaseId
	 *            the code list id
	 * @param referenceName
	 *            the mapped code list reference name, which is unique globally
	 * @return the mapped code base for code list. On none 'null'.
	 */
	MappedCodeBase getMappedCodeBaseByReferenceName(String businessModuleId, String codeBaseId, String referenceName);

	/**
	 * Get mapped code element based on the specified mapped code list and code
	 * element referefnce name.
	 * 
	 * @param mappedCodeBase
	 *            the containing mapped code base
	 * @param referenceName
	 *            the reference name of code element, which is unique in the
	 *            mapped code base
	 * @return the mapped code element. On none 'null'.
	 */
	MappedCodeElement getMappedCodeElementByReferenceName(MappedCodeBase mappedCodeBase, String referenceName);

	/**
	 * Get mapped code element based on the specified source code base ane code
	 * element reference name.
	 * 
	 * @param sourceCodeBase
	 *            the source code base
	 * @param sourceCodeElementReferenceName
	 *            the reference name of source code element, which is unique in
	 *            the mapped code base
	 * @param targetCodeBase
	 *            the target coue base
	 * @return the mapped code element. On none 'null'.
	 */
	MappedCodeElement getMappedCodeElementByCodeElementReferenceName(CodeBase sourceCodeBase,
			String sourceCodeElementReferenceName, MappedCodeBase targetCodeBase);

}
