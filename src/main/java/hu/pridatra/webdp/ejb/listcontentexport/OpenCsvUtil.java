/*
 * Creates opencsv readers and writers whose quote and escape characters come from application
 * properties, defaulting to a double quote and a backslash; the separator is a comma unless one is
 * given.
 */
package hu.pridatra.webdp.ejb.listcontentexport;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import hu.pridatra.webdp.util.ApplicationProperties;

import java.io.Reader;
import java.io.Writer;

public class OpenCsvUtil {
	
	/**
	 * Read once when the class loads; only the first character of each property value is used, so
	 * an empty value makes charAt(0) throw in every factory method.
	 */
	private static final String CSV_QUOTE_CHARACTER = 
		ApplicationProperties.getProperty("csv_quote_character", String.valueOf('"'));
	
	private static final String CSV_ESCAPE_CHARACTER = 
		ApplicationProperties.getProperty("csv_escape_character", String.valueOf('\\'));
	
	private OpenCsvUtil() {}
	
	public static CSVWriter createWriter(final Writer writer) {
		return new CSVWriter(
			writer, 
			',', 
			CSV_QUOTE_CHARACTER.charAt(0), 
			CSV_ESCAPE_CHARACTER.charAt(0));
	}
	
	public static CSVWriter createWriter(final Writer writer, final char separator) {
		return new CSVWriter(
			writer, 
			separator, 
			CSV_QUOTE_CHARACTER.charAt(0), 
			CSV_ESCAPE_CHARACTER.charAt(0));
	}
	
	/**
	 * Reader settings are 0 skipped lines and strict quotes turned off.
	 */
	public static CSVReader createReader(final Reader reader) {
		return new CSVReader(
			reader, 
			',', 
			CSV_QUOTE_CHARACTER.charAt(0), 
			CSV_ESCAPE_CHARACTER.charAt(0),
			0,
			false);
	}
	
	public static CSVReader createReader(final Reader reader, final char separator) {
		return new CSVReader(
			reader, 
			separator, 
			CSV_QUOTE_CHARACTER.charAt(0), 
			CSV_ESCAPE_CHARACTER.charAt(0),
			0,
			false);
	}
	
}
