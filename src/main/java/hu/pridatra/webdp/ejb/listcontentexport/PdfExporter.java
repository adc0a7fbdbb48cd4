package hu.pridatra.webdp.ejb.listcontentexport;

import com.google.common.collect.Maps;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderBasics;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.listcontentexport.ListExportPropertyValue;
import hu.pridatra.webdp.api.listcontentexport.ListExportPropertyValueResolver;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateResolution;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * PDF formátumba exportáló osztály.
 * 
 * @param <T> az exportálandó entitások típusa
 */
public class PdfExporter<T> extends AbstractContentExporter<T> {

	/**
	 * Fonts use the built-in Times-Roman with cp1250 encoding so Central European accented
	 * characters can be rendered. The 8 pt variants are chosen for wide tables by
	 * getTableHeaderFont and getTableBodyFont.
	 */
	public static final Font TITLE_FONT = FontFactory.getFont("Times-Roman", "cp1250", 14, Font.BOLD);
	public static final Font TABLE_HEADER_FONT = FontFactory.getFont("Times-Roman", "cp1250", 12, Font.BOLD);
	public static final Font TABLE_HEADER_SMALL_FONT = FontFactory.getFont("Times-Roman", "cp1250", 8, Font.BOLD);
	public static final Font TABLE_BODY_FONT = FontFactory.getFont("Times-Roman", "cp1250", 12);
	public static final Font TABLE_BODY_SMALL_FONT = FontFactory.getFont("Times-Roman", "cp1250", 8);
	public static final Font FOOTER_FONT = FontFactory.getFont("Times-Roman", "cp1250", 8);

	private final boolean historyDataSourceUsed;
	private final Long userId;
	private final String businessEntityDescriptorUniv;
	private final OutputStream outputStream;
	private PdfPTable pdfTable;
	private UserManager userManager;
	private BusinessEntityManager businessEntityManager;
	private FieldTypeProviderManager fieldTypeProviderManager;
	/**
	 * Caches the horizontal alignment per key from createAlignmentKey. With the default key (the
	 * property id), the first entity written decides the alignment of the whole column.
	 */
	private Map<String, Integer> cellAlignmentMap = Maps.newHashMap();

	/**
	 * Konstruktor.
	 * 
	 * @param propertyIds tulajdonságnevek
	 * @param generatedPropertyIds az előállított tulajdonságok azonosítói
	 * @param headerUnivs az oszlopfejléc szöveg UNIV azonosítói (null is lehet)
	 * @param headerCaptions az oszlopfejléc szöveg (UNIV azonosító nélküli verziója) (null is lehet)
	 * @param languageCode a nyelvkód
	 * @param historyDataSourceUsed a history adatforrás használata
	 * @param userId a felhasználó azonosítója
	 * @param businessEntityDescriptorUniv az azonosító objektum neve UNIV azonosító formájában
	 * @param propertyValueResolver attribútum értékek feloldó interfész
	 * @param outputStream exportálás adatfolyama
	 * @param universalLanguageManager univerzes nyelvi menedzser
	 */
	public PdfExporter(List<String> propertyIds, Set<String> generatedPropertyIds, Map<String, String> headerUnivs,
			Map<String, String> headerCaptions, String languageCode, boolean historyDataSourceUsed, Long userId,
			String businessEntityDescriptorUniv, ListExportPropertyValueResolver propertyValueResolver,
			OutputStream outputStream, UniversalLanguageManager universalLanguageManager) {
		super(propertyIds, generatedPropertyIds, headerUnivs, headerCaptions, languageCode, propertyValueResolver,
				universalLanguageManager);

		this.historyDataSourceUsed = historyDataSourceUsed;
		this.userId = userId;
		this.businessEntityDescriptorUniv = businessEntityDescriptorUniv;
		this.outputStream = outputStream;
	}

	/**
	 * Visszaadja, hogy a history adatforrás használva van-e.
	 * 
	 * @return a history adatforrás használata
	 */
	protected boolean isHistoryDataSourceUsed() {
		return historyDataSourceUsed;
	}

	/**
	 * Visszadja az aktuális felhasználó azonosítóját.
	 * 
	 * @return felhasznló azonosító
	 */
	protected Long getUserId() {
		return userId;
	}

	/**
	 * Visszaadja az azonosító objektum nevét UNIV azonosító formájában.
	 * 
	 * @return az azonosító objektum neve UNIV azonosító formájában
	 */
	protected String getBusinessEntityDescriptorUniv() {
		return businessEntityDescriptorUniv;
	}

	@Override
	public void flush() throws IOException {
		// nincs használva
	}

	/**
	 * The PDF is built only here, so every row stays in the in-memory table until close. The
	 * output stream is closed in every case. When the export did not succeed, nothing is written
	 * to it.
	 */
	@Override
	public void close(boolean exportSucceeded) throws IOException {
		try {
			if (exportSucceeded) {
				String title = getTitle();
				String userInfo = getUserInfo();
				Date date = new Date();
				try {
					// The document has to be rendered to bytes before the footer is stamped. The
					// page count used in the "i/n" page numbers is only known after layout.
					byte[] pdfDocument = createPdfDocument(title);
					addFooterToDocument(pdfDocument, userInfo, date);
				} catch (DocumentException e) {
					throw new BaseException(e);
				}
			}
		} finally {
			outputStream.close();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void doWrite(T entity) {
		// A null entity adds no cells. Otherwise exactly one cell is added per property id.
		// PdfPTable starts a new row after as many cells as it has columns, so a missing cell
		// would shift every later row.
		if (entity != null) {
			ListExportPropertyValue<?> exportPropertyValue;
			for (String propertyId : getPropertyIds()) {
				if (isGeneratedPropertyId(propertyId)) {
					exportPropertyValue = createGeneratedListExportValue(entity, propertyId);

				} else {
					Serializable propertyValue = getPropertyValue(entity, propertyId);
					exportPropertyValue = getListExportValue(entity, propertyId, propertyValue);
				}

				createCellValue(exportPropertyValue, getCellHorizontalAlignment(entity, propertyId));
			}
		}
	}

	/**
	 * A cella horizontális igazításának meghatározása.
	 * 
	 * @param entity az exportálandó entitás
	 * @param propertyId attribútum érték azonosítója
	 * @return horizontális igazítás
	 */
	protected int getCellHorizontalAlignment(T entity, String propertyId) {
		// Looks up the alignment only on a cache miss. The result, including the left fallback, is
		// stored, so the managers are queried at most once per key.
		Assert.notNull(entity);
		Assert.hasText(propertyId);
		String cellAlignmentKey = createAlignmentKey(entity, propertyId);
		Integer horizontalAlignment = cellAlignmentMap.get(cellAlignmentKey);
		if (horizontalAlignment == null) {
			// Only BusinessEntityHolder entities carry a descriptor to look up. Other entity types
			// fall through to left alignment.
			if (entity instanceof BusinessEntityHolder) {
				BusinessEntityDescriptor businessEntityDescriptor = getBusinessEntityManager()
						.getBusinessEntityById(((BusinessEntityHolder) entity).getBusinessEntityDescriptorId());
				BusinessEntityDescriptorItem item = getBusinessEntityManager()
						.getBusinessEntityItemByPath(businessEntityDescriptor, propertyId);
				if (item != null) {
					FieldTypeProviderBasics.ALIGNMENT columnAlignment = getFieldTypeProviderManager()
							.getColumnAlignment(item);
					if (columnAlignment != null) {
						switch (columnAlignment) {
							case LEFT:
								horizontalAlignment = Element.ALIGN_LEFT;
								break;
							case RIGHT:
								horizontalAlignment = Element.ALIGN_RIGHT;
								break;
							case CENTER:
								horizontalAlignment = Element.ALIGN_CENTER;
								break;
						}
					}
				}
			}
		}
		if (horizontalAlignment == null) {
			horizontalAlignment = Element.ALIGN_LEFT;
		}
		cellAlignmentMap.put(cellAlignmentKey, horizontalAlignment);
		return horizontalAlignment;
	}

	/**
	 * A cellák igazítását tartalmazó map-nál használt kulcs szöveg meghatározása.
	 * 
	 * @param entity az exportálandó entitás
	 * @param propertyId attribútum érték azonosítója
	 * @return kulcs szöveg
	 */
	protected String createAlignmentKey(T entity, String propertyId) {
		// Returning only the property id makes the cache per column. A subclass that mixes entity
		// data into the key gets per-entity alignment at the cost of more lookups.
		Assert.hasText(propertyId);
		return propertyId;
	}

	/**
	 * Létrehozza a cellaértéket a megadott {@link ListExportPropertyValue} objektum alapján, és hozzáadja a cellát a
	 * táblához.
	 * 
	 * @param exportPropertyValue az export tulajdonságát reprezentáló objektum
	 */
	protected void createCellValue(ListExportPropertyValue<?> exportPropertyValue) {
		createCellValue(exportPropertyValue, Element.ALIGN_LEFT);
	}

	/**
	 * Létrehozza a cellaértéket a megadott {@link ListExportPropertyValue} objektum alapján, és hozzáadja a cellát a
	 * táblához.
	 * 
	 * @param exportPropertyValue az export tulajdonságát reprezentáló objektum
	 * @param horizontalAlignment a horizontális cella elhelyezkedés
	 */
	protected void createCellValue(ListExportPropertyValue<?> exportPropertyValue, int horizontalAlignment) {
		// An empty cell is still added for a missing value so that the following cells stay in
		// their columns.
		if (exportPropertyValue == null || exportPropertyValue.getValue() == null) {
			getPdfTable().addCell(new PdfPCell());
			return;
		}
		Object valueToExport = exportPropertyValue.getValue();

		// The text is the value's toString(). The font size depends on the column count, not on
		// the value.
		PdfPCell cell = new PdfPCell(new Phrase(valueToExport.toString(), getTableBodyFont()));
		cell.setHorizontalAlignment(horizontalAlignment);
		getPdfTable().addCell(cell);
	}

	@Override
	protected void writeHeaderRowIfMissing() {
		// The header is written only while no table exists yet; getPdfTable creates it on the
		// first header cell. This must run before any data cell is added, otherwise the table
		// already exists and the header is skipped.
		if (pdfTable == null) {
			for (String propertyId : getPropertyIds()) {
				PdfPCell headerCell = new PdfPCell(new Phrase(getHeaderTitle(propertyId), getTableHeaderFont()));
				headerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
				getPdfTable().addCell(headerCell);
			}
		}
	}

	/**
	 * Visszaadja a táblát, ha még nem létezik, létrehozza.
	 * 
	 * @return a tábla
	 */
	protected PdfPTable getPdfTable() {
		if (pdfTable == null) {
			// The column count is fixed here from the property ids (0 if they are null). Width
			// 100% means the full width between the page margins.
			pdfTable = new PdfPTable(getPropertyIds() != null ? getPropertyIds().size() : 0);
			pdfTable.setWidthPercentage(100);
		}
		return pdfTable;
	}

	/**
	 * Legenerálja a PDF dokumentumot.
	 * 
	 * @param title a dokumentum címe
	 * @return staream-ként értelmezett byte tömb
	 * @throws DocumentException ha olyan probléma lép fel ami miatt nem lehet leginaláni a dokumentumot
	 * @throws IOException ha olyan probléma lép fel, ami miatt nem lehet a bájtokból stream-et  csinálni.
	 */
	protected byte[] createPdfDocument(String title) throws DocumentException, IOException {
		// Both size and orientation come from the column count. For example, 15 columns give A3,
		// rotated to landscape because there are more than 5 columns.
		Rectangle pageSize = isLandscapeMode() ? calculatePageSize().rotate() : calculatePageSize();
		Document pdfDocument = new Document(pageSize, 20, 20, 20, 20);

		if (StringUtils.isNotEmpty(title)) {
			pdfDocument.addTitle(title);
		}

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// The writer targets an in-memory buffer, not outputStream, because the finished bytes are
		// read again by PdfStamper to add footers.
		PdfWriter.getInstance(pdfDocument, byteArrayOutputStream);
		pdfDocument.open();

		addTitleToDocument(pdfDocument, title);
		pdfDocument.add(getPdfTable());
		pdfDocument.close();
		// Closing a ByteArrayOutputStream has no effect; the bytes remain available to
		// toByteArray.
		byteArrayOutputStream.close();
		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * A oszlopok darabszámától függően számolja ki a PDF dokumentumlap méretét.<br>
	 * A4, A3, A2, A1, A0 méreteket képes lefedni.
	 * 
	 * @return a lap mérete
	 */
	private Rectangle calculatePageSize() {
		// Column count to page size: 0–10 → A4, 11–20 → A3, 21–40 → A2, 41–50 → A1, more than 50 →
		// A0.
		int columnSize = getPropertyIds() != null ? getPropertyIds().size() : 0;
		if (columnSize > 50) {
			return PageSize.A0;
		} else if (columnSize > 40) {
			return PageSize.A1;
		} else if (columnSize > 20) {
			return PageSize.A2;
		} else if (columnSize > 10) {
			return PageSize.A3;
		} else {
			return PageSize.A4;
		}
	}

	/**
	 * A PDF cím hozzáadása a dokumentumhoz.
	 * 
	 * @param pdfDocument a dokumentum
	 * @param title a cím
	 * @throws DocumentException ha olyan probléma lép fel ami miatt nem lehet leginaláni a dokumentumot
	 */
	private void addTitleToDocument(Document pdfDocument, String title) throws DocumentException {
		// A null title adds neither the heading nor the blank spacer line. An empty title still
		// adds both.
		if (title == null) {
			return;
		}

		Paragraph paragraph = new Paragraph(title, TITLE_FONT);
		paragraph.setAlignment(Element.ALIGN_CENTER);
		pdfDocument.add(paragraph);
		// A one-space paragraph serves as a blank line between the title and the table.
		pdfDocument.add(new Paragraph(" "));
	}

	/**
	 * Az oldal lábléc hozzáadása a dokumentum minden oldalához.
	 * 
	 * @param byteArray dokumentumtartalom stream-ként értelmezett byte tömb
	 * @param userInfo felhasználó információ szövegesen
	 * @param date exportálás ideje
	 * @throws DocumentException ha olyan probléma lép fel ami miatt nem lehet leginaláni a dokumentumot
	 * @throws IOException ha olyan probléma lép fel, ami miatt nem lehet a bájtokból stream-et  csinálni.
	 */
	protected void addFooterToDocument(byte[] byteArray, String userInfo, Date date) throws IOException,
			DocumentException {
		if (byteArray == null) {
			return;
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat(getDefaultDateFormat());
		PdfReader reader = new PdfReader(byteArray);

		int n = reader.getNumberOfPages();
		// The stamper writes the final document, with footers, straight into the export output
		// stream.
		PdfStamper stamper = new PdfStamper(reader, outputStream);
		PdfContentByte pageContent;

		// Coordinates are in points from the bottom-left corner. y = 10 lies inside the 20 pt
		// bottom margin, below the table. The page number ends 22 pt left of the right edge of
		// the actual page width.
		int RECT_OFFSET = 20;
		int LAST_POSITIONED_OFFSET = isLandscapeMode() ? 10 : 10;
		int CONTETN_POSITIONED_OFFSET = isLandscapeMode() ? 10 : 10;
		float LAST_X = (isLandscapeMode() ? calculatePageSize().getHeight() : calculatePageSize().getWidth()) - 22;
		int CONTENT_X = isLandscapeMode() ? RECT_OFFSET : RECT_OFFSET;

		int i = 0;
		// iText page numbers start at 1, so i is incremented before use and runs from 1 to n.
		while (i < n) {
			i++;
			pageContent = stamper.getOverContent(i);
			// a dátum és a felhasználó
			ColumnText.showTextAligned(pageContent, Element.ALIGN_LEFT,
					new Phrase(String.format("%s %s", dateFormat.format(date), (userInfo != null ? userInfo : "")),
							FOOTER_FONT), CONTENT_X, CONTETN_POSITIONED_OFFSET, 0);
			// az oldalszám
			ColumnText.showTextAligned(pageContent, Element.ALIGN_RIGHT,
					new Phrase(String.format("%s/%s", i, n), FOOTER_FONT), LAST_X, LAST_POSITIONED_OFFSET, 0);
		}
		// Closing the stamper is what writes the stamped PDF to outputStream; the reader is
		// released only afterwards.
		stamper.close();
		reader.close();
	}

	/**
	 * Visszaadja az export címét.
	 * 
	 * @return az export címe
	 */
	protected String getTitle() {
		// Without either the descriptor UNIV id or the language code, there is no title, and no
		// heading is added.
		if (getBusinessEntityDescriptorUniv() != null && getLanguageCode() != null) {
			String title = getUniversalLanguageManager().getValue(getBusinessEntityDescriptorUniv(), getLanguageCode());
			if (isHistoryDataSourceUsed()) {
				String historyTitle = getUniversalLanguageManager().getValue("wdp/entityHistory",
						getLanguageCode());
				// The history caption is appended after the entity name, so its first letter is
				// lowercased, e.g. "History" becomes "history".
				historyTitle = Character.toLowerCase(historyTitle.charAt(0)) + historyTitle.substring(1);
				title += " " + historyTitle;
			}
			return title;
		}
		return null;
	}

	/**
	 * Visszaadja a dokumentum törzsének tatbla cellák fontját.
	 * 
	 * @return font
	 */
	protected Font getTableBodyFont() {
		// The threshold of 11 columns matches the switch from A4 to A3 in calculatePageSize.
		return getPropertyIds() != null && getPropertyIds().size() >= 11 ? TABLE_BODY_SMALL_FONT : TABLE_BODY_FONT;
	}

	/**
	 * Visszaadja a dokumentum fejlécének tabla celláinak a fontját.
	 * 
	 * @return font
	 */
	protected Font getTableHeaderFont() {
		return getPropertyIds() != null && getPropertyIds().size() >= 11 ? TABLE_HEADER_SMALL_FONT
				: TABLE_HEADER_FONT;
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
	 * Visszaadja a felhasználó információit szöveges formában.
	 * 
	 * @return felhaszáló névvel bejelentkező név
	 */
	protected String getUserInfo() {
		// Without a user id, the footer shows only the export time.
		if (userId == null) {
			return null;
		}
		User user = getUserManager().findUserById(userId);
		// Produces "name (login name)" for the footer.
		return String.format("%s (%s)", user.getName(), user.getLoginName());
	}

	/**
	 * Meghatározza, hogy a lap fekvő- vagy állóhelyzetben jelenjen-e meg.<br>
	 * Amennyiben 5-nél több oszlop szerepel az exportban, akkó fektetett lapformátummal fog megjelenni.
	 * 
	 * @return fektetett lapformátum (álló lap a visszatérési érték {@code false} esetén fektetett {@code true} esetén)
	 */
	protected boolean isLandscapeMode() {
		// For example, 6 columns give landscape, and 5 stay portrait.
		return getPropertyIds() != null && getPropertyIds().size() > 5;
	}

	/**
	 * A mező típus meghatározása.
	 * 
	 * @param fieldTypeName Mező típus azonosító
	 * @return mezőtípus
	 */
	protected FieldType getFieldType(String fieldTypeName) {
		return FieldType.fromName(fieldTypeName);
	}

	/**
	 * Visszaadja a {@link UserManager} példányát. Ha még nem volt használva, akkó lekéri ejb szerveről.
	 * 
	 * @return felhasználó manager komponens
	 */
	protected UserManager getUserManager() {
		// Looked up once per exporter instance and then reused.
		if (userManager == null) {
			userManager = EJBHelper.getInstance().getEjb(UserManager.class);
		}
		return userManager;
	}

	/**
	 * Visszaadja a {@link BusinessEntityManager} példányát. Ha még nem volt használva, akkó lekéri ejb szerveről.
	 * 
	 * @return business entity manager komponens
	 */
	protected BusinessEntityManager getBusinessEntityManager() {
		if (businessEntityManager == null) {
			businessEntityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
		}
		return businessEntityManager;
	}

	/**
	 * Visszaadja a {@link FieldTypeProviderManager} példányát. Ha még nem volt használva, akkó lekéri ejb szerveről.
	 * 
	 * @return fieldTypeProviderManager manager komponens
	 */
	protected FieldTypeProviderManager getFieldTypeProviderManager() {
		if (fieldTypeProviderManager == null) {
			fieldTypeProviderManager = EJBHelper.getInstance().getEjb(FieldTypeProviderManager.class);
		}
		return fieldTypeProviderManager;
	}
}
