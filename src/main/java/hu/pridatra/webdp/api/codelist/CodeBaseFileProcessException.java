package hu.pridatra.webdp.api.codelist;

import hu.pridatra.webdp.model.CodeBaseFile;
import hu.pridatra.webdp.model.validation.ValidationException;

import javax.ejb.ApplicationException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * With rollback = true the container marks the transaction for rollback when this leaves an EJB
 * method, so a partly processed import is not committed.
 */
@ApplicationException(rollback = true)
public class CodeBaseFileProcessException extends ValidationException {

	private static final long serialVersionUID = 1L;

	private static final String ERROR_UNIV = "wdp/processCodeBaseFileProcessingError";

	private transient Workbook errorWorkbook;

	private transient CreationHelper creationHelper;

	/**
	 * errorCodeBaseFile, errorFont and errorCellStyle stay null until their setters are called.
	 */
	private CodeBaseFile errorCodeBaseFile;

	private transient Font errorFont;

	private transient CellStyle errorCellStyle;

	/**
	 * Create an exception to indicate an error is happen during the process of
	 * codebase excel.
	 * 
	 * @param workbook
	 *            the error workbook
	 * @param cell
	 *            the error cell
	 */
	public CodeBaseFileProcessException(Workbook workbook, Cell cell) {
		// cell must not be null. POI row and column indexes start at 0, and adding 1 gives
		// spreadsheet numbering: row index 4 is reported as row 5.
		super(ERROR_UNIV, false, cell.getSheet().getSheetName(), cell.getRowIndex() + 1, cell.getColumnIndex() + 1);
		this.errorWorkbook = workbook;
		// The helper comes from the constructor's workbook, and setErrorWorkbook does not replace
		// it afterwards.
		this.creationHelper = this.errorWorkbook.getCreationHelper();
	}

	/**
	 * @return the errorWorkbook
	 */
	public Workbook getErrorWorkbook() {
		return errorWorkbook;
	}

	/**
	 * @return the creationHelper
	 */
	public CreationHelper getCreationHelper() {
		return creationHelper;
	}

	/**
	 * @return the errorCodeBaseFile
	 */
	public CodeBaseFile getErrorCodeBaseFile() {
		return errorCodeBaseFile;
	}

	/**
	 * @param errorCodeBaseFile
	 *            the errorCodeBaseFile to set
	 */
	public void setErrorCodeBaseFile(CodeBaseFile errorCodeBaseFile) {
		this.errorCodeBaseFile = errorCodeBaseFile;
	}

	/**
	 * @param errorWorkbook
	 *            the errorWorkbook to set
	 */
	public void setErrorWorkbook(Workbook errorWorkbook) {
		this.errorWorkbook = errorWorkbook;
	}

	/**
	 * @return the errorFont
	 */
	public Font getErrorFont() {
		return errorFont;
	}

	/**
	 * @param errorFont
	 *            the errorFont to set
	 */
	public void setErrorFont(Font errorFont) {
		this.errorFont = errorFont;
	}

	/**
	 * @return the errorCellStyle
	 */
	public CellStyle getErrorCellStyle() {
		return errorCellStyle;
	}

	/**
	 * @param errorCellStyle
	 *            the errorCellStyle to set
	 */
	public void setErrorCellStyle(CellStyle errorCellStyle) {
		this.errorCellStyle = errorCellStyle;
	}

}
