/*
 * Event payload carrying the document whose thumbnail should be generated; ThumbnailObserver
 * observes it.
 */
package hu.pridatra.webdp.ejb.document;

import hu.pridatra.webdp.model.document.DocumentEntity;

public class ThumbnailMessage {
    final DocumentEntity documentEntity;

    public ThumbnailMessage(DocumentEntity documentEntity) {
        this.documentEntity = documentEntity;
    }

    public DocumentEntity getDocumentEntity() {
        return documentEntity;
    }
}
