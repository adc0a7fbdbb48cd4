/*
 * Runs the intercepted call and, when it throws an EJBException, rethrows the wrapped cause
 * instead, or the exception itself when no cause is set.
 */
package hu.pridatra.webdp.ejb.core;

import javax.ejb.EJBException;
import javax.interceptor.InvocationContext;

public class UnwrapEJBExceptionInterceptor {

    @SuppressWarnings("SpellCheckingInspection")
    public Object modifyGreeting(InvocationContext ctx) throws Throwable {
        Object object = null;
        try {
            object = ctx.proceed();
        } catch (EJBException ex) {
            throw ex.getCause() != null ? ex.getCause() : ex;
        }
        return object;
    }
}
