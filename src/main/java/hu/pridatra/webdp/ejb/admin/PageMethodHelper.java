/*
 * Builds a new WebdpPageMethod from the given page name and sets nothing else.
 */
package hu.pridatra.webdp.ejb.admin;

import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpPageMethod;

public class PageMethodHelper {
    public static WebdpPageMethod getPageMethodWithDefaultPage(String pageName) {
        return new WebdpPageMethod(pageName);
    }
}
