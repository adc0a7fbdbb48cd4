package hu.pridatra.webdp.model.filter;

/**
 * Passes when the string form of the property value contains the filter string, or starts with
 * it when only the prefix must match. With ignoreCase the filter string is held in lowercase.
 */
public class SimpleStringFilter implements Filter {

    private final Object propertyId;
    private final String filterString;
    private final boolean ignoreCase;
    private final boolean onlyMatchPrefix;

    public SimpleStringFilter(Object propertyId, String filterString, boolean ignoreCase, boolean onlyMatchPrefix) {
        this.propertyId = propertyId;
        this.filterString = ignoreCase ? filterString.toLowerCase() : filterString;
        this.ignoreCase = ignoreCase;
        this.onlyMatchPrefix = onlyMatchPrefix;
    }

    @Override
    public boolean passesFilter(Object entity) {
        Object propertyValue = FilterUtil.getValue(entity, (String) propertyId);
        if (propertyValue == null) {
            return false;
        }
        String value = ignoreCase ? propertyValue.toString().toLowerCase() : propertyValue.toString();
        return onlyMatchPrefix ? value.startsWith(filterString) : value.contains(filterString);
    }

    public Object getPropertyId() {
        return propertyId;
    }

    public String getFilterString() {
        return filterString;
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    public boolean isOnlyMatchPrefix() {
        return onlyMatchPrefix;
    }
}
