package hu.pridatra.webdp.model.rule;

import hu.pridatra.webdp.model.association.AssociationModificationInfo;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.component.ModifiableUIComponent;
import hu.pridatra.webdp.model.document.DocumentListHolder;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.model.page.DeviceType;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.statemachine.StateMachineTransitionInstance;
import hu.pridatra.webdp.model.statemachine.WizardEntityInfo;
import hu.pridatra.webdp.model.validation.ValidationResult;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * T is the type returned by fire. Subinterfaces fix it, for example List<ValidationResult> for
 * ValidationRule. Implementations are Serializable, so any state they hold must be too.
 */
public interface WebdpRule<T> extends Serializable {

    /**
     * @param businessEntity entity the rule is fired on
     * @param context contextual information to provide interaction between different rule
     * @return the result of the rule */
    T fire(BusinessEntityHolder businessEntity, RuleFiringContext context);

    /**
     * Returns a single ValidationResult, unlike ValidationRule, whose fire returns a list.
     */
    ValidationResult validateRule(String ruleId, BusinessEntityHolder businessEntity, RuleFiringContext context);

    /**
     * Contextual information to provide interaction between different rules.
     */
    public interface RuleFiringContext extends Serializable {
        /**
         * RuleFiringContextImpl rejects a null user at construction, so this is never null there.
         */
        Long getUserId();

        /**
         * A shared, mutable builder: text appended by one rule is seen by later rules using the
         * same context.
         */
        StringBuilder getLogContent();

        /**
         * Returns a Map for Rules to pass Custom Variables too
         */
        Map<String, Object> getCustomVariables();

        /**
         * Accepts null; addCustomVariable re-creates an empty map in that case.
         */
        void setCustomVariables(Map<String, Object> customVariables);

        /**
         * Add a custom variable into custom variables by Key Value pair
         * @param name
         * @param value
         */
        void addCustomVariable(String name, Object value);

        DocumentListHolder getDocumentListHolder();

        List<AssociationModificationInfo> getAssociationModificationInfo();

        AssociationModificationInfo getAssociationModificationInfoOfParent();

        List<WizardEntityInfo> getWizardEntityInfo();

        /**
         * Setters on this interface let one rule hand data to rules fired later with the same
         * context.
         */
        void setWizardEntityInfo(List<WizardEntityInfo> wizardEntityInfo);

        boolean clearEntityManager();

        /**
         * Tracked separately from getDeviceType; the two values are not kept in step.
         */
        boolean isDesktopView();

        Set<String> getPropertyIdsToFetch();

        EntityInfo getEntityInfo();

        void setEntityInfo(EntityInfo entityInfo);

        /**
         * Should the entity to be copied be copied without its Id
         */
        boolean isCopyEntityWithoutId();

        boolean isEntityOnlyAsCalculationResult();

        /**
         * Fetch the entity before the rule execution
         */
        boolean isFetchEntityBeforeRule();

        boolean isEntityCopyDisabled();

        void setEntityCopyDisabled(boolean entityCopyDisabled);

        /**
         * Null unless the firing side has set it.
         */
        Map<String, Map<String, Collection<ModifiableUIComponent>>> getUIRuleInInfo();

        String getTransitionId();

        /**
         * Set the event to fire
         *
         * @param eventId
         */
        void setEventId(Long eventId);

        /**
         * Event to fire
         */
        Long getEventId();

        /**
         * Set the event entity to fire
         *
         * @param eventEntity
         */
        void setEventEntity(EventEntity eventEntity);

        /**
         * Event entity to fire
         */
        EventEntity getEventEntity();

        DeviceType getDeviceType();

        StateMachineTransitionInstance getTransitionInstance();

        void setTransitionInstance(StateMachineTransitionInstance transitionInstance);

        String getParentPageName();

        String getParentPageComponentName();

        String getParentPageBusinessEntityName();

        String getAppUrl();
        void setAppUrl(String appUrl);

        /**
         * @return comment
         */
        String getComment();

        void setComment(String comment);
    }
}
