/*
 * Stateless remote EJB that validates, saves, finds and deletes email entities through persistence
 * helpers inherited from AbstractManager. saveEmail gathers every field error into one
 * ValidationException, calling two private queries that test whether referenceName and
 * displayNameUniv are unused within the email's module, and saves only when nothing was gathered.
 * Those uniqueness queries run only for entities whose id is empty.
 */
package hu.pridatra.webdp.ejb.email;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.email.EmailManagerRemote;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.EmailEntity;
import hu.pridatra.webdp.util.StringUtils;

import javax.ejb.Remote;
import javax.ejb.Stateless;

/**
 * Being stateless, the bean keeps no data between calls, so each method works only from its
 * arguments and the inherited helpers.
 */
@Stateless
@Remote(EmailManagerRemote.class)
public class EmailManagerBeanRemote extends AbstractManager implements EmailManagerRemote {

    /**
     * True when the module has no email with this referenceName, meaning the key is free.
     */
    private boolean keyAlreadyExistValidation(final EmailEntity email) {
        // The array binds positionally: the module fills the first placeholder and referenceName
        // the second. A null result is read as no existing row.
        final EmailEntity emailEntity = runJPQLQueryWithSingleResult("SELECT emailEntity FROM EmailEntity emailEntity where emailEntity.module = ? and emailEntity.referenceName = ?",
                                                                     EmailEntity.class,
                                                                     new Object[] {email.getModule(),
                                                                                   email.getReferenceName()});
        return (emailEntity == null);
    }

    /**
     * True when the module has no email with this displayNameUniv.
     */
    private boolean nameAlreadyExistValidation(final EmailEntity email) {
        // Same positional binding as the key check, with displayNameUniv in the second
        // placeholder.
        final EmailEntity emailEntity = runJPQLQueryWithSingleResult("SELECT emailEntity FROM EmailEntity emailEntity where emailEntity.module = ? and emailEntity.displayNameUniv = ?",
                                                                     EmailEntity.class,
                                                                     new Object[] {email.getModule(),
                                                                                   email.getDisplayNameUniv()});
        return (emailEntity == null);
    }

    @Override
    public EmailEntity saveEmail(final EmailEntity email, final MethodExecutionContext executionContext) {
        // Example: a new email with an empty referenceName and a displayNameUniv already used in
        // its module collects error_no_key and error_email_name_already_exists, then throws both
        // together.
        final ValidationException validationException = new ValidationException();

        if (StringUtils.isEmpty(email.getReferenceName())) {
            validationException.addValidationMessage("referenceName", "wdp/ModuleSpecificEntity/referenceName", "wdp/error_no_key", new Object[0]);
        } else if (StringUtils.isEmpty(email.getId()) && !StringUtils.isEmpty(email.getReferenceName())) {
            if (!keyAlreadyExistValidation(email)) {
                validationException.addValidationMessage("referenceName", "wdp/ModuleSpecificEntity/referenceName", "wdp/error_email_key_already_exists", new Object[0]);
            }
        }

        // An empty name is reported alongside any key error. Validation does not stop at the first
        // failure.
        if (StringUtils.isEmpty(email.getDisplayNameUniv())) {
            validationException.addValidationMessage("displayNameUniv", "wdp/ModuleSpecificEntity/displayNameUniv", "wdp/error_no_nameuniv", new Object[0]);
        } else if (StringUtils.isEmpty(email.getId()) && !StringUtils.isEmpty(email.getDisplayNameUniv())) {
            if (!nameAlreadyExistValidation(email)) {
                validationException.addValidationMessage("displayNameUniv", "wdp/ModuleSpecificEntity/displayNameUniv", "wdp/error_email_name_already_exists", new Object[0]);
            }
        }
        // Recipients are checked only for emptiness, with no uniqueness query.
        if (StringUtils.isEmpty(email.getRecipients())) {
            validationException.addValidationMessage("recipients", "wdp/EmailEntity/recipients", "wdp/error_no_recipients", new Object[0]);
        }

        // Throws only when a message was collected. Otherwise the entity is saved.
        validationException.throwThis();
        // Reached only when no message was added, and the result of the inherited save is returned
        // unchanged.
        return save(email, executionContext);
    }

    @Override
    public EmailEntity findById(final String emailId) {
        return find(EmailEntity.class, emailId);
    }

    @Override
    public void deleteEmail(final EmailEntity emailEntity, final MethodExecutionContext executionContext) {
        // The argument supplies only its id. The stored entity is looked up and that instance is
        // deleted.
        final EmailEntity email = find(EmailEntity.class, emailEntity.getId());
        delete(email, executionContext);
    }
}
