/*
 * Wraps JPA's NonUniqueResultException with a fixed message. As an application exception with
 * rollback, it reaches EJB callers unwrapped and rolls back the transaction.
 */
package hu.pridatra.webdp.api.exception;

import hu.pridatra.webdp.util.BaseException;

import javax.ejb.ApplicationException;
import javax.persistence.NonUniqueResultException;

@ApplicationException(rollback = true)
public class NonUniqueResultBaseException extends BaseException {

    /**
     * Konstruktor
     * @param ex the non unique result exception
     */
    public NonUniqueResultBaseException(NonUniqueResultException ex) {
        super("There is more than one result from the query!", ex);
    }
}
