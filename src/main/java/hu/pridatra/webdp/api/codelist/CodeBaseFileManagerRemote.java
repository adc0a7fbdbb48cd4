package hu.pridatra.webdp.api.codelist;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.CodeBaseFile;

/**
 * Moves code bases between the database and binary files. Export returns the file as a byte array.
 * processCodeBaseFile imports one file and reports counts in a ProcessCodeBaseSummary, or it
 * throws CodeBaseFileProcessException carrying an error workbook.
 */
public interface CodeBaseFileManagerRemote {

	/**
	 * This method will find complete code base elements set of all code bases
	 * for specific business module.
	 */
	CodeBaseFile findCodeBaseFileByModule(BusinessModuleEntity module);

	/**
	 * This method will find a code base file by its identifier.
	 * 
	 * @param id
	 *            identifier of code base file
	 * @return CodeBaseFile
	 */
	CodeBaseFile findCodeBaseFileById(String id);

	/**
	 * This function reads code bases from database and export them to binary
	 * file.
	 * 
	 * @param businessModule
	 *            Business module of the code bases which are exported to
	 *            binary file
	 * @return Binary file in byte array
	 */
	public byte[] exportCodeBaseFile(BusinessModuleEntity businessModule);

	/**
	 * This function reads code bases from database and export them to binary
	 * file.
	 * 
	 * @param businessModule
	 *            Business module of the code bases which are exported to
	 *            binary file
	 * @param exportAll
	 *            with this parameter you can decide whether all code bases are
	 *            exported or only the active or changed ones
	 * @return Binary file in byte array
	 */
	public byte[] exportCodeBaseFile(BusinessModuleEntity businessModule, boolean exportAll);

	/**
	 * Process content of specified code base file (code list and code items)
	 * into the database.
	 * 
	 * @param codeBaseFile
	 *            the file to process
	 * @return the summary of process
	 * @throws CodeBaseFileProcessException
	 *             in case of error an exception will be thrown. You can get the
	 *             error workbook download it for new import.
	 */
	ProcessCodeBaseSummary processCodeBaseFile(CodeBaseFile codeBaseFile, MethodExecutionContext context)
			throws CodeBaseFileProcessException;

}
