/*
 * Proxy handler that logs each method at debug level and forwards the call unchanged to the
 * wrapped bean. It rethrows the bean's own exception instead of the reflection wrapper.
 */
package hu.pridatra.webdp.util.ejb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingInvocationHandler implements InvocationHandler {

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    private Object remoteEjb;


    public LoggingInvocationHandler(Object remoteEjb) {
        this.remoteEjb = remoteEjb;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            // Logs before invoking, so a call that fails is still recorded.
            logger.debug("Log call:" + method);
            return method.invoke(remoteEjb, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }

    }

}
