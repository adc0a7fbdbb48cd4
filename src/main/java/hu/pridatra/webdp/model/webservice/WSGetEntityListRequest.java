/*
 * Request for a list of entities of one descriptor, optionally narrowed by a filter string, sent
 * with the fixed message type "getEntityList".
 */
package hu.pridatra.webdp.model.webservice;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class WSGetEntityListRequest extends AbstractWSRequest {

    private String entityDescriptorId;

    private String filter;

    public WSGetEntityListRequest() {
    }

    public WSGetEntityListRequest(String entityDescriptorId, String filter, String senderSystemId, String targetSystemId, String user) {
        super(senderSystemId, targetSystemId, "getEntityList", user);
        setEntityDescriptorId(entityDescriptorId);
        setFilter(filter);
    }

    public String getEntityDescriptorId() {
        return entityDescriptorId;
    }

    /**
     * Unlike the base setters, this one rejects null with IllegalArgumentException, so the
     * descriptor id can never be cleared; the filter has no such check and may be null.
     */
    public void setEntityDescriptorId(String entityDescriptorId) {
        assertNotNull(entityDescriptorId, "entityDescriptorId must be not null!");
        this.entityDescriptorId = entityDescriptorId;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

}
