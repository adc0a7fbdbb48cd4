package hu.pridatra.webdp.webservice;

import java.io.Serializable;

/**
 * Answer of invokeBusinessMethod and stateTransition: whether the call succeeded, an error message
 * when it did not, and the value the call returned, if any.
 */
public class Response implements Serializable {

	private boolean success;

	private String errorMessage;

	private Object result;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

}
