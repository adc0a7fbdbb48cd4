/*
 * Gathers the configuration objects of one business module and names the module-level tables to
 * check for changes. Related entities start from the base class's empty HashSet, so an equal
 * object returned by two lookups is kept once. The constructor sets the call type after the
 * one-argument super call, which leaves the same state as the two-argument base constructor.
 * Change detection checks seven classes itself and passes BusinessEntityDescriptor and ModuleRole
 * on, so the base class's recursive search reaches their walkers.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.walker;

import com.google.common.base.Objects;

import hu.pridatra.webdp.api.repository.Repository;
import hu.pridatra.webdp.ejb.configuration.transfer.CallType;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.EmailEntity;
import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.model.authorization.ModuleRole;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.event.EventDescriptor;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class BusinessModuleRelationWalker extends EntityRelationWalker<BusinessModuleEntity> {

    public BusinessModuleRelationWalker(Repository r, CallType callType) {
        super(r);
        setCallType(callType);
    }

    @Override
    public Collection<Object> getRelatedEntities(BusinessModuleEntity businessModule) {
        Collection<Object> relatedEntities = super.getRelatedEntities(businessModule);

        // Descriptors are added for every call type, so the base execute also walks each
        // descriptor's own relations.
        relatedEntities.addAll(getRepository().getBusinessEntityDescriptorsForModule(businessModule));
        // A rule search keeps only descriptors, roles and WS rule mappings. Languages, code bases,
        // system properties, emails and event descriptors are added for every other call type,
        // including null.
        if (!isRuleSearch()) {
            relatedEntities.addAll(getRepository().getUnivsForModule(businessModule));
            relatedEntities.addAll(getRepository().findAllPersistentCodeBaseByBusinessModule(businessModule));
            relatedEntities.addAll(getRepository().getAllSystemPropertyForBusinessModule(businessModule));
            relatedEntities.addAll(getRepository().getEmailsForModule(businessModule));
            relatedEntities.addAll(getRepository().getAllEventDescriptor(businessModule));
        }

        relatedEntities.addAll(getRepository().getModuleRoleForModule(businessModule));

        // Only the module whose id is "wdp" also receives the WS rule mappings. Guava's
        // Objects.equal accepts a null id and then returns false.
        if (Objects.equal("wdp", businessModule.getId())) {
            relatedEntities.addAll(getRepository().getWSRuleMappings());
        }

        return relatedEntities;
    }

    @Override
    protected Set<Class<?>> searchForModifiedEntity(Date activationTime, Long configVersionRevNumber)
            throws EntityModifiedException {
        ConfigModifiedSearchHelper.moduleSpecificEntityModified(BusinessModuleEntity.class, activationTime, configVersionRevNumber);
        // UniversalLanguage goes through the generated-id variant, which runs the same lastTime
        // query as the other variants.
        ConfigModifiedSearchHelper.moduleSpecificEntityWithGenIdModified(UniversalLanguage.class, activationTime, configVersionRevNumber);
        ConfigModifiedSearchHelper.moduleSpecificEntityModified(SystemPropertyEntity.class, activationTime, configVersionRevNumber);
        ConfigModifiedSearchHelper.moduleSpecificEntityModified(CodeBase.class, activationTime, configVersionRevNumber);
        ConfigModifiedSearchHelper.moduleSpecificEntityModified(CodeElement.class, activationTime, configVersionRevNumber);
        ConfigModifiedSearchHelper.moduleSpecificEntityModified(EmailEntity.class, activationTime, configVersionRevNumber);
        ConfigModifiedSearchHelper.moduleSpecificEntityModified(EventDescriptor.class, activationTime, configVersionRevNumber);

        Set<Class<?>> entityClasses = new HashSet<>();
        entityClasses.add(BusinessEntityDescriptor.class);
        entityClasses.add(ModuleRole.class);

        return entityClasses;
    }
}
