package hu.pridatra.webdp.api.webservice;

import hu.pridatra.webdp.model.webservice.WSException;
import hu.pridatra.webdp.model.webservice.WSRequest;
import hu.pridatra.webdp.model.webservice.WSResult;

/**
 * Handles one request type. Failure may be reported by throwing WSException instead of returning a
 * result.
 */
public interface WSRequestHandler<T> {

    /**
     * Kezel egy webservice kérést.
     *
     * @param request
     * @return
     * @throws WSException
     */
    WSResult<T> handleRequest(WSRequest request) throws WSException;
}
