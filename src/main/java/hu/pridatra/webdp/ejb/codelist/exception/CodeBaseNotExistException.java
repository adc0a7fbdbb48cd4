/*
 * Signals that a code base does not exist. It keeps either the id or the entity, and in the latter
 * case copies the entity's id when the entity is not null. It is an application exception, so
 * throwing it makes the container roll back the transaction.
 */
package hu.pridatra.webdp.ejb.codelist.exception;

import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.util.BaseException;

import javax.ejb.ApplicationException;

@ApplicationException(rollback = true)
public class CodeBaseNotExistException extends BaseException {
    private CodeBase codeBase;
    private String codeBaseId;

    public CodeBaseNotExistException(String codeBaseId) {
        super();
        this.codeBaseId = codeBaseId;
    }

    public CodeBaseNotExistException(CodeBase codeBase) {
        super();
        this.codeBase = codeBase;
        this.codeBaseId = codeBase != null ? codeBase.getId() : null;
    }
}
