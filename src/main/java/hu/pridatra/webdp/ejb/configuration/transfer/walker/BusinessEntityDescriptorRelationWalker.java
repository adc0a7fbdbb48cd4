/*
 * Collects the entities tied to one business entity descriptor through repository lookups,
 * choosing which kinds to include by the walker's call type, and names the tables to check for
 * changes. getRelatedEntities builds its own list instead of using the base class set, and the
 * base execute then walks each collected object with the walker registered for its class.
 * searchForModifiedEntity checks nine entity classes directly and stops at the first change. It
 * then returns three more classes, whose own walkers the base class searches in turn.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.walker;

import hu.pridatra.webdp.api.repository.Repository;
import hu.pridatra.webdp.ejb.configuration.transfer.CallType;
import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.component.ComponentConfigurationEntity;
import hu.pridatra.webdp.model.component.EditComponentEntity;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.component.ScreenComponentEntity;
import hu.pridatra.webdp.model.component.progressbar.ProgressBarEntity;
import hu.pridatra.webdp.model.component.progressbar.ProgressBarStepEntity;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.statemachine.StateMachineEntity;
import hu.pridatra.webdp.model.statemachine.TransitionConfigurationEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class BusinessEntityDescriptorRelationWalker extends EntityRelationWalker<BusinessEntityDescriptor> {

    public BusinessEntityDescriptorRelationWalker(Repository r) {
        super(r);
    }

    public BusinessEntityDescriptorRelationWalker(Repository r, CallType callType) {
        super(r, callType);
    }

    @Override
    public Collection<Object> getRelatedEntities(BusinessEntityDescriptor businessEntityDescriptor) {
        // An ArrayList is used instead of super.getRelatedEntities, so an object returned by two
        // different lookups appears twice in the result.
        Collection<Object> relatedEntities = new ArrayList<>();
        // Config export takes only the persistent items of the descriptor. Every other call type,
        // including a null one, takes all items, because CONFIG_EXPORT.equals(null) is false.
        if (CallType.CONFIG_EXPORT.equals(getCallType())) {
            relatedEntities.addAll(getRepository().getPersistentBusinessEntityItems(businessEntityDescriptor));
        } else {
            relatedEntities.addAll(getRepository().getBusinessEntityItems(businessEntityDescriptor));
        }
        relatedEntities.addAll(getRepository().getTransitionConfigurations(businessEntityDescriptor));
        relatedEntities.addAll(getRepository().getPagesByBusinessEntity(businessEntityDescriptor));
        relatedEntities.addAll(getRepository().getScreenComponentsByBusinessEntity(businessEntityDescriptor));
        // In a rule search (call type SEARCH) entity filters, rules and progress bars are skipped.
        // Progress bars are also skipped during a config check, so they are gathered only for the
        // remaining call types.
        if (!isRuleSearch()) {
            relatedEntities.addAll(getRepository().getEntityFilterEntities(businessEntityDescriptor));
            relatedEntities.addAll(getRepository().getRulesForBusinessEntity(businessEntityDescriptor));
            if (!CallType.CONFIG_CHECK.equals(getCallType())) {
                relatedEntities.addAll(getRepository().getProgressBarsForBusinessEntity(businessEntityDescriptor));
            }
        }
        relatedEntities.addAll(getRepository().getStateMachinesForBusinessEntity(businessEntityDescriptor));
        // State entities are gathered only during a config check. State machines, by contrast, are
        // added for every call type.
        if (CallType.CONFIG_CHECK.equals(getCallType())) {
            relatedEntities.addAll(getRepository().getStateEntitiesForBusinessEntity(businessEntityDescriptor));
        }
        relatedEntities.addAll(getRepository().getDynamicEntityMappingForBusinessEntity(businessEntityDescriptor));
        return relatedEntities;
    }

    @Override
    protected Set<Class<?>> searchForModifiedEntity(Date activationTime, Long configVersionRevNumber)
            throws EntityModifiedException {
        // Each helper call throws EntityModifiedException as soon as its class has a row or audit
        // revision newer than the given time or revision number. The remaining checks then do not
        // run, and the base class turns the exception into a true result.
        ConfigModifiedSearchHelper.moduleSpecificEntityModified(BusinessEntityDescriptor.class, activationTime, configVersionRevNumber);
        ConfigModifiedSearchHelper.moduleSpecificEntityModified(BusinessEntityDescriptorItem.class, activationTime, configVersionRevNumber);
        ConfigModifiedSearchHelper.moduleSpecificEntityModified(PageEntity.class, activationTime, configVersionRevNumber);
        ConfigModifiedSearchHelper.moduleSpecificEntityModified(ScreenComponentEntity.class, activationTime, configVersionRevNumber);
        ConfigModifiedSearchHelper.moduleSpecificEntityModified(ComponentConfigurationEntity.class, activationTime, configVersionRevNumber);
        ConfigModifiedSearchHelper.moduleSpecificEntityModified(EntityFilterEntity.class, activationTime, configVersionRevNumber);
        ConfigModifiedSearchHelper.moduleSpecificEntityModified(RuleEntity.class, activationTime, configVersionRevNumber);
        ConfigModifiedSearchHelper.moduleSpecificEntityModified(ProgressBarEntity.class, activationTime, configVersionRevNumber);
        ConfigModifiedSearchHelper.moduleSpecificEntityModified(ProgressBarStepEntity.class, activationTime, configVersionRevNumber);
        // These three classes are not checked here. The base class looks up the walker for each
        // one and repeats the search there, skipping any class already in the shared inspected
        // set.
        Set<Class<?>> entityClasses = new HashSet<>();
        entityClasses.add(TransitionConfigurationEntity.class);
        entityClasses.add(EditComponentEntity.class);
        entityClasses.add(StateMachineEntity.class);
        return entityClasses;
    }
}
