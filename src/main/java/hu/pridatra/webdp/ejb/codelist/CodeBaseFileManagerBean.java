/*
 * Moves a module's code lists between the database and an Excel workbook, in both directions.
 * Export writes an Index sheet, a MappedCodeBase sheet, a header-only template sheet and one data
 * sheet per non-state code base, each mapped code base taking a three-column group on the data
 * sheet. Import runs two passes over the uploaded workbook. The check pass marks every problem as
 * a red cell comment in a copy of the file. Only when nothing was marked does the save pass
 * create, update and delete code bases, code elements and their mapped counterparts. Columns are
 * always found by header text, so the header strings written on export must match the ones looked
 * up on import.
 */
package hu.pridatra.webdp.ejb.codelist;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManager;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.codelist.CodeBaseFileManager;
import hu.pridatra.webdp.api.codelist.CodeBaseFileManagerRemote;
import hu.pridatra.webdp.api.codelist.CodeBaseFileProcessException;
import hu.pridatra.webdp.api.codelist.CodeBaseReferenceNameLengthException;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.codelist.ProcessCodeBaseSummary;
import hu.pridatra.webdp.api.icon.IconManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageProperties;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.ejb.univ.languageconfiguration.LanguagesUtil;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeBase.CodeBaseFieldType;
import hu.pridatra.webdp.model.CodeBase.CodeBaseOrderType;
import hu.pridatra.webdp.model.CodeBaseFile;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.MappedCodeBase;
import hu.pridatra.webdp.model.MappedCodeElement;
import hu.pridatra.webdp.model.MultiselectSearchMode;
import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reached through both a local and a remote interface. The helpers read per-call state from the
 * instance fields below rather than from parameters, so those fields only hold meaningful values
 * during an export or import call that has set them.
 */
@Stateless
@Local(CodeBaseFileManager.class)
@Remote(CodeBaseFileManagerRemote.class)
public class CodeBaseFileManagerBean extends AbstractManager implements CodeBaseFileManager {

    private static final Logger LOG = LoggerFactory.getLogger(CodeBaseFileManager.class);
    
    /**
     * Import rejects a workbook without a sheet of exactly this name. Export writes this sheet
     * first and makes it the active sheet.
     */
    private static final String INDEX_SHEET_NAME = "Index";
    /**
     * Optional on import. When present it is validated, and later it is used only to update the
     * descriptions of mapped code bases.
     */
    private static final String MAPPED_CODEBASE_SHEET_NAME = "MappedCodeBase";
    
    //common headers for index and data sheets
    private static final String HEAD_REFERENCE_NAME = "reference name";
    
    //headers for mapped codebase sheet
    private static final String HEAD_CODEBASE_REFERENCE_NAME = "codebase reference name";
    /**
     * Together with the code base column above, this names one mapped code base on the
     * MappedCodeBase sheet, and the check pass requires the pair to be unique.
     */
    private static final String HEAD_MAPPED_CODEBASE_REFERENCE_NAME = "mapped codebase reference name";
    
    /**
     * Never used alone as a header. A language suffix is appended, giving for example 'display
     * name [EN]' for language en.
     */
    private static final String HEAD_DISPLAY_NAME = "display name";
    private static final String HEAD_TYPE = "type";
    /**
     * Unlike the other headers this one is camel case, and import matches header text exactly, so
     * the file must use the same spelling.
     */
    private static final String HEAD_SEARCH_MODE = "searchMode";
      
    private static final String HEAD_DESCRIPTION = "description";
    private static final String HEAD_ICON_FILE_NAME = "icon file name";
    private static final String HEAD_SORT_BASED_ON = "sort based on";
    private static final String HEAD_SORT_ORDER = "sort order";
    private static final String HEAD_IS_ACTIVE = "is active";
    private static final String HEAD_CUSTOM_INFO = "custom info";
    /**
     * These three are used with the mapped code base name in front, as in 'REF: mapped value'.
     * Import discovers mapped code bases by the ': mapped value' suffix.
     */
    private static final String HEAD_MAPPED_VALUE = "mapped value";
    private static final String HEAD_IS_PRIMARY_IN = "is primary in";
    private static final String HEAD_IS_PRIMARY_OUT = "is primary out";
       
    //headers only for index sheet
    private static final String HEAD_GLOBAL = "global";
    
    //headers only for index and code element data sheet
    private static final String HEAD_TAGS = "tags";
    
    /**
     * Export writes this header-only sheet as a pattern for new data sheets. Import reads only the
     * Index sheet, the MappedCodeBase sheet and sheets named in Index rows, so this sheet is
     * processed only if an Index row names it.
     */
    private static final String TEMPLATE_SHEET_NAME = "template";
    
    //hash code values for cell styles and fonts used in error Workbook, indirectly identifying these
    private static final int ERROR_FONT_HASH = 2062332250;
    private static final int ERROR_CELL_STYLE_HASH = -2054473037;
    
    /**
     * Compared with hashCode() of each existing style in findNumericCellStyle; a match reuses that
     * style instead of adding another.
     */
    private static final int NUMERIC_CELL_STYLE_HASH = 1482278885;
    
    /**
     * Required on the Index sheet. buildRequiredCodeBaseHeadFields adds one display-name header
     * per configured language, and any missing header aborts the import with a
     * ValidationException.
     */
    private static final List<String> REQUIRED_CODE_BASE_HEADER_FIELDS = Lists.newArrayList(HEAD_REFERENCE_NAME, HEAD_TYPE, HEAD_SEARCH_MODE,
                                                                                            HEAD_DESCRIPTION, HEAD_GLOBAL, HEAD_SORT_BASED_ON);
    
    /**
     * Required on each data sheet, also extended with the language headers. A missing one is
     * marked on the code base's Index cell instead of aborting, so the remaining sheets are still
     * checked.
     */
    private static final List<String> REQUIRED_CODE_ELEMENT_HEADER_FIELDS = Lists.newArrayList(HEAD_REFERENCE_NAME, HEAD_DESCRIPTION,
                                                                                                HEAD_ICON_FILE_NAME, HEAD_SORT_ORDER,
                                                                                                HEAD_IS_ACTIVE, HEAD_CUSTOM_INFO);
    
    /**
     * Required on the MappedCodeBase sheet when that sheet exists; a missing one aborts the check
     * pass at once.
     */
    private static final List<String> REQUIRED_MAPPED_CODE_BASE_HEADER_FIELDS = Lists.newArrayList(HEAD_CODEBASE_REFERENCE_NAME, 
                                                                                                    HEAD_MAPPED_CODEBASE_REFERENCE_NAME, 
                                                                                                    HEAD_DESCRIPTION);
    
    /**
     * Passed to every save and delete during import; only processCodeBaseFile sets it.
     */
    private MethodExecutionContext executionContext;
    
    /**
     * Configured languages, fetched at the start of export and import. Their order fixes the order
     * of the display-name columns, and each language adds a required header.
     */
    private List<UniversalLanguageProperties> languages;
    
    /**
     * Module that export reads from or import writes into. On import it is resolved by the name
     * stored on the uploaded file, and it is null when the file has no module name.
     */
    private BusinessModuleEntity module;
    
    /**
     * creation helper of the exported workbook, used for creating hyperlinks
     */
    CreationHelper createHelper;

    /**
     * Uploaded file of the current import. Its bytes are reopened to build the error copy, and its
     * module and file name are copied onto the error file.
     */
    CodeBaseFile codeBaseFile;
    
    /**
     * Built per import from the static required lists plus the language headers, because languages
     * are only known at run time.
     */
    List<String> requiredCodeBaseHeadFields;
    List<String> requiredCodeElementHeadFields;
    
    /**
     * Style for numeric reference names of NumberField code bases on export, set up once per
     * workbook by findNumericCellStyle.
     */
    CellStyle numericCellStyle;
    /**
     * Null until the first error is recorded; hasError() tests it. Once set, the save steps skip
     * their work and the import ends by throwing it.
     */
    CodeBaseFileProcessException processException;

    /**
     * Counters of created, modified and deleted items. They are replaced at the start of each
     * import and returned when it succeeds.
     */
    ProcessCodeBaseSummary processCodeBaseSummary;
    
    @EJB
    private WebdpCacheManager cacheManager;

    @EJB
    private UniversalLanguageManager univManager;

    @EJB
    private CodeListManager codeListManager;
    
    @EJB
    private IconManager iconManager;
    
    @EJB
    private BusinessModuleManager businessModuleManager;

    /**
     * Single-result JPQL lookup on the module id, using a positional parameter.
     */
    @Override
    public CodeBaseFile findCodeBaseFileByModule(BusinessModuleEntity module) {
        String jpql = "select cbf from CodeBaseFile cbf where cbf.module.id = ?" ;
        return runJPQLQueryWithSingleResult(jpql, CodeBaseFile.class, module.getId());
    }
    
    @Override
    public CodeBaseFile findCodeBaseFileById(String codeBaseFileId){
        String jpql = "select cbf from CodeBaseFile cbf where cbf.id = ?" ;
        return runJPQLQueryWithSingleResult(jpql, CodeBaseFile.class, codeBaseFileId);  
    }
    
    /**
     * Upper-cases the language code inside brackets, so 'hu' becomes '[HU]'. Export writes this
     * text and import looks it up, so both directions depend on it staying the same.
     */
    private String generateLangPrefixForHeadRow(UniversalLanguageProperties lang) {
        return "[" + lang.getLanguage().toUpperCase() + "]";
    }
    
    private String generateDisplayNameForHeadRow(UniversalLanguageProperties lang) {
        return HEAD_DISPLAY_NAME + " " + generateLangPrefixForHeadRow(lang);
    }
    
    /**
     * Mapped headers take the form '<name>: <suffix>'. getMappedCodeBaseReferenceNames splits on
     * the colon to get the name back, so 'REF: mapped value' yields 'REF'.
     */
    private String generateMappedCodeBaseReferenceNameForHeadRow(String mappedCodeBaseReferenceName) {
        return mappedCodeBaseReferenceName + ": " + HEAD_MAPPED_VALUE;
    }
    
    private String generateMappedCodeBaseIsPrimaryInForHeadRow(String mappedCodeBaseReferenceName) {
        return mappedCodeBaseReferenceName + ": " + HEAD_IS_PRIMARY_IN;
    }
    
    private String generateMappedCodeBaseIsPrimaryOutForHeadRow(String mappedCodeBaseReferenceName) {
        return mappedCodeBaseReferenceName + ": " + HEAD_IS_PRIMARY_OUT;
    }
    
    /**
     * Appends a cell after the last existing one. getFirstCellNum() is -1 for a row with no cells,
     * so the first cell goes to column 0. Otherwise getLastCellNum() is already one past the last
     * cell, so a row with cells 0 to 2 gets its new cell at 3. Every export helper relies on this
     * to keep values under their headers.
     */
    private Cell addCellToRow(Row row) {
        final int col = row.getFirstCellNum() >= 0 ? (int) row.getLastCellNum() : 0;        
        return row.createCell(col);
    }
    
    private Cell addEmptyCellToRow(Row row) {
        return addCellToRow(row);
    }
    
    /**
     * A null value still adds an empty cell, so later values stay under their headers. Integers
     * and BigDecimals become numeric cells; a BigDecimal passes through double, so digits beyond
     * double precision are lost. Any other type throws IllegalArgumentException.
     */
    private Cell addCellToRowWithValue(Row row, Object value) {
        if(value != null) {
            Cell cell = addCellToRow(row);            
            if(value instanceof String) {
                cell.setCellValue((String)value);
            } else if(value instanceof Integer) {
                cell.setCellValue((Integer)value);
            } else if(value instanceof BigDecimal) {
                cell.setCellValue((double)((BigDecimal)value).doubleValue());
            }
            else {
                throw new IllegalArgumentException("Value for cell must be string or number type.");
            }            
            return cell;
        } else { 
            return addEmptyCellToRow(row);
        }
    }
    
    /**
     * Adds the row below the current last one. Every sheet this is used on already has its header
     * at row 0, so data starts at row 1.
     */
    private Row addRowToSheet(Sheet sheet) {
        return sheet.createRow(sheet.getLastRowNum() + 1);
    }
    
    /**
     * Reads the universal language entry with the given id and writes one cell per configured
     * language, in the same order as the display-name headers.
     */
    private void addUnivValuesToRow(Row row, String univId) {
        UniversalLanguage univ = univManager.getUniversalLanguageById(univId);
        for(UniversalLanguageProperties lang : languages) {
            addCellToRow(row).setCellValue(LanguagesUtil.getValueByLang(univ, lang.getLanguage()));
        }
    }
    
    /**
     * Creates row 0 with the reference name header, then one display-name header per language.
     * Every sheet type written on export starts with these columns.
     */
    private Row addHeaderBaseFieldsToSheet(Sheet sheet) {
        Row headerRow = sheet.createRow(0);
        addCellToRow(headerRow).setCellValue(HEAD_REFERENCE_NAME);
        
        for(UniversalLanguageProperties lang : languages) {
            addCellToRow(headerRow).setCellValue(generateDisplayNameForHeadRow(lang));
        }
        
        return headerRow;
    }
    
    /**
     * Each mapped code base takes three adjacent columns: mapped value, is primary in and is
     * primary out. generateCodeBaseSheetData fills them in the same order.
     */
    private void addMappedCodeBaseHeader(Row codeBaseHeaderRow, MappedCodeBase mappedCodeBase) {
        addCellToRow(codeBaseHeaderRow).setCellValue(generateMappedCodeBaseReferenceNameForHeadRow(mappedCodeBase.getReferenceName()));
        addCellToRow(codeBaseHeaderRow).setCellValue(generateMappedCodeBaseIsPrimaryInForHeadRow(mappedCodeBase.getReferenceName()));
        addCellToRow(codeBaseHeaderRow).setCellValue(generateMappedCodeBaseIsPrimaryOutForHeadRow(mappedCodeBase.getReferenceName()));
    }
    
    /**
     * Data-sheet header: the base fields, six element fields, then one three-column group per
     * mapped code base. With a null code base, as for the template sheet, no mapped groups are
     * added.
     */
    private Row addHeaderCodeBaseFieldsToSheet(Sheet codeBaseSheet, CodeBase codeBase) {
        Row codeBaseHeaderRow = addHeaderBaseFieldsToSheet(codeBaseSheet);
        addCellToRow(codeBaseHeaderRow).setCellValue(HEAD_DESCRIPTION);
        addCellToRow(codeBaseHeaderRow).setCellValue(HEAD_ICON_FILE_NAME);
        addCellToRow(codeBaseHeaderRow).setCellValue(HEAD_SORT_ORDER);
        addCellToRow(codeBaseHeaderRow).setCellValue(HEAD_IS_ACTIVE);
        addCellToRow(codeBaseHeaderRow).setCellValue(HEAD_CUSTOM_INFO);
        addCellToRow(codeBaseHeaderRow).setCellValue(HEAD_TAGS);
        
        if(codeBase != null && codeBase.getMappedCodeBases() != null) {
            // Sorted by the natural order of MappedCodeBase. generateCodeBaseSheetData sorts the
            // same way, so its values line up with these groups.
            List<MappedCodeBase> mappedCodeBases = Lists.newArrayList(codeBase.getMappedCodeBases());
            Collections.sort(mappedCodeBases);
            for(MappedCodeBase mappedCodeBase : mappedCodeBases) {
                addMappedCodeBaseHeader(codeBaseHeaderRow, mappedCodeBase);
            }
        }
        
        return codeBaseHeaderRow;
    }
    
    /**
     * Writes the element's own columns. NumberField code bases store the reference name as a
     * number in the numeric style, so import can read it as a numeric cell; other types write the
     * reference name as text. Null optional values become empty cells, and 'is active' is written
     * as the text true or false, which import checks for.
     */
    private Row generateCodeElementRow(Sheet codeBaseSheet, CodeBase codeBase, CodeElement codeElement) {  
        Row codeBaseRow = addRowToSheet(codeBaseSheet);  
        final Cell referenceNameCell = addCellToRow(codeBaseRow);
        if(codeBase.getFieldType().equals(CodeBaseFieldType.NumberField)) {
            referenceNameCell.setCellStyle(numericCellStyle);
            referenceNameCell.setCellValue(codeElement.getNumberValue().doubleValue());
        } else {
            referenceNameCell.setCellValue(codeElement.getReferenceName());   
        }
        addUnivValuesToRow(codeBaseRow, codeElement.getDisplayNameUniv());
        addCellToRowWithValue(codeBaseRow, codeElement.getDescription());
        addCellToRowWithValue(codeBaseRow, codeElement.getIcon() == null ? null : codeElement.getIcon().getIconKey());
        addCellToRowWithValue(codeBaseRow, codeElement.getSortOrder() == null ? null : codeElement.getSortOrder());
        addCellToRowWithValue(codeBaseRow, codeElement.getActive() == null ? null : codeElement.getActive().toString());
        addCellToRowWithValue(codeBaseRow, codeElement.getCustomInfo());
        addCellToRowWithValue(codeBaseRow, codeElement.getTags());
        
        return codeBaseRow;
    }
    
    /**
     * One MappedCodeBase sheet row: owning code base name, mapped code base name and description,
     * matching that sheet's three headers.
     */
    private Row generateMappedCodeBaseRow(Sheet mappedCodeBaseSheet, MappedCodeBase mappedCodeBase) {        
        Row mappedCodeBaseRow = addRowToSheet(mappedCodeBaseSheet);
        addCellToRow(mappedCodeBaseRow).setCellValue(mappedCodeBase.getCodeBase().getReferenceName());
        addCellToRow(mappedCodeBaseRow).setCellValue(mappedCodeBase.getReferenceName());
        addCellToRow(mappedCodeBaseRow).setCellValue(mappedCodeBase.getDescription());
        return mappedCodeBaseRow;
    }
    
    /**
     * Orders by reference name with String.compareTo, which is case-sensitive, so 'B' sorts before
     * 'a'.
     */
    private class ReferenceNameComparator implements Comparator<ModuleSpecificEntity> {

        @Override
        public int compare(ModuleSpecificEntity o1, ModuleSpecificEntity o2) {
            return o1.getReferenceName().compareTo(o2.getReferenceName());
        }
        
    }
    
    /**
     * Groups one code element's mapped elements by the name of their mapped code base, then sorts
     * each group by reference name. Elements x and y of base A and z of base B give {A=[x, y],
     * B=[z]}, and the TreeMap keeps the keys sorted.
     */
    private SortedMap<String, List<MappedCodeElement>> distributeMappedCodeElements(Set<MappedCodeElement> mappedCodeElements) {
        ReferenceNameComparator referenceNameComparator =  new ReferenceNameComparator();
        
        SortedMap<String, List<MappedCodeElement>> result = new TreeMap<>();
        
        for(MappedCodeElement mappedCodeElement : mappedCodeElements) {
            String mappedCodeBaseReferenceName = mappedCodeElement.getMappedCodeBase().getReferenceName();
            List<MappedCodeElement> entryMappedCodeElements = result.get(mappedCodeBaseReferenceName);
            if(entryMappedCodeElements == null) {
                entryMappedCodeElements = Lists.newArrayList();
            }
            entryMappedCodeElements.add(mappedCodeElement);
            result.put(mappedCodeBaseReferenceName, entryMappedCodeElements);
        }
        
        for(Entry<String, List<MappedCodeElement>> resultEntry : result.entrySet()) {
            Collections.sort(resultEntry.getValue(), referenceNameComparator);
        }
        
        return result;
    }
    
    /**
     * Writes one row per code element in reference-name order. Extra rows are added when an
     * element has several mapped values in the same mapped code base.
     */
    private void generateCodeBaseSheetData(Sheet codeBaseSheet, CodeBase codeBase) {               
        addHeaderCodeBaseFieldsToSheet(codeBaseSheet, codeBase);     
        
        List<CodeElement> orderedElements = Lists.newArrayList(codeBase.getCodeElements());
        Collections.sort(orderedElements, new ReferenceNameComparator());
        
        List<MappedCodeBase> headerMappedCodeBases = codeBase.getMappedCodeBases() == null ? Lists.<MappedCodeBase>newArrayList() : Lists.newArrayList(codeBase.getMappedCodeBases());
        Collections.sort(headerMappedCodeBases);
        
        for(CodeElement codeElement : orderedElements) {
            Row codeBaseRow = generateCodeElementRow(codeBaseSheet, codeBase, codeElement);
            if(codeElement.getMappedCodeElements() != null) {                
                SortedMap<String, List<MappedCodeElement>> distributedMappedCodeElements = distributeMappedCodeElements(codeElement.getMappedCodeElements());
                
                // maxInd is the size of the largest group, and so the number of rows the element
                // needs. With A=[x, y] and B=[z], maxInd is 2: the first row holds x and z, and
                // the second repeats the element columns and holds y, with three empty cells for
                // B. A non-null but empty set gives 0 and keeps the single row already written.
                int maxInd = 0;
                for(Entry<String, List<MappedCodeElement>> entry : distributedMappedCodeElements.entrySet()) {
                    if(entry.getValue().size() > maxInd) {
                        maxInd = entry.getValue().size();
                    }
                }
                
                for(int ind = 0; ind < maxInd; ind++) {
                    for(MappedCodeBase headerMappedCodeBase : headerMappedCodeBases) {
                        List<MappedCodeElement> values = distributedMappedCodeElements.get(headerMappedCodeBase.getReferenceName());
                        if(values != null && ind < values.size()) {
                            MappedCodeElement mappedCodeElement = values.get(ind);
                            addCellToRow(codeBaseRow).setCellValue(mappedCodeElement.getReferenceName());
                            addCellToRowWithValue(codeBaseRow, mappedCodeElement.getPrimaryIn() == null ? null : mappedCodeElement.getPrimaryIn().toString().toLowerCase());
                            addCellToRowWithValue(codeBaseRow, mappedCodeElement.getPrimaryOut() == null ? null : mappedCodeElement.getPrimaryOut().toString().toLowerCase());
                        } else {
                            // Three empty cells keep the next mapped group under its own header.
                            addEmptyCellToRow(codeBaseRow);
                            addEmptyCellToRow(codeBaseRow);
                            addEmptyCellToRow(codeBaseRow);
                        }
                    }                    
                    
                    // A repeated element row is created only when another index follows, so no
                    // trailing empty row is left. On import, repeated rows update only mapped
                    // values, because the element is already marked as processed.
                    if(ind + 1 < maxInd) {
                        codeBaseRow = generateCodeElementRow(codeBaseSheet, codeBase, codeElement);
                    }
                }                
            }
        }                                
    }
    
    /**
     * Appends one row per mapped code base of this code base, sorted by reference name. Rows for
     * all code bases accumulate on the one sheet in the order of the export loop.
     */
    private void addContentToMappedCodebaseSheetData(Sheet mappedCodeBaseSheet, CodeBase codeBase) {
        List<MappedCodeBase> mappedCodebases = Lists.newArrayList(codeBase.getMappedCodeBases());
        Collections.sort(mappedCodebases, new ReferenceNameComparator());
        for(MappedCodeBase mappedCb : mappedCodebases) {
            generateMappedCodeBaseRow(mappedCodeBaseSheet, mappedCb);
        }
    }

    /**
     * Makes the workbook's default font 12 point and attaches it to the default cell style at
     * index 0.
     */
    private void setDefaultFontAndStyle(Workbook wb) {
        Font defaultFont = wb.getFontAt((short) 0);
        defaultFont.setFontHeightInPoints( (short) 12);
        CellStyle defaultCellStyle = wb.getCellStyleAt((short) 0);
        defaultCellStyle.setFont(defaultFont);
    }
    
    /**
     * Scans the existing styles for one whose hashCode equals NUMERIC_CELL_STYLE_HASH and reuses
     * it. Otherwise it creates a style with data format index 2 and logs its hash. Either way the
     * workbook ends up with a numeric style.
     */
    private CellStyle findNumericCellStyle(Workbook wb) {
        CellStyle result, cellStyle = null;
        result = null;
        for(short ind = 0; ind < wb.getNumCellStyles(); ind++) {
            cellStyle = wb.getCellStyleAt(ind);
            if(cellStyle.hashCode() == NUMERIC_CELL_STYLE_HASH) {
                result = cellStyle;
                break;
            }
        }
        
        if(result == null) {
            result = wb.createCellStyle();
            /* 2 is index of built-in number format "0.00" */
            result.setDataFormat((short) 2);
            LOG.debug("hash code for numeric style: " + result.hashCode());
        }
        
        return result;
    }
    
    /**
     * looks up the error font and error cell style in the error workbook by their hash codes,
     * creates them if they are missing
     */
    private void setErrorFontAndStyle() {
        
        Font errorFont = null;
        
        //font
        for(short ind = 0; ind < getErrorWorkbook().getNumberOfFonts(); ind++) {
            errorFont = getErrorWorkbook().getFontAt(ind);
            if(errorFont.hashCode() == ERROR_FONT_HASH) {
                processException.setErrorFont(errorFont);
                break;
            }
        }
    
        // The font is still unset only when the scan found no match. The new red 12 point font
        // then replaces the last scanned font held in errorFont.
        if(processException.getErrorFont() == null) {
            //error font doesn't exists so it must be created,
            errorFont = getErrorWorkbook().createFont();
            errorFont.setFontHeightInPoints((short) 12);
            errorFont.setColor(IndexedColors.RED.getIndex());
            processException.setErrorFont(errorFont);
            LOG.debug("hash code for error font: " + errorFont.hashCode());
        }
        
        //cell style
        CellStyle errorCellStyle = null;
        for(short ind = 0; ind < getErrorWorkbook().getNumCellStyles(); ind++) {
            errorCellStyle = getErrorWorkbook().getCellStyleAt(ind);
            if(errorCellStyle.hashCode() == ERROR_CELL_STYLE_HASH) {
                processException.setErrorCellStyle(errorCellStyle);
                break;
            }
        }
        
        // At this point errorFont is either the font found by hash or the one just created, and a
        // newly created error style uses it.
        if(processException.getErrorCellStyle() == null) {
            errorCellStyle = getErrorWorkbook().createCellStyle();
            errorCellStyle.setFont(errorFont);
            processException.setErrorCellStyle(errorCellStyle);
            LOG.debug("hash code for error style: " + errorCellStyle.hashCode());
        }
    }
    
    /**
     * Exports even when a code base name is too long for a sheet name.
     */
    @Override
    public byte[] exportCodeBaseFile(BusinessModuleEntity module) {
        return exportCodeBaseFile(module, true);
    }
    
    /**
     * Builds the workbook in memory and returns its bytes. Sheet order is Index, MappedCodeBase,
     * template, then one sheet per code base in reference-name order. When the flag is false, a
     * code base name longer than 31 characters closes the workbook and throws
     * CodeBaseReferenceNameLengthException.
     */
    @Override
    public byte[] exportCodeBaseFile(BusinessModuleEntity module, boolean forceWhenHasReferenceNameProblem) {
        // The shared helpers read both fields, so they are set before any sheet is built.
        this.languages = univManager.getLanguages();
        this.module = module;
        
        Workbook wb = new XSSFWorkbook();
        createHelper = wb.getCreationHelper();        
        
        setDefaultFontAndStyle(wb);
        // Must exist before generateCodeBaseSheetData runs, because that method applies it to
        // NumberField reference names.
        numericCellStyle = findNumericCellStyle(wb);        
        
        Sheet indexSheet = wb.createSheet(INDEX_SHEET_NAME);
        indexSheet.setDefaultColumnWidth(30);
        
        Row headerRow = addHeaderBaseFieldsToSheet(indexSheet);
        addCellToRow(headerRow).setCellValue(HEAD_TYPE);
        addCellToRow(headerRow).setCellValue(HEAD_SEARCH_MODE);  
        addCellToRow(headerRow).setCellValue(HEAD_DESCRIPTION);
        addCellToRow(headerRow).setCellValue(HEAD_SORT_BASED_ON);
        addCellToRow(headerRow).setCellValue(HEAD_GLOBAL);
        addCellToRow(headerRow).setCellValue(HEAD_TAGS);
        
        Sheet mappedCodeBaseSheet = wb.createSheet(MAPPED_CODEBASE_SHEET_NAME);
        mappedCodeBaseSheet.setDefaultColumnWidth(30);
        
        Row mappedCodeBaseHeaderRow = mappedCodeBaseSheet.createRow(0);
        addCellToRow(mappedCodeBaseHeaderRow).setCellValue(HEAD_CODEBASE_REFERENCE_NAME);
        addCellToRow(mappedCodeBaseHeaderRow).setCellValue(HEAD_MAPPED_CODEBASE_REFERENCE_NAME);
        addCellToRow(mappedCodeBaseHeaderRow).setCellValue(HEAD_DESCRIPTION);
        
        // The template header ends with a sample group for a mapped code base named REF, to show
        // the column pattern.
        Sheet templateSheet = wb.createSheet(TEMPLATE_SHEET_NAME);
        addHeaderBaseFieldsToSheet(templateSheet);
        Row templateCodeBaseHeaderRow = addHeaderCodeBaseFieldsToSheet(templateSheet, null);
        
        MappedCodeBase templateMappedCodeBase = new MappedCodeBase();
        templateMappedCodeBase.setReferenceName("REF");
        addMappedCodeBaseHeader(templateCodeBaseHeaderRow, templateMappedCodeBase);
        templateSheet.setDefaultColumnWidth(30);
        
        // State-field code bases are left out, and import rejects them too. Fetch joins load
        // elements and mapped code bases in one query, and distinct removes the duplicate roots
        // that the joins produce.
        List<CodeBase> codeBases = runJPQLQuery("select distinct codeBase from CodeBase codeBase left join fetch codeBase.codeElements ce " +
                                                "left join fetch codeBase.mappedCodeBases mappedCb where codeBase.module.id = ? " +
                                                "and codeBase.fieldType != ? " +
                                                "order by codeBase.referenceName, ce.referenceName", CodeBase.class, 
                                                module.getId(), CodeBase.CodeBaseFieldType.StateField);
        for(CodeBase codeBase : codeBases) {
            String sheetName = codeBase.getReferenceName();
           
            // sheet names longer than 31 characters are not allowed in the workbook
            if(sheetName != null && sheetName.length() > 31 && !forceWhenHasReferenceNameProblem) {
                try {
                    wb.close();
                } catch (IOException e) {
                    LOG.error("Failed to generate code base xls.", e);
                }
                throw new CodeBaseReferenceNameLengthException();
            }
            Sheet codeBaseSheet = wb.createSheet(sheetName);
            codeBaseSheet.setDefaultColumnWidth(30);
            
            // The name is read back from the created sheet, so the Index cell and its link use the
            // name the workbook actually holds.
            sheetName = codeBaseSheet.getSheetName();
            
            // Index row columns follow the header written above: reference name, display names,
            // type, search mode, description, sort based on, global, tags.
            Row indexRow = addRowToSheet(indexSheet);
            Cell codeBaseReferenceNameCell = addCellToRow(indexRow);
            codeBaseReferenceNameCell.setCellValue(sheetName);
            
            // A document link to cell A1 of the code base sheet. The sheet name is quoted so that
            // names with spaces still resolve.
            Hyperlink targetLink = createHelper.createHyperlink(Hyperlink.LINK_DOCUMENT);
            targetLink.setAddress("'" + sheetName + "'!A1");
            codeBaseReferenceNameCell.setHyperlink(targetLink);
            
            addUnivValuesToRow(indexRow, codeBase.getDisplayNameUniv());
            
            addCellToRow(indexRow).setCellValue(codeBase.getFieldType().name());
            addCellToRow(indexRow).setCellValue(codeBase.getSearchMode().name());
            addCellToRow(indexRow).setCellValue(codeBase.getDescription());
            
            addCellToRowWithValue(indexRow, codeBase.getOrderBase() == null ? null : codeBase.getOrderBase().name());
            
            // Written as the text true or false, which import reads back with Boolean.valueOf.
            addCellToRowWithValue(indexRow, codeBase.isGlobal() == null ? null : codeBase.isGlobal().toString());
            
            addCellToRowWithValue(indexRow, codeBase.getTags() == null ? null : codeBase.getTags());
            
            generateCodeBaseSheetData(codeBaseSheet, codeBase);
            addContentToMappedCodebaseSheetData(mappedCodeBaseSheet, codeBase);
        }
        
        // Opens the workbook on the Index sheet.
        wb.setActiveSheet(wb.getSheetIndex(indexSheet));
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        // An IOException is only logged, so the caller gets whatever bytes were written.
        try {
            wb.write(baos);
        } catch (IOException e) {
            LOG.error("Failed to generate code base xls.", e);
        }
        
        return baos.toByteArray();
    }
    
    /**
     * Maps each header text in the sheet's first row to its column index, so column order in the
     * file is free. A sheet without rows, or with a repeated header text, raises a
     * ValidationException naming the sheet.
     */
    private Map<String, Integer> getHeaderRowInfo(Sheet sheet) {
        Map<String, Integer> headerRowInfo = new HashMap<>();
        Row firstRow = sheet.getRow(sheet.getFirstRowNum());
        if(firstRow == null) {
            throw new ValidationException("wdp/processCodeBaseFileSheetHasNoRows", false, sheet.getSheetName());
        }
        for(Cell cell : firstRow) {
            String cellValue = cell.getStringCellValue();
            if(headerRowInfo.containsKey(cellValue)) {
                throw new ValidationException("wdp/processCodeBaseFileSheetHeadNameNonUnique", false, sheet.getSheetName(), cellValue);
            }
            headerRowInfo.put(cellValue, cell.getColumnIndex());
        }
        
        return headerRowInfo;
    }
    
    /**
     * Returns -1 when the header is absent. The value readers below treat -1 as having no value.
     */
    private int getColumnNumberWithHeadText(Map<String, Integer> headRowInfo, String headText) {
        Integer colNum = headRowInfo.get(headText);
        if(colNum == null) {
            return -1;
        }
        
        return colNum.intValue();
    }
    
    private Cell getCellWithHeadText(Row row, String headText, Map<String, Integer> headRowInfo) {
        return row.getCell(getColumnNumberWithHeadText(headRowInfo, headText));
    }
    
    /**
     * Whole values are written without a decimal point: 3.0 gives "3" and 2.5 gives "2.5". Large
     * whole values are kept, so 3e10 gives "30000000000".
     */
    private String getStringValueFromNumericCell(Cell cell) {
        double doubleValue = cell.getNumericCellValue();
        // x % 1 == 0 tests for a whole number. new BigDecimal(double) holds the exact binary
        // value, so toBigInteger prints plain digits without exponent notation.
        if(doubleValue % 1 == 0) {
            return new BigDecimal(doubleValue).toBigInteger().toString();
        } else {
            return Double.toString(doubleValue);
        }
    }
    
    /**
     * Used for formula cells. A formula with a text result is read as text; reading a numeric
     * result as text throws IllegalStateException, so the method falls back to the numeric
     * conversion.
     */
    private String getStringValueFromUnknownTypeCell(Cell cell) {
        try {
            return cell.getStringCellValue();
        } catch (IllegalStateException e1) {
            return getStringValueFromNumericCell(cell);
        }
    }
    
    /**
     * Reads any cell as text: numbers go through getStringValueFromNumericCell, text is trimmed,
     * and formulas are read by their result. A missing cell, and any other cell type such as blank
     * or boolean, gives null.
     */
    private String nullSafeStringCellValue(Row row, int colNumber) {
        Cell cell = row.getCell(colNumber);
        if(cell != null) {
            switch(cell.getCellType()) {
                case Cell.CELL_TYPE_NUMERIC:
                    return getStringValueFromNumericCell(cell);
                case Cell.CELL_TYPE_STRING:
                    return cell.getStringCellValue().trim();
                case Cell.CELL_TYPE_FORMULA:
                    return getStringValueFromUnknownTypeCell(cell);
            }
        }
        
        return null;
    }
    
    /**
     * Returns null only for a missing cell. For a text cell, getNumericCellValue throws
     * IllegalStateException, which the check pass catches to flag sort order and NumberField
     * reference names.
     */
    private Double nullSafeNumericCellValue(Row row, int colNumber) {
        Cell cell = row.getCell(colNumber);
        if(cell != null) {
            return cell.getNumericCellValue();
        }
        return null;
    }
    
    /**
     * Combines the header lookup with the cell read. A missing header and a missing cell both give
     * null, so optional columns can be left out of the file.
     */
    private String getStringCellValueWithHeadText(Map<String, Integer> headRowInfo, String text, Row row) {
        int headerColNumber = getColumnNumberWithHeadText(headRowInfo, text);
        if(headerColNumber == -1) {
            return null;
        }
        return nullSafeStringCellValue(row, headerColNumber);
    }
    
    private Double getNumberCellValueWithHeadText(Map<String, Integer> headRowInfo, String text, Row row) {
        int headerColNumber = getColumnNumberWithHeadText(headRowInfo, text);
        if(headerColNumber == -1) {
            return null;
        }
        return nullSafeNumericCellValue(row, headerColNumber);
    }
    
    /**
     * valueOf is exact and case-sensitive. A null or unknown name ends in the catch and gives
     * null, which the check pass reports as a missing or invalid value.
     */
    private CodeBaseFieldType getCodeBaseFieldType(String codeBaseFieldType) {
        try {
            return CodeBaseFieldType.valueOf(codeBaseFieldType);
        } catch(Exception ex) {
            return null;
        }
    }
    
    private MultiselectSearchMode getCodeBaseSearchMode(String searchMode) {
        try {
            return MultiselectSearchMode.valueOf(searchMode);
        } catch(Exception ex) {
            return null;
        }
    }
    
    private CodeBaseOrderType getCodeBaseOrderType(String codeBaseOrderType) {
        try {
            return CodeBaseOrderType.valueOf(codeBaseOrderType);
        } catch(Exception ex) {
            return null;
        }
    }
    
    /**
     * Fills a universal language entry from the row's display-name columns, one per language; a
     * missing column sets that language's value to null. The module is set unconditionally, but
     * the state only when it is empty, so an existing entry keeps its state.
     */
    private void setTextForUnivFromCells(Map<String, Integer> headRowInfo, Row row, UniversalLanguage univ) {
        univ.setModule(module);
        if(StringUtils.isEmpty(univ.getState())) {
            univ.setState("CREATED");
        }

        for(UniversalLanguageProperties lang : languages) {
            LanguagesUtil.setValueByLang(univ, getStringCellValueWithHeadText(headRowInfo, generateDisplayNameForHeadRow(lang), row), lang.getLanguage());
        }
    }
    
    /**
     * Attaches a comment holding the message to the cell. The default anchor from the creation
     * helper decides where the comment box sits.
     */
    private void addCommentToCell(Cell cell, CreationHelper creationHelper, String text) {
        Drawing drawing = cell.getSheet().createDrawingPatriarch();

        RichTextString richTextString = creationHelper.createRichTextString(text);
        
        ClientAnchor anchor = creationHelper.createClientAnchor();
        
        Comment comment = drawing.createCellComment(anchor);
        
        comment.setString(richTextString);
        cell.setCellComment(comment);
    }
    
    /**
     * Check pass for one Index row. Nothing is saved here. It returns an unsaved code base with
     * the row's field type, so that data sheet values can be checked against that type. It
     * returns null when the type is invalid or the reference name is empty.
     */
    private CodeBase checkCodeBaseRow(Row indexSheetCodeBaseRow, Map<String, Integer> headRowInfo, List<String> referenceNames) {
        CodeBase resultCodeBase = null;
        
        String referenceName = getStringCellValueWithHeadText(headRowInfo, HEAD_REFERENCE_NAME, indexSheetCodeBaseRow);
        // referenceNames holds the names of earlier Index rows whose sheet was found. The caller
        // adds this row's name only after the check, so the second of two equal names is the one
        // flagged.
        if(referenceNames.contains(referenceName)) {
            addErrorToColumn(indexSheetCodeBaseRow, getColumnNumberWithHeadText(headRowInfo, HEAD_REFERENCE_NAME), "Non unique reference name!");
        } else if(referenceName.length() > 255) {
            addErrorToColumn(indexSheetCodeBaseRow, getColumnNumberWithHeadText(headRowInfo, HEAD_REFERENCE_NAME), "Reference name too long! max. alowed length: 255"); 
        } 
        
        // A temporary code base is built only when the type is valid, the type is not a state
        // field, and the name is non-empty. In every other case null is returned, and the data
        // sheet's reference names are then not type-checked.
        CodeBaseFieldType codeBaseFieldType = getCodeBaseFieldType(getStringCellValueWithHeadText(headRowInfo, HEAD_TYPE, indexSheetCodeBaseRow));
        if(codeBaseFieldType == null) {
            addErrorToColumn(indexSheetCodeBaseRow, getColumnNumberWithHeadText(headRowInfo, HEAD_TYPE), "Missing or invalid value!");
        } else if(codeBaseFieldType.equals(CodeBaseFieldType.StateField)) {
            addErrorToColumn(indexSheetCodeBaseRow, getColumnNumberWithHeadText(headRowInfo, HEAD_TYPE), "FieldDTO type not supported!");
        } else if(StringUtils.isNotEmpty(referenceName)) {
            CodeBase storedCodeBase = codeListManager.findCodeBaseByRefrenceName(module.getId(), referenceName);
            resultCodeBase = new CodeBase();
            resultCodeBase.setReferenceName(referenceName);
            resultCodeBase.setFieldType(codeBaseFieldType);
            // An existing state-field code base with this name may not be overwritten from a file,
            // even when the file gives another type.
            if(storedCodeBase != null && storedCodeBase.getFieldType().equals(CodeBaseFieldType.StateField)) {
                addErrorToColumn(indexSheetCodeBaseRow, getColumnNumberWithHeadText(headRowInfo, HEAD_TYPE), "Reference name relates to a codebase with state field type!");
            }
        }
        
        MultiselectSearchMode searchMode = getCodeBaseSearchMode(getStringCellValueWithHeadText(headRowInfo, HEAD_SEARCH_MODE, indexSheetCodeBaseRow));
        if(searchMode == null) {
            addErrorToColumn(indexSheetCodeBaseRow, getColumnNumberWithHeadText(headRowInfo, HEAD_SEARCH_MODE), "Missing or invalid value!");
        }
        
        // Sort based on may be left empty; only a non-empty value must be a valid order type.
        String sortBasedOn = getStringCellValueWithHeadText(headRowInfo, HEAD_SORT_BASED_ON, indexSheetCodeBaseRow);
        if(sortBasedOn != null) {            
            if(getCodeBaseOrderType(sortBasedOn) == null) {
                addErrorToColumn(indexSheetCodeBaseRow, getColumnNumberWithHeadText(headRowInfo, HEAD_SORT_BASED_ON), "Invalid value!");
            }
        }
        
        return resultCodeBase;                
    }
    
    /**
     * Save-pass handling of one Index row. It creates the code base when the module has none with
     * this name, otherwise it updates it. It returns the code base re-read with its elements,
     * mapped code bases and mapped elements fetched. Once any error has been recorded, it returns
     * null and saves nothing.
     */
    private CodeBase processCodeBaseRow(Row indexSheetCodeBaseRow, Map<String, Integer> headRowInfo) {
        if(hasError()) {
            return null;
        }
        
        String referenceName = getStringCellValueWithHeadText(headRowInfo, HEAD_REFERENCE_NAME, indexSheetCodeBaseRow);
        UniversalLanguage displayNameUniv = null;
        CodeBase codeBase = codeListManager.findCodeBaseByRefrenceName(module.getId(), referenceName);
                
        if(codeBase == null) {
            codeBase = new CodeBase();
            codeBase.setState(DefaultStateMachine.Status.CREATED.toString());
            
            codeBase.setModule(module);
            codeBase.setReferenceName(referenceName);  
            processCodeBaseSummary.increaseCreatedCodeBase();
        } else {
            displayNameUniv = univManager.getUniversalLanguageById(codeBase.getDisplayNameUniv());            
            processCodeBaseSummary.increaseModifiedCodeBase();
        }
        
        if(displayNameUniv == null) {
            displayNameUniv = new UniversalLanguage();
        }
        
        setTextForUnivFromCells(headRowInfo, indexSheetCodeBaseRow, displayNameUniv);
        
        // The display-name entry is saved first so that its id exists when it is stored on the
        // code base.
        univManager.save(displayNameUniv, executionContext);
        
        codeBase.setDisplayNameUniv(displayNameUniv.getId());
        
        codeBase.setFieldType(getCodeBaseFieldType(getStringCellValueWithHeadText(headRowInfo, HEAD_TYPE, indexSheetCodeBaseRow)));
        codeBase.setSearchMode(getCodeBaseSearchMode(getStringCellValueWithHeadText(headRowInfo, HEAD_SEARCH_MODE, indexSheetCodeBaseRow)));

        codeBase.setOrderBase(getCodeBaseOrderType(getStringCellValueWithHeadText(headRowInfo, HEAD_SORT_BASED_ON, indexSheetCodeBaseRow)));
        
        codeBase.setDescription(getStringCellValueWithHeadText(headRowInfo, HEAD_DESCRIPTION, indexSheetCodeBaseRow));
        
        // Boolean.valueOf gives true only for 'true', ignoring case; an empty or missing cell
        // means false.
        codeBase.setGlobal(Boolean.valueOf(getStringCellValueWithHeadText(headRowInfo, HEAD_GLOBAL, indexSheetCodeBaseRow)));
        
        codeBase.setTags(getStringCellValueWithHeadText(headRowInfo, HEAD_TAGS, indexSheetCodeBaseRow));
        
        // A global code base's name must be unique among global code bases. A different one with
        // the same name records an error, which makes the remaining sheet and row saves skip their
        // work and ends the import with the error file.
        if(Boolean.TRUE.equals(codeBase.isGlobal())) {
            CodeBase globalCodeBase = codeListManager.findGlobalCodeBase(codeBase.getReferenceName());
            if(globalCodeBase != null && !Objects.equal(globalCodeBase.getId(), codeBase.getId())){
                addErrorToColumn(indexSheetCodeBaseRow, getColumnNumberWithHeadText(headRowInfo, HEAD_REFERENCE_NAME), "The reference name of global codeBase must be unique!");
            }
        }
                
        save(codeBase, executionContext);
        
        //beolvasni mégegyszer a codeBase-t codeElements,mappedCodeBases-szel 
        codeBase = runJPQLQueryWithSingleResult("select distinct codeBase from CodeBase codeBase left join fetch codeBase.codeElements ce " +
                "left join fetch ce.mappedCodeElements " +
                "left join fetch codeBase.mappedCodeBases mcb " +
                "left join fetch mcb.mappedCodeElements " +
                "where codeBase.id = ?", CodeBase.class, codeBase.getId());
        
        return codeBase;
    }
    
    /**
     * Accepts only the lowercase texts true and false; null fails.
     */
    private boolean isValidBooleanValue(String str) {
        if(str == null) {
            return false;
        }
        return str.equals(Boolean.TRUE.toString()) || str.equals(Boolean.FALSE.toString());
    }
    
    /**
     * Check-pass validation of one data-sheet row; problems are marked and nothing is thrown. A
     * row with an empty reference name is skipped entirely, just as the save pass ignores such
     * rows.
     */
    private void checkCodeBaseSheetRow(Row codeBaseSheetCodeBaseRow, Map<String, Integer> headRowInfo, List<String> processedCodeElementReferenceNames, CodeBase codeBase) {
        String referenceName = getStringCellValueWithHeadText(headRowInfo, HEAD_REFERENCE_NAME, codeBaseSheetCodeBaseRow);
        if(StringUtils.isEmpty(referenceName)) {
            return;
        }
        
        if(referenceName.length() > 255) {
            addErrorToColumn(codeBaseSheetCodeBaseRow, getColumnNumberWithHeadText(headRowInfo, HEAD_REFERENCE_NAME), "Reference name too long! max. alowed length: 255");
        } else if(codeBase != null && codeBase.getFieldType() != null) {
            // IntegerNumberField names are tested with Integer.parseInt on the cell's text: a
            // numeric cell 5 reads as '5' and passes, while 5.5 reads as '5.5' and fails.
            // NumberField names must be numeric cells; a text cell makes getNumericCellValue throw
            // and is flagged.
            if(codeBase.getFieldType().equals(CodeBaseFieldType.IntegerNumberField)) {
                try {
                    Integer.parseInt(referenceName);
                } catch (NumberFormatException e) {
                    addErrorToColumn(codeBaseSheetCodeBaseRow, getColumnNumberWithHeadText(headRowInfo, HEAD_REFERENCE_NAME), "Invalid value for integer code base base!");
                }
            } else if(codeBase.getFieldType().equals(CodeBaseFieldType.NumberField)) {
                try {
                    getNumberCellValueWithHeadText(headRowInfo, HEAD_REFERENCE_NAME, codeBaseSheetCodeBaseRow);
                } catch (IllegalStateException e) {
                    addErrorToColumn(codeBaseSheetCodeBaseRow, getColumnNumberWithHeadText(headRowInfo, HEAD_REFERENCE_NAME), "Invalid cell format or invalid value format for numeric code base!");
                }
            }                    
        }
        
        String iconFileName = getStringCellValueWithHeadText(headRowInfo, HEAD_ICON_FILE_NAME, codeBaseSheetCodeBaseRow);
        if(iconFileName != null && iconManager.findByKey(iconFileName) == null) {
            addErrorToColumn(codeBaseSheetCodeBaseRow, getColumnNumberWithHeadText(headRowInfo, HEAD_ICON_FILE_NAME), "Icon not found!");
        }
        
        // A sort order, when present, must be a numeric cell. Its value is not range-checked, and
        // on save it is truncated to an int.
        try {        
            getNumberCellValueWithHeadText(headRowInfo, HEAD_SORT_ORDER, codeBaseSheetCodeBaseRow);
        } catch (IllegalStateException e) {
            addErrorToColumn(codeBaseSheetCodeBaseRow, getColumnNumberWithHeadText(headRowInfo, HEAD_SORT_ORDER), "Invalid value!");
        }
                
        // Is active is required: when its column exists, an empty cell or any text other than true
        // or false is marked.
        String isActive = getStringCellValueWithHeadText(headRowInfo, HEAD_IS_ACTIVE, codeBaseSheetCodeBaseRow);
        if(!isValidBooleanValue(isActive) && getColumnNumberWithHeadText(headRowInfo, HEAD_IS_ACTIVE) != -1) {
            addErrorToColumn(codeBaseSheetCodeBaseRow, getColumnNumberWithHeadText(headRowInfo, HEAD_IS_ACTIVE), "Missing or invalid value!");
        }
    }
    
    /**
     * Deletes the given mapped elements. Each is first removed from its mapped code base's
     * collection, then the managed instance with that id is looked up and deleted, and the
     * deletion is counted.
     */
    private void deleteMappedCodeElements(Set<MappedCodeElement> mappedCodeElementsToDelete) {
        for(MappedCodeElement mappedCodeElementToDelete : mappedCodeElementsToDelete) {
            mappedCodeElementToDelete.getMappedCodeBase().getMappedCodeElements().remove(mappedCodeElementToDelete);
            delete(find(MappedCodeElement.class, mappedCodeElementToDelete.getId()), executionContext);            
            processCodeBaseSummary.increaseDeletedMappedCodeElement();
        }
    }
    
    private List<MappedCodeElement> findMappedCodeElementsForMappedCodeBase(MappedCodeBase mappedCodeBase) {
        return runJPQLQuery("select mce from MappedCodeElement mce where mce.mappedCodeBase.id = ?", 
                            MappedCodeElement.class, mappedCodeBase.getId());
    }
    
    /**
     * Clears the whole collection on the owning mapped code base rather than removing one item,
     * then deletes the element and counts it.
     */
    private void deleteMappedCodeElement(MappedCodeElement mappedCodeElementToDelete) {
        mappedCodeElementToDelete.getMappedCodeBase().setMappedCodeElements(null);
        delete(mappedCodeElementToDelete, executionContext);            
        processCodeBaseSummary.increaseDeletedMappedCodeElement();
    }
    
    /**
     * Removes a mapped code base and everything that points to it, children first. Its mapped
     * elements are detached from the owning code base's elements, each stored mapped element is
     * queried and deleted, and only then is the mapped code base deleted.
     */
    private void deleteMappedCodeBase(MappedCodeBase mappedCodeBaseToDelete) {        
        for(CodeElement codeElement : mappedCodeBaseToDelete.getCodeBase().getCodeElements()) {
            if(codeElement.getMappedCodeElements() != null) {
                codeElement.getMappedCodeElements().removeAll(mappedCodeBaseToDelete.getMappedCodeElements());
            }
        }
        
        List<MappedCodeElement> mappedCodeElementsToDelete = findMappedCodeElementsForMappedCodeBase(mappedCodeBaseToDelete);
        for(MappedCodeElement mappedCodeElementToDelete : mappedCodeElementsToDelete) {
            deleteMappedCodeElement(mappedCodeElementToDelete);
        }
        
        delete(mappedCodeBaseToDelete, executionContext);
        processCodeBaseSummary.increaseDeletedMappedCodeBase();
    }
    
    private void deleteMappedCodeBases(List<MappedCodeBase> mappedCodeBasesToDelete) {
        for(MappedCodeBase mappedCodeBaseToDelete : mappedCodeBasesToDelete) {
            deleteMappedCodeBase(mappedCodeBaseToDelete);
        }        
    }
    
    /**
     * Brings the code base's mapped code bases in line with the data-sheet header. A name in the
     * header that is not stored is created; a stored one missing from the header is deleted with
     * its mapped elements. With A and B stored and header groups A and C, C is created and B is
     * deleted.
     */
    private void processMappedCodeBases(Map<String, Integer> headRowInfo, CodeBase codeBase) {
        List<String> mappedReferenceNames = getMappedCodeBaseReferenceNames(headRowInfo);
        
        Set<MappedCodeBase> currentMappedCodeBases = codeBase.getMappedCodeBases();
        if(currentMappedCodeBases == null) {
            currentMappedCodeBases = new HashSet<>();
        }
        
        for(String mappedReferenceName : mappedReferenceNames) {
            MappedCodeBase newMappedCodeBase = new MappedCodeBase();
            newMappedCodeBase.setCodeBase(codeBase);
            newMappedCodeBase.setReferenceName(mappedReferenceName);
            boolean isNewMappedCodeBase = true;
            if(codeBase.getMappedCodeBases() != null) {
                for(MappedCodeBase mappedCodeBase : codeBase.getMappedCodeBases()) {
                    // Existence is tested by comparing the id the candidate would receive from
                    // generateId with the stored ids, not by comparing names.
                    if(newMappedCodeBase.generateId().equals(mappedCodeBase.getId())) {
                        isNewMappedCodeBase = false;
                        break;
                    }   
                }
            }
            
            if(isNewMappedCodeBase) {
                // New mapped code bases get CREATED state and the shared empty display-name key.
                // Their ids are recorded so that processMappedCodeBaseSheet does not also count
                // them as modified.
                newMappedCodeBase.setState(DefaultStateMachine.Status.CREATED.name());
                newMappedCodeBase.setDisplayNameUniv("wdp/emptyuniv");
                
                newMappedCodeBase = save(newMappedCodeBase, executionContext);
                currentMappedCodeBases.add(newMappedCodeBase);
                processCodeBaseSummary.increaseCreatedMappedCodeBase();
                
                if(processCodeBaseSummary.getCreatedMappedCodeBaseIds() == null) {
                    processCodeBaseSummary.setCreatedMappedCodeBaseIds(new HashSet<>());
                }
                processCodeBaseSummary.getCreatedMappedCodeBaseIds().add(newMappedCodeBase.getId());
            }
        }
        
        if(codeBase.getMappedCodeBases() != null) {
            List<MappedCodeBase> mappedCodeBasesToDelete = Lists.newArrayList();
            for(MappedCodeBase mappedCodeBase : codeBase.getMappedCodeBases()) {
                // The names come from the header, so a mapped code base whose column group was
                // removed from the sheet is deleted here.
                if(!mappedReferenceNames.contains(mappedCodeBase.getReferenceName())) {
                    mappedCodeBasesToDelete.add(mappedCodeBase);
                }
            }
            
            currentMappedCodeBases.removeAll(mappedCodeBasesToDelete);
            deleteMappedCodeBases(mappedCodeBasesToDelete);            
        }
        
        codeBase.setMappedCodeBases(currentMappedCodeBases);
        save(codeBase, executionContext);
    }
    
    /**
     * Linear search by exact reference name; returns null when the set is null or holds no match.
     */
    private MappedCodeBase getMappedCodeBaseByReferenceName(Set<MappedCodeBase> mappedCodeBases, String referenceName) {
        if(mappedCodeBases == null) {
            return null;
        }
        
        for(MappedCodeBase mappedCodeBase : mappedCodeBases) {
            if(mappedCodeBase.getReferenceName().equals(referenceName)) {
                return mappedCodeBase;
            }
        }
        
        return null;
    }
            
    /**
     * Result of one data row: the saved code element and the mapped elements saved for that row.
     * processCodeBaseSheet gathers these to decide what to delete afterwards.
     */
    private class ProcessCodeBaseSheetResult {
        CodeElement codeElement;
        List<MappedCodeElement> mappedCodeElements;

        public ProcessCodeBaseSheetResult(CodeElement codeElement, List<MappedCodeElement> mappedCodeElements) {
            super();
            this.codeElement = codeElement;
            this.mappedCodeElements = mappedCodeElements;
        }

        public CodeElement getCodeElement() {
            return codeElement;
        }

        public List<MappedCodeElement> getMappedCodeElements() {
            return mappedCodeElements;
        }
    }
    
    /**
     * Save-pass handling of one data row. It creates or updates the code element, unless that
     * element was already handled earlier on this sheet. It then creates or updates one mapped
     * element for each mapped group with a non-empty value in this row. A row without a reference
     * name returns null.
     */
    private ProcessCodeBaseSheetResult processCodeBaseSheetRow(Row codeBaseSheetCodeBaseRow, Map<String, Integer> headRowInfo, 
                                                                CodeBase codeBase, List<CodeElement> processedCodeElements) {
        String referenceName = getStringCellValueWithHeadText(headRowInfo, HEAD_REFERENCE_NAME, codeBaseSheetCodeBaseRow);
        if(StringUtils.isEmpty(referenceName)) {
            return null;
        }
        
        UniversalLanguage displayNameUniv = null;
        CodeElement codeElement = codeListManager.findCodeElementByCodeBaseIdAndCodeElementCode(codeBase.getId(), referenceName);
        /*
         * a code element already processed in this run is not updated again, only its mapped elements are handled
         */
        if(codeElement == null || !processedCodeElements.contains(codeElement)) {
            if(codeElement == null) {
                codeElement = new CodeElement();
                codeElement.setState(DefaultStateMachine.Status.CREATED.toString());
                codeElement.setCodeBase(codeBase);
                codeElement.setReferenceName(referenceName);      
                processCodeBaseSummary.increaseCreatedCodeElement();
            } else {
                displayNameUniv = univManager.getUniversalLanguageById(codeElement.getDisplayNameUniv());                
                processCodeBaseSummary.increaseModifiedCodeElement();
            }
            
            if(displayNameUniv == null) {
                displayNameUniv = new UniversalLanguage();
            }
            
            setTextForUnivFromCells(headRowInfo, codeBaseSheetCodeBaseRow, displayNameUniv);
            
            univManager.save(displayNameUniv, executionContext);
            
            // A missing icon column or an empty cell clears the icon. The check pass has already
            // ensured that any given key exists.
            String iconFileName = getStringCellValueWithHeadText(headRowInfo, HEAD_ICON_FILE_NAME, codeBaseSheetCodeBaseRow);
            if(iconFileName != null) {
                codeElement.setIcon(iconManager.findByKey(iconFileName));   
            } else {
                codeElement.setIcon(null);
            }
            
            codeElement.setDisplayNameUniv(displayNameUniv.getId());
            
            codeElement.setDescription(getStringCellValueWithHeadText(headRowInfo, HEAD_DESCRIPTION, codeBaseSheetCodeBaseRow));
            
            Double sortOrder = getNumberCellValueWithHeadText(headRowInfo, HEAD_SORT_ORDER, codeBaseSheetCodeBaseRow);
            // Truncates toward zero, so 2.9 is stored as 2.
            codeElement.setSortOrder(sortOrder == null ? null : sortOrder.intValue());
            
            // Boolean.valueOf: 'true' in any case means active, and anything else, including a
            // missing cell, means inactive.
            codeElement.setActive(Boolean.valueOf(getStringCellValueWithHeadText(headRowInfo, HEAD_IS_ACTIVE, codeBaseSheetCodeBaseRow)));
            
            codeElement.setCustomInfo(getStringCellValueWithHeadText(headRowInfo, HEAD_CUSTOM_INFO, codeBaseSheetCodeBaseRow));
            
            codeElement.setTags(getStringCellValueWithHeadText(headRowInfo, HEAD_TAGS, codeBaseSheetCodeBaseRow));
            
            // Numeric code bases also store the parsed value. '42' gives integer value 42, and
            // '2.5' gives number value 2.5 through Double.parseDouble and BigDecimal.valueOf. The
            // check pass has tested the integer parse and that NumberField names are numeric
            // cells.
            if(codeBase.getFieldType().equals(CodeBaseFieldType.IntegerNumberField)) {
                codeElement.setIntegerValue(Integer.parseInt(referenceName));
            } else if(codeBase.getFieldType().equals(CodeBaseFieldType.NumberField)) {
                codeElement.setNumberValue(BigDecimal.valueOf(Double.parseDouble(referenceName)));
            }
            
            save(codeElement, executionContext);
        }
        
        List<String> mappedReferenceNames = getMappedCodeBaseReferenceNames(headRowInfo);
        List<MappedCodeElement> processedMappedCodeElements = Lists.newArrayList();
        for(String mappedReferenceName : mappedReferenceNames) {
            String mappedCodeBaseReferenceNameHead = generateMappedCodeBaseReferenceNameForHeadRow(mappedReferenceName);
            // The mapped code base is taken from the code base's set, which processMappedCodeBases
            // aligned with this header before the first element row.
            MappedCodeBase mappedCodeBase = getMappedCodeBaseByReferenceName(codeBase.getMappedCodeBases(), mappedReferenceName);
            String mappedCodeElementReferenceName = getStringCellValueWithHeadText(headRowInfo, mappedCodeBaseReferenceNameHead, codeBaseSheetCodeBaseRow);
            if(mappedCodeElementReferenceName != null) {
                MappedCodeElement newMappedCodeElement = new MappedCodeElement();
                newMappedCodeElement.setMappedCodeBase(mappedCodeBase);
                newMappedCodeElement.setReferenceName(mappedCodeElementReferenceName); 
                newMappedCodeElement.setCodeElement(codeElement);
                
                // An existing mapped element is recognised when its id equals the id the new one
                // would get from generateId. It is then reused, and only its primary flags are
                // rewritten.
                boolean isNewMappedElement = true;
                if(mappedCodeBase.getMappedCodeElements() != null) {
                    for(MappedCodeElement mappedCodeElement : mappedCodeBase.getMappedCodeElements()) {
                        if(mappedCodeElement.getId().equals(newMappedCodeElement.generateId())) {
                            newMappedCodeElement = mappedCodeElement;
                            isNewMappedElement = false;
                            processCodeBaseSummary.increaseModifiedMappedCodeElement();
                            break;
                        } 
                    }
                }
                
                if(isNewMappedElement) {
                    newMappedCodeElement.setState(DefaultStateMachine.Status.CREATED.name());
                    newMappedCodeElement.setDisplayNameUniv("wdp/emptyuniv");
                    
                    processCodeBaseSummary.increaseCreatedMappedCodeElement();
                }
                
                // The primary flags use Boolean.valueOf, so an empty cell stores false.
                newMappedCodeElement.setPrimaryIn(Boolean.valueOf(getStringCellValueWithHeadText(headRowInfo, generateMappedCodeBaseIsPrimaryInForHeadRow(mappedReferenceName), codeBaseSheetCodeBaseRow)));
                newMappedCodeElement.setPrimaryOut(Boolean.valueOf(getStringCellValueWithHeadText(headRowInfo, generateMappedCodeBaseIsPrimaryOutForHeadRow(mappedReferenceName), codeBaseSheetCodeBaseRow)));
                
                processedMappedCodeElements.add(save(newMappedCodeElement, executionContext));
            }
        }        
        
        return new ProcessCodeBaseSheetResult(codeElement, processedMappedCodeElements);
    }
    
    /**
     * Concatenates prefix, item and postfix for every item: ['type', 'global'] with "'" and "' "
     * gives "'type' 'global' ". A null list gives null.
     */
    private String listToString(List<String> list, String prefix, String postfix) {
        if(list == null){
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for(String listElement : list) {
            sb.append(prefix + listElement + postfix);
        }
        return sb.toString();
    }
    
    /**
     * Check pass for one data sheet. Header problems are written onto the code base's Index cell,
     * next to its Index entry. Then each row after the header is checked.
     */
    private void checkCodeBaseSheet(Sheet codeBaseSheet, Cell indexSheetCodeBaseReferenceCell, Map<String, Integer> headRowInfo, CodeBase codeBase) {
        List<String> missingCodeBaseSheetHeadFields = checkRequiredHeads(requiredCodeElementHeadFields, headRowInfo);
        if(!missingCodeBaseSheetHeadFields.isEmpty()) {
            LOG.error("Codebase sheet "+ codeBaseSheet.getSheetName() +" does not contains following required head fields: " + missingCodeBaseSheetHeadFields);
            addErrorToCell(indexSheetCodeBaseReferenceCell, "Missing required head fields on data sheet:\n" + listToString(missingCodeBaseSheetHeadFields, "'", "' "));
        }
        
        try {
            // A mapped header whose name contains an extra colon makes
            // getMappedCodeBaseReferenceNames throw IllegalArgumentException, and its message
            // becomes the error text on the Index cell.
            List<String> missingCodeBaseSheetMappedHeadFields = checkRequireMappedCodeBaseHeads(headRowInfo);
            if(!missingCodeBaseSheetMappedHeadFields.isEmpty()) {
                LOG.error("Codebase sheet "+ codeBaseSheet.getSheetName() +" does not contains following required head fields: " + missingCodeBaseSheetMappedHeadFields);
                addErrorToCell(indexSheetCodeBaseReferenceCell, "Missing required head fields on data sheet:\n" + listToString(missingCodeBaseSheetMappedHeadFields, "'", "' "));
            }
        } catch(IllegalArgumentException e) {
            addErrorToCell(indexSheetCodeBaseReferenceCell, e.getMessage());
        }
        
        List<String> processedCodeElementReferenceNames = Lists.newArrayList();
        // Rows are visited in sheet order. As in every sheet loop here, the first physical row is
        // taken as the header and skipped.
        for(Row codeBaseSheetRow : codeBaseSheet) {
            if(codeBaseSheetRow.getRowNum() == codeBaseSheet.getFirstRowNum()) {
                continue;
            }
            checkCodeBaseSheetRow(codeBaseSheetRow, headRowInfo, processedCodeElementReferenceNames, codeBase);
            processedCodeElementReferenceNames.add(getStringCellValueWithHeadText(headRowInfo, HEAD_REFERENCE_NAME, codeBaseSheetRow));
        }
    }
    
    /**
     * Validates the MappedCodeBase sheet. Missing headers throw at once, and rows with both names
     * empty are skipped. A row is marked when it has only one name, a name over 255 characters, or
     * a repeated code base and mapped code base pair.
     */
    private void checkMappedCodeBaseSheet(Sheet mappedCodeBaseSheet) {
        Map<String, Integer> headRowInfo = getHeaderRowInfo(mappedCodeBaseSheet);
        List<String> missingMappedCodeBaseSheetHeadFields = checkRequiredHeads(REQUIRED_MAPPED_CODE_BASE_HEADER_FIELDS, headRowInfo);
        if(!missingMappedCodeBaseSheetHeadFields.isEmpty()) {
            LOG.error("MappedCodeBase sheet does not contain the following required head fields: " + missingMappedCodeBaseSheetHeadFields);
            throw new ValidationException("wdp/processCodeBaseFileMappedCodeBaseSheetRequiredHeadMissing", false, listToString(missingMappedCodeBaseSheetHeadFields, "'", "' "));
        }  
        
        Set<String> allConcatRefNames = new HashSet<>();
        
        for(Row row : mappedCodeBaseSheet) {
            if(row.getRowNum() == mappedCodeBaseSheet.getFirstRowNum()) {
                continue;
            }
            
            String codeBaseRefName = getStringCellValueWithHeadText(headRowInfo, HEAD_CODEBASE_REFERENCE_NAME, row);
            String mappedCodeBaseRefName = getStringCellValueWithHeadText(headRowInfo, HEAD_MAPPED_CODEBASE_REFERENCE_NAME, row);
            
            if(StringUtils.isEmpty(codeBaseRefName) && StringUtils.isEmpty(mappedCodeBaseRefName)) {
                continue;
            } else if(StringUtils.isEmpty(codeBaseRefName)) {
                addErrorToColumn(row, getColumnNumberWithHeadText(headRowInfo, HEAD_CODEBASE_REFERENCE_NAME), "Codebase reference name is not provided!");
                continue;
            } else if(StringUtils.isEmpty(mappedCodeBaseRefName)) {
                addErrorToColumn(row, getColumnNumberWithHeadText(headRowInfo, HEAD_MAPPED_CODEBASE_REFERENCE_NAME), "Mapped codebase reference name is not provided!");
                continue;
            }
            
            if(codeBaseRefName.length() > 255) {
                addErrorToColumn(row, getColumnNumberWithHeadText(headRowInfo, HEAD_CODEBASE_REFERENCE_NAME), "Codebase reference name too long! max. alowed length: 255");
            }
            
            if(mappedCodeBaseRefName.length() > 255) {
                addErrorToColumn(row, getColumnNumberWithHeadText(headRowInfo, HEAD_MAPPED_CODEBASE_REFERENCE_NAME), "Mapped codebase reference name too long! max. alowed length: 255");
            }
            
            // The pair is keyed as 'codebase/mapped'. A second row with CB and MCB again is
            // flagged, while a row with CB and a different mapped name is allowed.
            String concatRefNames = codeBaseRefName + "/" + mappedCodeBaseRefName;
            if(allConcatRefNames.contains(concatRefNames)) {
                addErrorToColumn(row, getColumnNumberWithHeadText(headRowInfo, HEAD_CODEBASE_REFERENCE_NAME), "Codebase reference name and mapped codebase reference name must be unique together!");
                continue;
            }
            
            allConcatRefNames.add(concatRefNames);
        }
    }
    
    /**
     * Collects mapped code base names from headers ending in ': mapped value', taking the text
     * before the first colon. A name with its own colon, as in 'A:B: mapped value', splits into
     * three parts and throws IllegalArgumentException. The result follows HashMap key order, not
     * column order.
     */
    private List<String> getMappedCodeBaseReferenceNames(Map<String, Integer> headerRowInfo) {
        List<String> referenceNames = Lists.newArrayList();
        for(String headField : headerRowInfo.keySet()) {
            if(headField.endsWith(": " + HEAD_MAPPED_VALUE)) {
                String[] fieldParts = headField.split(":");
                referenceNames.add(fieldParts[0]);
                if(fieldParts.length > 2) {
                    throw new IllegalArgumentException("Invalid name for head fields on data sheet: " + headField);
                }
            }
        }
        
        return referenceNames;
    }
    
    /**
     * Snapshot of every mapped element stored under the code base's mapped code bases. It is taken
     * before the rows are applied, so the deletion step can see what existed before.
     */
    private List<MappedCodeElement> collectMappedCodElementsFromCodeBase(CodeBase codeBase) {
        List<MappedCodeElement> collectedMappedCodeElements = Lists.newArrayList();
        if(codeBase.getMappedCodeBases() != null){
            for(MappedCodeBase mappedCodeBase : codeBase.getMappedCodeBases()) {
                if(mappedCodeBase.getMappedCodeElements() != null) {
                    for(MappedCodeElement mappedCodeElement : mappedCodeBase.getMappedCodeElements()) {
                        collectedMappedCodeElements.add(mappedCodeElement);
                    }
                }
            }
        }        
        return collectedMappedCodeElements;
    }
    
    /**
     * Save pass for one data sheet. The rows are applied first. Then, if the code base already had
     * an element collection, stored elements missing from the sheet are deleted with their mapped
     * elements, and stored mapped elements that no row wrote again are deleted too.
     */
    private void processCodeBaseSheet(Sheet codeBaseSheet, Map<String, Integer> headRowInfo, CodeBase codeBase) {
        if(hasError()) return;
        
        List<MappedCodeElement> originalMappedCodeElements = collectMappedCodElementsFromCodeBase(codeBase);
        
        boolean newCodeTable = codeBase.getCodeElements() == null;
        List<CodeElement> processedCodeElements = Lists.newArrayList();
        List<MappedCodeElement> processedMappedCodeElements = Lists.newArrayList();
        for(Row codeBaseSheetRow : codeBaseSheet) {
            if(codeBaseSheetRow.getRowNum() == codeBaseSheet.getFirstRowNum()) {
                continue;
            }
            
            // Runs while no element has been saved yet, so the mapped code bases are aligned
            // before the first element row uses them; leading rows without a reference name make
            // it run again. A sheet with only a header row never calls it, so its mapped code
            // bases stay as stored.
            if(processedCodeElements.isEmpty()) {
                processMappedCodeBases(headRowInfo, codeBase);
            }
            
            ProcessCodeBaseSheetResult processCodeBaseSheetResult = processCodeBaseSheetRow(codeBaseSheetRow, headRowInfo, codeBase, processedCodeElements);
            if(processCodeBaseSheetResult != null) {
                processedCodeElements.add(processCodeBaseSheetResult.getCodeElement());
                processedMappedCodeElements.addAll(processCodeBaseSheetResult.getMappedCodeElements());
            }
        }
        
        if(!newCodeTable) {
            List<MappedCodeElement> deletedMappedCodeElements = Lists.newArrayList();
            /*
             * code elements missing from the sheet are deleted together with their mapped code elements
             */
            for(CodeElement codeElement : codeBase.getCodeElements()) {
                if(!processedCodeElements.contains(codeElement)) {
                    // The deleted mapped elements are remembered so that the loop below does not
                    // delete them a second time.
                    deletedMappedCodeElements.addAll(codeElement.getMappedCodeElements());
                    deleteMappedCodeElements(codeElement.getMappedCodeElements());
                    delete(codeElement, executionContext);
                    processCodeBaseSummary.increaseDeletedCodeElement();
                }
            }
            
            for(MappedCodeElement originalMappedCodeElement : originalMappedCodeElements) {
                // Only mapped elements whose mapped code base still exists are handled here; those
                // of removed mapped code bases were already deleted by processMappedCodeBases.
                // Each one is detached from its code element, matched by identity, before it is
                // deleted.
                if(codeBase.getMappedCodeBases() != null && codeBase.getMappedCodeBases().contains(originalMappedCodeElement.getMappedCodeBase())) {
                    if(!processedMappedCodeElements.contains(originalMappedCodeElement) && !deletedMappedCodeElements.contains(originalMappedCodeElement)) {
                        for(CodeElement codeElement : codeBase.getCodeElements()) {
                            if(originalMappedCodeElement.getCodeElement() == codeElement) {
                                codeElement.getMappedCodeElements().remove(originalMappedCodeElement);
                            }
                        }
                        deleteMappedCodeElement(originalMappedCodeElement);
                    }
                }
            }
        }
    }
    
    /**
     * Save-pass update from the MappedCodeBase sheet, which changes only descriptions. A row is
     * used when both names are given and a mapped code base with that name exists under a code
     * base of this module with that name. Other rows are ignored.
     */
    private void processMappedCodeBaseSheet(Sheet mappedCodeBaseSheet) {
        if(hasError()) return;        
        Map<String, Integer> headRowInfo = getHeaderRowInfo(mappedCodeBaseSheet);
        for(Row row : mappedCodeBaseSheet) {
            if(row.getRowNum() == mappedCodeBaseSheet.getFirstRowNum()) {
                continue;
            }
            
            String mappedCbRefName = getStringCellValueWithHeadText(headRowInfo, HEAD_MAPPED_CODEBASE_REFERENCE_NAME, row);
            String cbRefName = getStringCellValueWithHeadText(headRowInfo, HEAD_CODEBASE_REFERENCE_NAME, row);
            if(StringUtils.isNotEmpty(mappedCbRefName) && StringUtils.isNotEmpty(cbRefName)) {
                MappedCodeBase mappedCodeBase = (MappedCodeBase) runJPQLQueryWithSingleResult("select mcb from MappedCodeBase mcb " +
                                                                             "join mcb.codeBase cb " +
                                                                             "where mcb.referenceName = ? " +
                                                                             "and cb.module = ? " +
                                                                             "and cb.referenceName = ?", mappedCbRefName, module, cbRefName);
                if(mappedCodeBase != null) {
                    String descr = getStringCellValueWithHeadText(headRowInfo, HEAD_DESCRIPTION, row);
                    // Objects.equal handles nulls, so clearing a description also counts as a
                    // change. Mapped code bases created in this run are saved but not counted as
                    // modified, because they were already counted as created.
                    if(!Objects.equal(descr, mappedCodeBase.getDescription())) {
                        mappedCodeBase.setDescription(descr);
                        save(mappedCodeBase, executionContext);
                        
                        if(processCodeBaseSummary.getCreatedMappedCodeBaseIds() != null && processCodeBaseSummary.getCreatedMappedCodeBaseIds().contains(mappedCodeBase.getId())) {
                            continue;
                        }
                        
                        processCodeBaseSummary.increaseModifiedMappedCodeBase();
                    }
                }
            }                        
        }
    }
    
    /**
     * Usable only after addErrorToCell has created the exception; the assertion rejects a call
     * made before that.
     */
    private Workbook getErrorWorkbook() {
        Assert.notNull(processException, "CodeBaseFileProcessException must be not null");
        return processException.getErrorWorkbook();
    }
    
    private CreationHelper getErrorCreationHelper() {
        Assert.notNull(processException, "CodeBaseFileProcessException must be not null");
        return processException.getCreationHelper();
    }
    
    /**
     * Records an error on a copy of the uploaded file. The first call reopens the original bytes
     * as a second workbook and wraps it in the exception. Each call then finds the cell at the
     * same sheet name, row and column in the copy, creating it when needed, adds a comment with
     * the message and applies the red error style.
     */
    private void addErrorToCell(Cell cell, String errorMsg) {  
        if(processException == null) {
            InputStream inputStream = new ByteArrayInputStream(codeBaseFile.getResourceBytes());
            Workbook errorWb;
            try {
                errorWb = WorkbookFactory.create(inputStream);
                setDefaultFontAndStyle(errorWb);                
                // The lookup creates the numeric style in the copy when it is absent; the returned
                // style is not kept.
                findNumericCellStyle(errorWb);
            
                processException = new CodeBaseFileProcessException(errorWb, cell);
                setErrorFontAndStyle();
            } catch (InvalidFormatException e) {
            } catch (IOException e) {
                throw new BaseException(e);
            }
        }

        Sheet sheetForComment = getErrorWorkbook().getSheet(cell.getSheet().getSheetName());
        Row rowForComment = sheetForComment.getRow(cell.getRowIndex());
        Cell cellForComment = rowForComment.getCell(cell.getColumnIndex());
        
        // A cell created in the uploaded workbook to mark an empty position does not exist in the
        // copy, so it is created there.
        if(cellForComment == null) {
            cellForComment = rowForComment.createCell(cell.getColumnIndex());
        }
        
        addCommentToCell(cellForComment, getErrorCreationHelper(), errorMsg);
        cellForComment.setCellStyle(processException.getErrorCellStyle());
    }
    
    /**
     * Makes sure a cell exists at the column in the given row, so addErrorToCell has a sheet, row
     * and column to copy.
     */
    private void addErrorToColumn(Row row, int column, String errorMsg) {
        Cell cell = row.getCell(column);
        if(cell == null) {
            cell = row.createCell(column);
        }
        addErrorToCell(cell, errorMsg);
    }
    
    /**
     * Serialises the annotated copy and wraps it in a new CodeBaseFile with the uploaded file's
     * module and file name, then attaches it to the exception.
     */
    private void setErrorFile() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        try {
            getErrorWorkbook().write(baos);
        } catch (IOException e) {
        }
        
        CodeBaseFile errorCodeBaseFile = new CodeBaseFile();
        errorCodeBaseFile.setModule(codeBaseFile.getModule());
        errorCodeBaseFile.setResourceFileName(codeBaseFile.getResourceFileName());
        errorCodeBaseFile.setResourceBytes(baos.toByteArray());
        
        processException.setErrorCodeBaseFile(errorCodeBaseFile);
    }
    
    /**
     * The static Index headers plus one display-name header per language; for languages en and hu,
     * this adds 'display name [EN]' and 'display name [HU]'.
     */
    private List<String> buildRequiredCodeBaseHeadFields() {
        List<String> result = Lists.newArrayList(REQUIRED_CODE_BASE_HEADER_FIELDS);
        for(UniversalLanguageProperties lang : languages) {
            result.add(generateDisplayNameForHeadRow(lang));
        }
        
        return result;
    }
    
    private List<String> buildRequiredCodeElementHeadFields() {
        List<String> result = Lists.newArrayList(REQUIRED_CODE_ELEMENT_HEADER_FIELDS);
        for(UniversalLanguageProperties lang : languages) {
            result.add(generateDisplayNameForHeadRow(lang));
        }
        
        return result;
    }
    
    /**
     * Returns the required headers that are absent from the header map, in the order of the
     * required list. An empty result means all are present.
     */
    private List<String> checkRequiredHeads(List<String> requiredHeadFields, Map<String, Integer> headerRowInfo) {
        List<String> missingFields = Lists.newArrayList();
        for(String requiredHeadField : requiredHeadFields) {
            if(!headerRowInfo.containsKey(requiredHeadField)) {
                missingFields.add(requiredHeadField);
            }
        }
        return missingFields;
    }
    
    /**
     * For each mapped group named by a ': mapped value' header, both primary-flag headers are
     * required as well. For example, 'REF: mapped value' without 'REF: is primary out' reports the
     * latter.
     */
    private List<String> checkRequireMappedCodeBaseHeads(Map<String, Integer> headerRowInfo) {
        List<String> requiredFields = Lists.newArrayList();
        List<String> mappedReferenceNames = getMappedCodeBaseReferenceNames(headerRowInfo);
        for(String headField : mappedReferenceNames) {
            requiredFields.add(generateMappedCodeBaseReferenceNameForHeadRow(headField));
            requiredFields.add(generateMappedCodeBaseIsPrimaryInForHeadRow(headField));
            requiredFields.add(generateMappedCodeBaseIsPrimaryOutForHeadRow(headField)); 
        }
        return checkRequiredHeads(requiredFields, headerRowInfo);
    }
    
    /**
     * An error exists exactly when addErrorToCell has created the exception holder.
     */
    private boolean hasError() {
        return processException != null;
    }
    
    /**
     * Imports an uploaded workbook in its own new transaction, resetting every per-call field
     * first. The check pass validates the Index sheet, each named data sheet and the
     * MappedCodeBase sheet. Only if it records no error does the save pass run over the Index rows
     * in order, then the MappedCodeBase sheet. An error from either pass ends the method by
     * throwing the exception with the annotated file; otherwise the summary is returned.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public ProcessCodeBaseSummary processCodeBaseFile(CodeBaseFile codeBaseFile, MethodExecutionContext executionContext) throws CodeBaseFileProcessException {     
        this.codeBaseFile = codeBaseFile;
        this.languages = univManager.getLanguages();        
        this.module = codeBaseFile.getModule() != null ? businessModuleManager.getByName(codeBaseFile.getModule()) : null;              
        this.executionContext = executionContext;
        processException = null;
        processCodeBaseSummary = new ProcessCodeBaseSummary();
        
        InputStream inputStream = new ByteArrayInputStream(codeBaseFile.getResourceBytes());
        Workbook workbook;
        try {
            workbook = WorkbookFactory.create(inputStream);
            
            Sheet indexSheet = workbook.getSheet(INDEX_SHEET_NAME);
            // A missing Index sheet or missing Index headers abort at once with a
            // ValidationException instead of producing an annotated file.
            if(indexSheet == null) {
                throw new ValidationException("wdp/processCodeBaseFileNoIndexSheet", false);
            }
            
            requiredCodeBaseHeadFields = buildRequiredCodeBaseHeadFields();
            requiredCodeElementHeadFields = buildRequiredCodeElementHeadFields();
            
            Map<String, Integer> indexSheetHeaderRowInfo = getHeaderRowInfo(indexSheet);
            List<String> missingIndexSheetHeadFields = checkRequiredHeads(requiredCodeBaseHeadFields, indexSheetHeaderRowInfo);
            if(!missingIndexSheetHeadFields.isEmpty()) {
                LOG.error("Index sheet does not contains following required head fields: " + missingIndexSheetHeadFields);
                throw new ValidationException("wdp/processCodeBaseFileIndexSheetRequiredHeadMissing", false, listToString(missingIndexSheetHeadFields, "'", "' "));
            }
            
            int refNameColIndex = getColumnNumberWithHeadText(indexSheetHeaderRowInfo, HEAD_REFERENCE_NAME);
            List<String> referenceNames = Lists.newArrayList();
            for(Row indexSheetRow : indexSheet) {
                
                if(indexSheetRow.getRowNum() == indexSheet.getFirstRowNum()) {
                    continue;
                }
                
                // A row without a reference name gets an error on a newly created cell and is not
                // checked further.
                String codeBaseReferenceName = nullSafeStringCellValue(indexSheetRow, refNameColIndex);
                if(codeBaseReferenceName == null) {
                    LOG.error("Codebase sheet "  + codeBaseReferenceName + " is null in row " + indexSheetRow.getRowNum());
                    addErrorToCell(indexSheetRow.createCell(refNameColIndex), "Reference name is required!");
                    continue;
                }
                
                Cell indexSheetCodeBaseReferenceCell = indexSheetRow.getCell(refNameColIndex);
                // The data sheet is found by the exact reference name from the Index row.
                Sheet codeBaseSheet = workbook.getSheet(codeBaseReferenceName);  
                if(codeBaseSheet == null) {
                    LOG.error("Codebase sheet "  + codeBaseReferenceName + " not found");
                    addErrorToCell(indexSheetCodeBaseReferenceCell, "Sheet not found!");
                } else {
                    LOG.debug("Codebase sheet "  + codeBaseReferenceName + " found");
                    
                    CodeBase tempCodeBase = checkCodeBaseRow(indexSheetRow, indexSheetHeaderRowInfo, referenceNames); 
                    // Added after the check, so only later rows with the same name are flagged.
                    referenceNames.add(getStringCellValueWithHeadText(indexSheetHeaderRowInfo, HEAD_REFERENCE_NAME, indexSheetRow));
                    
                    Map<String, Integer> codeBaseSheetHeaderRowInfo = getHeaderRowInfo(codeBaseSheet);
                    checkCodeBaseSheet(codeBaseSheet, indexSheetCodeBaseReferenceCell, codeBaseSheetHeaderRowInfo, tempCodeBase);
                }
            }
            
            Sheet mappedCodeBaseSheet = workbook.getSheet(MAPPED_CODEBASE_SHEET_NAME);
            if(mappedCodeBaseSheet != null) {
                checkMappedCodeBaseSheet(mappedCodeBaseSheet);
            }
            
            // Save pass: reaching it means every Index row has a name and a data sheet, since the
            // check pass records an error otherwise.
            if(!hasError()) {
               
                Set<CodeBase> processedCodeBases = new HashSet<>();
                
                for(Row indexSheetRow : indexSheet) {
                    if(indexSheetRow.getRowNum() == indexSheet.getFirstRowNum()) {
                        continue;
                    }
                    
                    String codeBaseReferenceName = nullSafeStringCellValue(indexSheetRow, refNameColIndex);
                    Sheet codeBaseSheet = workbook.getSheet(codeBaseReferenceName);
                                        
                    // processCodeBaseRow returns null once an error exists, and
                    // processCodeBaseSheet then returns at once, so a global-name error stops the
                    // remaining saves.
                    CodeBase codeBase = processCodeBaseRow(indexSheetRow, indexSheetHeaderRowInfo);
                    if(codeBase != null) {
                        processedCodeBases.add(codeBase);
                    }
                    
                    Map<String, Integer> codeBaseSheetHeaderRowInfo = getHeaderRowInfo(codeBaseSheet);                    
                    processCodeBaseSheet(codeBaseSheet, codeBaseSheetHeaderRowInfo, codeBase);
                }
                
                if(mappedCodeBaseSheet != null) {
                    processMappedCodeBaseSheet(mappedCodeBaseSheet);
                }
                
                // Pending changes are written and the persistence context is emptied before each
                // saved code base is refreshed in the cache.
                getEntityManager().flush();
                getEntityManager().clear();
                
                (processedCodeBases).forEach(cb -> codeListManager.refreshInCache(cb.getId(), null, false));
                
                
                LOG.debug("summary: " + processCodeBaseSummary.toString());
                
            } 
        } catch (InvalidFormatException e) {
            throw new BaseException(e);
        } catch (IOException e) {
            throw new BaseException(e);
        }
        // Also reached when the save pass recorded an error, such as a duplicate global name.
        if(processException != null) {
            setErrorFile();
            throw processException;
        }
        
        return processCodeBaseSummary;
    }
}
