package hu.pridatra.webdp.api.businessentityimport;

import hu.pridatra.webdp.util.BaseException;

import javax.ejb.ApplicationException;

/**
 * Import failure. Unchecked, because it is thrown from deep inside the readers. It reaches EJB
 * callers unwrapped and rolls back the import. File, line and column (both 1-based) are filled in
 * as it travels up, and stay null where unknown.
 */
@ApplicationException(rollback = true)
public class BusinessEntityImportException extends BaseException {

    private static final long serialVersionUID = 1L;

    private String fileName;
    private Integer lineNumber;
    private Integer columnNumber;

    public BusinessEntityImportException(String message) {
        super(message);
    }

    public BusinessEntityImportException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Integer getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(Integer lineNumber) {
        this.lineNumber = lineNumber;
    }

    public Integer getColumnNumber() {
        return columnNumber;
    }

    public void setColumnNumber(Integer columnNumber) {
        this.columnNumber = columnNumber;
    }
}
