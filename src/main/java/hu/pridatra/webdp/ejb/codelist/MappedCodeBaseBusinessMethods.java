/*
 * Declares save and delete operations for mapped code bases and a rule that blocks deleting a
 * mapped code base that still has mapped code elements. Both operations delegate to
 * MappedCodeBaseManager, obtained from EJBHelper, together with the operation's execution context.
 * The rule reloads the entity through CrudManager, so its decision rests on the stored mapping
 * rather than on the holder it receives.
 */
package hu.pridatra.webdp.ejb.codelist;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.codelist.MappedCodeBaseManager;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.ejb.ruleexecutor.UIRule;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.StaticValidationRule;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.MappedCodeBase;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.annotation.UIRuleContainer;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@BusinessMethodContainer(businessEntityClass = MappedCodeBase.class)
@UIRuleContainer(businessEntityClass = MappedCodeBase.class)
public class MappedCodeBaseBusinessMethods implements Serializable {

    @BusinessMethodDescriptor(
            methodKey = "saveBusinessEntityMethod",
            type = BusinessMethodType.OPERATION,
            nameUniv = "wdp/50"
    )
    WebdpOperationMethod<MappedCodeBase, MappedCodeBase> saveMappedCodeBase() {
        return new WebdpOperationMethod<MappedCodeBase, MappedCodeBase>("saveBusinessEntityMethod") {
            @Override
            protected MappedCodeBase doProcess(final MappedCodeBase input) {
                // MappedCodeBaseManagerBean.saveMappedCodeBase also refreshes the owning code base
                // in the code list cache, so no cache step is needed here.
                MappedCodeBaseManager manager = (MappedCodeBaseManager) EJBHelper.getInstance().getEjb(
                        MappedCodeBaseManager.class);
                return manager.saveMappedCodeBase(input, getExecutionContext());
            }
        };
    }

    @BusinessMethodDescriptor(
            methodKey = "deleteBusinessEntityMethod",
            type = BusinessMethodType.OPERATION,
            nameUniv = "wdp/80",
            confirmationRequired = true,
            confirmationMessageUniv = "wdp/areYouSureDelete")
    WebdpOperationMethod<Void, MappedCodeBase> deleteMappedCodeBase() {
        return new WebdpOperationMethod<Void, MappedCodeBase>("deleteBusinessEntityMethod") {
            @Override
            protected Void doProcess(final MappedCodeBase input) {
                ((MappedCodeBaseManager) EJBHelper.getInstance().getEjb(MappedCodeBaseManager.class)).deleteMappedCodeBase(input, getExecutionContext());
                // Deletion produces no value, so null is returned for the Void result.
                return null;
            }
        };
    }

    @UIRule(
            name = "ruleDeleteMappedCodeBase",
            univ = 1L)
    public WebdpRule<?> ruleDeleteMappedCodeBase() {
        return new StaticValidationRule() {
            @Override
            public List<ValidationResult> doFire(final BusinessEntityHolder businessEntity, WebdpRule.RuleFiringContext firingContext) {
                // Prepared before the check; it is the only non-null result the rule can return.
                final ArrayList<ValidationResult> validationResults = Lists.newArrayList(new ValidationResult("wdp/codeBaseCannotDelete"));
                // Only the holder's id is used. The entity must exist in storage, since the found
                // instance is dereferenced without a null check.
                final MappedCodeBase codeBase = ((CrudManager) EJBHelper.getInstance().getEjb(CrudManager.class)).find(MappedCodeBase.class, businessEntity.getId());

                // For example, a mapped code base with one mapped code element returns the
                // blocking list, while one with an empty collection falls through to null and
                // allows deletion.
                if (CollectionUtils.isNotEmpty(codeBase.getMappedCodeElements())) {
                    return validationResults;
                }

                return null;
            }
        };
    }
}
