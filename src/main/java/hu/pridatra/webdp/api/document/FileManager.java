/*
 * Local variant of FileManagerRemote, adding no methods.
 */
package hu.pridatra.webdp.api.document;

public interface FileManager extends FileManagerRemote {
}
