/*
 * EJB application exception, so callers receive it unwrapped and the container does not force a
 * rollback.
 */
package hu.pridatra.webdp.api.codelist;

import hu.pridatra.webdp.util.BaseException;

import javax.ejb.ApplicationException;

@ApplicationException
public class CodeBaseReferenceNameLengthException extends BaseException {

}
