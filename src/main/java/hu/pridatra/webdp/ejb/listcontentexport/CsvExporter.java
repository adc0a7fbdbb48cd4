package hu.pridatra.webdp.ejb.listcontentexport;

import au.com.bytecode.opencsv.CSVWriter;

import hu.pridatra.webdp.api.listcontentexport.ListExportPropertyValue;
import hu.pridatra.webdp.api.listcontentexport.ListExportPropertyValueResolver;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Basic and general content CSV exporter.
 */
public class CsvExporter<T> extends AbstractContentExporter<T> {
    /**
     * Created on the first write. Its null state also serves as the "header not yet written"
     * marker.
     */
    private CSVWriter writer;
    private final OutputStream outputStream;
    /**
     * Encoding and separator are read only when the writer is created, so changing them after the
     * first write has no effect.
     */
    private String encoding = "UTF-8";
    private char separator = ',';

    /**
     * Constructor which sets the result output file.
     *
     * @param propertyIds              Properties to be exported.
     * @param generatedPropertyIds     Generated properties to be exported.
     * @param headerCaptions           Headers to exported properties.
     * @param headerUnivs              Universals of headers to exported  properties.
     * @param languageCode             Language of exported headers.
     * @param propertyValueResolver    Resolver to exported property values.
     * @param outputStream             Output file.
     * @param universalLanguageManager Manager to resolve univs.
     */
    public CsvExporter(final List<String> propertyIds, final Set<String> generatedPropertyIds,
                       final Map<String, String> headerUnivs, final Map<String, String> headerCaptions,
                       final String languageCode, final ListExportPropertyValueResolver propertyValueResolver,
                       final OutputStream outputStream, final UniversalLanguageManager universalLanguageManager) {

        super(propertyIds, generatedPropertyIds, headerUnivs, headerCaptions, languageCode, propertyValueResolver,
                universalLanguageManager);

        this.outputStream = outputStream;
    }

    @Override
    protected void doWrite(final T value) {
        // Null items are skipped; no empty row is written for them.
        if (value != null) {
            this.getWriter().writeNext(this.getEntityRow(value));
        }
    }

    @Override
    protected void writeHeaderRowIfMissing() {
        // Because getWriter() creates the writer, this writes the header exactly once, on the
        // first write call. If close() runs with no prior write, the output gets nothing, not even
        // a header.
        if (writer == null) {
            this.getWriter().writeNext(this.getHeaderRow());
        }
    }

    private String[] getHeaderRow() {
        // One cell per property id, in list order; getPropertyIds() must not be null. For example,
        // ids [a, b, c] give a 3-element row.
        final String[] newLine = new String[getPropertyIds().size()];
        int counter = 0;
        for (String propertyId : getPropertyIds()) {
            newLine[counter++] = this.getHeaderTitle(propertyId);
        }
        return newLine;
    }

    private String[] getEntityRow(final T value) {
        int counter = 0;
        final String[] newLine = new String[getPropertyIds().size()];
        for (String propertyId : getPropertyIds()) {
            // Generated ids are checked first, so they are never read from the entity and need not
            // exist on it.
            if (this.isGeneratedPropertyId(propertyId)) {
                newLine[counter++] = this.createGeneratedValue(value, propertyId);
            } else {
                final Serializable propertyValue = this.getPropertyValue(value, propertyId);
                newLine[counter++] = this.getValue(value, propertyId, propertyValue);
            }
        }
        return newLine;
    }

    private CSVWriter getWriter() {
        if (writer == null) {
            try {
                // An unknown encoding is not rejected by setEncoding; it fails here, on the first
                // write, as BaseException.
                writer = OpenCsvUtil.createWriter(this.createWriter(), separator);
            } catch (UnsupportedEncodingException e) {
                throw new BaseException("Cannot instantiate writer class " + CSVWriter.class + ": unsupported encoding!", e);
            }
        }
        return writer;
    }

    /**
     * Gets the string value of given proton declared property.
     * The method delegates the problem to the property value resolver to
     * make possible to interpret proton values differently.
     *
     * @param value         Original proton entity from which value is get.
     * @param propertyId    Property id position in proton entity.
     * @param propertyValue The proton object property value to be represented in file.
     * @return Value to represent in file.
     */
    protected String getValue(final T value, final String propertyId, final Serializable propertyValue) {
        return this.listExportPropertyValueToString(this.getListExportValue(value, propertyId, propertyValue));
    }

    /**
     * Creates a string generated value by given name from the original data.
     *
     * @param value      Original proton data from which value is get.
     * @param propertyId Property id position in proton entity.
     * @return Value to represent in file.
     */
    protected String createGeneratedValue(final T value, final String propertyId) {
        return this.listExportPropertyValueToString(this.createGeneratedListExportValue(value, propertyId));
    }

    /**
     * Converts a list export property value to string.
     * If export value is not null and it's value not null it returns the object's toString()
     *
     * @param exportPropertyValue Resolved export property value.
     * @return String representation of export property value.
     */
    protected String listExportPropertyValueToString(final ListExportPropertyValue<?> exportPropertyValue) {
        // A null export value and a wrapper holding null both become an empty cell, never the text
        // "null".
        String result = "";
        if (exportPropertyValue != null) {
            final Object value = exportPropertyValue.getValue();
            if (value != null) {
                result = value.toString();
            }
        }
        return result;
    }

    @Override
    public void flush() throws IOException {
        // Before the first write there is no writer, so flush and close do nothing.
        if (writer != null) {
            writer.flush();
        }
    }

    @Override
    public void close(final boolean exportSucceeded) throws IOException {
        if (writer != null) {
            try {
                this.flush();
            } finally {
                writer.close();
            }
        }
    }

    /**
     * Creates and returns a writer for our export.
     * Current implementation does not buffer the data and use an OutputStreamWriter to write data to the proper stream.
     *
     * @return A writer to the required output stream related to file.
     * @throws UnsupportedEncodingException in case of the given encoding is not supported.
     */
    protected Writer createWriter() throws UnsupportedEncodingException {
        // OutputStreamWriter throws UnsupportedEncodingException when the charset name is unknown.
        return new OutputStreamWriter(this.getOutputStream(), getEncoding());
    }

    protected String getEncoding() {
        return encoding;
    }

    /**
     * Overrides default encoding with the given one.
     * This method should be called at the beginning and before running export, otherwise
     * it has no effect on an already created writer.
     *
     * @param encoding The new encoding to set. Default is UTF-8.
     */
    public void setEncoding(final String encoding) {
        Assert.hasText(encoding, "encoding is null or has zero length!");
        this.encoding = encoding;
    }

    public char getSeparator() {
        return separator;
    }

    public void setSeparator(final char separator) {
        this.separator = separator;
    }

    protected OutputStream getOutputStream() {
        return outputStream;
    }
}
