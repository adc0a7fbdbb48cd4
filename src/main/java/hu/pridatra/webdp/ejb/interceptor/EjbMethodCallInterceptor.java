/*
 * Around-invoke interceptor that times an EJB method call and logs how long it took, plus the
 * serialized byte size of its arguments and return value while size measuring is on. With
 * onlyWebCalls set, it first walks the current stack trace to find the nearest caller frame in the
 * web or ejb packages, and it lets the call through unlogged unless that caller is web code. The
 * three flags are fixed instance fields with no setters in this class, so as written every
 * web-originated call is measured and logged.
 */
package hu.pridatra.webdp.ejb.interceptor;

import hu.pridatra.webdp.api.univ.UniversalLanguageManager;

import java.io.Serializable;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EjbMethodCallInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(EjbMethodCallInterceptor.class);

    private boolean measureSize = true;
    private boolean logStack = false;
    private boolean onlyWebCalls = true;

    @AroundInvoke
    public Object transformReturn(InvocationContext ctx) throws Exception {
        StackTraceElement[] stackTraceElements = null;
        StackTraceElement firstWebdpStackElement = null;
        if (onlyWebCalls) {
            // check if called from web logic
            stackTraceElements = new Throwable().getStackTrace();
            // Element 0 of a fresh trace is normally this method's own frame; if the trace does
            // not start here, as can happen when the JVM omits frames, the call proceeds without
            // being measured.
            if (!EjbMethodCallInterceptor.class.getName().equals(stackTraceElements[0].getClassName())) {
                return ctx.proceed();
            }

            int i = 0;
            while (firstWebdpStackElement == null && i < stackTraceElements.length) {
                StackTraceElement current = stackTraceElements[i];
                // Frames of this interceptor are skipped explicitly, because its own package also
                // starts with the ejb prefix and would otherwise be taken as the caller.
                if (!EjbMethodCallInterceptor.class.getName().equals(current.getClassName()) &&
                        (current.getClassName().startsWith("hu.pridatra.webdp.web")
                                || current.getClassName().startsWith("hu.pridatra.webdp.ejb"))) {
                    firstWebdpStackElement = current;
                    break;
                }
                i++;
            }

            // Finding no matching frame counts as a web call; a nearest caller in an ejb package
            // means an EJB-to-EJB call, which is passed through without timing.
            if (firstWebdpStackElement == null || firstWebdpStackElement.getClassName().startsWith("hu.pridatra.webdp.web")) {
                // only the web
            } else {
                // only the ejb to ejb calls
                return ctx.proceed();
            }
        }

        if (logStack && !UniversalLanguageManager.class.isAssignableFrom(ctx.getMethod().getDeclaringClass())) {
            StringBuilder stackTrace = new StringBuilder("[");
            if (stackTraceElements == null) {
                stackTraceElements = new Throwable().getStackTrace();
            }
            for (StackTraceElement stackTraceElement : stackTraceElements) {
                if (stackTraceElement.getClassName().startsWith("hu.pridatra.webdp.web")
                        || stackTraceElement.getClassName().startsWith("hu.pridatra.webdp.ejb")) {
                    stackTrace.append("{");
                    stackTrace.append(":method \"").append(ctx.getMethod()).append("\" ");
                    stackTrace.append(":className \"").append(stackTraceElement.getClassName()).append("\" ");
                    stackTrace.append(":methodName \"").append(stackTraceElement.getMethodName()).append("\" ");
                    stackTrace.append(":lineNumber \"").append(stackTraceElement.getLineNumber()).append("\" ");
                    stackTrace.append(":fileName \"").append(stackTraceElement.getFileName()).append("\" ");
                    stackTrace.append("} ");
                }
            }
            stackTrace.append("]");
        }

        int paramsLength = 0;
        if (measureSize && ctx.getParameters() != null) {
            for (Object arg : ctx.getParameters()) {
                // Each argument that is null or Serializable is serialized to count its bytes, and
                // any other argument adds 0; with two arguments where one is not Serializable,
                // only the other's size is reported.
                paramsLength += (arg == null || arg instanceof Serializable) ? SerializationUtils.serialize((Serializable) arg).length : 0;
            }
        }

        long start = System.currentTimeMillis();
        Object result = ctx.proceed();
        long end = System.currentTimeMillis();

        // The logged line reads "Ejb call:<method>=><millis>", with ",<argument bytes>,<result
        // bytes>" appended while measuring is on.
        String logMessage = "Ejb call:" + ctx.getMethod() + "=>" + (end - start);
        if (measureSize) {
            int resultLength = (result == null || result instanceof Serializable) ? SerializationUtils.serialize((Serializable) result).length : 0;
            logMessage += "," + paramsLength + "," + resultLength;
        }
        logger.info(logMessage);
        return result;
    }

}
