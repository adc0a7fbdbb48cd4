package hu.pridatra.webdp.model.filter;

/**
 * Passes when the value of the property is null. Wrapped in Not it is written as "x != null".
 */
public class IsNull implements Filter {

    private final Object propertyId;

    public IsNull(Object propertyId) {
        this.propertyId = propertyId;
    }

    @Override
    public boolean passesFilter(Object entity) {
        return FilterUtil.getValue(entity, (String) propertyId) == null;
    }

    public Object getPropertyId() {
        return propertyId;
    }
}
