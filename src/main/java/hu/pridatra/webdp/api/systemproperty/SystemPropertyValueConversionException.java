/*
 * Exception raised when a system property's stored value cannot be converted. Both constructors
 * put the module name, section and key in front of the detail message, printing "null" for any
 * that are absent.
 */
package hu.pridatra.webdp.api.systemproperty;

import javax.ejb.ApplicationException;

/**
 * rollback = true marks the current container transaction for rollback when an EJB throws this,
 * and the caller receives it unwrapped.
 */
@ApplicationException(rollback = true)
public class SystemPropertyValueConversionException extends SystemPropertyException {

    public SystemPropertyValueConversionException(String businessModuleName, String section, String key, String message) {
        super(businessModuleName, section, key, "Value conversion failed for system property (business module name = " + businessModuleName + ", section = " + section + ", key = " + key + "): " + message);
    }

    public SystemPropertyValueConversionException(String businessModuleName, String section, String key, String message, Throwable throwable) {
        super(businessModuleName, section, key, "Value conversion failed for system property (business module name = " + businessModuleName + ", section = " + section + ", key = " + key + "): " + message, throwable);
    }

}
