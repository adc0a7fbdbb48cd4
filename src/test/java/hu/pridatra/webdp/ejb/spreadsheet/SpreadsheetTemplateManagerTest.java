/*
 * Drives the spreadsheet template manager bean through its remote interface in a running
 * container. The one-time setup reuses the state machine test's setup to start the container. It
 * keeps the manager proxy and an admin method context in static fields that every test shares. One
 * test stores spreadsheet content for a main entity and checks lookup, uniqueness and deletion.
 * The others load a template with a language-tagged document and read the bytes back, and save a
 * template whose workbook cell comments name fields, checking which of those names are reported as
 * nested.
 */
package hu.pridatra.webdp.ejb.spreadsheet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.spreadsheet.SpreadsheetTemplateManagerRemote;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetTemplateTransferEntity;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetContent;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetTemplate;
import hu.pridatra.webdp.ejb.statemachine.StateMachineEntityDataManagerTest;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.model.document.DocumentListHolder;
import hu.pridatra.webdp.model.document.FileEntity;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.util.Pair;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpreadsheetTemplateManagerTest {

    private static SpreadsheetTemplateManagerRemote manager;
    private static MethodExecutionContext ctx;

    @BeforeClass
    public static void setUp() throws Exception {
        // Brings up the container through the other test's setup, which calls
        // WebdpContainer.initialized; this must run before any remote lookup below.
        StateMachineEntityDataManagerTest.setUp();
        manager = WebdpContainer.remote("SpreadsheetTemplateManagerBean");
        // The context carries the admin user's id, found by login name, and is passed to every
        // save and delete in this class.
        ctx = new MethodExecutionContext(WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin").getId());
    }

    /**
     * Builds a fresh, unsaved content on each call, so the second save in the first test sends an
     * equal but distinct object. The main entity id is the string "42", while the lookups below
     * pass the number 42.
     */
    private static SpreadsheetContent content() {
        SpreadsheetContent content = new SpreadsheetContent();
        content.setBusinessEntityDescriptorId("wdp/SpreadsheetContent");
        content.setContentId("workbooksheet");
        content.setMainEntityDescrId("wdp/Dashboard");
        content.setMainEntityId("42");
        content.setContentVersion(1);
        return content;
    }

    @Test
    public void contentIsFoundByEntityIsUniquePerEntityAndDeletedWithIt() {
        manager.save(content(), ctx);
        // The lookup by descriptor, numeric main entity id and content id finds the row just
        // saved, with the version 1 set in content().
        assertEquals(Integer.valueOf(1), manager.findSpreadsheetContent("wdp/Dashboard", 42, "workbooksheet").getContentVersion());
        try {
            // A second content with the same content id and main entity must be rejected with a
            // validation error, so reaching fail() means the uniqueness rule did not fire.
            manager.save(content(), ctx);
            fail();
        } catch (ValidationException e) {
            assertEquals("wdp/ssheetContentIdAndMainEntityNotUnique", e.getValidationResults().get(0).getValidationMessageUnivId());
        }
        // Only the first save was stored, so the count for this content id is 1.
        assertEquals(1, manager.countSpreadsheetContents("workbooksheet", 1));
        // Deleting by main entity removes its contents, so the same lookup afterwards returns
        // null.
        manager.deleteSpreadsheetContents("wdp/Dashboard", 42, ctx.getUserId());
        assertNull(manager.findSpreadsheetContent("wdp/Dashboard", 42, "workbooksheet"));
    }

    @Test
    public void loadedTemplateGivesItsDocumentInTheLanguage() throws Exception {
        SpreadsheetTemplate template = new SpreadsheetTemplate();
        template.setBusinessEntityDescriptorId("wdp/SpreadsheetTemplate");
        template.setTemplateCategory("workbookcat");
        template.setVersion(1);
        DocumentEntity document = new DocumentEntity();
        document.setBusinessEntityDescriptorId("wdp/DocumentEntity");
        document.setLanguage("en");
        document.setFileName("workbook.xlsx");
        FileEntity file = new FileEntity();
        // Two arbitrary bytes: the test only checks that the same array comes back, not that it is
        // a workbook.
        file.setFileBytes(new byte[] {4, 2});
        SpreadsheetTemplateTransferEntity transfer = new SpreadsheetTemplateTransferEntity();
        transfer.setTemplate(template);
        transfer.setDocumentsAndFiles(Collections.singletonList(new Pair<>(document, file)));
        // a new document starts with the initial transition of its (system) descriptor's coded machine
        manager.loadSpreadsheetTemplateTransferEntities(Collections.singletonList(transfer), ctx, null, null);

        // Reads the document back by category and language "en" and compares its bytes with the
        // array loaded above.
        assertArrayEquals(new byte[] {4, 2}, manager.getTemplateDocument("workbookcat", null, "en", false).getFileContent());
        // The loaded template carries version 1, the value asserted as the greatest for this
        // category.
        assertEquals(Integer.valueOf(1), manager.getGreatestVersion("workbookcat"));
    }

    @Test
    public void savedTemplateKeepsTheNestedFieldsNamedInItsWorkbooksComments() throws Exception {
        XSSFWorkbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet("data");
        // One drawing per sheet holds all cell comments; each loop pass puts a comment on column 0
        // of row i, anchored at that row.
        Drawing<?> drawing = sheet.createDrawingPatriarch();
        // Only the first text names a dotted path; the second names a plain field.
        String[] comments = {"wdp:field:owner.name", "wdp:field:plain"};
        for (int i = 0; i < comments.length; i++) {
            Cell cell = sheet.createRow(i).createCell(0);
            ClientAnchor anchor = workbook.getCreationHelper().createClientAnchor();
            anchor.setRow1(i);
            Comment comment = drawing.createCellComment(anchor);
            comment.setString(workbook.getCreationHelper().createRichTextString(comments[i]));
            cell.setCellComment(comment);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Serializes the workbook to xlsx bytes, the form in which the manager receives it as an
        // unsaved file.
        workbook.write(bytes);

        DocumentEntity document = new DocumentEntity();
        document.setLanguage("en");
        document.setUnsavedFile(bytes.toByteArray());
        DocumentListHolder documents = new DocumentListHolder();
        // The document goes into the dirty list of the holder set on the context below; that
        // context, not the template, is how the workbook bytes reach save.
        documents.getDirtyDocuments().add(document);
        MethodExecutionContext withDocuments = new MethodExecutionContext(ctx.getUserId());
        withDocuments.setDocumentListHolder(documents);
        SpreadsheetTemplate template = new SpreadsheetTemplate();
        template.setBusinessEntityDescriptorId("wdp/SpreadsheetTemplate");
        template.setTemplateCategory("workbooknested");
        template.setVersion(1);
        manager.save(template, withDocuments);

        // Of the two commented fields only "owner.name" is expected back, as a one-element set;
        // "plain" has no dot and is left out.
        assertEquals(Collections.singleton("owner.name"), manager.getNestedProperties("wdp/Dashboard", null, "workbooknested"));
    }
}
