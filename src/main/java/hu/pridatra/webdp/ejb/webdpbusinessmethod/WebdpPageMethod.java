/*
 * Business method that maps a BusinessEntityHolder input to a WebdpPageId result; its constructor
 * only passes the name on to WebdpBusinessMethod.
 */
package hu.pridatra.webdp.ejb.webdpbusinessmethod;

import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethod;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.page.WebdpPageId;

public class WebdpPageMethod extends WebdpBusinessMethod<WebdpPageId, BusinessEntityHolder> {

	public WebdpPageMethod(String name) {
		super(name);
	}

	@Override
	protected WebdpPageId process(BusinessEntityHolder input) {
		throw new UnsupportedOperationException();
	}
	
	
}
