package hu.pridatra.webdp.api.configuration.version;

import com.healthmarketscience.rmiio.RemoteInputStream;
import com.healthmarketscience.rmiio.RemoteInputStreamClient;

import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.BaseException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConfigVersion Utility Class
 *
 */
public final class ConfigVersionApiUtil {

	/**Logger */
	private static final Logger logger = LoggerFactory.getLogger(ConfigVersionApiUtil.class);

	/**
	 * Hidden constructor
	 */
	private ConfigVersionApiUtil() {}

	/**
	 * Returns the save type of the given ConfigVersion
	 * @param entityInfo with input info
	 * @return ConfigVersionSaveType
	 */
	public static ConfigVersionSaveType getSaveType(EntityInfo entityInfo) {
		// The key is the enum's simple class name. A missing value, or one of any other type,
		// falls back to DEFAULT.
		Object paramValue = getCustomParameter(entityInfo, ConfigVersionSaveType.class.getSimpleName());
		ConfigVersionSaveType saveType = null;
		if (paramValue instanceof ConfigVersionSaveType) {
			saveType = (ConfigVersionSaveType)paramValue;
		} else {
			saveType = ConfigVersionSaveType.DEFAULT;
		}
		return saveType;
	}

	/**
	 * Returns the file content of the given type from provided ConfigVersion
	 * @param entityInfo with input info
	 * @param parameterName
	 * @return byte array
	 */
	public static byte[] getFileContent(EntityInfo entityInfo, String parameterName) {
		Object paramValue = getCustomParameter(entityInfo, parameterName);
		byte[] content = null;
		// A remote stream is read fully into memory and then closed with true. If reading fails,
		// it is closed with false and the IOException is rethrown wrapped in BaseException. A
		// failure of that close is only logged.
		if (paramValue instanceof RemoteInputStream) {
			RemoteInputStream remoteInputStream = (RemoteInputStream)paramValue;
			try {
				InputStream inputStream = RemoteInputStreamClient.wrap(remoteInputStream);
				content = IOUtils.toByteArray(inputStream);
				remoteInputStream.close(true);
			} catch (IOException e) {
				try {
					remoteInputStream.close(false);
				} catch(Exception ex) {
					logger.error("Cannot close remote input stream", ex);
				}
				throw new BaseException(e);
			}
		} else {
			// Any other value is cast directly: null yields null, and a non-byte-array value
			// throws ClassCastException.
			content = (byte[]) paramValue;
		}
		return content;
	}

	/**
	 * Returns the config file content of the given ConfigVersion
	 * @param entityInfo with input info
	 * @return InputStream
	 */
	public static InputStream getConfigFileContent(EntityInfo entityInfo) {
		// If the parameter is absent, the null content makes the ByteArrayInputStream constructor
		// throw a NullPointerException.
		return new ByteArrayInputStream(ConfigVersionApiUtil.getFileContent(entityInfo, "ConfigVersionFileContent"));
	}

	/**
	 * Returns the patch file content of the given ConfigVersion
	 * @param entityInfo with input info
	 * @return InputStream
	 */
	public static InputStream getPatchFileStream(EntityInfo entityInfo) {
		return new ByteArrayInputStream(ConfigVersionApiUtil.getFileContent(entityInfo, "PatchFileContent"));
	}

	/**
	 * Returns the mainfest info map of the given configVersion
	 * @param entityInfo with input info
	 * @return info map
	 */
	public static Map<String, String> getManifestInfo(EntityInfo entityInfo) {
		Object paramValue = getCustomParameter(entityInfo, "ManifestInfo");
		// Only the Map type is checked here. Key and value types are trusted by the unchecked
		// cast.
		if (paramValue instanceof Map<?, ?>) {
			@SuppressWarnings("unchecked")
			Map<String, String> manifestInfo = (Map<String, String>)paramValue;
			return manifestInfo;
		}
		return null;
	}

	/**
	 * Initial version name getter
	 * @param entityInfo with input info
	 * @return initial version name
	 */
	public static String getInitialVersion(EntityInfo entityInfo) {
		Object paramValue = getCustomParameter(entityInfo, "InitialVersion");
		if (paramValue instanceof String) {
			return (String)paramValue;
		}
		return null;
	}

	/**
	 * Returns whether the cache must be cleared or not
	 * @param entityInfo with input info
	 * @return true - clear, false - not clear
	 */
	public static boolean mustClearCache(EntityInfo entityInfo) {
		Object paramValue = getCustomParameter(entityInfo, "ClearCache");
		if (paramValue instanceof Boolean) {
			return ((Boolean)paramValue).booleanValue();
		}
		// The cache is cleared unless a Boolean false is given explicitly.
		return true;
	}


	/**
	 * Returns the custom parameter of the given entity info
	 * @param entityInfo with input info
	 * @param key
	 * @return object
	 */
	private static Object getCustomParameter(EntityInfo entityInfo, String key) {
		// A null entityInfo yields null for every key, so callers fall back to their defaults.
		return (entityInfo != null ? entityInfo.getCustomParameters().get(key) : null);
	}

	/**
	 * Validate configVersion by character rules
	 *
	 * @param value value To validate
	 * @return validation result if invalid
	 */
	public static ValidationResult runRegexValidationForVersionField(String value) {
		if(value != null) {
			// Allows only letters, digits, dot, underscore and hyphen. The empty string matches
			// because of the star. For example, "v1.2_rc-1" passes and "v 1.2" fails. A null value
			// is not checked.
			Pattern pattern = Pattern.compile("[a-zA-Z0-9\\._\\-]*");
			if(!pattern.matcher(value).matches()) {
				return new ValidationResult("wdp/configVersionFieldInvalidChararcters");
			}
		}

		// Null means the value is valid.
		return null;
	}

}
