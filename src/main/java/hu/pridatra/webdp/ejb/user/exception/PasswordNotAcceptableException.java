/*
 * Application exception for an unacceptable password; the container rolls back the current
 * transaction when an EJB method throws it.
 */
package hu.pridatra.webdp.ejb.user.exception;

import hu.pridatra.webdp.util.BaseException;

import javax.ejb.ApplicationException;

/**
 * User created with not acceptable password.
 */
@ApplicationException(rollback=true)
public class PasswordNotAcceptableException extends BaseException {

	private static final long serialVersionUID = 1L;

}
