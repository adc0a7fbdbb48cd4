/*
 * Kept at runtime on methods, it classifies a rule reference method along two axes: the data shape
 * the reference carries and the kind of rule it is. Each ReferenceType constant is bound to one
 * ReferenceTopic, which groups rule kinds under areas such as state machine, page, report,
 * authorization and human task. Both nested enums carry universal language ids and are marked
 * CodeListBasedEnum, each with its own code-list id. The two enums are linked only through the
 * topic stored in each ReferenceType constant.
 */
package hu.pridatra.webdp.model.annotation;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RuleReferenceMethod {

    ReferenceDataType referenceDataType() default ReferenceDataType.ENTITY;
    ReferenceType referenceType() default ReferenceType.UNKNOWN;

    /**
     * Most values pair a single form with a list form: ENTITY with ENTITY_LIST, ID with ID_LIST,
     * REFERENCE_NAME with REFERENCE_NAME_LIST and FUNCTION with FUNCTION_LIST; ENTITY_ITEM has no
     * list counterpart.
     */
    enum ReferenceDataType {
        ENTITY,
        ENTITY_LIST,
        ID,
        ID_LIST,
        REFERENCE_NAME,
        REFERENCE_NAME_LIST,
        ENTITY_ITEM,
        FUNCTION,
        FUNCTION_LIST
    }

    /**
     * Each constant fixes its topic and message key where it is declared, and getReferenceTopic
     * exposes the topic for grouping; for example, PAGE_UI_RULE returns PAGE.
     */
    @CodeListBasedEnum(univId = "wdp/RuleReferenceMethod/ReferenceType")
    enum ReferenceType implements UniversalLanguageHolder {

        /**
         * This constant's key ends in post_function_notification_rule, and its topic is
         * BUSINESS_MODULE_ENTITY rather than STATE_MACHINE like the other post-function kinds.
         */
        NOTIFICATION_CALCULATION_RULE (ReferenceTopic.BUSINESS_MODULE_ENTITY, "wdp/RuleReferenceMethod/ReferenceType/post_function_notification_rule"),
        POST_FUNCTION_CALCULATION_RULE (ReferenceTopic.STATE_MACHINE,"wdp/RuleReferenceMethod/ReferenceType/post_function_calculation_rule"),
        POST_FUNCTION_VALIDATION_RULE (ReferenceTopic.STATE_MACHINE,"wdp/RuleReferenceMethod/ReferenceType/post_function_validation_rule"),
        POST_FUNCTION_CREATE_RELATED_ENTITY_TRIGGER_RULE (ReferenceTopic.STATE_MACHINE,"wdp/RuleReferenceMethod/ReferenceType/create_related_entity_trigger"),
        POST_FUNCTION_RULE (ReferenceTopic.STATE_MACHINE,"wdp/RuleReferenceMethod/ReferenceType/post_function_rule"),
        TRANSITION_PRECONDITION_RULE (ReferenceTopic.STATE_MACHINE,"wdp/RuleReferenceMethod/ReferenceType/transition_precondition_rule"),
        STATE_MACHINE_DECISION_NODE_RULE (ReferenceTopic.STATE_MACHINE,"wdp/RuleReferenceMethod/ReferenceType/state_machine_decision_node_rule"),
        TRANSITION_DECISION_RULE (ReferenceTopic.STATE_MACHINE,"wdp/RuleReferenceMethod/ReferenceType/transition_decision_rule"),
        PAGE_IDENTIFIER_RULE (ReferenceTopic.PAGE,"wdp/RuleReferenceMethod/ReferenceType/page_identifier_rule"),
        PAGE_UI_RULE (ReferenceTopic.PAGE,"wdp/RuleReferenceMethod/ReferenceType/page_ui_rule"),
        PAGE_CHOOSER_RULE (ReferenceTopic.PAGE,"wdp/RuleReferenceMethod/ReferenceType/page_chooser_rule"),
        PAGE_CALCULATION_RULE (ReferenceTopic.PAGE,"wdp/RuleReferenceMethod/ReferenceType/page_calculation_rule"),
        REPORT_PRECONDITION_RULE (ReferenceTopic.REPORT,"wdp/RuleReferenceMethod/ReferenceType/report_precondition_rule"),
        REPORT_FILENAME_RULE (ReferenceTopic.REPORT,"wdp/RuleReferenceMethod/ReferenceType/report_filename_rule"),
        REPORT_DATASOURCE_VALIDATION_RULE (ReferenceTopic.REPORT,"wdp/RuleReferenceMethod/ReferenceType/report_datasource_validation_rule"),
        AUTHORIZATION_RULE (ReferenceTopic.AUTHORIZATION,"wdp/RuleReferenceMethod/ReferenceType/authorization_rule"),
        /**
         * WS_HANDLER, DEPRECATED and UNKNOWN all belong to the UNKNOWN topic.
         */
        WS_HANDLER(ReferenceTopic.UNKNOWN,"wdp/RuleReferenceMethod/ReferenceType/ws_handler"),
        HUMANKTASK_IDENTIFIER_RULE(ReferenceTopic.HUMANKTASK,"wdp/RuleReferenceMethod/ReferenceType/humanktask_identifier_rule"),
        HUMANKTASK_MODIFIER_RULE(ReferenceTopic.HUMANKTASK,"wdp/RuleReferenceMethod/ReferenceType/humanktask_modifier_rule"),
        DEPRECATED (ReferenceTopic.UNKNOWN, "wdp/RuleReferenceMethod/ReferenceType/deprecated"),
        UNKNOWN (ReferenceTopic.UNKNOWN, "wdp/RuleReferenceMethod/ReferenceType/unknown"),
        /**
         * ENTITY_ITEM_RULE shares the UNKNOWN constant's universal language id, while keeping its
         * own BUSINESS_ENTITY_ITEM topic.
         */
        ENTITY_ITEM_RULE (ReferenceTopic.BUSINESS_ENTITY_ITEM, "wdp/RuleReferenceMethod/ReferenceType/unknown");

        /**
         * This field is not final, but only the constructor assigns it.
         */
        private ReferenceTopic topic;
        private final String universalLanguageId;

        ReferenceType(ReferenceTopic topic, String universalLanguageId) {
            this.topic = topic;
            this.universalLanguageId = universalLanguageId;
        }

        @Override
        public String getUniversalLanguageId() {
            return universalLanguageId;
        }

        /**
         * Returns the topic set in the constructor, which is non-null for every constant declared
         * here.
         */
        public ReferenceTopic getReferenceTopic() {
            return topic;
        }
    }

    /**
     * Every topic below is used by at least one ReferenceType constant.
     */
    @CodeListBasedEnum(univId = "wdp/RuleReferenceMethod/ReferenceTopic")
    enum ReferenceTopic implements UniversalLanguageHolder {

        AUTHORIZATION ("wdp/RuleReferenceMethod/ReferenceTopic/authorization"),
        STATE_MACHINE ("wdp/RuleReferenceMethod/ReferenceTopic/state_machine"),
        HUMANKTASK ("wdp/RuleReferenceMethod/ReferenceTopic/humanktask"),
        PAGE ("wdp/RuleReferenceMethod/ReferenceTopic/page"),
        REPORT ("wdp/RuleReferenceMethod/ReferenceTopic/report"),
        UNKNOWN ("wdp/RuleReferenceMethod/ReferenceTopic/unknown"),
        BUSINESS_MODULE_ENTITY ("wdp/RuleReferenceMethod/ReferenceTopic/business_module_entity"),
        BUSINESS_ENTITY_ITEM ("wdp/RuleReferenceMethod/ReferenceTopic/business_entity_item");


        private final String universalLanguageId;

        ReferenceTopic(String universalLanguageId) {
            this.universalLanguageId = universalLanguageId;
        }

        @Override
        public String getUniversalLanguageId() {
            return universalLanguageId;
        }
    }
}
