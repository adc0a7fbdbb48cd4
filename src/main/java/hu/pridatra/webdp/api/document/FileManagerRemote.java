/*
 * Declares storing raw bytes and fetching or deleting stored files by a string key.
 */
package hu.pridatra.webdp.api.document;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.model.document.FileEntity;

public interface FileManagerRemote {

    FileEntity getFileByKey(String key);

    void deleteFileByKey(String key, MethodExecutionContext methodExecutionContext);

    String storeFile(byte[] data, MethodExecutionContext methodExecutionContext);

}
