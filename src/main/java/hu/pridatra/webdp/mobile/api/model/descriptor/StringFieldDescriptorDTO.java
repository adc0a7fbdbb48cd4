/*
 * Describes a text field by its display length, storage length, default value, NORMAL or DOUBLE
 * size, dynamic-size flag, row limit and suggestions flag.
 */
package hu.pridatra.webdp.mobile.api.model.descriptor;

public class StringFieldDescriptorDTO extends ItemDescriptorDTO {

    public enum StringFieldSize {
        NORMAL,
        DOUBLE
    }

    /**
     * These three are protected, so subclasses such as the link descriptor can use them; the rest
     * are private and reachable only through getters.
     */
    protected Integer length;

    protected Integer dbLength;

    protected String defaultValue;

    private StringFieldSize fieldSize;

    /**
     * Boxed, so it has three states: true, false, or null when unset, whereas showSuggestions is
     * primitive and defaults to false.
     */
    private Boolean dynamicSize;

    private Integer maxRows;

    private boolean showSuggestions;

    public StringFieldDescriptorDTO() {
    }

    public StringFieldDescriptorDTO(
            final Integer length,
            final Integer dbLength,
            final String defaultValue,
            final StringFieldSize fieldSize,
            final Boolean dynamicSize,
            final Integer maxRows,
            final boolean showSuggestions) {
        this.length = length;
        this.dbLength = dbLength;
        this.defaultValue = defaultValue;
        this.fieldSize = fieldSize;
        this.dynamicSize = dynamicSize;
        this.maxRows = maxRows;
        this.showSuggestions = showSuggestions;
    }

    public Integer getLength() {
        return length;
    }

    public Integer getDbLength() {
        return dbLength;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public StringFieldSize getFieldSize() {
        return fieldSize;
    }

    public Boolean getDynamicSize() {
        return dynamicSize;
    }

    public Integer getMaxRows() {
        return maxRows;
    }

    public boolean isShowSuggestions() {
        return showSuggestions;
    }
}
