/*
 * String constants with no behaviour: configuration keys for the business service endpoint, the
 * system URL and the system list and id, plus the SOAP service, port and WSDL namespace names.
 */
package hu.pridatra.webdp.webservice;

public class BusinessServiceProperties {

	public static final String SERVICE_ENDPOINT_POPERTY_NAME = "webdpBusinessServiceEndpoint";
	public static final String WEBDP_SYSTEM_ENDPOINT = "webdp_system_url";
	
	public static final String SERVICE_NAME = "businessService";
	public static final String SERVICE_PORT_NAME = "businessServicePort";
	public static final String WSDL_NAMESPACE = "http://ws.web.webdp.pridatra.hu/";

	public static final String WEBDP_SYSTEMS = "webdp_systems";
	public static final String SYSTEM_ID = "system_id";
	
}
