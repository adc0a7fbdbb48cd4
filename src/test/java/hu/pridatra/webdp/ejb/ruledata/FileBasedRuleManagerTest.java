/*
 * Drives the spreadsheet-to-rule generator with workbooks built in memory. Each test picks a
 * definition row, holding the column headers, and a template whose {header} placeholders are
 * filled once per data row below it. The tests check the joined output, formula results,
 * conditional sections, the sheet and column readers, and the errors for an unclosed section or a
 * missing definition row. Rows are counted from 1, so the header row built at index 0 is
 * definition row 1.
 */
package hu.pridatra.webdp.ejb.ruledata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.ruledata.FileBasedRuleManagerRemote;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.validation.ValidationException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.ejb.EJBException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.parboiled.errors.ParsingException;

public class FileBasedRuleManagerTest {

    /**
     * Builds an .xlsx file with one sheet. Array i becomes sheet row i (0-based) and each string
     * becomes one cell. A value starting with "=" is stored as a formula without that sign, for
     * example "=2*3" becomes the formula 2*3. Every other value is stored as a string cell.
     */
    private static byte[] xlsx(String sheetName, String[]... rows) throws Exception {
        // Both resources are closed on return, and the bytes are taken from the stream before that
        // happens.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(sheetName);
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    if (rows[i][j].startsWith("=")) {
                        row.createCell(j).setCellFormula(rows[i][j].substring(1));
                    } else {
                        row.createCell(j).setCellValue(rows[i][j]);
                    }
                }
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }

    @Test
    public void generatesOneRuleLinePerDataRowFromTheTemplate() throws Exception {
        RuleEntity rule = new RuleEntity();
        rule.setResourceBytes(xlsx("rates", new String[] {"currency", "depositType"},
                new String[] {"HUF", "A"}, new String[] {"EUR", "B"}));
        // Row 1 holds the headers currency and depositType. Rows 2 and 3 hold HUF/A and EUR/B.
        rule.setDefinitionRowNumber(1);
        rule.setRuleContentPrefix("if (false) { r = null; }");
        // Each data row replaces {currency} and {depositType} with its own cells, giving one line
        // per row.
        rule.setRuleContentTemplate("else if (c == '{currency}') { r = '{depositType}'; }");

        FileBasedRuleManagerRemote manager = WebdpContainer.remote("FileBasedRuleManagerBean");
        // The prefix comes first, then one template line per data row in sheet order, all joined
        // with "\n" and with no trailing newline.
        assertEquals("if (false) { r = null; }\nelse if (c == 'HUF') { r = 'A'; }\nelse if (c == 'EUR') { r = 'B'; }",
                manager.generateRuleFromXls(rule));
        assertEquals(Arrays.asList("rates"), manager.getSheetNames(rule));
        // The column reader works on the named sheet, so the name is set before the column is
        // read.
        rule.setSheetName("rates");
        // Column 0 gives only the data cells below the definition row. The header "currency" is
        // left out.
        assertEquals(Arrays.asList("HUF", "EUR"), manager.getColumnContentByColumnNumber(0, rule));
    }

    @Test
    public void aFormulaCellGivesItsNumericResultToTheRule() throws Exception {
        RuleEntity rule = new RuleEntity();
        // The rate cell is the formula 2*3, not a stored number.
        rule.setResourceBytes(xlsx("rates", new String[] {"currency", "rate"}, new String[] {"HUF", "=2*3"}));
        rule.setDefinitionRowNumber(1);
        rule.setRuleContentTemplate("if (c == '{currency}') { r = {rate}; }");

        // The formula's evaluated result, 6, appears in double form as 6.0. It is unquoted because
        // the template writes {rate} without quotes.
        assertEquals("if (c == 'HUF') { r = 6.0; }",
                WebdpContainer.<FileBasedRuleManagerRemote> remote("FileBasedRuleManagerBean").generateRuleFromXls(rule));
    }

    @Test
    public void conditionalSectionIsKeptOnlyForRowsWhoseConditionHolds() throws Exception {
        RuleEntity rule = new RuleEntity();
        rule.setResourceBytes(xlsx("limits", new String[] {"currency", "size"},
                new String[] {"HUF", "big"}, new String[] {"EUR", "small"}));
        rule.setDefinitionRowNumber(1);
        // The text between the <## size == 'big' ##> marker and the closing <##> is kept only for
        // rows where the condition holds against that row's cells.
        rule.setRuleContentTemplate("c = '{currency}'; <## size == 'big' ##>alert();<##>");

        String generated = WebdpContainer.<FileBasedRuleManagerRemote> remote("FileBasedRuleManagerBean").generateRuleFromXls(rule);
        assertTrue(generated, generated.contains("c = 'HUF'; alert();"));
        // For EUR (size small, sheet row 3) the section is replaced by a comment that names the
        // 1-based row and the condition text.
        assertTrue(generated, generated.contains("c = 'EUR'; // In row 3 condition evaluated to false: size == 'big'"));
    }

    @Test
    public void unclosedConditionalSectionIsNotDropped() throws Exception {
        RuleEntity rule = new RuleEntity();
        rule.setResourceBytes(xlsx("limits", new String[] {"currency", "size"}, new String[] {"HUF", "big"}));
        rule.setDefinitionRowNumber(1);
        // The section opens but has no closing <##>.
        rule.setRuleContentTemplate("c = '{currency}'; <## size == 'big' ##>alert();");
        try {
            String generated = WebdpContainer.<FileBasedRuleManagerRemote> remote("FileBasedRuleManagerBean").generateRuleFromXls(rule);
            fail("the unclosed section was dropped: " + generated);
        } catch (EJBException e) {
            // The parboiled ParsingException reaches the client only as the cause of an
            // EJBException, so the cause is what is checked.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof ParsingException);
        }
    }

    @Test
    public void missingDefinitionRowIsAValidationError() throws Exception {
        RuleEntity rule = new RuleEntity();
        rule.setResourceBytes(xlsx("rates", new String[] {"currency"}, new String[] {"HUF"}));
        // The sheet has only rows 1 and 2, so definition row 5 does not exist.
        rule.setDefinitionRowNumber(5);
        rule.setRuleContentTemplate("c = '{currency}';");
        try {
            WebdpContainer.<FileBasedRuleManagerRemote> remote("FileBasedRuleManagerBean").generateRuleFromXls(rule);
            fail("a sheet without the definition row was read");
        } catch (ValidationException e) {
            // The first validation result carries the message id for a missing definition row.
            assertEquals("wdp/generateRuleFromXlsDefinitionRowNotFound", e.getValidationResults().get(0).getValidationMessageUnivId());
        }
    }
}
