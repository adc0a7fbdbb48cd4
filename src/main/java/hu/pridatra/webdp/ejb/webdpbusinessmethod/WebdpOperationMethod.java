/*
 * Base class for operation business methods: process forwards its input unchanged to the
 * subclass's doProcess, and each instance gets its own MethodHelper for subclasses to use.
 */
package hu.pridatra.webdp.ejb.webdpbusinessmethod;

import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethod;

import java.io.Serializable;

public abstract class WebdpOperationMethod<R, T extends Serializable> extends WebdpBusinessMethod<R, T> {

	protected MethodHelper commonMethodHelper = new MethodHelper();
	
	protected WebdpOperationMethod(String name) {
		super(name);
	}

	protected R process(T input) {
		return doProcess(input);
	}
	
	protected abstract R doProcess(T input);

}
