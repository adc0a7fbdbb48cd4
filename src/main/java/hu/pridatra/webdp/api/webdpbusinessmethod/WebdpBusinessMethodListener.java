/*
 * Base class for callbacks that a business method runs with its input before or after execution.
 */
package hu.pridatra.webdp.api.webdpbusinessmethod;

public abstract class WebdpBusinessMethodListener<T> {

    /**
     * Back-reference to the owning method, which the method sets when the listener is registered.
     */
    private WebdpBusinessMethod method;

    public abstract void onBusinessMethod(T input);

    public WebdpBusinessMethod getMethod() {
        return method;
    }

    public void setMethod(WebdpBusinessMethod method) {
        this.method = method;
    }
}
