/*
 * Supplies save and delete operations and one delete-guard UI rule for
 * BusinessEntityDescriptorItem objects. The operations fetch BusinessEntityManager through
 * EJBHelper on each run and pass the execution context along with the item. The rule reads only
 * the item's type and override flag. It returns null when it has nothing to report and a
 * one-element list when it blocks the deletion.
 */
package hu.pridatra.webdp.ejb.admin;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.ejb.ruleexecutor.UIRule;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.StaticValidationRule;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.annotation.UIRuleContainer;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;
import java.util.List;

@BusinessMethodContainer(businessEntityClass = BusinessEntityDescriptorItem.class)
@UIRuleContainer(businessEntityClass = BusinessEntityDescriptorItem.class)
public class BusinessEntityItemBusinessMethods implements Serializable {

    public enum MethodKeys {
        businessEntityEdit,
        saveBusinessEntityItem,
    }

    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<BusinessEntityDescriptorItem, BusinessEntityDescriptorItem> saveBusinessEntityItem() {
        return new WebdpOperationMethod<BusinessEntityDescriptorItem, BusinessEntityDescriptorItem>("saveBusinessEntityMethod") {
            @Override
            protected BusinessEntityDescriptorItem doProcess(BusinessEntityDescriptorItem input) {
                // Every item goes to saveBusinessEntityItem whether or not it has an id, so there
                // is no insert/update split here. The manager's returned item is the result.
                return ((BusinessEntityManager) EJBHelper.getInstance().getEjb(BusinessEntityManager.class)).saveBusinessEntityItem
                        (input, getExecutionContext());
            }
        };
    }

    @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/80", confirmationRequired = true, confirmationMessageUniv = "wdp/areYouSureDelete")
    @SuppressWarnings("UnusedDeclaration")
    WebdpOperationMethod<Void, BusinessEntityDescriptorItem> deleteBusinessEntity() {
        return new WebdpOperationMethod<Void, BusinessEntityDescriptorItem>("deleteBusinessEntityMethod") {
            @Override
            protected Void doProcess(BusinessEntityDescriptorItem businessEntityItem) {
                // A null item skips the manager call, and the operation returns null in both
                // cases.
                if (businessEntityItem != null) {
                    ((BusinessEntityManager) EJBHelper.getInstance().getEjb(BusinessEntityManager.class)).deleteBusinessEntityItem
                            (businessEntityItem, getExecutionContext());
                }
                return null;
            }
        };
    }

    @UIRule(name = "deleteItem", univ = 1L)
    public WebdpRule<?> deleteItemRule() {
        return new StaticValidationRule() {
            @Override
            public List<ValidationResult> doFire(BusinessEntityHolder businessEntity, RuleFiringContext context) {
                BusinessEntityDescriptorItem item = (BusinessEntityDescriptorItem) businessEntity;
                // Blocks deletion only for a STATIC item whose override flag is false. Example:
                // STATIC with getOverwride() false yields one error result, while STATIC with
                // true, or any other type, yields null.
                if (item.getType() == BusinessEntityDescriptorItem.BusinessEntityItemType.STATIC && !item.getOverwride())
                    return Lists.newArrayList(new ValidationResult("wdp/static_field_can not be deleted"));
                return null;
            }
        };
    }
}
