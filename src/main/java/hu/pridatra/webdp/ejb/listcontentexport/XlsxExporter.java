package hu.pridatra.webdp.ejb.listcontentexport;

import hu.pridatra.webdp.api.listcontentexport.ListExportDateValue;
import hu.pridatra.webdp.api.listcontentexport.ListExportNumberValue;
import hu.pridatra.webdp.api.listcontentexport.ListExportPropertyValue;
import hu.pridatra.webdp.api.listcontentexport.ListExportPropertyValueResolver;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateResolution;
import hu.pridatra.webdp.util.Pair;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * XLS(X) formátumba exportáló osztály.
 * 
 * @param <T> az exportálandó entitások típusa
 */
public class XlsxExporter<T> extends AbstractContentExporter<T> {

	private final OutputStream outputStream;
	private SXSSFWorkbook workBook;
	private Sheet sheet;
	/**
	 * Maps (property id, format string) to a workbook style index, so each distinct pair creates a
	 * single CellStyle instead of one per cell.
	 */
	private Map<Pair<String, String>, Short> dataFormattedStyleIndexes;
	/**
	 * Next row index on the current sheet; reset to 0 whenever a new sheet is started.
	 */
	private int rowCounter = 0;

	/**
	 * Konstruktor.
	 * 
	 * @param propertyIds tulajdonságnevek
	 * @param generatedPropertyIds az előállított tulajdonságok azonosítói
	 * @param headerUnivs az oszlopfejléc szöveg UNIV azonosítói (null is lehet)
	 * @param headerCaptions az oszlopfejléc szöveg (UNIV azonosító nélküli verziója) (null is lehet)
	 * @param languageCode a nyelvkód
	 * @param propertyValueResolver attribútum értékek feloldó interfész
	 * @param outputStream exportálás adatfolyama
	 * @param universalLanguageManager univerzes nyelvi menedzser
	 */
	public XlsxExporter(List<String> propertyIds, Set<String> generatedPropertyIds, Map<String, String> headerUnivs,
			Map<String, String> headerCaptions, String languageCode, ListExportPropertyValueResolver
					propertyValueResolver,
			OutputStream outputStream, UniversalLanguageManager universalLanguageManager) {
		super(propertyIds, generatedPropertyIds, headerUnivs, headerCaptions, languageCode, propertyValueResolver,
				universalLanguageManager);

		this.outputStream = outputStream;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void doWrite(T entity) {
		if (entity != null) {
			// The row is created first. Creating it may start a new sheet, which gets its own
			// header row.
			Row row = createRow();
			int cellCounter = 0;
			ListExportPropertyValue<?> exportPropertyValue;
			for (String propertyId : getPropertyIds()) {
				// A cell is created for every property, even one left empty, so the cell index
				// always matches the property position.
				Cell cell = row.createCell(cellCounter++);
				if (isGeneratedPropertyId(propertyId)) {
					exportPropertyValue = createGeneratedListExportValue(entity, propertyId);

				} else {
					Serializable propertyValue = getPropertyValue(entity, propertyId);
					exportPropertyValue = getListExportValue(entity, propertyId, propertyValue);
				}
				// Conversion must precede setCellValue. Only Double values are written as numeric
				// cells; other Number types would fall to the toString branch and become text.
				exportPropertyValue = convertListExportPropertyValue(cell, propertyId, exportPropertyValue);
				setCellValue(cell, propertyId, exportPropertyValue);
			}
		}
	}

	/**
	 * Konvertálja az exportálandó cella értékét.
	 * 
	 * @param cell a cella
	 * @param propertyId a letöltendő attribútum azonosítója
	 * @param exportPropertyValue az eredeti cella érték objektum; {@link ListExportNumberValue} esetén a konvertált
	 *        érték a számformátumot megtartja
	 * @return a cella érték objektum
	 */
	@SuppressWarnings("unchecked")
	protected ListExportPropertyValue<?> convertListExportPropertyValue(Cell cell, String propertyId,
			ListExportPropertyValue<?> exportPropertyValue) {
		if (exportPropertyValue != null) {
			Object oldValue = exportPropertyValue.getValue();
			Class<?> oldValueClass = exportPropertyValue.getValueClass();
			// Double is already in final form. Number types not listed here, e.g. BigInteger or
			// Byte, are left unchanged and end up as text.
			if (Number.class.isAssignableFrom(oldValueClass) && !Double.class.equals(oldValueClass)) {
				// a felsorolt szám típusok Double értékké alakítása
				if (BigDecimal.class.isAssignableFrom(oldValueClass) || Integer.class.equals(oldValueClass) ||
						Long.class.equals(oldValueClass) || Float.class.equals(oldValueClass) ||
						Short.class.equals(oldValueClass)) {
					Double doubleValue = oldValue == null ? null : ((Number) oldValue).doubleValue();
					// The number format is carried over so that the numeric cell still gets its
					// display style.
					if (exportPropertyValue instanceof ListExportNumberValue) {
						exportPropertyValue = new ListExportNumberValue<Double>(doubleValue, Double.class,
								((ListExportNumberValue<Number>) exportPropertyValue).getNumberFormat());
					} else {
						exportPropertyValue = new ListExportPropertyValue<Double>(doubleValue, Double.class);
					}
				}
			}
		}
		return exportPropertyValue;
	}

	/**
	 * Beállítja a cellaértéket a megadott {@link ListExportPropertyValue} objektum alapján.
	 * 
	 * @param cell a cella
	 * @param propertyId a letöltendő attribútum azonosítója
	 * @param exportPropertyValue az export tulajdonságát reprezentáló objektum
	 */
	@SuppressWarnings("unchecked")
	protected void setCellValue(Cell cell, String propertyId, ListExportPropertyValue<?> exportPropertyValue) {
		if (exportPropertyValue == null) {
			return;
		}
		Object valueToExport = exportPropertyValue.getValue();
		Class<?> valueClass = exportPropertyValue.getValueClass();

		if (String.class.equals(valueClass)) {
			if (valueToExport != null) {
				cell.setCellValue((String) valueToExport);
			}
		} else if (Double.class.equals(valueClass)) {
			// The style is set even when the value is null, so an empty cell still carries the
			// column's number format.
			String numberFormat = (exportPropertyValue instanceof ListExportNumberValue) ?
					((ListExportNumberValue<Number>) exportPropertyValue).getNumberFormat() : null;
			if (numberFormat != null) {
				cell.setCellStyle(createDataFormattedStyle(propertyId, numberFormat));
			}
			if (valueToExport != null) {
				cell.setCellValue((Double) valueToExport);
			}
		} else if (Date.class.isAssignableFrom(valueClass)) {
			String dateFormat;
			if (exportPropertyValue instanceof ListExportDateValue) {
				dateFormat = ((ListExportDateValue) exportPropertyValue).getDateFormat();

			} else {
				dateFormat = getDefaultDateFormat();
			}
			// The date style is always applied. Excel stores dates as numbers, so without a format
			// the cell would show a plain serial number.
			cell.setCellStyle(createDataFormattedStyle(propertyId, dateFormat));
			if (valueToExport != null) {
				cell.setCellValue((Date) valueToExport);
			}
		} else if (Boolean.class.equals(valueClass)) {
			if (valueToExport != null) {
				cell.setCellValue((Boolean) valueToExport);
			}
		} else if (Calendar.class.isAssignableFrom(valueClass)) {
			cell.setCellStyle(createDataFormattedStyle(propertyId, getDefaultDateFormat()));
			if (valueToExport != null) {
				cell.setCellValue((Calendar) valueToExport);
			}
		} else if (RichTextString.class.isAssignableFrom(valueClass)) {
			if (valueToExport != null && ((RichTextString) valueToExport).getString() != null) {
				cell.setCellValue((RichTextString) valueToExport);
			}
		} else {
			if (valueToExport != null) {
				cell.setCellValue(valueToExport.toString());
			}
		}
	}

	/**
	 * Létrehozza a cella formátumot.
	 * 
	 * @param propertyId a letöltendő attribútum azonosítója
	 * @param dataFormat a formátum stringje
	 * @return a cella formátum
	 */
	protected CellStyle createDataFormattedStyle(String propertyId, String dataFormat) {
		// Styles are reused by index from the cache; a new style is registered only for an unseen
		// (property, format) pair.
		Short styleIndeIndex = getDataFormattedStyleIndex(propertyId, dataFormat);
		CellStyle cellStyle;
		if (styleIndeIndex == null) {
			cellStyle = getWorkBook().createCellStyle();
			cellStyle.setDataFormat(getWorkBook().getCreationHelper().createDataFormat().getFormat(dataFormat));
			putDataFormattedStyleIndex(propertyId, dataFormat, cellStyle.getIndex());

		} else {
			cellStyle = getWorkBook().getCellStyleAt(styleIndeIndex);
		}
		return cellStyle;
	}

	/**
	 * Cellák fejléc hozzáadása.
	 */
	protected void writeHeaderRow() {
		Row headerRow = createRow();
		int cellCounter = 0;
		for (String propertyId : getPropertyIds()) {
			Cell cell = headerRow.createCell(cellCounter++);
			cell.setCellValue(getHeaderTitle(propertyId));
		}
	}

	@Override
	protected void writeHeaderRowIfMissing() {
		// a fejléc sor hozzáadását elvégzi a getSheet()
		getSheet();
	}

	@Override
	public void flush() throws IOException {
		// nem támogatott
	}

	@Override
	public void close(boolean exportSucceded) throws IOException {
		try {
			// workBook is null when no row was ever created. In that case, or when the export
			// failed, only the stream is closed.
			if (workBook != null && exportSucceded) {
				workBook.write(outputStream);
			}
		} finally {
			outputStream.close();
			if (workBook != null) {
				// dispose removes the temporary files SXSSF wrote rows to. It is in finally so
				// they are removed even when writing fails.
				workBook.dispose();
			}
		}
	}

	/**
	 * Visszaadja a workbook példányt.<br>
	 * Ha még nem jött létre, akkó inicializálja.
	 * 
	 * @return workbook példány
	 */
	protected SXSSFWorkbook getWorkBook() {
		if (workBook == null) {
			// Only the last 100 rows stay in memory. Older rows are flushed to a temporary file
			// and can no longer be accessed through the sheet.
			workBook = new SXSSFWorkbook(100);
		}
		return workBook;
	}

	/**
	 * Visszaadja a munkalapot. Ha még nem jött létre, vagy az aktuális munkalap betelt, új munkalapot hoz létre és
	 * azon beállítja a fejlécet.
	 * 
	 * @return az aktuális listákkal feltöltendő munkalap
	 */
	protected Sheet getSheet() {
		// A new sheet is started when the row counter reaches the Excel 2007 limit of 1,048,576
		// rows. The header counts toward it, so each sheet holds 1,048,575 data rows.
		if (sheet == null || newSheetNeeded()) {
			sheet = getWorkBook().createSheet();
			rowCounter = 0;
			// fejléc hozzáadása
			writeHeaderRow();
		}
		return sheet;
	}

	/**
	 * Létrehoz egy új sor rekordot a {@link #getSheet()} által visszaadott munkalapon.
	 * 
	 * @return egy új üres sor rekord
	 */
	protected Row createRow() {
		// Post-increment: the header takes row 0 of each sheet, and data rows start at 1.
		return getSheet().createRow(rowCounter++);
	}

	/**
	 * El adja, hogy szükség van-e új munkalapra.
	 * 
	 * @return {@code true} új munkalap szükséges {@code false} különben
	 */
	protected boolean newSheetNeeded() {
		return rowCounter >= SpreadsheetVersion.EXCEL2007.getMaxRows();
	}

	/**
	 * Visszaadja egy adott property ID-hez és formátumhoz kapcsolt cella formátum indexét.
	 * 
	 * @param propertyId property ID
	 * @param dataFormat a formátum stringje
	 * @return cella formátum index, vagy null
	 */
	protected Short getDataFormattedStyleIndex(String propertyId, String dataFormat) {
		if (dataFormattedStyleIndexes != null) {
			return dataFormattedStyleIndexes.get(new Pair<String, String>(propertyId, dataFormat));
		}

		return null;
	}

	/**
	 * Alapértelmezett dátum megjelenítési formátum.
	 * 
	 * @return dátum megjelenítési formátum
	 */
	protected String getDefaultDateFormat() {
		return DateResolution.SEC.getDefaultDateFormat();
	}

	/**
	 * Elmenti egy adott property ID-hez és formátumhoz kapcsolt cella formátum indexét.
	 * 
	 * @param propertyId property ID
	 * @param cellStyleIndex a cella formátum index
	 * @param dataFormat a formátum stringje
	 */
	protected void putDataFormattedStyleIndex(String propertyId, String dataFormat, short cellStyleIndex) {
		if (dataFormattedStyleIndexes == null) {
			dataFormattedStyleIndexes = new HashMap<Pair<String, String>, Short>();
		}

		dataFormattedStyleIndexes.put(new Pair<String, String>(propertyId, dataFormat), cellStyleIndex);
	}

	/**
	 * Törli egy adott property ID-hez és formátumhoz kapcsolt cella formátum indexét.
	 * 
	 * @param propertyId property ID
	 * @param dataFormat a formátum stringje
	 */
	protected void removeDataFormattedStyle(String propertyId, String dataFormat) {
		if (dataFormattedStyleIndexes != null) {
			dataFormattedStyleIndexes.remove(new Pair<String, String>(propertyId, dataFormat));
		}
	}
}
