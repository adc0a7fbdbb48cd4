/*
 * Supplies save and delete operations for PageEntity objects. Each anonymous WebdpOperationMethod
 * fetches PageTemplateDataManager through EJBHelper when it runs and hands it the input plus the
 * current execution context.
 */
package hu.pridatra.webdp.ejb.admin;

import hu.pridatra.webdp.api.pagetemplatemanagement.PageTemplateDataManager;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;

@BusinessMethodContainer(businessEntityClass = PageEntity.class)
public class PageEntityBusinessMethods implements Serializable {

    /**
     * Unlike the delete below, this descriptor sets no nameUniv and no confirmation.
     */
    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION)
    WebdpOperationMethod<PageEntity, PageEntity> savePageEntity() {
        return new WebdpOperationMethod<PageEntity, PageEntity>("saveBusinessEntityMethod") {
            @Override
            protected PageEntity doProcess(PageEntity input) {
                // Saving goes through saveEntity and returns the entity the manager gives back.
                return ((PageTemplateDataManager) EJBHelper.getInstance().getEjb(PageTemplateDataManager.class)).saveEntity(input, getExecutionContext());
            }
        };
    }

    @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/80", confirmationRequired = true, confirmationMessageUniv = "wdp/areYouSureDelete")
    @SuppressWarnings("UnusedDeclaration")
    WebdpOperationMethod<Void, PageEntity> deletePageEntity() {
        // The input reaches deletePageEntity without a null check, and the operation always
        // returns null.
        return new WebdpOperationMethod<Void, PageEntity>("deleteBusinessEntityMethod") {
            @Override
            protected Void doProcess(PageEntity input) {
                ((PageTemplateDataManager) EJBHelper.getInstance().getEjb(PageTemplateDataManager.class)).deletePageEntity(input, getExecutionContext());
                return null;
            }
        };
    }
}
