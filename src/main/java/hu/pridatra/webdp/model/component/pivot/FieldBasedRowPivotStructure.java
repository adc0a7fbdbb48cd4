/*
 * Field-based pivot structure that PivotComponentEntity stores as XML: column labels, row fields
 * kept as one string with list conversions through CodeElementUtil, a calculation type per string
 * key, footer calculations, and a flag that disables calculated field links.
 */
package hu.pridatra.webdp.model.component.pivot;

import com.google.common.collect.Maps;

import hu.pridatra.webdp.model.rule.decisiontable.model.CodeElementUtil;

import java.util.List;
import java.util.Map;

/**
 * Mező alapítású pivot struktúra.
 */
public class FieldBasedRowPivotStructure implements PivotStructure {

    private String columnLabels;
    private String rowFields;
    private Map<String, CalculationType> calculationTypes;
    private List<FooterCalculationInfo> footerCalculations;
    private boolean calculatedFieldLinkDisabled = false;

    public String getColumnLabels() {
        return columnLabels;
    }

    public void setColumnLabels(String columnLabels) {
        this.columnLabels = columnLabels;
    }

    public String getRowFields() {
        return rowFields;
    }

    public void setRowFields(String rowFields) {
        this.rowFields = rowFields;
    }

    /**
     * As with the other list overloads, a bare null literal is ambiguous between the two
     * setRowFields methods and does not compile.
     */
    public void setRowFields(List<String> rowFieldNamesAsList) {
        setRowFields(CodeElementUtil.createStringValueFromList(rowFieldNamesAsList, true, false));
    }

    public List<String> getRowFieldsAsList() {
        return CodeElementUtil.getCodeElementReferenceNames(getRowFields(), true);
    }

    /**
     * Returns the live map, not a copy, so callers add entries to it directly. A null set through
     * setCalculationTypes is replaced by an empty HashMap on the next read.
     */
    public Map<String, CalculationType> getCalculationTypes() {
        // Lusta inicializálás, hogy ne legyen null.
        if (calculationTypes == null) {
            this.calculationTypes = Maps.newHashMap();
        }
        return calculationTypes;
    }

    public void setCalculationTypes(Map<String, CalculationType> calculationTypes) {
        this.calculationTypes = calculationTypes;
    }

    /**
     * Unlike calculationTypes, this list is not created lazily and may be null.
     */
    public List<FooterCalculationInfo> getFooterCalculations() {
        return footerCalculations;
    }

    public void setFooterCalculations(List<FooterCalculationInfo> footerCalculations) {
        this.footerCalculations = footerCalculations;
    }

    public boolean isCalculatedFieldLinkDisabled() {
        return calculatedFieldLinkDisabled;
    }

    public void setCalculatedFieldLinkDisabled(boolean calculatedFieldLinkDisabled) {
        this.calculatedFieldLinkDisabled = calculatedFieldLinkDisabled;
    }

}
