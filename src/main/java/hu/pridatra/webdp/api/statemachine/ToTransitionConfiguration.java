/*
 * Converts a TransitionConfigurationEntity into a TransitionConfiguration by copying its display
 * texts and page id, and by reducing each linked entity to an identifier. Linked descriptors give
 * their entity id, while linked rules give a reference name derived from their id.
 */
package hu.pridatra.webdp.api.statemachine;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import hu.pridatra.webdp.model.EntityModelUtils;
import hu.pridatra.webdp.model.annotation.ModuleUtils;
import hu.pridatra.webdp.model.statemachine.TransitionConfigurationEntity;
import hu.pridatra.webdp.model.statemachine.config.Function;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;

import java.util.List;

/**
 * Converting class from the {@link TransitionConfigurationEntity} to the
 * {@link TransitionConfiguration}
 */
public class ToTransitionConfiguration {

    /**
     * The private constructor stops instantiation, so the class is used only through its static
     * convert method.
     */
    private ToTransitionConfiguration() {}

    public static TransitionConfiguration convert(TransitionConfigurationEntity transitionConfigurationEntity) {
        // A null entity gives a null result instead of an empty configuration.
        if(transitionConfigurationEntity == null) {
            return null;
        }

        TransitionConfiguration transitionConfiguration = new TransitionConfiguration();
        // The configuration id comes from the entity's reference name, not from its database id.
        transitionConfiguration.setId(transitionConfigurationEntity.getReferenceName());
        transitionConfiguration.setUnivId(transitionConfigurationEntity.getDisplayNameUniv());
        transitionConfiguration.setSaveButtonNameUniv(transitionConfigurationEntity.getSaveButtonNameUniv());
        transitionConfiguration.setButtonGroupNameUniv(transitionConfigurationEntity.getButtonGroupNameUniv());
        transitionConfiguration.setConfirmationUniv(transitionConfigurationEntity.getConfirmationUniv());
        transitionConfiguration.setSuccessUniv(transitionConfigurationEntity.getSuccessUniv());
        // This link is read without a null guard, unlike the event descriptor below. The id is
        // cast to String, so an id of any other type raises ClassCastException.
        transitionConfiguration.setBusinessEntityDescriptorId((String) EntityModelUtils.getIdFromEntity(transitionConfigurationEntity.getBusinessEntityDescriptor()));
        transitionConfiguration.setPageId(transitionConfigurationEntity.getPageId());

        // With this guard and the ones below, a null source value leaves the target's own default
        // in place instead of overwriting it with null.
        if(transitionConfigurationEntity.getTransitionBlockMethod() != null) {
            transitionConfiguration.setTransitionBlockMethod(transitionConfigurationEntity.getTransitionBlockMethod());
        }

        if(transitionConfigurationEntity.getBlockedTransitions() != null) {
            transitionConfiguration.setBlockedTransitions(transitionConfigurationEntity.getBlockedTransitions());
        }

        if(transitionConfigurationEntity.getEventDescriptor() != null) {
            transitionConfiguration.setEventDescriptorId((String) EntityModelUtils.getIdFromEntity(transitionConfigurationEntity.getEventDescriptor()));
        }

        if(transitionConfigurationEntity.getPageChooseRule() != null) {
            // The rule's entity id is turned into a reference name by ModuleUtils before it is
            // stored.
            transitionConfiguration.setPageRuleId(ModuleUtils.getReferenceNameFromId((String) EntityModelUtils.getIdFromEntity(transitionConfigurationEntity.getPageChooseRule())));
        }

        // Guava's filter drops null entries and rejects a null post-function list with
        // NullPointerException. The result is copied into a new list, so later changes to the
        // entity's list do not reach the configuration.
        List<Function> postFunctions = Lists.newArrayList(
                Iterables.filter(
                        transitionConfigurationEntity.getPostFunctions(),
                        Predicates.notNull()));
        transitionConfiguration.setPostFunctions(postFunctions);

        if(transitionConfigurationEntity.getPreCondition() != null) {
            // The precondition and event precondition are stored as reference names, the same way
            // as the page rule.
            transitionConfiguration.setPreConditionId(ModuleUtils.getReferenceNameFromId((String) EntityModelUtils.getIdFromEntity(transitionConfigurationEntity.getPreCondition())));
        }

        if(transitionConfigurationEntity.getEventPreCondition() != null) {
            transitionConfiguration.setEventPreconditionId(ModuleUtils.getReferenceNameFromId((String) EntityModelUtils.getIdFromEntity(transitionConfigurationEntity.getEventPreCondition())));
        }

        return transitionConfiguration;
    }
}
