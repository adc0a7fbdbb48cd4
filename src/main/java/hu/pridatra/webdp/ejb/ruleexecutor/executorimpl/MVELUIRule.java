/*
 * Runs a UI rule written in MVEL against a business entity and gathers its effects on screen
 * components into a new UIRuleOutInfo. The script is built from pre-content, which holds the
 * parent's pre-content, function definitions taken from annotated Java methods and this class's
 * helper functions, followed by the parent's main content and a final return of the out info. fire
 * builds the out info from the context's UI rule input and binds it under the name uiRuleOutInfo,
 * along with wizard entities and theme colour constants, in a variable resolver factory. It then
 * runs the compiled expression and copies the wdpCommentField variable into the out info. Every
 * helper function calls into uiRuleOutInfo, so that binding must exist before the expression runs.
 */
package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.api.evententity.EventBasedEntityWithInfo;
import hu.pridatra.webdp.api.rule.BusinessEntityWrapper;
import hu.pridatra.webdp.model.annotation.RuleFunctionDefinition;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.component.ModifiableUIComponent;
import hu.pridatra.webdp.model.component.summarizedvalueviewer.WebdpThemeColor;
import hu.pridatra.webdp.model.rule.UIRule;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.rule.uiruleinfo.UIRuleOutInfo;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.statemachine.WizardEntityInfo;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.mvel2.integration.VariableResolver;
import org.mvel2.integration.VariableResolverFactory;
import org.mvel2.integration.impl.CachingMapVariableResolverFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MVEL rule whose result type is UIRuleOutInfo; the script edits that object through the helper
 * functions defined below, and fire returns it.
 */
public class MVELUIRule extends MVELRule<UIRuleOutInfo> implements UIRule {

    /**
     * Each of these constants is a complete MVEL def that calls a method of the script variable
     * uiRuleOutInfo and passes its arguments through unchanged. A ByComponent variant adds a
     * leading page-component name and usually calls an overload of the same method, for example
     * setEnabledByComponent(p, c, true) becomes uiRuleOutInfo.setEnabled(p, c, true). A constant
     * has effect only if buildPreContent appends it.
     */
    private static final String SET_ENABLED_FUNCTION = "def setEnabled(componentName, enabled) { uiRuleOutInfo.setEnabled(componentName, enabled) }";
    private static final String IS_ENABLED_FUNCTION = "def isEnabled(componentName) { uiRuleOutInfo.isEnabled(componentName) }";
    private static final String SET_ENABLED_BY_COMPONENT_FUNCTION = "def setEnabledByComponent(pageComponentName, componentName, enabled) { uiRuleOutInfo.setEnabled(pageComponentName, componentName, enabled) }";
    private static final String IS_ENABLED_BY_COMPONENT_FUNCTION = "def isEnabledByComponent(pageComponentName, componentName) { uiRuleOutInfo.isEnabled(pageComponentName, componentName) }";
    
    private static final String SET_VISIBLE_FUNCTION = "def setVisible(componentName, visible) { uiRuleOutInfo.setVisible(componentName, visible) }";
    private static final String IS_VISIBLE_FUNCTION = "def isVisible(componentName) { uiRuleOutInfo.isVisible(componentName) }";
	/**
	 * Unlike most ByComponent pairs, the page-component form of this function calls a separately
	 * named method, setVisibleButtonsByComponent, and not an overload.
	 */
	private static final String SET_VISIBLE_BUTTONS_FUNC = "def setVisibleButtons(visibleButtons) { uiRuleOutInfo.setVisibleButtons(visibleButtons) }";
	private static final String SET_VISIBLE_BUTTONS_BY_COMP_FUNC = "def setVisibleButtonsByComponent(pageComponentName, visibleButtons) { uiRuleOutInfo.setVisibleButtonsByComponent(pageComponentName, visibleButtons) }";
    
    private static final String SET_VISIBLE_BY_COMPONENT_FUNCTION = "def setVisibleByComponent(pageComponentName, componentName, visible) { uiRuleOutInfo.setVisible(pageComponentName, componentName, visible) }";
    private static final String IS_VISIBLE_BY_COMPONENT_FUNCTION = "def isVisibleByComponent(pageComponentName, componentName) { uiRuleOutInfo.isVisible(pageComponentName, componentName) }";
   
    private static final String SET_COLOR_FUNCTION = "def setColor(fieldName, color) { uiRuleOutInfo.setColor(fieldName, color) }";
    private static final String SET_COLOR_BY_COMPONENT_FUNCTION = "def setColorByComponent(pageComponentName, fieldName, color) { uiRuleOutInfo.setColor(pageComponentName, fieldName, color) }";
    
    private static final String SET_REQUIRED_FUNCTION = "def setRequired(componentName, required) { uiRuleOutInfo.setRequired(componentName, required) }";
    private static final String IS_REQUIRED_FUNCTION = "def isRequired(componentName) { uiRuleOutInfo.isRequired(componentName) }";
    private static final String SET_REQUIRED_BY_COMPONENT_FUNCTION = "def setRequiredByComponent(pageComponentName, componentName, required) { uiRuleOutInfo.setRequired(pageComponentName, componentName, required) }";
    private static final String IS_REQUIRED_BY_COMPONENT_FUNCTION = "def isRequiredByComponent(pageComponentName, componentName) { uiRuleOutInfo.isRequired(pageComponentName, componentName) }";
    
    private static final String SET_DIGITS_FUNCTION = "def setDigits(componentName, scale) { uiRuleOutInfo.setDigits(componentName, scale) }";
    private static final String GET_DIGITS_FUNCTION = "def getDigits(componentName) { uiRuleOutInfo.getDigits(componentName) }";
    private static final String SET_MIN_DATE_FUNCTION = "def setMinDate(componentName, minDate) { uiRuleOutInfo.setMinDate(componentName, minDate) }";
    private static final String SET_MAX_DATE_FUNCTION = "def setMaxDate(componentName, maxDate) { uiRuleOutInfo.setMaxDate(componentName, maxDate) }";
    /**
     * The min/max date ByComponent helpers call methods named setMinDateByComponent and
     * setMaxDateByComponent on the out info, not overloads of setMinDate and setMaxDate.
     */
    private static final String SET_MIN_DATE_BY_COMPONENT_FUNCTION = "def setMinDateByComponent(pageComponentName, componentName, minDate) { uiRuleOutInfo.setMinDateByComponent(pageComponentName, componentName, minDate) }";
    private static final String SET_MAX_DATE_BY_COMPONENT_FUNCTION = "def setMaxDateByComponent(pageComponentName, componentName, maxDate) { uiRuleOutInfo.setMaxDateByComponent(pageComponentName, componentName, maxDate) }";
    private static final String SET_DIGITS_BY_COMPONENT_FUNCTION = "def setDigitsByComponent(pageComponentName, componentName, scale) { uiRuleOutInfo.setDigits(pageComponentName, componentName, scale) }";
    private static final String GET_DIGITS_BY_COMPONENT_FUNCTION = "def getDigitsByComponent(pageComponentName, componentName) { uiRuleOutInfo.getDigits(pageComponentName, componentName) }";
    
    /**
     * Tab helpers address a tab by container name plus tab index. Visibility has no ByComponent
     * variant here, while enabling does.
     */
    private static final String SET_TAB_ENABLED_FUNCTION = "def setTabEnabled(containerName, tabIndex, enabled) { uiRuleOutInfo.setTabEnabled(containerName, tabIndex, enabled) }";
    private static final String IS_TAB_ENABLED_FUNCTION = "def isTabEnabled(containerName, tabIndex) { uiRuleOutInfo.isTabEnabled(containerName, tabIndex) }";
    private static final String SET_TAB_ENABLED_BY_COMPONENT_FUNCTION = "def setTabEnabledByComponent(pageComponentName, containerName, tabIndex, enabled) { uiRuleOutInfo.setTabEnabled(pageComponentName, containerName, tabIndex, enabled) }";
    private static final String IS_TAB_ENABLED_BY_COMPONENT_FUNCTION = "def isTabEnabledByComponent(pageComponentName, containerName, tabIndex) { uiRuleOutInfo.isTabEnabled(pageComponentName, containerName, tabIndex) }";
    private static final String SET_TAB_VISIBLE_FUNCTION = "def setTabVisible(containerName, tabIndex, visible) { uiRuleOutInfo.setTabVisible(containerName, tabIndex, visible) }";
    private static final String IS_TAB_VISIBLE_FUNCTION = "def isTabVisible(containerName, tabIndex) { uiRuleOutInfo.isTabVisible(containerName, tabIndex) }";
    
    /**
     * For style names the first argument of the ByComponent variant is named componentName rather
     * than pageComponentName, but it fills the same leading slot in the three-argument overload.
     */
    private static final String ADD_STYLE_NAME_FUNCTION = "def addStyleName(name, styleName) { uiRuleOutInfo.addStyleName(name, styleName) }";
    private static final String REMOVE_STYLE_NAME_FUNCTION = "def removeStyleName(name, styleName) { uiRuleOutInfo.removeStyleName(name, styleName) }";
    private static final String ADD_STYLE_NAME_BY_COMPONENT_FUNCTION = "def addStyleNameByComponent(componentName, name, styleName) { uiRuleOutInfo.addStyleName(componentName, name, styleName) }";
    private static final String REMOVE_STYLE_NAME_BY_COMPONENT_FUNCTION = "def removeStyleNameByComponent(componentName, name, styleName) { uiRuleOutInfo.removeStyleName(componentName, name, styleName) }";
    
    private static final String SET_CODE_ELEMENTS_FUNCTION = "def setCodeElements(componentName, items) { uiRuleOutInfo.setCodeElements(componentName, items) }";
    private static final String SET_CODE_ELEMENTS_BY_COMPONENT_FUNCTION = "def setCodeElementsByComponent(pageComponentName, componentName, items) { uiRuleOutInfo.setCodeElements(pageComponentName, componentName, items) }";
    private static final String GET_CODE_ELEMENTS_BY_COMPONENT_FUNCTION = "def getCodeElementsByComponent(pageComponentName, componentName) { uiRuleOutInfo.getCodeElements(pageComponentName, componentName) }";
    private static final String REMOVE_CODE_ELEMENTS_FUNCTION = "def removeCodeElements(componentName, items) { uiRuleOutInfo.removeCodeElements(componentName, items) }";
    private static final String REMOVE_CODE_ELEMENTS_BY_COMPONENT_FUNCTION = "def removeCodeElementsByComponent(pageComponentName, componentName, items) { uiRuleOutInfo.removeCodeElements(pageComponentName, componentName, items) }";
    private static final String CODE_ELEMENT_TAGS_FUNCTION = "def codeElementTags(componentName, items) { uiRuleOutInfo.codeElementTags(componentName, items) }";
    private static final String CODE_ELEMENT_TAGS_BY_COMPONENT_FUNCTION = "def codeElementTagsByComponent(pageComponentName, componentName, items) { uiRuleOutInfo.codeElementTags(pageComponentName, componentName, items) }";
    
    private static final String CLEAR_CODE_ELEMENT_FILTERS_FUNCTION = "def clearCodeElementFilters(componentName) { uiRuleOutInfo.clearCodeElementFilters(componentName) }";
    private static final String CLEAR_CODE_ELEMENT_FILTERS_BY_COMPONENT_FUNCTION = "def clearCodeElementFiltersByComponent(pageComponentName, componentName) { uiRuleOutInfo.clearCodeElementFilters(pageComponentName, componentName) }";
    
    private static final String SET_ALL_FIELDS_ENABLED_FUNCTION = "def setAllFieldsEnabled(containerName, enabled) { uiRuleOutInfo.setAllFieldsEnabled(containerName, enabled) }";
    private static final String SET_ALL_FIELDS_ENABLED_BY_COMPONENT_FUNCTION = "def setAllFieldsEnabledByComponent(pageComponentName, containerName, enabled) { uiRuleOutInfo.setAllFieldsEnabled(pageComponentName, containerName, enabled) }";
    
    private static final String REGISTER_CHANGE_LISTENER_FUNCTION = "def registerChangeListener(componentName) { uiRuleOutInfo.registerChangeListener(componentName) }";
    /**
     * Both change-listener and editor-centering ByComponent helpers call explicitly named
     * ByComponent methods on the out info, and their first parameter is called pageComponentId.
     */
    private static final String REGISTER_CHANGE_LISTENER_BY_COMPONENT_FUNCTION = "def registerChangeListenerByComponent(pageComponentId, componentName) { uiRuleOutInfo.registerChangeListenerByComponent(pageComponentId, componentName) }";
    
    private static final String CENTER_EDITOR_ON_CHANGE_FUNCTION = "def centerEditorOnChange(componentName, centerEditor) { uiRuleOutInfo.centerEditorOnChange(componentName, centerEditor) }";
    private static final String CENTER_EDITOR_ON_CHANGE_FUNCTION_BY_COMPONENT = "def centerEditorOnChangeByComponent(pageComponentId, componentName, centerEditor) { uiRuleOutInfo.centerEditorOnChangeByComponent(pageComponentId, componentName, centerEditor) }";
    
    private static final String SET_SELECTOR_PAGE_FUNCTION = "def setSelectorPage(componentName, pageId) { uiRuleOutInfo.setSelectorPage(componentName, pageId) }";
    private static final String SET_SELECTOR_PAGE_BY_COMPONENT_FUNCTION = "def setSelectorPageByComponent(pageComponentName, componentName, pageId) { uiRuleOutInfo.setSelectorPage(pageComponentName, componentName, pageId) }";
    
    private static final String SET_SELECTOR_FILTER_FUNCTION = "def setAdditionalSelectorFilter(componentName, filter) { uiRuleOutInfo.setAdditionalSelectorFilter(componentName, filter) }";
    private static final String SET_SELECTOR_FILTER_BY_COMPONENT_FUNCTION = "def setAdditionalSelectorFilterByComponent(pageComponentName, componentName, filter) { uiRuleOutInfo.setAdditionalSelectorFilter(pageComponentName, componentName, filter) }";
    
    /**
     * Zero-argument helper that lets the script ask the out info which field triggered the UI
     * rule.
     */
    private static final String GET_UI_RULE_CHANGED_FIELD = "def getUIRuleChangedField() {uiRuleOutInfo.getUIRuleChangedField()}";

    /**
     * Has no page-component variant, unlike most of the helpers above.
     */
    private static final String SET_EDIT_COMPONENT_EDITABLE_FUNCTION = "def setEditComponentEditable(componentName, editable) { uiRuleOutInfo.setEditComponentEditable(componentName, editable) }";

    private static final Logger logger = LoggerFactory.getLogger(MVELUIRule.class);

    /**
     * prefix of wizard related variables
     */
    private static final String WIZARD_PREFIX = "wizard_";

    /**
     * Passes the rule text, entity descriptor id, function container classes and an already
     * compiled expression straight to the parent; nothing here is specific to UI rules.
     */
    public MVELUIRule(final String expression, final String businessEntityDescriptorId,
            final List<Class<?>> ruleFunctionContainerClasses, final Serializable compiledExpression) {
        super(expression, businessEntityDescriptorId, ruleFunctionContainerClasses, compiledExpression);
    }

    @Override
    public UIRuleOutInfo fire(final BusinessEntityHolder businessEntity, final WebdpRule.RuleFiringContext context) {
    	logger.debug("Starting rule firing");
    	RuleLogUtil.addLog(context.getLogContent(), "Starting rule firing");
    	
    	final Map<String, Map<String, Collection<ModifiableUIComponent>>> uiRuleInInfo = context.getUIRuleInInfo();
        
		// Built from the incoming UI component map, grouped by two string keys, so the script's
		// helper calls can query and change the state of those components.
		final UIRuleOutInfo uiRuleOutInfo = new UIRuleOutInfo(uiRuleInInfo);

        // The entity, its info and the event entity are wrapped together.
        // createVariableResolverFactoryParameters later takes them back out and copies them onto
        // the out info.
        final VariableResolverFactory factory = getVariableResolverFactory(
                new EventBasedEntityWithInfo(businessEntity, context.getEntityInfo(), context.getEventEntity()),
                context, uiRuleOutInfo);
	

        logger.debug("Executing rule");
        RuleLogUtil.addLog(context.getLogContent(), "Executing rule");
        // Runs the compiled expression, which getCompiledExpression chooses for this context,
        // against the factory. The value the script returns is not used, because uiRuleOutInfo
        // already holds the result.
        executeExpression(getCompiledExpression(context), factory);

        // Called only after the expression has run, and never reached if execution throws.
        MVELRuleUtil.handlePropertyIdsToFetch(context, businessEntity);

        logger.debug("Rule firing ended successfully.");
        RuleLogUtil.addLog(context.getLogContent(), "Rule firing ended successfully.");
        // Read after execution so that any value the script assigned to wdpCommentField is picked
        // up. If that variable holds a value that is not a String, the cast throws
        // ClassCastException.
        uiRuleOutInfo.setComment((String) factory.getVariableResolver("wdpCommentField").getValue());
        return uiRuleOutInfo;
    }

    /**
     * Collects the mvelDefinition text of every method marked with RuleFunctionDefinition in each
     * container class. Class.getMethods returns public methods, inherited ones included, in no
     * guaranteed order, so the order of definitions can vary. Empty definitions are skipped.
     */
    private String getMvelFunctionDefinition() {
        final StringBuilder builder = new StringBuilder();
        for (final Class<?> clazz : getRuleFunctionContainerClasses()) {
            for (final Method method : clazz.getMethods()) {
                if (method.isAnnotationPresent(RuleFunctionDefinition.class)) {
                    final String mvelDef = method.getAnnotation(RuleFunctionDefinition.class).mvelDefinition();
                    if (StringUtils.isNotEmpty(mvelDef)) {
                        builder.append(mvelDef).append("\n");
                    }
                }
            }
        }
        // Cuts off the trailing newline after the last definition, so definitions a and b give
        // "a\nb". If nothing was found, the result is the empty string.
        return builder.length() > 0 ? builder.substring(0, builder.length() - 1) : "";
    }

    /* (non-Javadoc)
     * @see hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.MVELRule#buildPreContent()
     */
    @Override
    protected String buildPreContent() {
        // The parent's pre-content comes first and gets a newline separator only when it is not
        // empty. The annotated definitions follow, then every helper constant, one per line, with
        // no newline after the last one (SET_COLOR_BY_COMPONENT_FUNCTION).
        String preContent = super.buildPreContent();
        // If getMvelFunctionDefinition returns an empty string, this leaves just a blank line
        // before the first helper. A new helper constant must be appended in this chain, or the
        // script cannot call it.
        return new StringBuilder(StringUtils.isEmpty(preContent) ? "" : preContent + "\n").append(getMvelFunctionDefinition()).append("\n")
        .append(SET_EDIT_COMPONENT_EDITABLE_FUNCTION).append("\n")
        .append(SET_ENABLED_FUNCTION).append("\n").append(IS_ENABLED_FUNCTION).append("\n")
        .append(SET_VISIBLE_FUNCTION).append("\n").append(IS_VISIBLE_FUNCTION).append("\n")
        .append(SET_REQUIRED_FUNCTION).append("\n").append(IS_REQUIRED_FUNCTION).append("\n")
        .append(SET_DIGITS_FUNCTION).append("\n").append(GET_DIGITS_FUNCTION).append("\n")
        .append(SET_MIN_DATE_FUNCTION).append("\n").append(SET_MAX_DATE_FUNCTION).append("\n")
        .append(SET_VISIBLE_BUTTONS_FUNC).append("\n")
        .append(SET_VISIBLE_BUTTONS_BY_COMP_FUNC).append("\n")
        .append(SET_MIN_DATE_BY_COMPONENT_FUNCTION).append("\n")
        .append(SET_MAX_DATE_BY_COMPONENT_FUNCTION).append("\n").append(SET_ENABLED_BY_COMPONENT_FUNCTION)
        .append("\n").append(IS_ENABLED_BY_COMPONENT_FUNCTION).append("\n")
        .append(SET_VISIBLE_BY_COMPONENT_FUNCTION).append("\n").append(IS_VISIBLE_BY_COMPONENT_FUNCTION)
        .append("\n").append(SET_REQUIRED_BY_COMPONENT_FUNCTION).append("\n")
        .append(IS_REQUIRED_BY_COMPONENT_FUNCTION).append("\n").append(SET_DIGITS_BY_COMPONENT_FUNCTION)
        .append("\n").append(GET_DIGITS_BY_COMPONENT_FUNCTION).append("\n")
        .append(SET_TAB_ENABLED_FUNCTION).append("\n").append(IS_TAB_ENABLED_FUNCTION).append("\n")
        .append(SET_TAB_VISIBLE_FUNCTION).append("\n").append(IS_TAB_VISIBLE_FUNCTION).append("\n")
        .append(SET_TAB_ENABLED_BY_COMPONENT_FUNCTION).append("\n").append(IS_TAB_ENABLED_BY_COMPONENT_FUNCTION)
        .append("\n").append(ADD_STYLE_NAME_FUNCTION)
        .append("\n").append(REMOVE_STYLE_NAME_FUNCTION).append("\n")
        .append(ADD_STYLE_NAME_BY_COMPONENT_FUNCTION).append("\n")
        .append(REMOVE_STYLE_NAME_BY_COMPONENT_FUNCTION).append("\n")
        .append(SET_CODE_ELEMENTS_FUNCTION).append("\n")
        .append(SET_CODE_ELEMENTS_BY_COMPONENT_FUNCTION).append("\n")
        .append(GET_CODE_ELEMENTS_BY_COMPONENT_FUNCTION).append("\n")
        .append(REMOVE_CODE_ELEMENTS_FUNCTION).append("\n")
        .append(REMOVE_CODE_ELEMENTS_BY_COMPONENT_FUNCTION).append("\n")
        .append(CODE_ELEMENT_TAGS_FUNCTION).append("\n").append(CODE_ELEMENT_TAGS_BY_COMPONENT_FUNCTION)
        .append("\n").append(CLEAR_CODE_ELEMENT_FILTERS_FUNCTION).append("\n")
        .append(CLEAR_CODE_ELEMENT_FILTERS_BY_COMPONENT_FUNCTION).append("\n")
        .append(SET_ALL_FIELDS_ENABLED_FUNCTION).append("\n")
        .append(SET_ALL_FIELDS_ENABLED_BY_COMPONENT_FUNCTION).append("\n")
        .append(REGISTER_CHANGE_LISTENER_FUNCTION).append("\n")
        .append(REGISTER_CHANGE_LISTENER_BY_COMPONENT_FUNCTION).append("\n")
        .append(CENTER_EDITOR_ON_CHANGE_FUNCTION).append("\n")
        .append(CENTER_EDITOR_ON_CHANGE_FUNCTION_BY_COMPONENT).append("\n")
        .append(SET_SELECTOR_PAGE_FUNCTION).append("\n")
        .append(SET_SELECTOR_PAGE_BY_COMPONENT_FUNCTION).append("\n")
        .append(SET_SELECTOR_FILTER_FUNCTION).append("\n").append(SET_SELECTOR_FILTER_BY_COMPONENT_FUNCTION).append("\n").append(GET_UI_RULE_CHANGED_FIELD)
        .append("\n").append(SET_COLOR_FUNCTION).append("\n").append(SET_COLOR_BY_COMPONENT_FUNCTION).toString();
    }

    @Override
    protected String buildMainContent() {
        // Adds a final return of uiRuleOutInfo on its own line after the parent's main content, so
        // the script ends by returning the out info.
        return super.buildMainContent() + "\nreturn uiRuleOutInfo";
    }

	/**
	 * The factory is created over the plain value map, and then the resolver map is set on it.
	 * Every name added by createVariableResolverFactoryParameters goes into both maps, so the two
	 * stay in step.
	 */
	protected VariableResolverFactory getVariableResolverFactory(
			final EventBasedEntityWithInfo<?> entityWithInfo,
			final WebdpRule.RuleFiringContext context, final UIRuleOutInfo uiRuleOutInfo) {
		final Pair<Map<String, Object>, Map<String, VariableResolver>> parameters = createVariableResolverFactoryParameters(
				entityWithInfo, context, uiRuleOutInfo);
		final CachingMapVariableResolverFactory factory = new WebdpCachingMapVariableResolverFactory(parameters.getFirst());
		factory.setVariableResolvers(parameters.getSecond());
        return factory;
    }

    /**
     * Extends the parent's parameter pair (plain values, resolvers) with wizard entities, the out
     * info and the theme colours. Each name is written to both maps with the same key.
     */
    protected Pair<Map<String, Object>, Map<String, VariableResolver>> createVariableResolverFactoryParameters(
			final EventBasedEntityWithInfo<?> entityWithInfo,
			final WebdpRule.RuleFiringContext context, final UIRuleOutInfo uiRuleOutInfo) {
    	final Pair<Map<String, Object>, Map<String, VariableResolver>> parameters = super.createVariableResolverFactoryParameters(entityWithInfo, context);
        // Wizard variables are added only when the context has wizard entity info; an empty list
        // adds nothing.
        if (context.getWizardEntityInfo() != null) {
            for (final WizardEntityInfo info : context.getWizardEntityInfo()) {
                final String relationFieldName = WIZARD_PREFIX + info.getRelationFieldName();
                parameters.getFirst().put(relationFieldName, info.getEntity());
                // Each wizard entity is bound as a raw value and also through a resolver that
                // wraps it in a BusinessEntityWrapper with a new EntityInfo, so it does not carry
                // the main entity's info.
                parameters
                        .getSecond()
                        .put(relationFieldName,
                                new WebdpSimpleSTValueResolver(new BusinessEntityWrapper(info.getEntity(),
                                        new EntityInfo(), false), BusinessEntityWrapper.class, true));
                logger.trace("Variable added: " + relationFieldName);
                RuleLogUtil.addLog(context.getLogContent(), "Variable added: " + relationFieldName);
            }
        }
        // The out info receives the same entity, entity info and event entity that were bound for
        // the script, so its own methods can work with them.
        uiRuleOutInfo.setEntity(entityWithInfo.getEntity());
        uiRuleOutInfo.setEntityInfo(entityWithInfo.getEntityInfo());
        uiRuleOutInfo.setEventEntity(entityWithInfo.getEventEntity());
        // This binding is what every helper definition in the pre-content refers to. Without it,
        // every helper call in the script would fail to resolve uiRuleOutInfo.
        parameters.getFirst().put("uiRuleOutInfo", uiRuleOutInfo);
        parameters
                .getSecond()
                .put("uiRuleOutInfo", new WebdpSimpleSTValueResolver(uiRuleOutInfo, UIRuleOutInfo.class, true));
        logger.debug("variable added: uiRuleOutInfo");
        RuleLogUtil.addLog(context.getLogContent(), "variable added: uiRuleOutInfo");
        // Every WebdpThemeColor constant becomes a script variable named color_ plus its
        // lower-cased name, so a constant named RED would be color_red. Scripts can pass these to
        // setColor.
        for (final WebdpThemeColor color : WebdpThemeColor.values()) {
            final String colorVariable = "color_" + color.name().toLowerCase();
            parameters.getFirst().put(colorVariable, color);
            parameters.getSecond().put(colorVariable, new WebdpSimpleSTValueResolver(color, WebdpThemeColor.class, true));
            logger.debug("variable added: " + colorVariable);
            RuleLogUtil.addLog(context.getLogContent(), "variable added: " + colorVariable);
        }
		return parameters;
	}
}
