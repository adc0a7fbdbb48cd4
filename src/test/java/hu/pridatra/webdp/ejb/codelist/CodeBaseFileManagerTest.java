/*
 * Tests export and import of a module's code bases as an Excel workbook, using Apache POI. Each
 * test creates a fresh module holding a "color" code base and exports it. It then edits the
 * workbook, wraps it as a CodeBaseFile and processes it, and checks the reported counts and the
 * stored values. The tests rely on this layout: an "Index" sheet listing code bases one per row
 * below its header, one sheet per code base named by reference name, and a "template" sheet whose
 * header row a new code base sheet can copy.
 */
package hu.pridatra.webdp.ejb.codelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManagerRemote;
import hu.pridatra.webdp.api.codelist.CodeBaseFileManagerRemote;
import hu.pridatra.webdp.api.codelist.CodeBaseFileProcessException;
import hu.pridatra.webdp.api.codelist.CodeBaseReferenceNameLengthException;
import hu.pridatra.webdp.api.codelist.MappedCodeBaseManager;
import hu.pridatra.webdp.api.codelist.MappedCodeBaseManagerRemote;
import hu.pridatra.webdp.api.univ.UniversalLanguageManagerRemote;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeBaseFile;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.MappedCodeBase;
import hu.pridatra.webdp.model.MappedCodeElement;
import hu.pridatra.webdp.model.validation.ValidationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;

public class CodeBaseFileManagerTest {

    /** A module of its own with code base "color" holding element RED ("Red"). */
    private static BusinessModuleEntity moduleWithColors(UniversalLanguageManagerRemote univs) throws Exception {
        BusinessModuleManagerRemote modules = WebdpContainer.remote("BusinessModuleManagerBean");
        BusinessModuleEntity module = new BusinessModuleEntity();
        module.setReferenceName("codefilem" + System.nanoTime());
        module.setDisplayNameUniv("wdp/module_wdp");
        modules.saveBusinessModule(module, CodeListManagerTest.ctx());
        module = modules.getByName(module.getReferenceName());

        CodeBase color = new CodeBase("color", univs.createUniv("Colors " + module.getId(), module.getId(), "en"));
        color.setModule(module);
        color.setFieldType(CodeBase.CodeBaseFieldType.StringField);
        color = CodeListManagerTest.codeLists().saveCodeBase(color, CodeListManagerTest.ctx());
        CodeListManagerTest.codeLists().saveCodeElement(new CodeElement(univs.createUniv("Red " + module.getId(), module.getId(), "en"), color, "RED"), CodeListManagerTest.ctx());
        return module;
    }

    /**
     * Searches header row 0 for an exact text match. The loop stops before getLastCellNum because
     * that value is one past the last cell index. A missing header throws an AssertionError naming
     * it.
     */
    private static int column(Sheet sheet, String header) {
        for (int i = 0; i < sheet.getRow(0).getLastCellNum(); i++) {
            if (header.equals(sheet.getRow(0).getCell(i).getStringCellValue())) {
                return i;
            }
        }
        throw new AssertionError(header);
    }

    /**
     * Serializes the edited workbook into the byte form the file manager processes. The file name
     * ends in .xlsx.
     */
    private static CodeBaseFile file(BusinessModuleEntity module, Workbook workbook) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        CodeBaseFile file = new CodeBaseFile(module);
        file.setResourceFileName("codes.xlsx");
        file.setResourceBytes(out.toByteArray());
        return file;
    }

    @Test
    public void editedDisplayNameOfTheExportIsImported() throws Exception {
        WebdpContainer.initialized();
        UniversalLanguageManagerRemote univs = WebdpContainer.remote("UniversalLanguageManagerBean");
        CodeBaseFileManagerRemote files = WebdpContainer.remote("CodeBaseFileManagerBean");
        BusinessModuleEntity module = moduleWithColors(univs);

        Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(files.exportCodeBaseFile(module)));
        // Row 0 of the Index sheet is its header, so row 1 holds the only code base, color, with
        // its reference name in the first cell.
        assertEquals("color", workbook.getSheet("Index").getRow(1).getCell(0).getStringCellValue());
        Sheet color = workbook.getSheet("color");
        Row red = color.getRow(1);
        assertEquals("RED", red.getCell(0).getStringCellValue());
        // Only the English display name cell is changed, and the element's code cell stays RED.
        red.getCell(column(color, "display name [EN]")).setCellValue("Crimson");

        // The processing result is expected to report exactly one modified code element.
        assertEquals(1, files.processCodeBaseFile(file(module, workbook), CodeListManagerTest.ctx()).getModifiedCodeElement());

        // A code base id is the module id, a slash and the code base reference name.
        CodeElement element = CodeListManagerTest.codeLists().getCodeElementByCodeBaseIdAndCodeElementCode(module.getId() + "/color", "RED");
        assertEquals("Crimson", univs.getValue(element.getDisplayNameUniv(), "en"));
    }

    @Test
    public void newSheetNamedInTheIndexCreatesACodeBase() throws Exception {
        WebdpContainer.initialized();
        UniversalLanguageManagerRemote univs = WebdpContainer.remote("UniversalLanguageManagerBean");
        CodeBaseFileManagerRemote files = WebdpContainer.remote("CodeBaseFileManagerBean");
        BusinessModuleEntity module = moduleWithColors(univs);
        Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(files.exportCodeBaseFile(module)));

        Sheet index = workbook.getSheet("Index");
        // The new code base goes into Index row 2, directly after color. Cells are placed by
        // header lookup, so the test does not depend on column order.
        Row size = index.createRow(2);
        size.createCell(column(index, "reference name")).setCellValue("size");
        size.createCell(column(index, "display name [EN]")).setCellValue("Sizes");
        size.createCell(column(index, "type")).setCellValue("StringField");
        size.createCell(column(index, "searchMode")).setCellValue("StartsWith");
        Sheet template = workbook.getSheet("template");
        Sheet sizes = workbook.createSheet("size");
        Row header = sizes.createRow(0);
        // Copies the template's header row except columns whose text starts with REF.
        for (int i = 0; i < template.getRow(0).getLastCellNum(); i++) {
            String text = template.getRow(0).getCell(i).getStringCellValue();
            if (!text.startsWith("REF")) {
                header.createCell(i).setCellValue(text);
            }
        }
        Row xl = sizes.createRow(1);
        xl.createCell(column(sizes, "reference name")).setCellValue("XL");
        xl.createCell(column(sizes, "display name [EN]")).setCellValue("Extra large");
        // Sort order is written as a numeric cell, while is active is the text "true".
        xl.createCell(column(sizes, "sort order")).setCellValue(1);
        xl.createCell(column(sizes, "is active")).setCellValue("true");

        // Processing is expected to report one created code base.
        assertEquals(1, files.processCodeBaseFile(file(module, workbook), CodeListManagerTest.ctx()).getCreatedCodeBase());

        CodeElement element = CodeListManagerTest.codeLists().getCodeElementByCodeBaseCodeAndCodeElementCode("size", "XL", module.getId());
        assertEquals("Extra large", univs.getValue(element.getDisplayNameUniv(), "en"));
    }

    @Test
    public void editedMappedValueOfTheExportReplacesTheMapping() throws Exception {
        WebdpContainer.initialized();
        UniversalLanguageManagerRemote univs = WebdpContainer.remote("UniversalLanguageManagerBean");
        CodeBaseFileManagerRemote files = WebdpContainer.remote("CodeBaseFileManagerBean");
        BusinessModuleEntity module = moduleWithColors(univs);
        CodeBase color = CodeListManagerTest.codeLists().getCodeBaseById(module.getId() + "/color");
        // A mapped code base ext is attached to color, and mapped element "1" is linked to RED as
        // primary both in and out.
        MappedCodeBase ext = new MappedCodeBase();
        ext.setReferenceName("ext");
        ext.setDisplayNameUniv("wdp/x");
        ext.setCodeBase(color);
        ext = WebdpContainer.<MappedCodeBaseManagerRemote> remote("MappedCodeBaseManagerBean").saveMappedCodeBase(ext, CodeListManagerTest.ctx());
        CodeElement red = CodeListManagerTest.codeLists().getCodeElementByCodeBaseIdAndCodeElementCode(color.getId(), "RED");
        MappedCodeElement one = new MappedCodeElement();
        one.setReferenceName("1");
        one.setDisplayNameUniv("wdp/x");
        one.setMappedCodeBase(ext);
        one.setCodeElement(red);
        one.setPrimaryIn(true);
        one.setPrimaryOut(true);
        red.setMappedCodeElements(new HashSet<MappedCodeElement>(Arrays.asList(one)));
        CodeListManagerTest.codeLists().saveCodeElement(red, CodeListManagerTest.ctx());

        Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(files.exportCodeBaseFile(module)));
        Sheet sheet = workbook.getSheet("color");
        // The export lists the mapping under a header of the mapped code base reference name
        // followed by ": mapped value".
        assertEquals("1", sheet.getRow(1).getCell(column(sheet, "ext: mapped value")).getStringCellValue());
        sheet.getRow(1).getCell(column(sheet, "ext: mapped value")).setCellValue("9");
        files.processCodeBaseFile(file(module, workbook), CodeListManagerTest.ctx());

        MappedCodeBaseManager mapped = WebdpContainer.local("MappedCodeBaseManagerBean", MappedCodeBaseManager.class);
        color = CodeListManagerTest.codeLists().getCodeBaseById(color.getId());
        // Only ext is mapped to this module's fresh color code base, so the first element of the
        // iterator is ext.
        ext = mapped.getMappedCodeBasesByCodeBase(color.getId()).iterator().next();
        assertEquals("9", mapped.getMappedCodeElementByCodeElementReferenceName(color, "RED", ext).getReferenceName());
        // After the value changes from 1 to 9, ext still holds exactly one mapped element, so the
        // old mapping was replaced rather than added to.
        assertEquals(1, ext.getMappedCodeElements().size());
    }

    @Test
    public void mappedValueOfTheSecondMappedCodeBaseIsExportedUnderItsOwnHeader() throws Exception {
        WebdpContainer.initialized();
        UniversalLanguageManagerRemote univs = WebdpContainer.remote("UniversalLanguageManagerBean");
        CodeBaseFileManagerRemote files = WebdpContainer.remote("CodeBaseFileManagerBean");
        BusinessModuleEntity module = moduleWithColors(univs);
        CodeBase color = CodeListManagerTest.codeLists().getCodeBaseById(module.getId() + "/color");
        MappedCodeBaseManagerRemote mappedCodeBases = WebdpContainer.remote("MappedCodeBaseManagerBean");
        MappedCodeBaseManagerTest.mappedCodeBase(mappedCodeBases, color, "a_ext");
        // Two mapped code bases exist, but RED is mapped only in the second. The value 9 must
        // appear under b_ext's own header, not under a_ext's.
        MappedCodeBase second = MappedCodeBaseManagerTest.mappedCodeBase(mappedCodeBases, color, "b_ext");
        CodeElement red = CodeListManagerTest.codeLists().getCodeElementByCodeBaseIdAndCodeElementCode(color.getId(), "RED");
        red.setMappedCodeElements(new HashSet<MappedCodeElement>(Arrays.asList(MappedCodeBaseManagerTest.mappedCodeElement(red, second, "9"))));
        CodeListManagerTest.codeLists().saveCodeElement(red, CodeListManagerTest.ctx());

        Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(files.exportCodeBaseFile(module)));
        Sheet sheet = workbook.getSheet("color");
        assertEquals("9", sheet.getRow(1).getCell(column(sheet, "b_ext: mapped value")).getStringCellValue());
    }

    @Test
    public void codeBaseNameTooLongForASheetStopsOnlyTheUnforcedExport() throws Exception {
        WebdpContainer.initialized();
        UniversalLanguageManagerRemote univs = WebdpContainer.remote("UniversalLanguageManagerBean");
        CodeBaseFileManagerRemote files = WebdpContainer.remote("CodeBaseFileManagerBean");
        BusinessModuleEntity module = moduleWithColors(univs);
        // This reference name is longer than the 31-character limit Excel places on sheet names.
        CodeBase longName = new CodeBase("a_code_base_name_longer_than_a_sheet_name", univs.createUniv("Long " + module.getId(), module.getId(), "en"));
        longName.setModule(module);
        longName.setFieldType(CodeBase.CodeBaseFieldType.StringField);
        CodeListManagerTest.codeLists().saveCodeBase(longName, CodeListManagerTest.ctx());

        try {
            // Export with false must throw for the long name, while the one-argument export
            // succeeds. The sheet it writes is named after the first 31 characters of the
            // reference name.
            files.exportCodeBaseFile(module, false);
            fail();
        } catch (CodeBaseReferenceNameLengthException expected) {
        }
        Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(files.exportCodeBaseFile(module)));
        assertNotNull(workbook.getSheet("a_code_base_name_longer_than_a_"));
    }

    @Test
    public void badFilesAreRefused() throws Exception {
        WebdpContainer.initialized();
        UniversalLanguageManagerRemote univs = WebdpContainer.remote("UniversalLanguageManagerBean");
        CodeBaseFileManagerRemote files = WebdpContainer.remote("CodeBaseFileManagerBean");
        BusinessModuleEntity module = moduleWithColors(univs);

        Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(files.exportCodeBaseFile(module)));
        Sheet index = workbook.getSheet("Index");
        // An unknown field type makes processing fail with CodeBaseFileProcessException. The
        // exception carries an error file that has resource bytes.
        index.getRow(1).getCell(column(index, "type")).setCellValue("NoSuchType");
        try {
            files.processCodeBaseFile(file(module, workbook), CodeListManagerTest.ctx());
            fail();
        } catch (CodeBaseFileProcessException expected) {
            assertNotNull(expected.getErrorCodeBaseFile().getResourceBytes());
        }

        // With the type header renamed, the test expects a ValidationException for the missing
        // required Index header, even though the bad type value from before is still in the row.
        index.getRow(0).getCell(column(index, "type")).setCellValue("kind");
        try {
            files.processCodeBaseFile(file(module, workbook), CodeListManagerTest.ctx());
            fail();
        } catch (ValidationException expected) {
            assertEquals("wdp/processCodeBaseFileIndexSheetRequiredHeadMissing", expected.getValidationResults().get(0).getValidationMessageUnivId());
        }
    }
}
