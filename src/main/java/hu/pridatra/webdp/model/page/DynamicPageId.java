package hu.pridatra.webdp.model.page;

public class DynamicPageId extends WebdpPageId {

	/**
	 * Always non-static, and equals compares classes, so it is never equal to a plain WebdpPageId
	 * with the same name.
	 */
	public DynamicPageId(String pageEntityName) {
		super(pageEntityName, false);
	}
}
