/*
 * Declares two operations for SpreadsheetTemplate entities: a save that delegates to
 * SpreadsheetTemplateManager with the execution context, and a beforeDelete check. The check
 * counts spreadsheet contents that match the template's category and version. While any exist, it
 * stops the delete with a warning, unless that warning has already been accepted in the execution
 * context.
 */
package hu.pridatra.webdp.ejb.spreadsheet;

import hu.pridatra.webdp.api.spreadsheet.SpreadsheetTemplateManager;
import hu.pridatra.webdp.ejb.businessmethod.BaseSaveMethod;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetTemplate;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.util.EJBHelper;

@BusinessMethodContainer(businessEntityClass = SpreadsheetTemplate.class)
public class SpreadsheetTemplateBusinessMethods {

    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<SpreadsheetTemplate, SpreadsheetTemplate> save() {
        return new BaseSaveMethod<SpreadsheetTemplate, SpreadsheetTemplate>("saveBusinessEntityMethod") {
            @Override
            protected SpreadsheetTemplate doSave(SpreadsheetTemplate spreadsheetTemplate) {
                return ((SpreadsheetTemplateManager) EJBHelper.getInstance().getEjb(SpreadsheetTemplateManager.class)).save(spreadsheetTemplate, getExecutionContext());
            }
        };
    }

    @BusinessMethodDescriptor(methodKey = "beforeDelete", type = BusinessMethodType.OPERATION, nameUniv = "wdp/SpreadsheetTemplateBeforeDelete")
    WebdpOperationMethod<SpreadsheetTemplate, SpreadsheetTemplate> beforeDelete() {
        return new WebdpOperationMethod<SpreadsheetTemplate, SpreadsheetTemplate>("beforeDelete") {
            @Override
            protected SpreadsheetTemplate doProcess(SpreadsheetTemplate entity) {
                String warningId = "wdp/ssheetContentsFoundForTemplate";
                // Once this warning id is accepted in the execution context, the count is skipped,
                // so a retried delete goes through with the entity unchanged.
                if (!getExecutionContext().isWarningAccepted(warningId)) {
                    // Contents are matched by template category and version, so contents of other
                    // versions in the same category do not block the delete.
                    int numberOfSsheetContents = ((SpreadsheetTemplateManager) EJBHelper.getInstance().getEjb(SpreadsheetTemplateManager.class)).countSpreadsheetContents(entity.getTemplateCategory(), entity.getVersion());
                    if (numberOfSsheetContents > 0) {
                        // The count is passed with the exception; for example, 3 linked contents
                        // give a warning carrying 3.
                        throw new ValidationException(warningId, true, (Object) numberOfSsheetContents);
                    }
                }
                return entity;
            }
        };
    }
}
