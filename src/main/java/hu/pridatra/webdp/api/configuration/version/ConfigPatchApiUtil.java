package hu.pridatra.webdp.api.configuration.version;

import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API information handler for configuration patch fileset
 *
 */
public final class ConfigPatchApiUtil {

	private static final Logger logger = LoggerFactory.getLogger(ConfigPatchApiUtil.class);

	/** Patch info content separator element */
	public static final String REVISION_INFO_SEPARATOR = ":";

	/** Old version info key */
	public static final String PATCH_INFO_OLD_VERSION = "oldVersion";
	/** New version info key */
	public static final String PATCH_INFO_NEW_VERSION = "newVersion";

	/** Patch info file name */
	public static final String PATCH_INFO_FILE_NAME = "patch_info.txt";

	/** Patch file extenstion */
	public static final String PATCH_FILE_EXTENSION = "patch";

	/** Conflict info file name in config version */
	public static final String CONFLICTS_INFO_FILE_NAME = "conflicts.txt";

	/**
	 * Hidden constructor
	 */
	private ConfigPatchApiUtil() {}

	/**
	 * Returns the version names of the old and new versions from the given patch file
	 * @param patchInputStream
	 * @return version names
	 * @throws IOException
	 */
	public static Pair<String, String> getVersionsFromPatchInfo(InputStream patchInputStream) throws IOException {
		Assert.notNull(patchInputStream, "inputStream must be not null!");
		Pair<String, String> versions = null;
		ZipInputStream zipInputStream = new ZipInputStream(patchInputStream);
		// The reader wraps the zip stream, so it reads only the current entry's bytes. The charset
		// comes from the character_encoding application property.
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(zipInputStream, Charset.forName(ApplicationProperties
				.getProperty("character_encoding", null))));
		ZipEntry entry = null;
		boolean patchInfoFound = false;
		try {
			// Stops at the first entry named exactly patch_info.txt, including any folder prefix,
			// so a nested copy does not match. Returns null if no such entry exists.
			while (!patchInfoFound && (entry = zipInputStream.getNextEntry()) != null) {
				if (ConfigPatchApiUtil.isPatchInfoFile(entry.getName())) {
					patchInfoFound = true;
					logger.debug("Searching for version names in patch info file " + entry.getName());
					versions = ConfigPatchApiUtil.getVersionsFromPatchInfo(bufferedReader);
				}
				zipInputStream.closeEntry();
			}
		} finally {
			// Closing the zip stream also closes the caller's input stream.
			zipInputStream.close();
		}
		return versions;
	}

	/**
	 * Returns the version names of the old and new versions from the given inputstream
	 * @param bufferedReader
	 * @return version names
	 * @throws IOException
	 */
	private static Pair<String, String> getVersionsFromPatchInfo(BufferedReader bufferedReader) throws IOException {
		String[] parts;
		String line = null;
		String newVersion = null;
		String oldVersion = null;
		boolean newVersionFound = false;
		boolean oldVersionFound = false;
		while ((line = bufferedReader.readLine()) != null) {
			// Example: "oldVersion: 1.2" splits into "oldVersion" and " 1.2", and trimming gives
			// "1.2". A value containing a colon is cut at it, so "newVersion:a:b" gives "a". Lines
			// with no colon or nothing after it are skipped.
			parts = line.split(REVISION_INFO_SEPARATOR);
			if (parts != null && parts.length > 1 && parts[0] != null) {
				parts[0] = parts[0].trim();
				if (ConfigPatchApiUtil.PATCH_INFO_OLD_VERSION.equals(parts[0])) {
					oldVersionFound = true;
					if (parts[1] != null) {
						parts[1] = parts[1].trim();
						if (parts[1].length() > 0) {
							oldVersion = parts[1];
							logger.debug("Old version '" + oldVersion + "' found in patch info file");
						}
					}
					// Reading stops once both keys have been seen, even if one value was blank. A
					// repeated key overwrites the earlier value only while the other key is still
					// missing.
					if (newVersionFound) {
						break;
					}
				} else if (ConfigPatchApiUtil.PATCH_INFO_NEW_VERSION.equals(parts[0])) {
					newVersionFound = true;
					if (parts[1] != null) {
						parts[1] = parts[1].trim();
						if (parts[1].length() > 0) {
							newVersion = parts[1];
							logger.debug("New version '" + newVersion + "' found in patch info file");
						}
					}
					if (oldVersionFound) {
						break;
					}
				}
			}
		}
		// Null only when neither value was found. Otherwise either side of the pair may still be
		// null.
		return (oldVersion != null || newVersion != null) ? new Pair<String, String>(oldVersion, newVersion) : null;
	}

	/**
	 * Returns the version names of the old and new versions from the given file
	 * @param patchInfo
	 * @return version names
	 * @throws IOException
	 */
	public static Pair<String, String> getVersionsFromPatchInfo(File patchInfo) throws IOException {
		Assert.notNull(patchInfo, "patchInfo must be not null!");
		Pair<String, String> versions;
		BufferedReader bufferedReader = null;
		try {
			// FileReader uses the platform default charset, unlike the zip variant, which uses the
			// configured encoding.
			bufferedReader = new BufferedReader(new FileReader(patchInfo));
			versions = ConfigPatchApiUtil.getVersionsFromPatchInfo(bufferedReader);
		} finally {
			if (bufferedReader != null) {
				bufferedReader.close();
			}
		}
		return versions;
	}

	/**
	 * Checks whether a file is the patch info file or not
	 * @param fileName
	 * @return true: patch info file, false: not a patch info file
	 */
	public static boolean isPatchInfoFile(String fileName) {
		// Exact, case-sensitive comparison of the whole name. A null name gives false.
		return ConfigPatchApiUtil.PATCH_INFO_FILE_NAME.equals(fileName);
	}

}
