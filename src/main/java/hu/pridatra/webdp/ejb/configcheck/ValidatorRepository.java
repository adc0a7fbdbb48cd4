/*
 * Maps each configuration model class to the validator class that checks it, so a caller holding a
 * model object can find which ConfigValidator subclass to use. The table is built once in the
 * static initializer and is only read afterwards, through getValidatorFor, which looks up the
 * exact class passed in. It holds validator classes rather than instances, so creating a
 * validator, for example through the constructors that take a ValidationConfig, is left to the
 * caller. A class with no entry yields null, so callers must handle a missing validator.
 */
package hu.pridatra.webdp.ejb.configcheck;

import com.google.common.collect.Maps;

import hu.pridatra.webdp.ejb.configcheck.validators.BusinessEntityDescriptorItemValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.BusinessEntityDescriptorValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.BusinessModuleValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.CardListComponentEntityValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.ChartComponentValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.CodeBaseValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.CodeElementValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.CustomComponentEntityValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.DynamicEntityMappingValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.EditComponentConfigRuleBindingValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.EditComponentConfigurationEntityValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.EditComponentConfigurationItemEntityValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.EditComponentEntityValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.EntityFilterValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.EventDescriptorValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.FilterComponentEntityValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.FunctionValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.GridComponentEntityValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.HighlighterComponentEntityValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.KanbanComponentEntityValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.ListComponentEntityValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.PageEntityValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.PivotComponentEntityValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.RuleEntityValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.SpreadsheetComponentEntityValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.StateMachineValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.SummarizedValueViewerComponentEntityValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.TransitionConfigurationValidator;
import hu.pridatra.webdp.ejb.configcheck.validators.UnivValidator;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.DynamicEntityMapping;
import hu.pridatra.webdp.model.EmailEntity;
import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.component.ChartComponentEntity;
import hu.pridatra.webdp.model.component.CustomComponentEntity;
import hu.pridatra.webdp.model.component.EditComponentConfigRuleBinding;
import hu.pridatra.webdp.model.component.EditComponentConfigurationEntity;
import hu.pridatra.webdp.model.component.EditComponentConfigurationItemEntity;
import hu.pridatra.webdp.model.component.EditComponentEntity;
import hu.pridatra.webdp.model.component.FilterComponentEntity;
import hu.pridatra.webdp.model.component.GridComponentEntity;
import hu.pridatra.webdp.model.component.HighlighterComponentEntity;
import hu.pridatra.webdp.model.component.ListComponentEntity;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.component.cardlist.CardListComponentEntity;
import hu.pridatra.webdp.model.component.kanban.KanbanComponentEntity;
import hu.pridatra.webdp.model.component.pivot.PivotComponentEntity;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetComponentEntity;
import hu.pridatra.webdp.model.component.summarizedvalueviewer.SummarizedValueViewerComponentEntity;
import hu.pridatra.webdp.model.event.EventDescriptor;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.statemachine.StateMachineEntity;
import hu.pridatra.webdp.model.statemachine.TransitionConfigurationEntity;
import hu.pridatra.webdp.model.statemachine.config.Function;

import java.util.Map;

public class ValidatorRepository {

	/**
	 * The wildcard bound lets each entry pair a model type with a validator of any type argument,
	 * so the compiler does not check that a validator's type argument matches its key and keeping
	 * each pair consistent is done by hand.
	 */
	private static final Map<Class<?>, Class<? extends ConfigValidator<?>>> validators;

	static {
		// Filled only here, during class initialization, which the JVM finishes before
		// getValidatorFor can first run, so every lookup sees the complete table.
		validators = Maps.newHashMap();
		
		// Each model class appears once; a second put for the same class would silently replace
		// the earlier validator, because HashMap keeps only the last value for a key.
		validators.put(UniversalLanguage.class, UnivValidator.class);
		validators.put(BusinessModuleEntity.class, BusinessModuleValidator.class);
		validators.put(BusinessEntityDescriptor.class, BusinessEntityDescriptorValidator.class);
		validators.put(BusinessEntityDescriptorItem.class, BusinessEntityDescriptorItemValidator.class);
		validators.put(StateMachineEntity.class, StateMachineValidator.class);
		validators.put(CodeBase.class, CodeBaseValidator.class);
		validators.put(CodeElement.class, CodeElementValidator.class);
		validators.put(PageEntity.class, PageEntityValidator.class);
		validators.put(EntityFilterEntity.class, EntityFilterValidator.class);
		
		// Because lookups compare classes exactly, a subclass of any component type registered
		// here would need its own line rather than inheriting its parent's validator.
		validators.put(EditComponentEntity.class, EditComponentEntityValidator.class);
		validators.put(HighlighterComponentEntity.class, HighlighterComponentEntityValidator.class);
		validators.put(ListComponentEntity.class, ListComponentEntityValidator.class);
		validators.put(GridComponentEntity.class, GridComponentEntityValidator.class);
		validators.put(PivotComponentEntity.class, PivotComponentEntityValidator.class);
		validators.put(KanbanComponentEntity.class, KanbanComponentEntityValidator.class);
		validators.put(CardListComponentEntity.class, CardListComponentEntityValidator.class);
		validators.put(SummarizedValueViewerComponentEntity.class, SummarizedValueViewerComponentEntityValidator.class);
		validators.put(SpreadsheetComponentEntity.class, SpreadsheetComponentEntityValidator.class);
		validators.put(CustomComponentEntity.class, CustomComponentEntityValidator.class);
		validators.put(ChartComponentEntity.class, ChartComponentValidator.class);
		
		validators.put(RuleEntity.class, RuleEntityValidator.class);
		validators.put(TransitionConfigurationEntity.class, TransitionConfigurationValidator.class);
		validators.put(EditComponentConfigurationEntity.class, EditComponentConfigurationEntityValidator.class);
		validators.put(EditComponentConfigurationItemEntity.class, EditComponentConfigurationItemEntityValidator.class);
		validators.put(EditComponentConfigRuleBinding.class, EditComponentConfigRuleBindingValidator.class);
		validators.put(Function.class, FunctionValidator.class);
		validators.put(FilterComponentEntity.class, FilterComponentEntityValidator.class);
		validators.put(DynamicEntityMapping.class, DynamicEntityMappingValidator.class);

		// EmailEntityConfigValidator has no import because it sits in this class's own package
		// rather than in the validators package.
		validators.put(EmailEntity.class, EmailEntityConfigValidator.class);
		validators.put(EventDescriptor.class, EventDescriptorValidator.class);
	}

	/**
	 * Returns the validator class registered for exactly cls, or null when there is none;
	 * HashMap.get relies on Class equality, so an unregistered subclass of a registered type, or a
	 * null argument, also yields null.
	 */
	public static Class<? extends ConfigValidator<?>> getValidatorFor(Class<?> cls) {
		return validators.get(cls);
	}
}
