package hu.pridatra.webdp.api.configuration.version;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.model.configuration.version.ConfigVersion;
import hu.pridatra.webdp.model.validation.ValidationException;

import java.util.Map;

/**
 * Remote interface of ConfigVersionManager
 *
 */
public interface ConfigVersionManagerRemote {

	/**
	 * Saves the given ConfigVersion onto the DB
	 * @param model to save
	 * @param context of the business method run
	 * @return saved model
	 */
	public ConfigVersion saveConfigVersion(ConfigVersion model, MethodExecutionContext context);

	/**
	 * Checks uniqueness of the given version name
	 *
	 * @param versionName
	 * @throws ValidationException if the given version name is not unique
	 */
	public void validateVersionUniqueness(String versionName) throws ValidationException;

	/**
	 * Returns the content of the given version
	 *
	 * @param versionName
	 * @return config export file content as byte array
	 */
	public byte[] getVersionContent(String versionName);

	/**
	 * Checks wether there are unversioned configuration elements in the database
	 * @return true if there are or false in there are no unversioned
	 */
	public boolean hasUnversionedConfigurationElements();

	/**
	 * Searches and returns a configversion by its version name
	 *
	 * @param version config version name to search for
	 * @return found config version
	 */
	public ConfigVersion getConfigVersion(String version);

	/**
	 * Searches and returns the active confiig version
	 * @return config version
	 */
	public ConfigVersion getActiveConfigVersion();

	/**
	 * Retrieves the active configuration version info
	 *
	 * @return ActiveConfigVersionInfo containing the active version info
	 */
	public ActiveConfigVersionInfo getActiveConfigVersionInfo();

	/**
	 * Creates a patch file with the configuration differences
	 * between the given source version and the active one
	 *
	 * @param sourceVersion
	 * @param inputParameters empty for default configuration, or conflict materialization parameters for generating version w/o conflicting changes
	 * @return patch file content as byte array
	 */
	public byte[] createConfigPatch(String sourceVersion, Map<String, String> inputParameters);

	/**
	 * Returns thze conflict content of the given import entry
	 *
	 * @param patchImportConflictId
	 * @return conflict file as byte array
	 */
	public byte[] getPatchImportConflictContent(Long patchImportConflictId);

}
