package hu.pridatra.webdp.api.configuration.version;

/**
 * Configuration version save type enum object
 *
 */
public enum ConfigVersionSaveType {

	// Default or unknown type when using UI button creation
	DEFAULT,

	// Type when using modeler save button creation
	CREATE_NEW_CONTENT,

	// Version rollback process creation
	VERSION_ROLLBACK,

	// Version creation using repository import
	VERSION_UPLOAD,

	// Version creation using patch import process
	PATCH_IMPORT;
}
