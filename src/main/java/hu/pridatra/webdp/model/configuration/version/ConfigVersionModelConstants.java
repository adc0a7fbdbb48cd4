/*
 * String keys shared by configuration versioning: transition and web method names, a rule name,
 * page names, keys for file content and manifest information, and a system property section with a
 * modified-config key.
 */
package hu.pridatra.webdp.model.configuration.version;

public final class ConfigVersionModelConstants {
    /**
     * Each download transition key is "transition_" followed by its web method key, so
     * transition_ConfigFileDownloadWebMethod pairs with ConfigFileDownloadWebMethod.
     */
    public static final String TRANSITION_CONFIGFILE_DOWNLOAD = "transition_ConfigFileDownloadWebMethod";
    public static final String TRANSITION_VERSION_ROLLBACK = "transition_VersionRollback";
    public static final String TRANSITION_CONFIG_PATCH_DOWNLOAD = "transition_ConfigPatchDownloadWebMethod";
    public static final String WEBMETHOD_KEY_CONFIGFILE_DOWNLOAD = "ConfigFileDownloadWebMethod";
    public static final String WEBMETHOD_KEY_CONFIG_PATCH_DOWNLOAD = "ConfigPatchDownloadWebMethod";
    
    public static final String RULE_VERSION_CREATE_PAGECHOOSER = "VersionCreatePageChooser";
    public static final String PAGE_CONFIG_UPLOAD = "ConfigVersionUploadPage";
    public static final String PAGE_PATCH_IMPORT = "PatchImportPage";
    
    public static final String CONFIG_FILE_CONTENT = "ConfigVersionFileContent";
    public static final String PATCH_FILE_CONTENT = "PatchFileContent";
    public static final String MANIFESTINFO = "ManifestInfo";
    
    public static final String INITIAL_VERSION = "InitialVersion";
    
    public static final String CLEAR_CACHE = "ClearCache";
    
    public static final String SYSPROPERTY_CONFIGVERSION_SECTION = "configVersion";
    public static final String SYSPROPERTY_UNSAVED_CONFIG_KEY = "configModified"; 
}
