/*
 * Exception raised when a system property cannot be found, identified either by business module
 * name, section and key, or by id. Each constructor builds a "not found" message from those
 * identifiers and passes it, with the identifiers and an optional cause, to
 * SystemPropertyException.
 */
package hu.pridatra.webdp.api.systemproperty;

import javax.ejb.ApplicationException;

/**
 * rollback = false lets an EJB throw this directly to the client without marking the current
 * container transaction for rollback.
 */
@ApplicationException(rollback = false)
public class SystemPropertyNotFoundException extends SystemPropertyException {

    public SystemPropertyNotFoundException(String businessModuleName, String section, String key) {
        super(businessModuleName, section, key, "System property (business module name = " + businessModuleName + ", section = " + section + ", key = " + key + ") not found!");
    }

    public SystemPropertyNotFoundException(String businessModuleName, String section, String key, Throwable throwable) {
        super(businessModuleName, section, key, "System property (business module name = " + businessModuleName + ", section = " + section + ", key = " + key + ") not found!", throwable);
    }

    public SystemPropertyNotFoundException(String systemPropertyId) {
        super(systemPropertyId, "System property (id = \"" + systemPropertyId + "\") not found!");
    }

    public SystemPropertyNotFoundException(String systemPropertyId, Throwable throwable) {
        super(systemPropertyId, "System property (id = \"" + systemPropertyId + "\") not found!", throwable);
    }

}
