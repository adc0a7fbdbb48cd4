/*
 * Declares the operations and the delete guard for code bases. Save and delete each return an
 * operation object whose doProcess looks up CodeListManager through EJBHelper when it runs and
 * hands it the input together with the operation's execution context. ruleDeleteCodeBase returns a
 * validation rule that decides whether deletion may go ahead. The class has no fields, so nothing
 * is kept between calls.
 */
package hu.pridatra.webdp.ejb.codelist;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.codelist.MappedCodeBaseManager;
import hu.pridatra.webdp.ejb.ruleexecutor.UIRule;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.StaticValidationRule;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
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
import java.util.Collection;
import java.util.List;

@BusinessMethodContainer(businessEntityClass = CodeBase.class)
@UIRuleContainer(businessEntityClass = CodeBase.class)
public class CodeBaseBusinessMethods implements Serializable {

    @BusinessMethodDescriptor(
            methodKey = "saveBusinessEntityMethod",
            type = BusinessMethodType.OPERATION,
            nameUniv = "wdp/50")
    WebdpOperationMethod<CodeBase, CodeBase> saveCodeBase() {
        // The result is whatever saveCodeBase returns, passed on without further processing.
        return new WebdpOperationMethod<CodeBase, CodeBase>("saveBusinessEntityMethod") {
            @Override
            protected CodeBase doProcess(final CodeBase input) {
                return ((CodeListManager) EJBHelper.getInstance().getEjb(CodeListManager.class)).saveCodeBase(input, getExecutionContext());
            }
        };
    }

    @BusinessMethodDescriptor(
            methodKey = "deleteBusinessEntityMethod",
            type = BusinessMethodType.OPERATION,
            nameUniv = "wdp/80",
            confirmationRequired = true,
            confirmationMessageUniv = "wdp/areYouSureDelete")
    WebdpOperationMethod<Void, CodeBase> deleteCodeBase() {
        return new WebdpOperationMethod<Void, CodeBase>("deleteBusinessEntityMethod") {
            @Override
            protected Void doProcess(final CodeBase input) {
                ((CodeListManager) EJBHelper.getInstance().getEjb(CodeListManager.class)).deleteCodeBase(input, getExecutionContext());
                // A delete produces nothing, so the Void result is always null.
                return null;
            }
        };
    }

    @UIRule(
            name = "ruleDeleteCodeBase",
            univ = 1L)
    public WebdpRule<?> ruleDeleteCodeBase() {
        // The rule yields either null, meaning deletion is allowed, or a one-element list carrying
        // the wdp/codeBaseCannotDelete message, and every blocking case returns that same list.
        return new StaticValidationRule() {
            @Override
            public List<ValidationResult> doFire(final BusinessEntityHolder businessEntity, WebdpRule.RuleFiringContext firingContext) {
                // Built up front so both blocking returns can share it; it is only returned, never
                // modified.
                final ArrayList<ValidationResult> validationResults = Lists.newArrayList(new ValidationResult("wdp/codeBaseCannotDelete"));
                final CodeBase codeBase = (CodeBase) businessEntity;

                //check: the wdp/docType code base can never be deleted
                if (codeBase != null && "wdp/docType".equals(codeBase.getId())) {
                    // Returning here skips the two manager lookups below for this id.
                    return validationResults;
                }

                // When codeBase is null, both lookups are skipped and the collections stay null.
                final Collection<MappedCodeBase> mappedCodeBases = codeBase == null ? null : ((MappedCodeBaseManager) EJBHelper.getInstance().getEjb(MappedCodeBaseManager.class)).getMappedCodeBasesByCodeBase(codeBase.getId());
                final Collection<CodeElement> codeElements = codeBase == null ? null : ((CodeListManager) EJBHelper.getInstance().getEjb(CodeListManager.class)).findCodeElementsByCodeBase(codeBase.getId(), false, false, null);

                //check: code base of state machines
                final boolean stateCodeBase = codeBase != null && CodeBase.CodeBaseFieldType.StateField.equals(codeBase.getFieldType());

                // Any one condition is enough to block. For example, a code base with no elements
                // and no mappings still cannot be deleted if its field type is StateField.
                if (stateCodeBase || CollectionUtils.isNotEmpty(codeElements) || CollectionUtils.isNotEmpty(mappedCodeBases)) {
                    return validationResults;
                }

                //everything ok
                return null;
            }
        };
    }
}
