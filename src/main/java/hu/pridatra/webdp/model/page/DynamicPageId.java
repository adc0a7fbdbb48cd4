/*
 * A page id whose static flag is always false. copy builds a new DynamicPageId rather than a
 * WebdpPageId, so the copy still equals the original under WebdpPageId's class-checked equals.
 */
package hu.pridatra.webdp.model.page;

import hu.pridatra.webdp.model.pagecomponentid.PageComponentId;

public class DynamicPageId extends WebdpPageId {

	public DynamicPageId(String pageEntityName) {
		super(pageEntityName, false);
	}

	@Override
	public PageComponentId copy() {
		return new DynamicPageId(getPageEntityName());
	}
}
