/*
 * Exercises the list content export bean inside the container in two ways. A shared helper exports
 * two unsaved document entities in a chosen format and returns the written bytes, which the tests
 * parse as CSV text, an XLSX workbook or a PDF header. Other tests save documents through the
 * document manager, each run marked by a unique file name, and export from the database with a
 * filter on that name. The exporting context comes either from a hand-built ExportContext with a
 * small query batch size or from the bean itself for a saved list component. The CSV settings test
 * sets system properties and clears them again so later exports use defaults.
 */
package hu.pridatra.webdp.ejb.listcontentexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.document.DocumentManagerRemote;
import hu.pridatra.webdp.api.listcontentexport.AbstractExportContext.ExportType;
import hu.pridatra.webdp.api.listcontentexport.EntityExportContext;
import hu.pridatra.webdp.api.listcontentexport.ExportContext;
import hu.pridatra.webdp.api.listcontentexport.ListContentExportManager;
import hu.pridatra.webdp.api.screencomponentmanagement.ScreenComponentManager;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.model.component.ListComponentEntity;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.model.filter.Compare;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.visualelement.field.VisualField;
import hu.pridatra.webdp.model.visualelement.field.VisualTextField;
import hu.pridatra.webdp.util.EntityUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import com.healthmarketscience.rmiio.SimpleRemoteOutputStream;

public class ListContentExportManagerTest {

    /**
     * Builds an EntityExportContext for the "wdp/DocumentEntity" descriptor with the columns
     * "title" then "fileName" and the two entities as rows, and lets the bean write into a byte
     * array through a SimpleRemoteOutputStream. That column order is what the CSV and XLSX tests
     * read back: title in cell 0, file name in cell 1.
     */
    private static byte[] export(ExportType type) throws Exception {
        WebdpContainer.initialized();
        DocumentEntity first = new DocumentEntity();
        first.setTitle("exportTitle1");
        first.setFileName("export1.txt");
        first.setBusinessEntityDescriptorId("wdp/DocumentEntity");
        DocumentEntity second = new DocumentEntity();
        second.setTitle("exportTitle2");
        second.setFileName("export2.txt");
        second.setBusinessEntityDescriptorId("wdp/DocumentEntity");
        EntityExportContext<DocumentEntity> context = new EntityExportContext<>(
                WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntityById("wdp/DocumentEntity"),
                type, User.SYSTEM_USER, "en", Arrays.asList("title", "fileName"), null, null, Arrays.asList(first, second));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WebdpContainer.local("ListContentExportManagerBean", ListContentExportManager.class)
                .exportEntities(context, new SimpleRemoteOutputStream(out));
        return out.toByteArray();
    }

    @Test
    public void csvHasAHeaderAndOneLinePerEntity() throws Exception {
        // Header plus two entities gives three lines; trim drops the final line break, and the
        // regex splits on both CRLF and LF endings.
        String[] lines = new String(export(ExportType.CSV_EXPORT), "UTF-8").trim().split("\r?\n");
        assertEquals(Arrays.toString(lines), 3, lines.length);
        assertTrue(lines[1], lines[1].contains("exportTitle1") && lines[1].contains("export1.txt"));
        assertTrue(lines[2], lines[2].contains("exportTitle2"));
    }

    @Test
    public void xlsxHasAHeaderRowAndOneRowPerEntity() throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(export(ExportType.XLSX_EXPORT)))) {
            XSSFSheet sheet = workbook.getSheetAt(0);
            // getLastRowNum is zero-based, so 2 means rows 0, 1 and 2: the header row and one row
            // per entity.
            assertEquals(2, sheet.getLastRowNum());
            assertEquals("exportTitle1", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("export2.txt", sheet.getRow(2).getCell(1).getStringCellValue());
        }
    }

    @Test
    public void pdfIsWritten() throws Exception {
        // ISO-8859-1 maps each byte to exactly one char, so the first four bytes can be compared
        // with the PDF signature text.
        assertTrue(new String(export(ExportType.PDF_EXPORT), "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    public void csvSettingsGiveTheSeparatorAndTheByteOrderMark() throws Exception {
        // The separator becomes a semicolon and a byte order mark is requested; the assertion
        // expects each value quoted and the two joined by ';'.
        System.setProperty("application_list_content_csv_export_separator", ";");
        System.setProperty("application_list_content_csv_export_utf8_with_bom", "true");
        try {
            String csv = new String(export(ExportType.CSV_EXPORT), "UTF-8");
            // U+FEFF is what the UTF-8 byte order mark bytes EF BB BF decode to.
            assertTrue(csv.startsWith("\ufeff"));
            assertTrue(csv, csv.contains("\"exportTitle1\";\"export1.txt\""));
        } finally {
            // Cleared in finally so other tests in the same JVM export with the default separator
            // and no mark even when an assertion fails.
            System.clearProperty("application_list_content_csv_export_separator");
            System.clearProperty("application_list_content_csv_export_utf8_with_bom");
        }
    }

    @Test
    public void listExportPagesThroughAllMatchingRows() throws Exception {
        WebdpContainer.initialized();
        // nanoTime in the file name keeps this run's documents apart from any saved earlier, so
        // the filter below matches exactly the three saved here.
        String fileName = "listExport-" + System.nanoTime() + ".txt";
        for (String title : new String[] {"p1", "p2", "p3"}) {
            DocumentEntity document = new DocumentEntity();
            document.setFileName(fileName);
            document.setTitle(title);
            WebdpContainer.<DocumentManagerRemote> remote("DocumentManagerBean").saveDocument(document, new MethodExecutionContext(User.SYSTEM_USER));
        }
        ExportContext context = new ExportContext(
                WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntityById("wdp/DocumentEntity"),
                ExportType.CSV_EXPORT, User.SYSTEM_USER, "en", Arrays.asList("title"), Arrays.asList("id", "businessEntityDescriptorId", "title"), null, null, true);
        context.setFilters(Collections.<Filter> singletonList(new Compare.Equal("fileName", fileName)));
        // With three matching rows and a batch size of 2 the rows span two batches (2 + 1), so all
        // three appear only if the export goes on past the first batch.
        context.setQueryBatchSize(2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WebdpContainer.local("ListContentExportManagerBean", ListContentExportManager.class).export(context, new SimpleRemoteOutputStream(out));

        String[] lines = new String(out.toByteArray(), "UTF-8").trim().split("\r?\n");
        // Drops the header line and sorts the rest, since the order the rows come back in is not
        // what is being tested; only "title" is exported, so each row is one quoted value.
        List<String> rows = new ArrayList<>(Arrays.asList(lines).subList(1, lines.length));
        Collections.sort(rows);
        assertEquals(Arrays.asList("\"p1\"", "\"p2\"", "\"p3\""), rows);
    }

    @Test
    public void listComponentExportHasItsColumnsAndRows() throws Exception {
        WebdpContainer.initialized();
        // Unique file name again, so the filter at the export finds only this one document.
        String fileName = "listComponent-" + System.nanoTime() + ".txt";
        DocumentEntity document = new DocumentEntity();
        document.setFileName(fileName);
        document.setTitle("componentRow");
        document = WebdpContainer.<DocumentManagerRemote> remote("DocumentManagerBean").saveDocument(document, new MethodExecutionContext(User.SYSTEM_USER));
        // Three text columns named by field, serialized with EntityUtils.toXml into the list
        // component; the assertions below expect the same three columns in this order.
        List<VisualField> columns = new ArrayList<>();
        for (String field : new String[] {"id", "businessEntityDescriptorId", "title"}) {
            VisualTextField column = new VisualTextField();
            column.setFieldName(field);
            columns.add(column);
        }
        ListComponentEntity list = new ListComponentEntity("exportList" + System.nanoTime(), "exportList", null, EntityUtils.toXml(columns), null,
                WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean").getBusinessEntityById("wdp/DocumentEntity"), false);
        // The saved component is kept because createListExportContext needs its generated id.
        list = WebdpContainer.local("ScreenComponentManagerBean", ScreenComponentManager.class).saveScreenComponent(list, new MethodExecutionContext(User.SYSTEM_USER));

        ListContentExportManager manager = WebdpContainer.local("ListContentExportManagerBean", ListContentExportManager.class);
        Long adminId = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId();
        ExportContext context = manager.createListExportContext(list.getId(), adminId, "en", ExportType.CSV_EXPORT);
        // The filter is added to the context the bean built, narrowing the rows to the single
        // document saved above.
        context.setFilters(Collections.<Filter> singletonList(new Compare.Equal("fileName", fileName)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        manager.export(context, new SimpleRemoteOutputStream(out));

        String[] lines = new String(out.toByteArray(), "UTF-8").trim().split("\\r?\\n");
        assertEquals(Arrays.toString(lines), 2, lines.length);
        // The header line has one comma-separated name per column, three in all.
        assertEquals(3, lines[0].split(",").length);
        // The row starts with the document's quoted id from the first column and ends with the
        // quoted title from the last.
        assertTrue(lines[1], lines[1].startsWith("\"" + document.getId() + "\","));
        assertTrue(lines[1], lines[1].endsWith(",\"componentRow\""));
    }
}
