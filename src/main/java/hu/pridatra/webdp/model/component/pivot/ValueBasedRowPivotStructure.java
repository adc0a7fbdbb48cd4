/*
 * Value-based pivot structure that PivotComponentEntity stores as XML: column labels, one row
 * field and one value field, one CalculationType for the cells and another for the footer, and a
 * flag that disables calculated field links. It holds single values where
 * FieldBasedRowPivotStructure keeps a field list, a type map and a footer list.
 */
package hu.pridatra.webdp.model.component.pivot;

/**
 * Érték alapítású pivot struktúra.
 */
public class ValueBasedRowPivotStructure implements PivotStructure {

    private String columnLabels;
    private String rowField;
    private String valueField;
    /**
     * Both calculation types start null; nothing here supplies a default.
     */
    private CalculationType calculationType;
    private CalculationType footerCalculationType;
    /**
     * Defaults to false, so calculated field links stay enabled unless this is set.
     */
    private boolean calculatedFieldLinkDisabled = false;

    public String getColumnLabels() {
        return columnLabels;
    }

    public void setColumnLabels(String columnLabels) {
        this.columnLabels = columnLabels;
    }

    public String getRowField() {
        return rowField;
    }

    public void setRowField(String rowField) {
        this.rowField = rowField;
    }

    public String getValueField() {
        return valueField;
    }

    public void setValueField(String valueField) {
        this.valueField = valueField;
    }

    public CalculationType getCalculationType() {
        return calculationType;
    }

    public void setCalculationType(CalculationType calculationType) {
        this.calculationType = calculationType;
    }

    public CalculationType getFooterCalculationType() {
        return footerCalculationType;
    }

    public void setFooterCalculationType(CalculationType footerCalculationType) {
        this.footerCalculationType = footerCalculationType;
    }

    public boolean isCalculatedFieldLinkDisabled() {
        return calculatedFieldLinkDisabled;
    }

    public void setCalculatedFieldLinkDisabled(boolean calculatedFieldLinkDisabled) {
        this.calculatedFieldLinkDisabled = calculatedFieldLinkDisabled;
    }
    
}
