/*
 * Stateless EJB, exposed both locally and remotely, that stores raw file bytes as FileEntity rows
 * and addresses them by a string key, which is the entity id in decimal. storeFile saves the bytes
 * and returns that key, and getFileByKey parses it back. deleteFileByKey does nothing when no row
 * matches.
 */
package hu.pridatra.webdp.ejb.document;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.document.FileManager;
import hu.pridatra.webdp.api.document.FileManagerRemote;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.document.FileEntity;

import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

@Stateless
@Local(FileManager.class)
@Remote(FileManagerRemote.class)
public class FileManagerBean extends AbstractManager implements FileManager {

    @Override
    public FileEntity getFileByKey(String key) {
        // A non-numeric key makes Long.parseLong throw NumberFormatException.
        return runJPQLQueryWithSingleResult("SELECT f FROM FileEntity f WHERE f.id = ?1", FileEntity.class, Long.parseLong(key));
    }

    @Override
    public void deleteFileByKey(String key, MethodExecutionContext methodExecutionContext) {
        FileEntity f = getFileByKey(key);
        if (f != null) {
            getCrudManager().delete(f, methodExecutionContext);
        }
    }

    @Override
    public String storeFile(byte[] unsavedFile, MethodExecutionContext methodExecutionContext) {
        FileEntity file = new FileEntity();
        file.setFileBytes(unsavedFile);
        file = save(file, methodExecutionContext);
        return file.getId().toString();
    }
}
