/*
 * Configures the CSV exporter from application properties when it is built: the character
 * encoding, an optional UTF-8 byte order mark and the field separator. init runs after the base
 * class has set its UTF-8 and comma defaults. The BOM flag it settles is read by createWriter,
 * which the base class calls lazily on the first write.
 */
package hu.pridatra.webdp.ejb.listcontentexport;

import hu.pridatra.webdp.api.listcontentexport.ListExportPropertyValueResolver;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.BaseException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CSV Exporter used in ListContentExportBean which enhances {@link CsvExporter}.
 */
public class ListContentCsvExporter<T> extends CsvExporter<T> {

    private static final Logger logger = LoggerFactory.getLogger(ListContentCsvExporter.class);

    /**
     * Null until decided, and it stays null while the encoding is not UTF-8. Once it is true or
     * false, it is never re-read.
     */
    private Boolean useUtf8WithBom;

    /**
     * Constructor which sets the result output file and initializes csv specific default values.
     *
     * @param propertyIds              Properties to be exported.
     * @param generatedPropertyIds     Generated properties to be exported.
     * @param headerCaptions           Headers to exported properties.
     * @param headerUnivs              Universals of headers to exported  properties.
     * @param languageCode             Language of exported headers.
     * @param propertyValueResolver    Property value resolver.
     * @param outputStream             Output file.
     * @param universalLanguageManager UniversalLanguageManager.
     */
    public ListContentCsvExporter(final List<String> propertyIds, final Set<String> generatedPropertyIds,
                                  final Map<String, String> headerUnivs, final Map<String, String> headerCaptions,
                                  final String languageCode, final ListExportPropertyValueResolver propertyValueResolver,
                                  final OutputStream outputStream, final UniversalLanguageManager universalLanguageManager) {

        super(propertyIds, generatedPropertyIds, headerUnivs, headerCaptions, languageCode, propertyValueResolver,
                outputStream, universalLanguageManager);

        this.init();
    }

    private void init() {
        String encodingFromProperty = ApplicationProperties.getProperty("character_encoding", null);

        // The value is trimmed first. A missing or blank value keeps the default UTF-8 and only
        // decides the BOM flag.
        if (encodingFromProperty != null && !(encodingFromProperty = encodingFromProperty.trim()).isEmpty()) {
            // The overridden setEncoding also settles the BOM flag, so a character_encoding of
            // utf-8 still honours the BOM property.
            this.setEncoding(encodingFromProperty);
        } else {
            this.setUseUtf8WithBom();
        }

        String separatorFromProperty = ApplicationProperties.getProperty("list_content_csv_export_separator", null);

        if (separatorFromProperty != null) {
            separatorFromProperty = separatorFromProperty.trim();
            // Only exactly one character after trimming is used. A whitespace-only value, a tab
            // included, trims to empty and silently keeps the current separator.
            if (separatorFromProperty.length() == 1) {
                this.setSeparator(separatorFromProperty.charAt(0));
            } else if (separatorFromProperty.length() > 1) {
                logger.warn("Property 'list_content_csv_export_separator' has an invalid value in application.properties! A character is " +
                        "expected as separator not a string!");
            }
        }
    }

    @Override
    protected Writer createWriter() throws UnsupportedEncodingException {
        Writer writer = super.createWriter();

        // Matching ignores case but is otherwise exact, so only the name utf-8 enables the BOM.
        // Boolean.TRUE.equals treats a still-null flag as false.
        if ("utf-8".equalsIgnoreCase(getEncoding()) && Boolean.TRUE.equals(useUtf8WithBom)) {
            try {
                // The base class creates the writer once, before the header row, so U+FEFF appears
                // once at the very start of the output.
                writer.write('\ufeff');
            } catch (IOException e) {
                throw new BaseException(e);
            }
        }

        return writer;
    }

    @Override
    public void setEncoding(final String encoding) {
        super.setEncoding(encoding);
        this.setUseUtf8WithBom();
    }

    private void setUseUtf8WithBom() {
        // For example, with no character_encoding set the encoding is UTF-8, and
        // list_content_csv_export_utf8_with_bom=true makes the flag TRUE. A later setEncoding
        // cannot change it.
        if (useUtf8WithBom == null && "utf-8".equalsIgnoreCase(getEncoding())) {
            useUtf8WithBom = "true".equalsIgnoreCase(ApplicationProperties.getProperty("list_content_csv_export_utf8_with_bom", "false"));
        }
    }
}
