package hu.pridatra.webdp.model.component;

import hu.pridatra.webdp.model.visualelement.field.VisualField;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers shared by the screen component entities.
 */
public final class ScreenComponentUtil {

    private ScreenComponentUtil() {
    }

    /**
     * The field names of the list's columns, in column order.
     */
    public static List<String> getColumnNames(ListComponentEntity component) {
        return getColumnNames(component.getStructure());
    }

    /**
     * The field names of the grid's columns, in column order.
     */
    public static List<String> getColumnNames(GridComponentEntity component) {
        return getColumnNames(component.getStructure());
    }

    /**
     * The structure of a list or grid is its list of column fields; a null structure has no
     * columns.
     */
    @SuppressWarnings("unchecked")
    private static List<String> getColumnNames(Object structure) {
        List<String> columnNames = new ArrayList<>();
        if (structure != null) {
            for (VisualField field : (List<VisualField>) structure) {
                columnNames.add(field.getFieldName());
            }
        }
        return columnNames;
    }
}
