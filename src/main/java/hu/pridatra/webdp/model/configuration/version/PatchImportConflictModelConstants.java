/*
 * Holds the transition name and web method key for downloading a patch-import conflict's content.
 */
package hu.pridatra.webdp.model.configuration.version;

public final class PatchImportConflictModelConstants {
    public static final String TRANSITION_CONTENT_DOWNLOAD = "transition_conflictContentDownload";
    
    public static final String WEBMETHOD_CONTENT_DOWNLOAD = "ConflictContentDownloadWebMethod";
}
