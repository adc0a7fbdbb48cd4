package hu.pridatra.webdp.ejb.webdpbusinessmethod;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;

import java.io.Serializable;

/**
 * Data class for serialization of parameters of successfully preprocessed method for use at post process.
 */
public class BusinessMethodQueueData implements Serializable {

	/**
	 * Serialization succeeds only if the input and execution context instances are themselves
	 * serializable.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Package-private fields, set only in the constructor and exposed through getters alone.
	 */
	Serializable input;
	MethodExecutionContext executionContext;
	String businessMethodURL;

	/**
	 * Constructor of queue data class.
	 *
	 * @param input The method input serializable parameter.
	 * @param executionContext The method execution context.
	 * @param businessMethodURL The business method's URL.
	 */
	public BusinessMethodQueueData(Serializable input, MethodExecutionContext executionContext,
			String businessMethodURL) {
		this.input = input;
		this.executionContext = executionContext;
		this.businessMethodURL = businessMethodURL;
	}

	/**
	 * Getter for business method input.
	 *
	 * @return the business method input
	 */
	public Serializable getInput() {
		return input;
	}

	/**
	 * Getter for business method execution context.
	 *
	 * @return the business method execution context
	 */
	public MethodExecutionContext getExecutionContext() {
		return executionContext;
	}

	/**
	 * Getter for business method url.
	 *
	 * @return url of business method
	 */
	public String getBusinessMethodURL() {
		return businessMethodURL;
	}
}
