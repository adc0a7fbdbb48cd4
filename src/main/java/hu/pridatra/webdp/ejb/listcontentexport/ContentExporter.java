package hu.pridatra.webdp.ejb.listcontentexport;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * Universal exporter interface to work with all kind of proton entities.
 * The class should be able to write both single and more items.
 */
public interface ContentExporter<T> extends Serializable {

    /**
     * Flushes the exported data.
     *
     * @throws IOException in case of any output error.
     */
    void flush() throws IOException;

    /**
     * Closes exporter and finishes exports.
     * This method can be called only once after data have write.
     * Write after close is prohibited but an IOException will raised otherwise.
     *
     * @param exportSucceeded True if export process finishes successfully and no error raised.
     * @throws IOException in case of any error during output.
     */
    void close(boolean exportSucceeded) throws IOException;

    /**
     * Writes the content of the given object.
     * The implementation should handle the given list directly and should not split into more calls!
     *
     * @param value Values of proton entities to be exported.
     */
    void write(List<T> value);

    /**
     * Writes the content of the given object.
     *
     * @param value Values of proton entity to be exported.
     */
    void write(T value);
}
