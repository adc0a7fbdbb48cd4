/*
 * Serializable holder for two document lists, changed ones and deleted ones; both start empty, are
 * never replaced, and the getters hand out the live lists for callers to fill.
 */
package hu.pridatra.webdp.model.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DocumentListHolder implements Serializable {
    private final List<DocumentEntity> dirtyDocuments = new ArrayList<>();
    private final List<DocumentEntity> deletedDocuments = new ArrayList<>();

    public List<DocumentEntity> getDirtyDocuments() {
        return dirtyDocuments;
    }

    public List<DocumentEntity> getDeletedDocuments() {
        return deletedDocuments;
    }
}
