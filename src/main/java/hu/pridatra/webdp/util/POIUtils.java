package hu.pridatra.webdp.util;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Apache POI helpers.
 */
public final class POIUtils {

    private POIUtils() {
    }

    /**
     * Returns the index of the last row before the first empty row, starting at firstRowIndex
     * (0-based). If the row at firstRowIndex is already empty, firstRowIndex - 1 is returned.
     * A missing row or one whose cells are all blank or empty text counts as empty.
     */
    public static int getLastRowNumberBeforeEmptyRow(Sheet sheet, int firstRowIndex) {
        int rowIndex = firstRowIndex;
        while (rowIndex <= sheet.getLastRowNum() && !isEmptyRow(sheet.getRow(rowIndex))) {
            rowIndex++;
        }
        return rowIndex - 1;
    }

    private static boolean isEmptyRow(Row row) {
        if (row == null) {
            return true;
        }
        for (Cell cell : row) {
            CellType cellType = cell.getCellTypeEnum();
            if (cellType != CellType.BLANK
                    && !(cellType == CellType.STRING && cell.getStringCellValue().trim().isEmpty())) {
                return false;
            }
        }
        return true;
    }
}
