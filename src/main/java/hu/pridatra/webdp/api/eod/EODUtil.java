package hu.pridatra.webdp.api.eod;

import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;

import java.util.Map;

import org.slf4j.Logger;

/**
 * This class contains utility methods for end of day implementations.
 */
public class EODUtil {

    /**
     * The execution parameter that identifies that the execution context is an end of day context.
     */
    public static final String EOD_FLAG = "EOD_FLAG";

    /**
     * Get the current log level.
     * Trace level is reported as debug; when no level is enabled, debug is returned.
     *
     * @param logger the logger.
     * @return the level.
     */
    public static String getLogLevel(Logger logger) {
        // Trace is reported as DEBUG because no TRACE value is ever returned. A logger with every
        // level disabled also yields DEBUG, the most verbose value.
        if (logger.isTraceEnabled() || logger.isDebugEnabled()) {
            return "DEBUG";
        } else if (logger.isInfoEnabled()) {
            return "INFO";
        } else if (logger.isWarnEnabled()) {
            return "WARN";
        } else if (logger.isErrorEnabled()) {
            return "ERROR";
        } else {
            return "DEBUG";
        }
    }

    /**
     * Identify the method execution context as end of day context.
     * Puts the flag into the execution parameters of the context, creating them if needed.
     *
     * @param executionContext the context.
     */
    public static void putEODFlag(MethodExecutionContext executionContext) {
        // A null context is ignored and no flag is set.
        if (executionContext != null) {
            Map<String, String> executionParameters = executionContext.getMethodExecutionParameters();
            // The new map is stored back on the context so the flag survives. Without the setter,
            // the put would land in a map that nothing holds.
            if (executionParameters == null) {
                executionParameters = Maps.newHashMap();
                executionContext.setMethodExecutionParameters(executionParameters);
            }
            // Only a non-null value matters to isEODExecutionContext; the key itself is reused as
            // the value.
            executionParameters.put(EOD_FLAG, EOD_FLAG);
        }
    }

    /**
     * Remove the end of day flag from the context. It is the opposite of putEODFlag() method.
     *
     * @param executionContext the BDM execution context.
     */
    public static void removeEODFlag(MethodExecutionContext executionContext) {
        // A null context or a null parameter map makes this a no-op.
        if ((executionContext != null) && (executionContext.getMethodExecutionParameters() != null)) {
            executionContext.getMethodExecutionParameters().remove(EOD_FLAG);
        }
    }

    /**
     * Get the end of day flag of the execution context.
     *
     * @param executionContext the BDM execution context.
     * @return true when it is an end of day context, otherwise false.
     */
    public static boolean isEODExecutionContext(MethodExecutionContext executionContext) {
        if ((executionContext == null) || (executionContext.getMethodExecutionParameters() == null)) {
            return false;
        } else {
            // Any non-null value under the key counts as end of day, not only EOD_FLAG.
            return executionContext.getMethodExecutionParameters().get(EOD_FLAG) != null;
        }
    }
}
