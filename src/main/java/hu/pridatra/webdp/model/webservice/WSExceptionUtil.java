/*
 * Static guard that turns a null value into a WSException with the given error code and message;
 * the class cannot be instantiated.
 */
package hu.pridatra.webdp.model.webservice;

public final class WSExceptionUtil {

    private WSExceptionUtil() {}

    public static void throwWSExceptionIfNull(Object object, String errorCode, String errorMessage) {
        if (object == null) {
            throw new WSException(errorCode, errorMessage);
        }
    }

}
