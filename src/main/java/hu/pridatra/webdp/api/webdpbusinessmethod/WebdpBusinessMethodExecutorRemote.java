/*
 * Remote contract for running a WebdpBusinessMethod with an input and an execution context, as a
 * normal, pre-process, post-process or synchronous execution.
 */
package hu.pridatra.webdp.api.webdpbusinessmethod;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;

import java.io.Serializable;

/**
 * Each operation ties its result and input types to the method's own generics, and both must be
 * Serializable.
 */
public interface WebdpBusinessMethodExecutorRemote {
    <R extends Serializable, P extends Serializable> R executeMethod(P input, MethodExecutionContext executionContext, WebdpBusinessMethod<R, P> method);

    <R extends Serializable, P extends Serializable> R executeMethodPreProcess(P input, MethodExecutionContext executionContext, WebdpBusinessMethod<R, P> method);
    <R extends Serializable, P extends Serializable> R executeMethodPostProcess(P input, MethodExecutionContext executionContext, WebdpBusinessMethod<R, P> method);
    <R extends Serializable, P extends Serializable> R executeSyncMethod(P input, MethodExecutionContext executionContext, WebdpBusinessMethod<R, P> method);
}
