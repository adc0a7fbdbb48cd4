package hu.pridatra.webdp.api.configuration.version;

import java.io.Serializable;

/**
 * DTO for the active configuration version info
 *
 */
public class ActiveConfigVersionInfo implements Serializable {

	/** Version value */
	private String version;

	/** Config modified value */
	private boolean configurationModified;

	/**
	 * Constructor
	 * @param version
	 * @param configurationModified
	 */
	public ActiveConfigVersionInfo(String version, boolean configurationModified) {
		// The version is not checked and may be null. Both fields stay mutable through the setters
		// after construction.
		super();
		this.version = version;
		this.configurationModified = configurationModified;
	}

	/**
	 * Version value getter
	 * @return version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Version value setter
	 * @param version
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Config modified getter
	 * @return configurationModified
	 */
	public boolean isConfigurationModified() {
		return configurationModified;
	}

	/**
	 * Config modified setter
	 * @param configurationModified
	 */
	public void setConfigurationModified(boolean configurationModified) {
		this.configurationModified = configurationModified;
	}
}
