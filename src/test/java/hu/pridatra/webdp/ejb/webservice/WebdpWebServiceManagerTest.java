/*
 * Sends web service requests from this installation to itself. System "webdp" is given a URL that
 * points at the local container, then getEntity and transition requests are sent, and the
 * WSResponse is checked for success and body content. The last test sends to an unknown system
 * name and expects the call to fail.
 */
package hu.pridatra.webdp.ejb.webservice;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.document.DocumentManagerRemote;
import hu.pridatra.webdp.api.webservice.WebdpWebServiceManagerRemote;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.webservice.WSResponse;

import javax.ejb.EJBException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * This installation (system "webdp") calls itself over SOAP: the request goes out through the
 * JAX-WS client and comes back in through the businessService endpoint.
 */
public class WebdpWebServiceManagerTest {

    @BeforeClass
    public static void systemUrl() throws Exception {
        System.setProperty("application_webdp_system_url_webdp",
                "http://127.0.0.1:" + System.getProperty("httpejbd.port", "4204") + "/webdp-ejb/");
        WebdpContainer.initialized();
    }

    @Test
    public void getEntityRequestReturnsTheEntityOfTheTargetSystemAsJson() throws Exception {
        WebdpWebServiceManagerRemote webService = WebdpContainer.remote("WebdpWebServiceManagerBean");

        // The request names the target system and the entity, then matches the entity whose
        // loginName is "admin"; the last argument is the login "admin".
        WSResponse response = webService.sendGetEntityRequest("webdp", "wdp/User", "loginName", "admin", "admin");

        // The error code and message become the assertion text, so a failed call shows why it
        // failed.
        assertTrue(response.getErrorCode() + " " + response.getErrorMessage(), response.isSuccess());
        assertTrue(response.getResponseBody(), response.getResponseBody().contains("admin"));
    }

    @Test
    public void aDocumentIsReturnedWithAllItsFields() throws Exception {
        DocumentEntity document = new DocumentEntity();
        document.setTitle("wsDocument");
        document.setFileName("ws-document.txt");
        WebdpContainer.<DocumentManagerRemote> remote("DocumentManagerBean").saveDocument(document, new MethodExecutionContext(User.SYSTEM_USER));

        WSResponse response = WebdpContainer.<WebdpWebServiceManagerRemote> remote("WebdpWebServiceManagerBean")
                .sendGetEntityRequest("webdp", "wdp/DocumentEntity", "title", "wsDocument", "admin");

        // String.valueOf turns a null body into "null" instead of throwing, so the assertion
        // reports the error code and message.
        assertTrue(response.getErrorCode() + " " + response.getErrorMessage(), String.valueOf(response.getResponseBody()).contains("ws-document.txt"));
    }

    @Test
    public void transitionRequestWithoutAdditionalParametersIsExecuted() throws Exception {
        DocumentEntity document = new DocumentEntity();
        document.setTitle("wsTransition");
        document.setFileName("ws-transition.txt");
        // The document is saved in state CREATED, from which the test expects the "modify"
        // transition to run.
        document.setState("CREATED");
        WebdpContainer.<DocumentManagerRemote> remote("DocumentManagerBean").saveDocument(document, new MethodExecutionContext(User.SYSTEM_USER));

        WSResponse response = WebdpContainer.<WebdpWebServiceManagerRemote> remote("WebdpWebServiceManagerBean")
                .sendTransitionRequest("webdp", "wdp/DocumentEntity", "title", "wsTransition", "modify", "admin", "en", null);

        assertTrue(response.getErrorCode() + " " + response.getErrorMessage(), response.isSuccess());
    }

    @Test
    public void anUnknownTargetSystemIsRefused() throws Exception {
        try {
            WebdpContainer.<WebdpWebServiceManagerRemote> remote("WebdpWebServiceManagerBean")
                    .sendGetEntityRequest("elsewhere", "wdp/User", "loginName", "admin", "admin");
            fail();
        } catch (EJBException e) {
            // The failure arrives wrapped in an EJBException, and the text of its cause names the
            // system that wasn't found.
            assertTrue(String.valueOf(e.getCause()), String.valueOf(e.getCause()).contains("Couldn't find system 'elsewhere'"));
        }
    }
}
