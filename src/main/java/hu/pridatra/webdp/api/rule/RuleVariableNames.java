/*
 * Collects the string names under which rule-related values are referred to, such as the main
 * entity, its siblings, the event entity, the device type and parent page details. The class holds
 * only constants.
 */
package hu.pridatra.webdp.api.rule;

public final class RuleVariableNames {

    /**
     * Private, so this constant holder cannot be instantiated.
     */
    private RuleVariableNames() {
    }

    public static final String RULE_ID_CUSTOM_VARIABLE = "ruleId";
    public static final String PROCESS_INSTANCE_ID_CUSTOM_VARIABLE = "processInstanceId";
    public static final String TRANSITION_ID_CUSTOM_VARIABLE = "transitionId";
    public static final String SIBLINGS_VARIABLE = "siblings";
    public static final String MAIN_ENTITY_VARIABLE = "mainEntity";
    public static final String MAIN_ENTITY_THIS = "this";
    public static final String MAIN_ENTITY_ENTITYINFO = "entityInfo";
    public static final String EVENT_ENTITY_VARIABLE = "eventEntity";
    public static final String DESKTOPVIEW_VARIABLE = "desktopView";
    public static final String DEVICE_TYPE_VARIABLE = "deviceType";
    public static final String PARENT_PAGE_NAME = "parentPageName";
    public static final String PARENT_PAGE_COMPONENT_NAME = "parentPageComponent";
    public static final String PARENT_PAGE_BUSINESS_ENTITY_NAME = "parentPageBusinessEntityName";
    public static final String MULTI_DOCUMENT_UPLOAD_CUSTOM_VARIABLE = "isMultiDocumentUpload";
}
