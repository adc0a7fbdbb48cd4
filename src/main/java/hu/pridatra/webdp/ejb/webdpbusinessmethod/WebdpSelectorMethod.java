/*
 * Business method that turns a BusinessEntityHolder into a page id. process asks getSelectedPage
 * for a page name, then getWebdpPageId wraps that name, falling back to the default page id set
 * through its setter. Subclasses can override either step.
 */
package hu.pridatra.webdp.ejb.webdpbusinessmethod;

import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethod;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.page.WebdpPageId;

public class WebdpSelectorMethod  extends WebdpBusinessMethod<Object, BusinessEntityHolder>{

	private  String decisionRuleName;
	private  WebdpPageId defaultPageId;

	
	
	public WebdpSelectorMethod(String name) {
		super(name);
		this.decisionRuleName = decisionRuleName;
	}

	@Override
	protected Object process(BusinessEntityHolder baseBusinessEntity) {
		return getWebdpPageId(getSelectedPage(baseBusinessEntity));
	}

	// No decision rule is evaluated here, so no page is selected and the default page applies
	protected String getSelectedPage(BusinessEntityHolder baseBusinessEntity) {
		return null;
	}
	
	/**
	 * Example: a null selection with no default page set returns null, while the name "orderPage"
	 * yields new WebdpPageId("orderPage", false).
	 */
	protected WebdpPageId getWebdpPageId(String selectedPage) {
		if(selectedPage == null) {
			if(defaultPageId != null) {
				return defaultPageId;
			}
			return null;
		}
		return new WebdpPageId(selectedPage, false);
	}

	public void setDecisionRuleName(String decisionRuleName) {
		this.decisionRuleName = decisionRuleName;
	}

	public  String getDecisionRuleName() {
		return decisionRuleName;
	}

	public WebdpPageId getDefaultPageId() {
		return defaultPageId;
	}

	public void setDefaultPageId(WebdpPageId defaultPageId) {
		this.defaultPageId = defaultPageId;
	}
	
	
}
