package hu.pridatra.webdp.ejb.configuration;

/**
 * Writes objects as csv lines.
 *
 */
public interface CsvExportable <T>{
	
	/**
	 * Header row; its columns should follow the order used by writeLine.
	 */
	String[] writeHeaderLine();
	String[] writeLine(T data);
	
}
