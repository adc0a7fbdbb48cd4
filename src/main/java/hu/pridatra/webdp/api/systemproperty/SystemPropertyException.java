/*
 * Exception for a system property failure, which names the property either by module name, section
 * and key, or by a single id. Whichever form is not given stays null.
 */
package hu.pridatra.webdp.api.systemproperty;

import hu.pridatra.webdp.util.BaseException;

import javax.ejb.ApplicationException;

/**
 * As an EJB application exception it reaches the caller unwrapped, and rollback = true makes the
 * container roll back the current transaction.
 */
@ApplicationException(rollback = true)
public class SystemPropertyException extends BaseException {

    private final String id;
    private final String businessModuleName;
    private final String section;
    private final String key;

    /**
     * The businessModuleRef parameter is stored as businessModuleName and returned by
     * getBusinessModuleName.
     */
    public SystemPropertyException(String businessModuleRef, String section, String key, String message) {
        super(message);
        this.businessModuleName = businessModuleRef;
        this.section = section;
        this.key = key;
        this.id = null;
    }

    public SystemPropertyException(String businessModuleRef, String section, String key, String message, Throwable e) {
        super(message, e);
        this.businessModuleName = businessModuleRef;
        this.section = section;
        this.key = key;
        this.id = null;
    }

    /**
     * Id form, for a property known only by its id.
     */
    public SystemPropertyException(String id, String message) {
        super(message);
        this.businessModuleName = null;
        this.section = null;
        this.key = null;
        this.id = id;
    }

    public SystemPropertyException(String id, String message, Throwable e) {
        super(message, e);
        this.businessModuleName = null;
        this.section = null;
        this.key = null;
        this.id = id;
    }

    public String getBusinessModuleName() {
        return businessModuleName;
    }

    public String getSection() {
        return section;
    }

    public String getKey() {
        return key;
    }

    public String getId() {
        return id;
    }
}
