/*
 * Requires implementers to be Serializable and to expose a list of DocumentDTO entries.
 */
package hu.pridatra.webdp.mobile.api.model;

import java.io.Serializable;
import java.util.List;

public interface SyncResultDTOIntf extends Serializable {
    public List<DocumentDTO> getUploadableDocuments();
}
