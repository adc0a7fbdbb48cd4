package hu.pridatra.webdp.ejb.configuration.transfer;

import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.EntityUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;

/**
 * Helpers of the configuration archive: the XML form of the entries and the version info file,
 * whose "version : &lt;name&gt;" line names the configuration version.
 */
public final class ConfigTransferUtils {

    private static final String VERSION_INFO_FILE_NAME = "version_info.txt";

    private static final String VERSION_KEY = "version";

    private static final String KEY_SEPARATOR = " : ";

    private static final String CHARSET = ApplicationProperties.getProperty("character_encoding", "UTF-8");

    private ConfigTransferUtils() {
    }

    public static boolean isVersionInfoFile(String fileName) {
        return VERSION_INFO_FILE_NAME.equalsIgnoreCase(FilenameUtils.getName(fileName));
    }

    /**
     * Reads the version info file to its end (the reader may be shared by the next zip entries)
     * and returns the value of its version line, or null if it has none.
     */
    public static String getVersionFromVersionInfoFile(BufferedReader reader) throws IOException {
        String version = null;
        String line;
        while ((line = reader.readLine()) != null) {
            int separator = line.indexOf(KEY_SEPARATOR);
            if (separator >= 0 && VERSION_KEY.equals(line.substring(0, separator).trim())) {
                version = line.substring(separator + KEY_SEPARATOR.length()).trim();
            }
        }
        return version;
    }

    /**
     * Returns the version named in the version info file of the zipped configuration, or null if
     * the archive has no such file.
     */
    public static String getVersionFromVersionInfo(ByteArrayInputStream zipContent) throws IOException {
        try (ZipInputStream zipInputStream = new ZipInputStream(zipContent)) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (!entry.isDirectory() && isVersionInfoFile(entry.getName())) {
                    return getVersionFromVersionInfoFile(
                            new BufferedReader(new InputStreamReader(zipInputStream, Charset.forName(CHARSET))));
                }
            }
        }
        return null;
    }

    public static <T> String toXmlWithCdataConversion(T object) {
        return EntityUtils.toXmlWithCdataConversion(object);
    }
}
