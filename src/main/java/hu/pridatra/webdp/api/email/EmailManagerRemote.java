/*
 * Declares email operations: saving and deleting an EmailEntity within a method execution context,
 * and finding one by its String id.
 */
package hu.pridatra.webdp.api.email;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.model.EmailEntity;

public interface EmailManagerRemote {

    EmailEntity saveEmail(EmailEntity e, MethodExecutionContext ctx);

    void deleteEmail(EmailEntity e, MethodExecutionContext ctx);

    EmailEntity findById(String id);
}
