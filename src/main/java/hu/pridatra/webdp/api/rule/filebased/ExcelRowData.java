package hu.pridatra.webdp.api.rule.filebased;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Rule generation data container, represents an Excel row's data<br>
 * Stores the Excel row's data.
 * Entry key: MVEL/XML bind property name
 * Entry value: cell value of the property
 */
public class ExcelRowData {

    private Map<String,Object> rowData = Maps.newHashMap();

    public void addCellValue( String propertyName, Object propertyValue )
    {
        rowData.put( propertyName, propertyValue );
    }

    /**
     * Returns a map containing the entries represented via this class
     */
    public Map<String,Object> getExcelRowData()
    {
        return rowData;
    }

    @Override public String toString()
    {
        return rowData.toString();
    }
}
