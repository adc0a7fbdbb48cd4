/*
 * CDI observer that receives ThumbnailMessage events only after the firing transaction commits
 * successfully, so events from rolled-back transactions are dropped. It passes the document to
 * ThumbnailService, whose asynchronous method returns at once.
 */
package hu.pridatra.webdp.ejb.document;

import javax.ejb.EJB;
import javax.enterprise.event.Observes;
import javax.enterprise.event.TransactionPhase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThumbnailObserver {

    @EJB
    private ThumbnailService thumbnailService;

    private static final Logger logger = LoggerFactory.getLogger(ThumbnailObserver.class);

    public void onMessage(@Observes(during = TransactionPhase.AFTER_SUCCESS) ThumbnailMessage thumbnailMessage) {

        // sikeres commit után fut, így nem foglalja le a tranzakció DB erőforrásait
        this.thumbnailService.generateThumbnailForDocument(thumbnailMessage.getDocumentEntity());
    }

}
