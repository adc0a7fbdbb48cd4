/*
 * Declares the save operation for SpreadsheetContent entities under the generic
 * saveBusinessEntityMethod key. The returned BaseSaveMethod looks up SpreadsheetTemplateManager
 * through EJBHelper on each save and passes it the content together with the current execution
 * context.
 */
package hu.pridatra.webdp.ejb.spreadsheet;

import hu.pridatra.webdp.api.spreadsheet.SpreadsheetTemplateManager;
import hu.pridatra.webdp.ejb.businessmethod.BaseSaveMethod;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetContent;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;

@BusinessMethodContainer(businessEntityClass = SpreadsheetContent.class)
public class SpreadsheetContentBusinessMethods implements Serializable {

    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<SpreadsheetContent, SpreadsheetContent> save() {
        return new BaseSaveMethod<SpreadsheetContent, SpreadsheetContent>("saveBusinessEntityMethod") {
            @Override
            protected SpreadsheetContent doSave(SpreadsheetContent spreadsheetContent) {
                // The same SpreadsheetTemplateManager that saves templates also saves contents.
                // The entity it returns, not the input, is the result of the operation.
                return ((SpreadsheetTemplateManager) EJBHelper.getInstance().getEjb(SpreadsheetTemplateManager.class)).save(spreadsheetContent, getExecutionContext());
            }
        };
    }
}
