/*
 * Holds the settings of one calculation row: the name of the field to aggregate, the
 * CalculationType applied to it, and optional prefix and postfix text. It is Serializable so it
 * can be kept in KanbanComponentSettings, which is stored as XML.
 */
package hu.pridatra.webdp.model.component.kanban;

import hu.pridatra.webdp.model.component.pivot.CalculationType;

import java.io.Serializable;

public class CalculationRowSettings implements Serializable {

    private String prefix;
    private String postfix;
    private String field;
    private CalculationType calculationType;

    /**
     * The no-argument constructor leaves every field null.
     */
    public CalculationRowSettings() {
    }

    /**
     * Delegates to the four-argument constructor with null prefix and postfix, so both stay unset.
     */
    public CalculationRowSettings(String field, CalculationType calculationType) {
        this(field, calculationType, null, null);
    }

    public CalculationRowSettings(String field, CalculationType calculationType,
                                  String prefix, String postfix) {

        this.field = field;
        this.calculationType = calculationType;
        this.prefix = prefix;
        this.postfix = postfix;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPostfix() {
        return postfix;
    }

    public void setPostfix(String postfix) {
        this.postfix = postfix;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public CalculationType getCalculationType() {
        return calculationType;
    }

    public void setCalculationType(CalculationType calculationType) {
        this.calculationType = calculationType;
    }
}
