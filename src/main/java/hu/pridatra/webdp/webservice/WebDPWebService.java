/*
 * JAX-WS SOAP contract for the business service. Two operations take plain strings and return
 * Response. The rest each take one typed request object and return a WSResponse. Each action value
 * sets the SOAPAction of its operation.
 */
package hu.pridatra.webdp.webservice;

import hu.pridatra.webdp.model.webservice.WSGetEntityListRequest;
import hu.pridatra.webdp.model.webservice.WSGetEntityRequest;
import hu.pridatra.webdp.model.webservice.WSGetUserMenuItemsRequest;
import hu.pridatra.webdp.model.webservice.WSRequest;
import hu.pridatra.webdp.model.webservice.WSResponse;
import hu.pridatra.webdp.model.webservice.WSTransitionExecutionRequest;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * Document style with wrapped parameters puts each operation's arguments inside one element named
 * after the operation.
 */
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, parameterStyle = SOAPBinding.ParameterStyle.WRAPPED)
@WebService
public interface WebDPWebService {

	@WebMethod(action = "invokeBusinessMethod")
	public Response invokeBusinessMethod(String system,
			String descr,
			String method,
			ParameterMapHolder parameters);
	
	@WebMethod(action = "stateTransition")
	public Response stateTransition(String system,
			String entityId,
			String transition);

	@WebMethod(action = "handleWSRequest")
	public WSResponse handleWSRequest(
			WSRequest wsRequest);

	@WebMethod(action = "getEntity")
    public WSResponse getEntity(
    		WSGetEntityRequest wsRequest);

	@WebMethod(action = "getEntityList")
    public WSResponse getEntityList(
    		WSGetEntityListRequest wsRequest);

    @WebMethod(action = "transition")
    public WSResponse transition(
    		WSTransitionExecutionRequest wsRequest);

    @WebMethod(action = "getUserMenuItems")
    public WSResponse getUserMenuItems(
    		WSGetUserMenuItemsRequest wsRequest);

}
