/*
 * Exposes this system's WebdpWebServiceManager as a SOAP endpoint that other webdp installations
 * call. The class is a stateless EJB that has the manager injected. Its five request operations
 * each pass the incoming request object straight to the matching handler method and return that
 * handler's WSResponse unchanged. Any exception the manager throws propagates to the web service
 * layer without being caught here. The two operations that return Response are not served and
 * throw UnsupportedOperationException, so a client calling them gets no Response.
 */
package hu.pridatra.webdp.web.ws;

import hu.pridatra.webdp.api.webservice.WebdpWebServiceManager;
import hu.pridatra.webdp.model.webservice.WSGetEntityListRequest;
import hu.pridatra.webdp.model.webservice.WSGetEntityRequest;
import hu.pridatra.webdp.model.webservice.WSGetUserMenuItemsRequest;
import hu.pridatra.webdp.model.webservice.WSRequest;
import hu.pridatra.webdp.model.webservice.WSResponse;
import hu.pridatra.webdp.model.webservice.WSTransitionExecutionRequest;
import hu.pridatra.webdp.webservice.ParameterMapHolder;
import hu.pridatra.webdp.webservice.Response;
import hu.pridatra.webdp.webservice.WebDPWebService;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.jws.WebService;

/**
 * The inbound end of the service between webdp installations: the other systems' WebdpWebServiceManager
 * calls it as port businessServicePort of service businessService (at webdp_system_url_&lt;id&gt;
 * + "businessService"), and each request is handed to this system's WebdpWebServiceManager.
 */
@Stateless(name = "businessService")
@WebService(serviceName = "businessService", portName = "businessServicePort", targetNamespace = "http://ws.web.webdp.pridatra.hu/",
        endpointInterface = "hu.pridatra.webdp.webservice.WebDPWebService")
public class BusinessService implements WebDPWebService {

    /**
     * The container injects the manager, so the handler methods assume it is set and do no null
     * check.
     */
    @EJB
    private WebdpWebServiceManager webdpWebServiceManager;

    @Override
    public WSResponse handleWSRequest(WSRequest wsRequest) {
        // General requests go to handleRequest, and the specific request types below go to their
        // own handlers.
        return webdpWebServiceManager.handleRequest(wsRequest);
    }

    @Override
    public WSResponse getEntity(WSGetEntityRequest wsRequest) {
        return webdpWebServiceManager.handleGetEntityRequest(wsRequest);
    }

    @Override
    public WSResponse getEntityList(WSGetEntityListRequest wsRequest) {
        return webdpWebServiceManager.handleGetEntityListRequest(wsRequest);
    }

    @Override
    public WSResponse transition(WSTransitionExecutionRequest wsRequest) {
        return webdpWebServiceManager.handleTransitionRequest(wsRequest);
    }

    @Override
    public WSResponse getUserMenuItems(WSGetUserMenuItemsRequest wsRequest) {
        return webdpWebServiceManager.handleGetUserMenuItemsRequest(wsRequest);
    }

    /** No webdp system sends this operation. */
    @Override
    public Response invokeBusinessMethod(String system, String descr, String method, ParameterMapHolder parameters) {
        // Throwing here means the caller gets an error instead of a Response with success set to
        // false.
        throw new UnsupportedOperationException();
    }

    /** No webdp system sends this operation. */
    @Override
    public Response stateTransition(String system, String entityId, String transition) {
        throw new UnsupportedOperationException();
    }
}
