package hu.pridatra.webdp.api.data.valueconverter;

import hu.pridatra.webdp.api.exception.CheckedBaseException;

/**
 * A value cannot be converted to or from the requested type. Checked, so every conversion call
 * declares or handles it.
 */
public class ValueConversionException extends CheckedBaseException {

    private static final long serialVersionUID = 1L;

    public ValueConversionException(String message) {
        super(message);
    }

    public ValueConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
