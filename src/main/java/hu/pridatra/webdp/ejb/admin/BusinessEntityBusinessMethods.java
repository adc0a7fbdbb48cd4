/*
 * Supplies operations and UI rules for BusinessEntityDescriptor objects: delete, save (insert or
 * update by id), list by module, and two rules that guard the delete and create-new transitions.
 * Each factory returns a fresh anonymous WebdpOperationMethod or StaticValidationRule. Its
 * doProcess or doFire fetches the needed manager through EJBHelper when it runs and passes
 * getExecutionContext() along. Both rules combine DocumentManager's document entity descriptor ids
 * with isInWdpModule. That helper takes the entity's module, or the parent's if the entity has
 * none, and reports an error unless the module has a reference name other than "wdp".
 */
package hu.pridatra.webdp.ejb.admin;

import com.google.common.base.Objects;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.document.DocumentManager;
import hu.pridatra.webdp.ejb.ruleexecutor.UIRule;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.StaticValidationRule;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.annotation.UIRuleContainer;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@BusinessMethodContainer(businessEntityClass = BusinessEntityDescriptor.class)
@UIRuleContainer(businessEntityClass = BusinessEntityDescriptor.class)
public class BusinessEntityBusinessMethods implements Serializable {

    @BusinessMethodDescriptor(methodKey = "deleteBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/80", confirmationRequired = true, confirmationMessageUniv = "wdp/areYouSureDelete")
    @SuppressWarnings("UnusedDeclaration")
    WebdpOperationMethod<Void, BusinessEntityDescriptor> deleteBusinessEntity() {
        return new WebdpOperationMethod<Void, BusinessEntityDescriptor>("deleteBusinessEntityMethod") {
            @Override
            protected Void doProcess(BusinessEntityDescriptor businessEntity) {
                // A null descriptor skips the manager call, and the operation returns null either
                // way.
                if (businessEntity != null) {
                    ((BusinessEntityManager) EJBHelper.getInstance().getEjb(BusinessEntityManager.class)).deleteBusinessEntity(businessEntity, getExecutionContext());
                }
                return null;
            }
        };
    }

    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/17901")
    WebdpOperationMethod<BusinessEntityDescriptor, BusinessEntityDescriptor> saveBusinessEntity() {
        return new WebdpOperationMethod<BusinessEntityDescriptor, BusinessEntityDescriptor>("saveBusinessEntityMethod") {
            @Override
            protected BusinessEntityDescriptor doProcess(BusinessEntityDescriptor businessEntityDescriptor) {
                // The input must be non-null because its id is read at once. A null id sends it to
                // addNewBusinessEntity and any other id to save; either way the manager's returned
                // descriptor is the result.
                if (businessEntityDescriptor.getId() == null) {
                    return ((BusinessEntityManager) EJBHelper.getInstance().getEjb(BusinessEntityManager.class)).addNewBusinessEntity
                            (businessEntityDescriptor, getExecutionContext());
                } else {
                    return ((BusinessEntityManager) EJBHelper.getInstance().getEjb(BusinessEntityManager.class)).save
                            (businessEntityDescriptor, getExecutionContext());
                }
            }
        };
    }

    @BusinessMethodDescriptor(methodKey = "getBusinessEntityDescriptorsByModuleAndAuth", type = BusinessMethodType.OPERATION, nameUniv = "wdp/18001")
    public WebdpOperationMethod<List<BusinessEntityDescriptor>, BusinessModuleEntity> getByBusinessModule() {
        return new WebdpOperationMethod<List<BusinessEntityDescriptor>, BusinessModuleEntity>("Üzleti entitások lekérdezése modul és jogosultság alapján") {
            @Override
            protected List<BusinessEntityDescriptor> doProcess(BusinessModuleEntity module) {
                // The module goes to the manager twice, directly and under the "module" key of
                // this map, with the caller's authorization data from the execution context. The
                // manager's list is returned unchanged.
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("module", module);

                List<BusinessEntityDescriptor> businessEntityDescriptors = ((BusinessEntityManager) EJBHelper.getInstance().getEjb(BusinessEntityManager.class))
                        .getByBusinessModule(module, getExecutionContext().getAuthorizationData(), params);
                return businessEntityDescriptors;
            }
        };
    }

    @UIRule(name = "deleteTransitionPrecondition", univ = 1L)
    public WebdpRule<List<ValidationResult>> deleteTransitionPrecondition() {
        return new StaticValidationRule() {
            @Override
            public List<ValidationResult> doFire(BusinessEntityHolder businessEntity, RuleFiringContext context) {
                BusinessEntityDescriptor entity = (BusinessEntityDescriptor) businessEntity;
                ValidationResult validationResult = isInWdpModule((BusinessEntityDescriptor) businessEntity);

                // Deletion fails with the module error only when the id is also missing from the
                // document entity descriptor ids, and short-circuiting means DocumentManager is
                // asked only after the module check failed. Example: module "wdp" with the id not
                // listed gives the module error; the same entity with its id listed moves on to
                // the parent check.
                if (validationResult != null && !((DocumentManager) EJBHelper.getInstance().getEjb(DocumentManager.class)).getAllDocumentEntityDescriptorIds().contains(entity.getId()))
                    return Arrays.asList(validationResult);

                // Objects.equal is null-safe, so a parent with the same javaType (both null
                // counts) makes the rule return null with no results. Example: module "sales" with
                // a matching parent passes; module "sales" with no parent gets the
                // static-descriptor error.
                if (entity.getParent() != null && Objects.equal(entity.getJavaType(), entity.getParent().getJavaType())) {
                    return null;
                }

                return Arrays.asList(new ValidationResult("wdp/entityDescrIsStatic"));
            }
        };
    }

    @UIRule(name = "createNewEntityTransitionPrecondition", univ = 1L)
    public WebdpRule<List<ValidationResult>> createNewEntityTransitionPrecondition() {
        return new StaticValidationRule() {
            @Override
            public List<ValidationResult> doFire(BusinessEntityHolder businessEntity, RuleFiringContext context) {
                BusinessEntityDescriptor entity = (BusinessEntityDescriptor) businessEntity;
                DocumentManager documentManager = ((DocumentManager) EJBHelper.getInstance().getEjb(DocumentManager.class));
                // Compares each document descriptor id with the entity's own id, or with the
                // parent's id when the own id is empty. A match returns null at once and skips the
                // module check. An empty id list, or no usable id at all, never matches.
                for (String descriptorId : documentManager.getAllDocumentEntityDescriptorIds()) {
                    if (StringUtils.isNotEmpty(entity.getId())) {
                        if (descriptorId.equals(entity.getId())) {
                            return null;
                        }
                    } else if (entity.getParent() != null && StringUtils.isNotEmpty(entity.getParent().getId())) {
                        if (descriptorId.equals(entity.getParent().getId())) {
                            return null;
                        }
                    }
                }

                // Without a document match, the rule passes only if the entity's module has a
                // reference name other than "wdp".
                ValidationResult validationResult = isInWdpModule(entity);
                if (validationResult != null) {
                    return Arrays.asList(validationResult);
                }

                return null;
            }
        };
    }

    private ValidationResult isInWdpModule(BusinessEntityDescriptor entity) {
        BusinessModuleEntity module = entity.getBusinessModuleEntity();

        // Uses the parent's module only when the entity has none, and looks just one level up.
        if (module == null && entity.getParent() != null) {
            module = entity.getParent().getBusinessModuleEntity();
        }

        // Null, meaning no error, comes only from a module with a non-empty reference name other
        // than "wdp". Example: "sales" gives null, while a null module, "" or "wdp" each give the
        // error.
        if (module != null && !StringUtils.isEmpty(module.getReferenceName()) && !"wdp".equals(module.getReferenceName())) {
            return null;
        }

        return new ValidationResult("wdp/entityDescrIsInWdpModule");
    }
}
