/*
 * Collects the configurations of an edit component and, in rule searches, also pairs each rule
 * binding with the component's business entity descriptor id. Configurations are added through
 * addAllToResult, which in a rule search also records the whole list with the component as
 * context. The change check covers configuration items and rule bindings and returns no further
 * classes.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.walker;

import hu.pridatra.webdp.api.repository.Repository;
import hu.pridatra.webdp.api.rule.search.RuleReferencedWithEntityDescriptor;
import hu.pridatra.webdp.ejb.configuration.transfer.CallType;
import hu.pridatra.webdp.model.component.EditComponentConfigRuleBinding;
import hu.pridatra.webdp.model.component.EditComponentConfigurationEntity;
import hu.pridatra.webdp.model.component.EditComponentConfigurationItemEntity;
import hu.pridatra.webdp.model.component.EditComponentEntity;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class EditComponentEntityRelationWalker extends EntityRelationWalker<EditComponentEntity> {

    public EditComponentEntityRelationWalker(Repository r) {
        super(r);
    }

    public EditComponentEntityRelationWalker(Repository r, CallType callType) {
        super(r, callType);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public Collection<Object> getRelatedEntities(EditComponentEntity editComponentEntity) {
        Collection<Object> relatedEntities = super.getRelatedEntities(editComponentEntity);
        // The raw cast on the next line lets this typed list pass into addAllToResult's
        // Collection<Object> parameter.
        List<EditComponentConfigurationEntity> configurations = getRepository().getEditComponentConfigurations(editComponentEntity);
        addAllToResult(relatedEntities, (Collection) configurations, editComponentEntity);
        if (isRuleSearch()) {
            for (EditComponentConfigurationEntity configuration : configurations) {
                for (EditComponentConfigRuleBinding ruleBinding : configuration.getRuleBindings()) {
                    // A binding is added only when the configuration's component has the same id
                    // as the walked component. Each added item records the configuration, not the
                    // component, as its main entity, and its context wraps the referenced rule.
                    if (editComponentEntity.getId().equals(((EditComponentEntity) configuration.getComponent()).getId())) {
                        addToResult(relatedEntities, new RuleReferencedWithEntityDescriptor(ruleBinding,
                                editComponentEntity.getBusinessEntityDescriptor().getId()), configuration);
                    }
                }
            }
        }
        return relatedEntities;
    }

    @Override
    protected Set<Class<?>> searchForModifiedEntity(Date activationTime, Long configVersionRevNumber)
            throws EntityModifiedException {
        ConfigModifiedSearchHelper.moduleSpecificEntityModified(EditComponentConfigurationItemEntity.class, activationTime, configVersionRevNumber);
        // Rule bindings use the non-versioned variant, which still compares the same lastTime
        // field.
        ConfigModifiedSearchHelper.nonVersionedBaseEntityModified(EditComponentConfigRuleBinding.class, activationTime, configVersionRevNumber);
        return null;
    }
}
