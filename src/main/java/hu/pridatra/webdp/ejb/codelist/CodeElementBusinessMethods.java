/*
 * Declares the save and delete operations for code elements and a rule that decides whether a
 * given element may be deleted. The operations resolve CodeListManager through EJBHelper when run
 * and delegate to it with the execution context. The rule takes one of two paths, chosen by the
 * owning code base's field type. For state code bases it searches the state machines of the
 * related business entity hierarchy for a state named like the element. For other code bases it
 * reloads the element and checks its mapped code elements.
 */
package hu.pridatra.webdp.ejb.codelist;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.statemachine.StateMachineEntityDataManager;
import hu.pridatra.webdp.ejb.ruleexecutor.UIRule;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.StaticValidationRule;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.annotation.UIRuleContainer;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineElement;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.EJBHelper;

import java.io.Serializable;
import java.util.List;

@BusinessMethodContainer(businessEntityClass = CodeElement.class)
@UIRuleContainer(businessEntityClass = CodeElement.class)
public class CodeElementBusinessMethods implements Serializable {

    @BusinessMethodDescriptor(
            methodKey = "saveBusinessEntityMethod",
            type = BusinessMethodType.OPERATION,
            nameUniv = "wdp/50")
    WebdpOperationMethod<CodeElement, CodeElement> saveCodeElement() {
        // Returns the manager's saved result as the operation output.
        return new WebdpOperationMethod<CodeElement, CodeElement>("saveBusinessEntityMethod") {
            @Override
            protected CodeElement doProcess(final CodeElement input) {
                return ((CodeListManager) EJBHelper.getInstance().getEjb(CodeListManager.class)).saveCodeElement(input, getExecutionContext());
            }
        };
    }

    @BusinessMethodDescriptor(
            methodKey = "deleteBusinessEntityMethod",
            type = BusinessMethodType.OPERATION,
            nameUniv = "wdp/15501" /* Specific Message */,
            confirmationRequired = true,
            confirmationMessageUniv = "wdp/areYouSureDelete")
    WebdpOperationMethod<Void, CodeElement> deleteCodeElement() {
        return new WebdpOperationMethod<Void, CodeElement>("deleteBusinessEntityMethod") {
            @Override
            protected Void doProcess(final CodeElement input) {
                ((CodeListManager) EJBHelper.getInstance().getEjb(CodeListManager.class)).deleteCodeElement(input, getExecutionContext());
                // A delete yields nothing, so the Void result is always null.
                return null;
            }
        };
    }

    @UIRule(
            name = "ruleDeleteStateCodeElement",
            univ = 1L)
    public WebdpRule<?> ruleDeleteStateCodeElement() {
        // Yields null when deletion is allowed, or a single-message list saying why it is not.
        return new StaticValidationRule() {
            @Override
            public List<ValidationResult> doFire(final BusinessEntityHolder entity, WebdpRule.RuleFiringContext firingContext) {
                final CodeElement codeElement = (CodeElement) entity;
                // The element must carry its code base, since the field type and id are read
                // without a null check.
                CodeBase codeBase = codeElement.getCodeBase();
                if (CodeBase.CodeBaseFieldType.StateField.equals(codeBase.getFieldType())) { //state code base element
                    // Worked example: an id of 11 characters keeps its first 5. An id shorter than
                    // 6 characters makes substring throw StringIndexOutOfBoundsException.
                    String rootId = codeBase.getId().substring(0, codeBase.getId().length() - 6); //strip the 6-character state suffix
                    BusinessEntityManager businessEntityManager = (BusinessEntityManager) EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
                    final StateMachineEntityDataManager stateMachineManager = (StateMachineEntityDataManager) EJBHelper.getInstance().getEjb(StateMachineEntityDataManager.class);
                    BusinessEntityDescriptor root = businessEntityManager.getBusinessEntityById(rootId);

                    List<BusinessEntityDescriptor> descriptors = Lists.newArrayList(businessEntityManager.getAllChildBusinessEntityDescriptors(root));
                    descriptors.add(root);

                    // The first state machine that holds a state with the element's reference name
                    // ends the loop and blocks deletion. Null entries in the result are skipped.
                    for (StateMachine stateMachine : stateMachineManager.getAllStateMachineInHierarchy(root)) {
                        if (stateMachine != null) {
                            StateMachineElement state = stateMachine.getElement(((CodeElement) entity).getReferenceName(), true, null);
                            if (state != null) {
                                return Lists.newArrayList(new ValidationResult("wdp/stateCodeElementDeleteError"));
                            }
                        }
                    }
                } else {
                    // Looks the element up again by code base id and reference name rather than
                    // using the passed instance, so the check uses the manager's view of its
                    // mappings. The lookup must find the element, because the result is
                    // dereferenced.
                    CodeElement foundCodeElement = ((CodeListManager) EJBHelper.getInstance().getEjb(CodeListManager.class)).findCodeElementByCodeBaseIdAndCodeElementCode(codeBase.getId(), codeElement.getReferenceName());
                    if (foundCodeElement.getMappedCodeElements() != null && !foundCodeElement.getMappedCodeElements().isEmpty()) {
                        return Lists.newArrayList(new ValidationResult("wdp/codeElementDeleteError"));
                    }
                }

                // Reached when no blocking condition matched, which allows deletion.
                return null;
            }
        };
    }
}
