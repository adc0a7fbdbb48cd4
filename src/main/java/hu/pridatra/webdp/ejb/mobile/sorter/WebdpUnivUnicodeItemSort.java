package hu.pridatra.webdp.ejb.mobile.sorter;

import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.filter.FilterUtil;
import hu.pridatra.webdp.util.EJBHelper;

import java.util.Locale;
import java.util.Map;

/**
 * Sorts entities by their property values as the user reads them: the value of a univ field
 * (UnivField, UnivLongField) is its text in the user's language, any other value is the property
 * value itself.
 *
 * @param <T> type of the sorted entities
 */
public class WebdpUnivUnicodeItemSort<T> extends ListUnicodeItemSorter<T> {

    private final Map<String, BusinessEntityDescriptorItem> itemDescriptors;

    private final String language;

    private final UniversalLanguageManager universalLanguageManager;

    /**
     * @param itemDescriptors the descriptor items of the sort properties, by property id
     * @param language        the user's language; null means the default one
     */
    public WebdpUnivUnicodeItemSort(Map<String, BusinessEntityDescriptorItem> itemDescriptors, String language) {
        super(language != null ? new Locale(language) : Locale.getDefault());
        this.itemDescriptors = itemDescriptors;
        this.language = language;
        this.universalLanguageManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
    }

    @Override
    protected Object getSortValue(T item, String propertyId) {
        Object value = FilterUtil.getValue(item, propertyId);
        BusinessEntityDescriptorItem descriptorItem = itemDescriptors.get(propertyId);
        if (value instanceof String && descriptorItem != null
                && (FieldType.UnivField.name().equals(descriptorItem.getFieldType())
                || FieldType.UnivLongField.name().equals(descriptorItem.getFieldType()))) {
            return universalLanguageManager.getValue((String) value, language);
        }
        return value;
    }
}
