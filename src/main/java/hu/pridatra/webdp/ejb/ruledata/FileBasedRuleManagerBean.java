/*
 * Turns a spreadsheet held as bytes in a rule entity into rule text. A definition row supplies
 * column names, and each following row fills the rule template by replacing "{name}" placeholders
 * with that row's cell values. Optional prefix and postfix text either wrap the output once or,
 * when they contain placeholders, are filled from the first or last data row. The workbook is
 * parsed from the entity's byte array on every call, so calls share no state. Two helpers list the
 * workbook's sheet names and the displayed values of one column below the definition row.
 */
package hu.pridatra.webdp.ejb.ruledata;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.rule.filebased.ExcelRowData;
import hu.pridatra.webdp.api.rule.filebased.FileBasedRuleGenerator;
import hu.pridatra.webdp.api.rule.filebased.PropertyDefinition;
import hu.pridatra.webdp.api.ruledata.FileBasedRuleManager;
import hu.pridatra.webdp.api.ruledata.FileBasedRuleManagerRemote;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateResolution;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.POIUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(FileBasedRuleManager.class)
@Remote(FileBasedRuleManagerRemote.class)
public class FileBasedRuleManagerBean  extends AbstractManager implements FileBasedRuleManager {
    private static final Logger LOG = LoggerFactory.getLogger(FileBasedRuleManagerBean.class);

    /**
     * Returns true as soon as any column's bind name, such as "{price}", occurs as a substring of
     * the given text. Null text or an empty definition list gives false.
     */
    private boolean rulePartContainsBindParam(String rulePart, List<PropertyDefinition> params) {
        if (rulePart != null) {
            for (PropertyDefinition columnDefinition : params) {
                if (StringUtils.contains(rulePart, columnDefinition.getPropertyBindName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public String generateRuleFromXls(RuleEntity ruleEntity) {

        // Null and empty prefix or postfix both count as absent.
        boolean hasPrefix = StringUtils.isNotEmpty(ruleEntity.getRuleContentPrefix());
        boolean hasPostfix = StringUtils.isNotEmpty(ruleEntity.getRuleContentPostfix());

        // These flags choose between emitting the prefix or postfix once as plain text and using
        // it as a template filled from one data row.
        boolean hasPrefixParam = false;
        boolean hasPostfixParam = false;

        StringBuilder generatedRule = new StringBuilder();

        InputStream inputStream = new ByteArrayInputStream(ruleEntity.getResourceBytes());

        try {
            Workbook workbook = WorkbookFactory.create(inputStream);

            String sheetName = ruleEntity.getSheetName();
            // A blank sheet name or a name not found in the workbook falls back to the first
            // sheet, whereas getColumnContentByColumnNumber returns an empty list in that case.
            Sheet sheet = StringUtils.isNotEmpty(sheetName) ? workbook.getSheet(sheetName) : null;
            if (sheet == null) {
                sheet = workbook.getSheetAt(0);
            }

            int definitonRowNumber = ruleEntity.getDefinitionRowNumber();
            // The definition row number is 1-based while POI rows are 0-based, hence the minus
            // one; data rows then start at 0-based index definitonRowNumber, the next row.
            Row definitionRow = sheet.getRow(definitonRowNumber - 1);
            if (definitionRow == null) {
                throw new ValidationException("wdp/generateRuleFromXlsDefinitionRowNotFound", false);
            }

            List<PropertyDefinition> columnDefParams = new ArrayList<PropertyDefinition>();
            // Iteration visits only cells that exist in the row, so blank gaps add no column.
            // Every visited cell must hold text or a number (directly or as a cached formula
            // result), otherwise the whole file is rejected.
            for (Cell cell : definitionRow) {
                String cellValue = null;

                if (CellType.STRING == cell.getCellTypeEnum() ||
                        (CellType.FORMULA == cell.getCellTypeEnum() && CellType.STRING == cell.getCachedFormulaResultTypeEnum())) {
                    cellValue = cell.getStringCellValue();
                }
                if (CellType.NUMERIC == cell.getCellTypeEnum() ||
                        (CellType.FORMULA == cell.getCellTypeEnum() && CellType.NUMERIC == cell.getCachedFormulaResultTypeEnum())) {
                    // A numeric header becomes text such as "3.0", so its placeholder is "{3.0}".
                    cellValue = String.valueOf(cell.getNumericCellValue());
                }

                if (cellValue == null) {
                    throw new ValidationException("wdp/generateRuleFromXlsDefinitionRowInvalidFormat", false);
                }

                columnDefParams.add(new PropertyDefinition(cellValue,"{" + cellValue + "}", Integer.valueOf(cell.getColumnIndex())));
            }

            int lastRowNum = POIUtils.getLastRowNumberBeforeEmptyRow(sheet, definitonRowNumber);
            // Counts the data rows, assuming lastRowNum is a 0-based index: definition row 1 and
            // lastRowNum 4 give 4 + 1 - 1 = 4, the rows at indices 1 to 4.
            int numOfRowsAfterDefinitionRow = lastRowNum + 1 - ruleEntity.getDefinitionRowNumber();

            // A prefix without placeholders is written once, followed by a newline, before all
            // rows. A prefix with placeholders is held back and filled from the first data row.
            if (hasPrefix) {
                hasPrefixParam = rulePartContainsBindParam(ruleEntity.getRuleContentPrefix(),columnDefParams);
                if(!hasPrefixParam) {
                    generatedRule.append(ruleEntity.getRuleContentPrefix() + "\n");
                }
            }
            // A postfix without placeholders is appended after the loop; one with placeholders may
            // take the last data row's values.
            if (hasPostfix) {
                hasPostfixParam = rulePartContainsBindParam(ruleEntity.getRuleContentPostfix(),columnDefParams);
            }

            for (int i = definitonRowNumber; i < lastRowNum + 1; i++) {
                Row row = sheet.getRow(i);
                // FIXME magic strings

                String ruleRow = "";
                ExcelRowData excelRowData = new ExcelRowData();
                // The first data row fills the prefix instead of the row template, so it produces
                // no ordinary rule line.
                if (hasPrefixParam && i == definitonRowNumber) {
                    ruleRow = ruleEntity.getRuleContentPrefix();
                } else if (hasPostfixParam && i == lastRowNum && numOfRowsAfterDefinitionRow > (hasPrefixParam ? 2 : 1)) {
                    ruleRow = ruleEntity.getRuleContentPostfix();
                } else {
                    ruleRow = ruleEntity.getRuleContentTemplate();
                }

                // Every column is substituted. A missing cell replaces its placeholder with an
                // empty string and records null for the conditions.
                for (PropertyDefinition columnDefinition : columnDefParams) {
                    Cell cell = row.getCell(columnDefinition.getPropertyColumnIndex());
                    String cellReplaceValue = "";
                    Object cellObjectValue = null;

                    if (cell != null) {

                        // Uses the deprecated int type codes, which is what the @SuppressWarnings
                        // on the method covers.
                        int cellType = cell.getCellType();
                        switch (cellType) {
                            case Cell.CELL_TYPE_STRING:
                                cellReplaceValue = cell.getStringCellValue();
                                // An empty string is recorded as null, while the placeholder still
                                // becomes "".
                                if (StringUtils.isNotEmpty(cellReplaceValue)) {
                                    cellObjectValue = cellReplaceValue;
                                }
                                break;

                            case Cell.CELL_TYPE_NUMERIC:
                                if (DateUtil.isCellDateFormatted(cell)) {
                                    // Dates are emitted as a wdp.toDate('...') expression in the
                                    // day-resolution default format. The condition data keeps the
                                    // Date object itself.
                                    cellReplaceValue = "wdp.toDate('" + new SimpleDateFormat(DateResolution.DAY.getDefaultDateFormat()).format(cell.getDateCellValue()) + "')";
                                    cellObjectValue = cell.getDateCellValue();
                                } else {
                                    // "@" is the Excel Text format. Reading the cell as a string
                                    // yields "123" rather than "123.0". The type change affects
                                    // only the in-memory workbook, which this method never writes
                                    // back.
                                    if ("@".equals(cell.getCellStyle().getDataFormatString())) {
                                        cell.setCellType(Cell.CELL_TYPE_STRING);
                                        cellReplaceValue = cell.getStringCellValue();
                                        if (StringUtils.isNotEmpty(cellReplaceValue)) {
                                            cellObjectValue = cellReplaceValue;
                                        }
                                    } else {
                                        // A plain number such as 5 is emitted as "5.0".
                                        cellReplaceValue = Double.toString(cell.getNumericCellValue());
                                        cellObjectValue = cell.getNumericCellValue();
                                    }
                                }
                                break;

                            // Error cells leave an empty replacement and a null value.
                            case Cell.CELL_TYPE_ERROR:
                                break;

                            case Cell.CELL_TYPE_FORMULA:
                                // A new evaluator is created for each formula cell.
                                FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
                                // Numeric and date results are emitted like numeric cells. Other
                                // non-string results and blank results become an empty string.
                                CellValue evaluatedValue = evaluator.evaluate(cell);
                                if (evaluatedValue == null) {
                                    break;
                                }
                                if (CellType.NUMERIC == evaluatedValue.getCellTypeEnum()) {
                                    double number = evaluatedValue.getNumberValue();
                                    // A numeric result is treated as a date only if the cell's
                                    // style is a date format and the number is a valid Excel date
                                    // serial.
                                    if (DateUtil.isADateFormat(cell.getCellStyle().getDataFormat(), cell.getCellStyle().getDataFormatString()) && DateUtil.isValidExcelDate(number)) {
                                        cellReplaceValue = "wdp.toDate('" + new SimpleDateFormat(DateResolution.DAY.getDefaultDateFormat()).format(DateUtil.getJavaDate(number)) + "')";
                                        cellObjectValue = DateUtil.getJavaDate(number);
                                    } else {
                                        cellReplaceValue = Double.toString(number);
                                        cellObjectValue = number;
                                    }
                                    break;
                                }
                                cellReplaceValue = StringUtils.defaultString(evaluatedValue.getStringValue());
                                if (StringUtils.isNotEmpty(cellReplaceValue)) {
                                    cellObjectValue = cellReplaceValue;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Values are keyed by property name so that the row conditions can refer to
                    // columns by name.
                    excelRowData.addCellValue(columnDefinition.getPropertyName(), cellObjectValue);
                    ruleRow = StringUtils.replace(ruleRow, columnDefinition.getPropertyBindName(), cellReplaceValue);
                }
                // Receives the 1-based sheet row number (i + 1). An empty result drops the row
                // from the output.
                String ruleRowAfterConditions = FileBasedRuleGenerator.applyRuleGenConditions(ruleRow, excelRowData, i + 1);
                if (StringUtils.isNotEmpty(ruleRowAfterConditions)) {
                    generatedRule.append(ruleRowAfterConditions);
                    // The newline goes only between rows. If the last row is dropped, the previous
                    // row's newline stays at the end.
                    if (i < lastRowNum) {
                        generatedRule.append("\n");
                    }
                }
            }
        } catch (org.apache.poi.openxml4j.exceptions.InvalidFormatException  invalidFormatException) {
            // An unreadable spreadsheet becomes a validation error with a message key; I/O
            // failures are wrapped in BaseException.
            throw new ValidationException("wdp/generateRuleFromXlsInvalidFileFormat", false);
        } catch (IOException e) {
            throw new BaseException(e);
        }

        if (hasPostfix && !hasPostfixParam) {
            // Written after a newline even when no data row produced output.
            generatedRule.append("\n").append(ruleEntity.getRuleContentPostfix());
        }
        return generatedRule.toString();
    }

    /**
     * Returns sheet names in workbook order. Null or empty resource bytes give an empty list,
     * while a null entity is rejected by the assertion.
     */
    public List<String> getSheetNames(RuleEntity ruleEntity) {
        Assert.notNull(ruleEntity);

        List<String> sheetNames = Lists.newArrayList();

        if (ruleEntity.getResourceBytes() != null && ruleEntity.getResourceBytes().length > 0) {
            InputStream inputStream = new ByteArrayInputStream(ruleEntity.getResourceBytes());
            try {
                Workbook workbook = WorkbookFactory.create(inputStream);
                for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                    Sheet sheet = workbook.getSheetAt(i);
                    sheetNames.add(sheet.getSheetName());
                }
            } catch (IOException e) {
                throw new BaseException(e);
            } catch (org.apache.poi.openxml4j.exceptions.InvalidFormatException  invalidFormatException) {
                throw new ValidationException("wdp/generateRuleFromXlsInvalidFileFormat", false);
            }
        }

        return sheetNames;
    }



    @Override
    public List<String> getColumnContentByColumnNumber(int columnNumber, RuleEntity ruleEntity) {
        Assert.notNull(ruleEntity);

        List<String> content = Lists.newArrayList();
        if (ruleEntity != null && ruleEntity.getResourceBytes() != null && ruleEntity.getResourceBytes().length != 0) {
            InputStream inputStream = new ByteArrayInputStream(ruleEntity.getResourceBytes());
            try {
                Workbook workbook = WorkbookFactory.create(inputStream);
                // Requires an exact sheet name with no fallback; an unknown name yields an empty
                // list.
                Sheet selectedSheet = workbook.getSheet(ruleEntity.getSheetName());
                if (selectedSheet == null) {
                    return content;
                }
                for (int i = ruleEntity.getDefinitionRowNumber(); i <= selectedSheet.getLastRowNum(); i++) {
                    Row row = selectedSheet.getRow(i);
                    // Missing rows and cells add "" so that list positions stay aligned with sheet
                    // rows.
                    Cell cell = row == null ? null : row.getCell(columnNumber);
                    // DataFormatter returns the value as Excel displays it, for example "5.00" for
                    // 5 under a "0.00" format. Formula cells are read with getStringCellValue
                    // instead.
                    String cellValue = cell == null ? "" : (CellType.FORMULA == cell.getCellTypeEnum() ? cell.getStringCellValue() : new DataFormatter().formatCellValue(cell));
                    content.add(cellValue);
                }
            } catch (IOException e) {
                throw new BaseException(e);
            } catch (org.apache.poi.openxml4j.exceptions.InvalidFormatException  invalidFormatException) {
                throw new ValidationException("wdp/generateRuleFromXlsInvalidFileFormat", false);
            }
        }

        return content;
    }
}
