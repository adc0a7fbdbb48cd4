/*
 * Stateless EJB, exposed through both a local and a remote interface, that validates, persists and
 * deletes EmailEntity records using the query, save, find and delete support of AbstractManager.
 * saveEmail gathers every field error into one ValidationException before saving. Reference name
 * and display name must be present and, for a new entity with no id, unique within its module, and
 * recipients must be present. The two private queries back the uniqueness checks.
 */
package hu.pridatra.webdp.ejb.email;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.email.EmailManager;
import hu.pridatra.webdp.api.email.EmailManagerRemote;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.EmailEntity;
import hu.pridatra.webdp.util.StringUtils;

import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

@Stateless
@Local(EmailManager.class)
@Remote(EmailManagerRemote.class)
public class EmailManagerBean extends AbstractManager implements EmailManager {

    /**
     * Returns true when no email in the same module has this reference name, meaning the key is
     * free; saveEmail adds an error when it returns false.
     */
    private boolean keyAlreadyExistValidation(final EmailEntity email) {
        final EmailEntity emailEntity = runJPQLQueryWithSingleResult("SELECT emailEntity FROM EmailEntity emailEntity where emailEntity.module = ? and emailEntity.referenceName = ?",
                                                                     EmailEntity.class,
                                                                     new Object[] {email.getModule(),
                                                                                   email.getReferenceName()});
        return (emailEntity == null);
    }

    /**
     * Same check as the key query, but on displayNameUniv within the module.
     */
    private boolean nameAlreadyExistValidation(final EmailEntity email) {
        final EmailEntity emailEntity = runJPQLQueryWithSingleResult("SELECT emailEntity FROM EmailEntity emailEntity where emailEntity.module = ? and emailEntity.displayNameUniv = ?",
                                                                     EmailEntity.class,
                                                                     new Object[] {email.getModule(),
                                                                                   email.getDisplayNameUniv()});
        return (emailEntity == null);
    }

    @Override
    public EmailEntity saveEmail(final EmailEntity email, final MethodExecutionContext executionContext) {
        // One exception collects the messages from all checks, so a caller sees every failing
        // field at once rather than only the first.
        final ValidationException validationException = new ValidationException();

        if (StringUtils.isEmpty(email.getReferenceName())) {
            validationException.addValidationMessage("referenceName", "wdp/ModuleSpecificEntity/referenceName", "wdp/error_no_key", new Object[0]);
        } else if (StringUtils.isEmpty(email.getId()) && !StringUtils.isEmpty(email.getReferenceName())) {
            if (!keyAlreadyExistValidation(email)) {
                validationException.addValidationMessage("referenceName", "wdp/ModuleSpecificEntity/referenceName", "wdp/error_email_key_already_exists", new Object[0]);
            }
        }

        if (StringUtils.isEmpty(email.getDisplayNameUniv())) {
            validationException.addValidationMessage("displayNameUniv", "wdp/ModuleSpecificEntity/displayNameUniv", "wdp/error_no_nameuniv", new Object[0]);
        } else if (StringUtils.isEmpty(email.getId()) && !StringUtils.isEmpty(email.getDisplayNameUniv())) {
            if (!nameAlreadyExistValidation(email)) {
                validationException.addValidationMessage("displayNameUniv", "wdp/ModuleSpecificEntity/displayNameUniv", "wdp/error_email_name_already_exists", new Object[0]);
            }
        }
        if (StringUtils.isEmpty(email.getRecipients())) {
            validationException.addValidationMessage("recipients", "wdp/EmailEntity/recipients", "wdp/error_no_recipients", new Object[0]);
        }

        // throwThis is called only after every check has run, so save is reached only if it
        // returns normally.
        validationException.throwThis();
        return save(email, executionContext);
    }

    @Override
    public EmailEntity findById(final String emailId) {
        return find(EmailEntity.class, emailId);
    }

    @Override
    public void deleteEmail(final EmailEntity emailEntity, final MethodExecutionContext executionContext) {
        // Reloads the record by the caller's id and deletes the instance that find returns; only
        // the id of emailEntity is used.
        final EmailEntity email = find(EmailEntity.class, emailEntity.getId());
        delete(email, executionContext);
    }
}
