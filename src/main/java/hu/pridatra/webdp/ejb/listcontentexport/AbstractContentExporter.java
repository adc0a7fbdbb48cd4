package hu.pridatra.webdp.ejb.listcontentexport;

import hu.pridatra.webdp.api.data.valueconverter.ValueConversionException;
import hu.pridatra.webdp.api.listcontentexport.ListExportPropertyValue;
import hu.pridatra.webdp.api.listcontentexport.ListExportPropertyValueResolver;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.model.filter.FilterUtil;
import hu.pridatra.webdp.model.queryrow.QueryRow;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract class of universal list to file exporter.
 */
public abstract class AbstractContentExporter<T> implements ContentExporter<T> {
    /**
     * Not final: when the constructor receives null, the manager is looked up lazily in
     * getUniversalLanguageManager() and cached here.
     */
    private UniversalLanguageManager universalLanguageManager;
    private final List<String> propertyIds;
    private final Set<String> generatedPropertyIds;
    private final ListExportPropertyValueResolver propertyValueResolver;
    private final String languageCode;
    private final Map<String, String> headerCaptions;
    private final Map<String, String> headerUnivs;

    
    /**
     * Constructor with export params.
     *
     * @param propertyIds                Properties to be exported.
     * @param generatedPropertyIds       Generated properties to be exported.
     * @param headerCaptions             Headers to exported properties.
     * @param headerUnivs                Universals of headers to exported  properties.
     * @param languageCode               Language of exported headers.
     * @param propertyValueResolver      Resolver to exported property values.
     * @param universalLanguageManager   Universal manager to get values of universals.
     */
    public AbstractContentExporter(final List<String> propertyIds, final Set<String> generatedPropertyIds,
                                   final Map<String, String> headerUnivs, final Map<String, String> headerCaptions,
                                   final String languageCode, final ListExportPropertyValueResolver propertyValueResolver,
                                   final UniversalLanguageManager universalLanguageManager) {
        this.propertyIds = propertyIds;
        this.generatedPropertyIds = generatedPropertyIds;
        this.languageCode = languageCode;

        this.headerUnivs = headerUnivs;
        this.headerCaptions = headerCaptions;
        this.propertyValueResolver = propertyValueResolver;
        this.universalLanguageManager = universalLanguageManager;
    }

    /**
     * Writes a content into the underlying output.
     * The content is the appropriate proton data converted to one or more rows and it depends on implementation.
     *
     * @param value Original item to be converted to writable rows and data.
     */
    @Override
    public void write(final List<T> value) {
        // The header goes out before the null check, so a null or empty list still produces the
        // header row.
        writeHeaderRowIfMissing();
        if (value != null) {
            for (T o : value) {
                doWrite(o);
            }
        }
    }

    @Override
    public void write(final T value) {
        // The header is ensured even when the value is null; doWrite decides what a null item
        // means.
        writeHeaderRowIfMissing();
        doWrite(value);
    }

    /**
     * Method writes a converted version of single value into the underlying output.
     * The value is a prepared row of one or more data of proton object and it depends on implementation.
     *
     * @param value Original item to be converted to a writable row.
     */
    protected abstract void doWrite(T value);

    /**
     * Writes header row if it is missing from output.
     */
    protected abstract void writeHeaderRowIfMissing();

    /**
     * Gets the title of given property id.
     * This is the value to be written to header of export.
     *
     * @param propertyId Property id to get header value.
     * @return Title of property id if found otherwise empty string.
     */
    protected String getHeaderTitle(final String propertyId) {
        // Precedence: the translated univ wins. The caption is used only when there is no univ for
        // the id or the translation returns null. If neither gives a value, the result is "".
        String stringValue = null;
        if (headerUnivs != null) {
            String univ = headerUnivs.get(propertyId);
            if (univ != null) {
                // The language manager is only obtained when some property actually has a univ.
                stringValue = getUniversalLanguageManager().getValue(univ, languageCode);
            }
        }
        if (stringValue == null && headerCaptions != null) {
            stringValue = headerCaptions.get(propertyId);
        }
        return stringValue == null ? "" : stringValue;
    }

    /**
     * Gets the value of given proton declared property.
     *
     * @param value Original proton data from which value is get.
     * @param propertyId Property id position in proton entity.
     * @param propertyValue The proton object property value to be represented in file.
     * @return Value to represent in file.
     */
    protected ListExportPropertyValue<?> getListExportValue(final T value, final String propertyId,
                                                            final Serializable propertyValue) {
        if (propertyValueResolver != null) {
            try {
                // The resolver's answer is returned as is, including null. The checked conversion
                // error is rethrown unchecked, so the write methods need not declare it.
                return propertyValueResolver.getListExportValue(value, propertyId, propertyValue);
            } catch (ValueConversionException e) {
                throw new BaseException(e);
            }
        }
        // Without a resolver the raw value is wrapped unchanged; a null property value stays null
        // rather than becoming an empty wrapper.
        return propertyValue == null ? null : new ListExportPropertyValue<Serializable>(propertyValue);
    }

    /**
     * Creates a generated value by given name from the original data.
     *
     * @param value Original proton data from which value is created.
     * @param propertyId Property id position in proton entity.
     * @return Value to represent in file.
     */
    protected ListExportPropertyValue<?> createGeneratedListExportValue(final T value, final String propertyId) {
        if (propertyValueResolver != null) {
            try {
                return propertyValueResolver.createGeneratedListExportValue(value, propertyId);
            } catch (ValueConversionException e) {
                throw new BaseException(e);
            }
        }
        // Without a resolver, generated properties have no value at all.
        return null;
    }

    /**
     * Gets the property value by property id of given proton entity.
     *
     * @param value Original proton data from which value is get.
     * @param propertyId Property id position in proton entity.
     * @return The found value in proton entity.
     */
    protected Serializable getPropertyValue(final T value, final String propertyId) {
        // QueryRow values are read by id directly; any other object goes through FilterUtil. A
        // non-Serializable value fails here with ClassCastException.
        if (value instanceof QueryRow) {
            return (Serializable)((QueryRow) value).getValue(propertyId);
        } else {
            return (Serializable)FilterUtil.getValue(value, propertyId);
        }
    }

    /**
     * Identifies if given property is a generated one.
     *
     * @param propertyId The property identifier to be checked.
     * @return True if given property is generated.
     */
    protected boolean isGeneratedPropertyId(final String propertyId) {
        // A null set means no property is treated as generated.
        return generatedPropertyIds != null && generatedPropertyIds.contains(propertyId);
    }

    protected List<String> getPropertyIds() {
        return propertyIds;
    }

    protected Set<String> getGeneratedPropertyIds() {
        return generatedPropertyIds;
    }

    protected ListExportPropertyValueResolver getPropertyValueResolver() {
        return propertyValueResolver;
    }

    protected String getLanguageCode() {
        return languageCode;
    }

    protected Map<String, String> getHeaderCaptions() {
        return headerCaptions;
    }

    protected Map<String, String> getHeaderUnivs() {
        return headerUnivs;
    }

    protected UniversalLanguageManager getUniversalLanguageManager() {
        // The EJB lookup happens once, on first need, and the result is kept for later calls.
        if (universalLanguageManager == null) {
            universalLanguageManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
        }
        return universalLanguageManager;
    }
}
