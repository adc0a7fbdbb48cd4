/*
 * Reports a missing screen component through a fixed message key, with the component id as that
 * key's only parameter.
 */
package hu.pridatra.webdp.api.exception;

import hu.pridatra.webdp.util.BaseException;

public class ScreenComponentMissingException extends BaseException {

	private String componentId;

	public ScreenComponentMissingException(String componentId) {
		this.componentId = componentId;
	}

	public String getMessageUnivId() {
		return "wdp/screenComponentMissing";
	}

	public Object[] getMessageUnivParams() {
		return new Object[]{componentId};
	}
}
