/*
 * Declares the save, delete and send operations of the email entity for the business-method
 * framework. Each annotated factory returns a new WebdpOperationMethod whose constructor key
 * repeats its methodKey. The framework then runs doProcess with an EmailEntity input. Save and
 * delete look up the EmailManager bean and pass it the execution context, while send goes through
 * commonMethodHelper with only the entity's id.
 */
package hu.pridatra.webdp.ejb.email;

import hu.pridatra.webdp.api.email.EmailManager;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.EmailEntity;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;

@BusinessMethodContainer(businessEntityClass = EmailEntity.class)
public class EmailBusinessMethods implements Serializable {

    /**
     * The methodKey string is repeated in the WebdpOperationMethod constructor call below, so both
     * must change together.
     */
    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod",
            type = BusinessMethodType.OPERATION,
            nameUniv = "wdp/50")
    WebdpOperationMethod<EmailEntity, EmailEntity> saveEmail() {
        return new WebdpOperationMethod<EmailEntity, EmailEntity>("saveBusinessEntityMethod") {

            @Override
            protected EmailEntity doProcess(EmailEntity input) {
                // The EmailManager is fetched from EJBHelper each time doProcess runs rather than
                // kept in a field of this Serializable class.
                final EmailManager emailManager = (EmailManager) EJBHelper.getInstance().getEjb(EmailManager.class);
                return emailManager.saveEmail(input, getExecutionContext());
            }
        };
    }

    @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod",
            type = BusinessMethodType.OPERATION,
            nameUniv = "wdp/80")
    WebdpOperationMethod<Void, EmailEntity> deleteEmail() {
        return new WebdpOperationMethod<Void, EmailEntity>("deleteBusinessEntityMethod") {

            @Override
            protected Void doProcess(EmailEntity input) {
                final EmailManager emailManager = (EmailManager) EJBHelper.getInstance().getEjb(EmailManager.class);
                emailManager.deleteEmail(input, getExecutionContext());
                // The operation's output type is Void, so null is the only value it can return.
                return null;
            }
        };
    }

    /**
     * The only operation in this class with asynCallable set; its key and nameUniv follow a
     * different naming pattern from save and delete.
     */
    @BusinessMethodDescriptor(methodKey = "email_send_business_method",
            type = BusinessMethodType.OPERATION,
            nameUniv = "wdp/email_send",
            asynCallable = true)
    WebdpOperationMethod<Void, EmailEntity> sendEmail() {
        return new WebdpOperationMethod<Void, EmailEntity>("email_send_business_method") {

            @Override
            protected Void doProcess(EmailEntity input) {
                try {
                    // Only the id of the input is passed on, so the sending step works from that
                    // id rather than from the in-memory entity.
                    commonMethodHelper.sendEmail(input.getId(), getExecutionContext());
                } catch (Exception e) {
                    // Any failure from sending, checked or not, is wrapped in BaseException, so
                    // doProcess needs no throws clause.
                    throw new BaseException(e);
                }

                return null;
            }
        };
    }

}
