/*
 * Turns UI rules into a list of UI modification DTOs for one mobile page, merged for edit pages
 * with per-field configuration. The two public collect methods first pick the device-specific rule
 * with getUiRule. collectModifiableUIComponents then describes the page's fields, containers and
 * buttons as rule info objects, keyed by component reference name plus the page key. The rule
 * executor receives that map in a RuleFiringContextImpl and returns a UIRuleOutInfo.
 * createUIModificationsFromOutput converts it to DTOs through convertModifiableUIComponentToDTO,
 * and edit pages then merge those DTOs with config-item and nested-field DTOs, with rule results
 * taking precedence. The PageDataInfo and comment given to the constructor are shared by every
 * call.
 */
package hu.pridatra.webdp.ejb.mobile;

import static com.google.common.collect.Iterables.concat;
import static com.google.common.collect.Iterables.filter;
import static com.google.common.collect.Iterables.getFirst;
import static com.google.common.collect.Iterables.transform;
import static com.google.common.collect.Lists.newArrayList;
import static hu.pridatra.webdp.util.CollectionUtils.isEmpty;
import static hu.pridatra.webdp.util.CollectionUtils.isNotEmpty;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.mobile.api.model.page.ButtonDTO;
import hu.pridatra.webdp.mobile.api.model.page.CancelButtonDTO;
import hu.pridatra.webdp.mobile.api.model.page.Container;
import hu.pridatra.webdp.mobile.api.model.page.EditComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.FieldDTO;
import hu.pridatra.webdp.mobile.api.model.page.FilterComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.ListPageDTO;
import hu.pridatra.webdp.mobile.api.model.page.MobilePageComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.PageDTO;
import hu.pridatra.webdp.mobile.api.model.page.RelationInfo;
import hu.pridatra.webdp.mobile.api.model.page.SaveButtonDTO;
import hu.pridatra.webdp.mobile.api.model.page.SimpleEditPageDTO;
import hu.pridatra.webdp.mobile.api.model.page.Tab;
import hu.pridatra.webdp.mobile.api.model.page.TabbedEditPageDTO;
import hu.pridatra.webdp.mobile.api.model.page.TransitionButtonDTO;
import hu.pridatra.webdp.mobile.api.model.page.TypeSelectorButtonDTO;
import hu.pridatra.webdp.mobile.api.model.page.WizardPageDTO;
import hu.pridatra.webdp.mobile.api.model.page.WizardStepDTO;
import hu.pridatra.webdp.mobile.api.model.uirule.AssociationListComponentSettingsDTO;
import hu.pridatra.webdp.mobile.api.model.uirule.ButtonModificationDTO;
import hu.pridatra.webdp.mobile.api.model.uirule.CodeBaseFieldModificationDTO;
import hu.pridatra.webdp.mobile.api.model.uirule.CommentFieldModificationDTO;
import hu.pridatra.webdp.mobile.api.model.uirule.ComponentModificationDTO;
import hu.pridatra.webdp.mobile.api.model.uirule.ContainerModificationDTO;
import hu.pridatra.webdp.mobile.api.model.uirule.FieldModificationDTO;
import hu.pridatra.webdp.mobile.api.model.uirule.JumperFieldModificationDTO;
import hu.pridatra.webdp.mobile.api.model.uirule.UIModificationDTO;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.NumberFieldDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.component.AssociationListComponentSettings;
import hu.pridatra.webdp.model.component.EditComponentConfigurationItemEntity;
import hu.pridatra.webdp.model.component.EditComponentEntity;
import hu.pridatra.webdp.model.component.ModifiableUIComponent;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.model.filter.Compare;
import hu.pridatra.webdp.model.filter.Filter;
import hu.pridatra.webdp.model.filter.InFilter;
import hu.pridatra.webdp.model.filter.Not;
import hu.pridatra.webdp.model.filter.Or;
import hu.pridatra.webdp.model.filter.TagFilter;
import hu.pridatra.webdp.model.page.DeviceType;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.RuleFiringContextImpl;
import hu.pridatra.webdp.model.rule.uiruleinfo.UIRuleButtonInfo;
import hu.pridatra.webdp.model.rule.uiruleinfo.UIRuleCodeElementSelectFieldInfo;
import hu.pridatra.webdp.model.rule.uiruleinfo.UIRuleContainerInfo;
import hu.pridatra.webdp.model.rule.uiruleinfo.UIRuleDateFieldInfo;
import hu.pridatra.webdp.model.rule.uiruleinfo.UIRuleFieldInfo;
import hu.pridatra.webdp.model.rule.uiruleinfo.UIRuleInfo;
import hu.pridatra.webdp.model.rule.uiruleinfo.UIRuleJumperFieldInfo;
import hu.pridatra.webdp.model.rule.uiruleinfo.UIRuleNumberFieldInfo;
import hu.pridatra.webdp.model.rule.uiruleinfo.UIRuleOutInfo;
import hu.pridatra.webdp.model.rule.uiruleinfo.UIRuleSimpleTextInfo;
import hu.pridatra.webdp.model.rule.uiruleinfo.UIRuleTabSheetInfo;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.PageUtils;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper osztály az UI módosítások kezelésére.
 *
 */
public class UIModificationHelper {

	/**
	 * Key of the page-level entry in the rule's input and output maps; it holds containers,
	 * buttons and optional simple text infos, and its output is converted last with a null
	 * component id.
	 */
	private static final String WDP_PAGE = "wdp_page";
	/**
	 * Suffixes joined with a dot to a relation field's name to name its three buttons, so field
	 * "owner" yields "owner.attachButton", "owner.deleteButton" and "owner.newButton".
	 */
	private static final String JUMPER_ATTACH_BUTTON = "attachButton";
	private static final String JUMPER_DELETE_BUTTON = "deleteButton";
	private static final String JUMPER_NEW_BUTTON = "newButton";

	/**
	 * Prepended to container, tab sheet and component names given to the rule; plain container and
	 * button names are stripped of their prefix again on conversion, component names are not.
	 */
	public static final String CONTAINER_PREFIX = "container.";
	/**
	 * Prepended to transition ids given to the rule; a button info named "button.approve" becomes
	 * a ButtonModificationDTO with id "approve".
	 */
	public static final String BUTTON_PREFIX = "button.";

	/**
	 * Supplies the page DTO, page entity, config items keyed by (component id, field name) and the
	 * page's fields by name; read by the field converters and both collect methods.
	 */
	private final PageDataInfo pageDataInfo;

	private final RuleExecutor ruleExecutor;

	/**
	 * Suffixes joined with a dot to a relation name for the three buttons of a list component
	 * shown for a relation, e.g. "items.relationListAttachButton".
	 */
	public static final String ASSOCIATION_LIST_ATTACH_BUTTON = "relationListAttachButton";
	public static final String ASSOCIATION_LIST_CREATE_BUTTON = "relationListNewButton";
	public static final String ASSOCIATION_LIST_DELETE_BUTTON = "relationListDeleteButton";

	private final MobilePageUtils mobilePageUtils;
	private final ComponentDTOUtils componentDTOUtils;
	private final BusinessEntityManager businessEntityManager;
	/**
	 * Comment known when the helper was built; a rule output comment produces a comment
	 * modification only when it is non-null and differs from this value.
	 */
	private final String comment;

	/**
	 * A dot in the field name marks a field reached through a path; such fields are always made
	 * read-only by fieldDTOToUIRuleFieldInfo.
	 */
	private static final Predicate<FieldDTO> IS_NESTED_FIELD = new Predicate<FieldDTO>() {
		@Override
		public boolean apply(FieldDTO fieldDTO) {
			return fieldDTO.getFieldName().contains(".");
		}
	};

	/**
	 * Selects fields flagged as document fields; used only when an edit page has no page entity.
	 */
	private static final Predicate<FieldDTO> IS_DOCUMENT_FIELD = new Predicate<FieldDTO>() {
		@Override
		public boolean apply(FieldDTO fieldDTO) {
			return fieldDTO.isDocument();
		}
	};

	/**
	 * Exact, case-sensitive name match; used to find the "fileName" field among the page's fields.
	 */
	private Predicate<FieldDTO> fieldByName(final String fieldName) {
		return new Predicate<FieldDTO>() {
			@Override
			public boolean apply(FieldDTO fieldDTO) {
				return fieldName.equals(fieldDTO.getFieldName());
			}
		};
	}

	/**
	 * Maps one field to the rule infos describing it: zero, one, or four entries for a relation
	 * field. Its editability and requiredness are derived from the config item and the descriptor
	 * item, and its info type is chosen from the item's field type.
	 */
	private final Function<FieldDTO, List<? extends ModifiableUIComponent>> fieldDTOToUIRuleFieldInfo = new Function<FieldDTO, List<? extends ModifiableUIComponent>>() {
		@Override
		public List<? extends ModifiableUIComponent> apply(FieldDTO fieldDTO) {
			String fieldName = fieldDTO.getFieldName();
			List<String> parentContainerNames = fieldDTO.getParentContainerNames();
			String businessEntityDescriptorId = fieldDTO.getBusinessEntityDescriptorId();
			// Only the last path segment is looked up, and in the descriptor named by the FieldDTO
			// itself, e.g. "partner.name" is looked up as "name".
			String fieldReferenceName = fieldName.contains(".") ? fieldName.substring(fieldName.lastIndexOf(".") + 1) : fieldName;
			BusinessEntityDescriptorItem item = businessEntityManager.getBusinessEntityItemByPath(businessEntityManager.getBusinessEntityById(businessEntityDescriptorId), fieldReferenceName);

			// Config items are keyed by the pair of component id and full field name, so the same
			// field name can carry different settings in different components.
			EditComponentConfigurationItemEntity configItem = pageDataInfo.getConfigItems().get(new Pair<String, String>(fieldDTO.getComponentId(), fieldName));
			boolean enabled;

			// A nested field is disabled even when its config item marks it editable; without a
			// config item a plain field is enabled.
			if (fieldName.contains(".")) {
				enabled = false;
			} else if (configItem != null) {
				enabled = configItem.getEditable();
			} else {
				enabled = true;
			}

			boolean required;

			// Config item mandatory flag wins, then the descriptor item's, then false; e.g. config
			// null and item true gives required, config false and item true gives not required.
			if (configItem != null && configItem.getMandatory() != null) {
				required = configItem.getMandatory();
			} else if (item != null && item.getMandatory() != null) {
				required = item.getMandatory();
			} else {
				required = false;
			}


			if (item != null) {
				// Number fields carry the descriptor's display scale, later copied onto the DTO
				// through setScale.
				if (FieldType.NumberField.name().equals(item.getFieldType())) {
					NumberFieldDescriptor numberFieldDescriptor = (NumberFieldDescriptor) item.getDescriptor();
					return newArrayList(new UIRuleNumberFieldInfo(fieldName, true, enabled, required, parentContainerNames, false, numberFieldDescriptor.getDisplayScale(), null));
				} else if (FieldType.CodeBaseField.name().equals(item.getFieldType()) || FieldType.MultiselectCodeBaseField.name().equals(item.getFieldType())) {
					// When no code base is found the list stays empty, so the field gets no rule
					// info and no modification at all.
					CodeBase codeBase = codeListManager.getCodeBaseByDescriptorItem(item);
					List<UIRuleCodeElementSelectFieldInfo> uiRuleCodeElementSelectFieldInfoList = newArrayList();
					if (codeBase != null) {
						uiRuleCodeElementSelectFieldInfoList.add(
								new UIRuleCodeElementSelectFieldInfo(
										fieldName,
										true,
										enabled,
										required,
										parentContainerNames,
										false,
										codeBase.getId(),
										null));
					}
					return uiRuleCodeElementSelectFieldInfoList;
				} else if (FieldType.RelationField.name().equals(item.getFieldType())) {
					// A relation field yields its jumper info first, followed by the three button
					// infos named with the field name and the jumper suffixes.
					List<? extends ModifiableUIComponent> uiRuleFieldInfo = newArrayList(new UIRuleJumperFieldInfo(fieldName, true, enabled, required, parentContainerNames, false, null, null, null));
					Collection<? extends ModifiableUIComponent> buttonInfo;
					if (FieldType.RelationField.name().equals(item.getFieldType())) {
						buttonInfo = newArrayList(new UIRuleButtonInfo(fieldName + "." + JUMPER_ATTACH_BUTTON, true, true),
								new UIRuleButtonInfo(fieldName + "." + JUMPER_DELETE_BUTTON, true, true),
								new UIRuleButtonInfo(fieldName + "." + JUMPER_NEW_BUTTON, true, true));
					} else {
						buttonInfo = newArrayList();
					}
					return newArrayList(concat(uiRuleFieldInfo, buttonInfo));
				} else {
					// Every other field type with a descriptor item becomes a plain field info.
					return newArrayList(new UIRuleFieldInfo(fieldName, true, enabled, required, parentContainerNames, false, null));
				}
			} else {
				// Without a descriptor item only document fields, under their own name, and
				// comment fields, under the fixed name "wdpCommentField", are described.
				if (fieldDTO.isDocument()) {
					return newArrayList(new UIRuleFieldInfo(fieldName, true, enabled, required, parentContainerNames, false, null));

				} else if (fieldDTO.isComment()) {
					// The fixed name is what convertModifiableUIComponentToDTO checks to emit a
					// CommentFieldModificationDTO.
					return newArrayList(new UIRuleFieldInfo("wdpCommentField", true, enabled, required, parentContainerNames, false, null));

				}
			}

			// Fields without descriptor item that are neither document nor comment fields
			// contribute nothing.
			return Collections.emptyList();
		}
	};

	/**
	 * Turns a component config item into a field modification carrying its visible, editable and
	 * mandatory flags; returns null when the referenced field is not on the page, and the merge
	 * step skips nulls.
	 */
	private final Function<EditComponentConfigurationItemEntity, UIModificationDTO> configItemToUIModification = new Function<EditComponentConfigurationItemEntity, UIModificationDTO>() {

		@Override
		public UIModificationDTO apply(EditComponentConfigurationItemEntity configItem) {
			// Requires the config's component to be an EditComponentEntity; the field itself is
			// found by the item's reference name in the page's field map.
			String componentId = ((EditComponentEntity) configItem.getConfiguration().getComponent()).getId();
			FieldDTO fieldDTO = pageDataInfo.getFieldsFromPage().get(configItem.getReferenceName());
			if (fieldDTO != null) {
				return new FieldModificationDTO(
						fieldDTO.getFieldName(),
						componentId,
						configItem.getVisible(),
						configItem.getEditable(),
						configItem.getMandatory(),
						false, null
				);
			}
			return null;
		}
	};

	/**
	 * Resolves code bases for code base fields and runs the filtered code element queries.
	 */
	private final CodeListManager codeListManager;

	/**
	 * Used only to resolve screen component DTOs; rule selection uses the device type passed to
	 * each collect method.
	 */
	private final DeviceType deviceType;

	/**
	 * Checks the five collaborators with Assert.notNull; deviceType and comment are not checked
	 * and may be null.
	 */
	public UIModificationHelper(
			PageDataInfo pageDataInfo,
			MobilePageUtils mobilePageUtils,
			BusinessEntityManager businessEntityManager,
			CodeListManager codeListManager,
			RuleExecutor ruleExecutor,
			DeviceType deviceType,
			String comment) {
		Assert.notNull(pageDataInfo);
		Assert.notNull(mobilePageUtils);
		Assert.notNull(businessEntityManager);
		Assert.notNull(codeListManager);
		Assert.notNull(ruleExecutor);

		this.mobilePageUtils = mobilePageUtils;
		this.pageDataInfo = pageDataInfo;
		// The component DTO helper is built here around the same business entity manager, so field
		// extraction and item lookups use one source.
		this.componentDTOUtils = new ComponentDTOUtils(businessEntityManager);
		this.businessEntityManager = businessEntityManager;
		this.codeListManager = codeListManager;
		this.ruleExecutor = ruleExecutor;
		this.deviceType = deviceType;
		this.comment = comment;
	}

	/**
	 * Returns null for a null code base and an empty list when it has no code elements; otherwise
	 * the elements' reference names in iteration order.
	 */
	private List<String> getCodeElementReferenceNames(CodeBase codeBase) {
		if (codeBase == null) {
			return null;
		}

		List<String> referenceNames = new ArrayList<>();
		if (isNotEmpty(codeBase.getCodeElements())) {
			for (CodeElement codeElement : codeBase.getCodeElements()) {
				referenceNames.add(codeElement.getReferenceName());
			}
		}

		return referenceNames;
	}

	/**
	 * Ez a metódus összegyűjti azokat a page, component típusú és gomb típusú elemeket tartalmazó objektumokat,
	 * amelyek módosíthatóak UI szabállyal az UI modell alapján
	 */
	private Map<String, Map<String, Collection<ModifiableUIComponent>>> collectModifiableUIComponents(
			final PageDataInfo pageInfo,
			final List<? extends ButtonDTO> buttons,
			final String uiRuleChangedFieldName,
			boolean isCommentListComponent
	) {
		// Outer key is a component reference name or WDP_PAGE; inner key is a category such as
		// "fields", "buttons", "containers", "pageComponent" or "simpleTextInfos".
		Map<String, Map<String, Collection<ModifiableUIComponent>>> result = new HashMap<>();

		// Shared by every createModifiableUIComponent call below, which append their named
		// containers and component info to it; the whole list ends up under the page key.
		List<ModifiableUIComponent> containers = newArrayList();
		PageDTO pageDTO = pageInfo.getPageDTO();
		PageEntity pageEntity = pageInfo.getPageEntity();

		BusinessEntityDescriptor componentBusinessEntityDescriptor = pageInfo.getComponentBusinessEntityDescriptor();

		if (pageDTO instanceof ListPageDTO) {
			ListPageDTO listPageDTO = (ListPageDTO) pageDTO;
			if (listPageDTO.getFilter() != null) {
				// putAll means a later component with the same reference name replaces an earlier
				// one's entry.
				result.putAll(createModifiableUIComponent(listPageDTO.getFilter(), containers, componentBusinessEntityDescriptor, null));
			}
			if (listPageDTO.getListComponent() != null) {
				// The filter component uses the overload without buttons, so only the list
				// component receives the page's buttons.
				result.putAll(createModifiableUIComponent(listPageDTO.getListComponent(), containers, componentBusinessEntityDescriptor, null, buttons, isCommentListComponent));
			}
		} else if (pageDTO instanceof SimpleEditPageDTO) {
			result.putAll(createModifiableUIComponent(((SimpleEditPageDTO) pageDTO).getPageComponentId(), containers, componentBusinessEntityDescriptor, ((SimpleEditPageDTO) pageDTO).getRelationInfo(), buttons, isCommentListComponent));
		} else if (pageDTO instanceof TabbedEditPageDTO) {
			TabbedEditPageDTO tabbedEditPageDTO = (TabbedEditPageDTO) pageDTO;
			List<UIRuleContainerInfo> tabUiInfoList = new ArrayList<>();

			if (tabbedEditPageDTO.getNameInUIRule() != null) {
				// The tab sheet holds tabUiInfoList by reference, so tab infos added later in the
				// loop are part of it; the sheet exists only when the page has a rule name.
				UIRuleTabSheetInfo uiRuleTabSheetInfo = new UIRuleTabSheetInfo(CONTAINER_PREFIX + tabbedEditPageDTO.getNameInUIRule(), true, true);
				uiRuleTabSheetInfo.setTabs(tabUiInfoList);
				containers.add(uiRuleTabSheetInfo);
			}

			for (Tab tab : tabbedEditPageDTO.getTabs()) {

				// A tab shown for a relation is resolved against the relation's descriptor instead
				// of the page component's.
				BusinessEntityDescriptor componentBusinessEntityDesciptor = tab.getRelationInfo() != null ?
						businessEntityManager.getBusinessEntityById(tab.getRelationInfo().getRelationDescriptorId()) :
						componentBusinessEntityDescriptor;

				if (tab.getFilterComponent() != null) {
					result.putAll(createModifiableUIComponent(tab.getFilterComponent(), containers, componentBusinessEntityDesciptor, tab.getRelationInfo(), buttons, isCommentListComponent));
				}
				// Only the tab whose component is the current page component is described; other
				// tabs' components are skipped.
				if (tab.getPageComponentId() != null && Objects.equal(tab.getPageComponentId(), pageInfo.getComponentId())) { // Nem minden tabhoz tartozik komponens
					result.putAll(createModifiableUIComponent(tab.getPageComponentId(), containers, componentBusinessEntityDesciptor, tab.getRelationInfo(), buttons, isCommentListComponent));
				}
				if (tabbedEditPageDTO.getNameInUIRule() != null) {
					if (tab.getNameInUIRule() != null) {
						// Tab infos get no CONTAINER_PREFIX, unlike the tab sheet itself, and are
						// collected only when the sheet exists.
						tabUiInfoList.add(
								new UIRuleContainerInfo(
										tab.getNameInUIRule(),
										true,
										true
								)
						);
					}
				}
			}

		} else if (pageDTO instanceof WizardPageDTO) {
			// Every wizard step is described, each without buttons or comment-list handling.
			for (WizardStepDTO step : ((WizardPageDTO) pageDTO).getSteps()) {
				result.putAll(createModifiableUIComponent(step.getPageComponentId(), containers, componentBusinessEntityDescriptor, step.getRelationInfo()));
			}
		}

		// Page-level button infos: save and cancel get fixed names, transition buttons
		// BUTTON_PREFIX plus their transition id, type selectors a fixed create name; other button
		// types are dropped.
		List<ModifiableUIComponent> buttonInfoList = newArrayList();
		if (buttons != null) {
			for (ButtonDTO button : buttons) {
				UIRuleButtonInfo buttonInfo = null;
				if (button instanceof SaveButtonDTO) {
					buttonInfo = new UIRuleButtonInfo("page.saveButton", true, true);
				} else if (button instanceof CancelButtonDTO) {
					buttonInfo = new UIRuleButtonInfo("page.cancelButton", true, true);
				} else if (button instanceof TransitionButtonDTO) {
					buttonInfo = new UIRuleButtonInfo(BUTTON_PREFIX + button.getTransitionId(), true, true);
				} else if (button instanceof TypeSelectorButtonDTO) {
					buttonInfo = new UIRuleButtonInfo(BUTTON_PREFIX + "createButton", true, true);
				}
				if (buttonInfo != null) {
					buttonInfoList.add(buttonInfo);
				}
			}
		}
		Map<String, Collection<ModifiableUIComponent>> pageModifiableUIComponents = new HashMap<>();

		pageModifiableUIComponents.put("containers", containers);
		pageModifiableUIComponents.put("buttons", buttonInfoList);
		// The changed field name is offered to the rule as a simple text info only when it is
		// non-empty.
		if (StringUtils.isNotEmpty(uiRuleChangedFieldName)) {
			Collection<ModifiableUIComponent> simpleTextInfos = newArrayList();
			simpleTextInfos.add(new UIRuleSimpleTextInfo("uiRuleChangedFieldName", uiRuleChangedFieldName));
			pageModifiableUIComponents.put("simpleTextInfos", simpleTextInfos);
		}

		result.put(WDP_PAGE, pageModifiableUIComponents);

		return result;
	}

	/**
	 * Describes one screen component for the rule: its fields or buttons, its named containers,
	 * and a component-level container info. When the component DTO cannot be resolved it returns
	 * an empty map and appends nothing to containerInfoList.
	 */
	private Map<String, Map<String, Collection<ModifiableUIComponent>>> createModifiableUIComponent(
			String componentId,
			List<ModifiableUIComponent> containerInfoList,
			BusinessEntityDescriptor componentBusinessEntityDescriptor,
			RelationInfo relationInfo,
			List<? extends ButtonDTO> buttons,
			boolean isCommentListComponent) {
		Map<String, Map<String, Collection<ModifiableUIComponent>>> result = new HashMap<>();
		Map<String, Collection<ModifiableUIComponent>> uiModifications = Maps.newHashMap();

		MobilePageComponentDTO componentDTO = mobilePageUtils.getScreenComponentDTO(componentId, componentBusinessEntityDescriptor, deviceType);
		if (componentDTO == null) {
			return result;
		}

		switch (componentDTO.getType()) {
			case EDIT:
				// Fields are collected from the whole container tree and flattened, so a relation
				// field contributes its jumper and button infos here.
				Container root = ((EditComponentDTO) componentDTO).getRoot();
				uiModifications.put(
						"fields",
						newArrayList(
								Iterables.<ModifiableUIComponent>concat(
										transform(
												componentDTOUtils.getFieldsFromContainer(root),
												fieldDTOToUIRuleFieldInfo)
								)
						)
				);

				containerInfoList.addAll(getUIRuleContainerInfoList(root));

				List<ModifiableUIComponent> uiRuleButtonInfoListForEditComponent = new ArrayList<>();

				// Here every button is named BUTTON_PREFIX plus its transition id regardless of
				// its type; the "buttons" category is set only when at least one exists.
				if (buttons != null) {
					for (ButtonDTO button : buttons) {
						uiRuleButtonInfoListForEditComponent.add(new UIRuleButtonInfo(BUTTON_PREFIX + button.getTransitionId(), true, true));
					}
				}
				if (!CollectionUtils.isEmpty(uiRuleButtonInfoListForEditComponent)) {
					uiModifications.put("buttons", uiRuleButtonInfoListForEditComponent);
				}
				break;


			case LIST:
				List<ModifiableUIComponent> uiRuleButtonInfoList = new ArrayList<>();
				// A list shown for a relation gets a settings entry and three association buttons
				// named after the relation.
				if (relationInfo != null) {
					uiModifications.put("pageComponent", newArrayList(
							new AssociationListComponentSettings("pageComponentSettings", null, null)));
					uiModifications.put("buttons", uiRuleButtonInfoList);
					uiRuleButtonInfoList.add(
							new UIRuleButtonInfo(relationInfo.getRelationName() + "." + ASSOCIATION_LIST_ATTACH_BUTTON, true, true));
					uiRuleButtonInfoList.add(
							new UIRuleButtonInfo(relationInfo.getRelationName() + "." + ASSOCIATION_LIST_CREATE_BUTTON, true, true));
					uiRuleButtonInfoList.add(
							new UIRuleButtonInfo(relationInfo.getRelationName() + "." + ASSOCIATION_LIST_DELETE_BUTTON, true, true));
				}
				if (isCommentListComponent) {
					if (buttons != null) {
						for (ButtonDTO button : buttons) {

							// Each button must have a transition id here, since equals is called
							// on it; the "create" transition is renamed to the comment create
							// button.
							if (button.getTransitionId().equals("create")) {
								uiRuleButtonInfoList.add(
										new UIRuleButtonInfo(
												"comment.createButton",
												true, true));
							} else {
								uiRuleButtonInfoList.add(
										new UIRuleButtonInfo(
												BUTTON_PREFIX + button.getTransitionId(), true, true));
							}
						}
					}
					// Comment lists always offer the comment action button, even with no buttons
					// passed in.
					uiRuleButtonInfoList.add(
							new UIRuleButtonInfo(
									"comment.actionButton",
									true, true));
				} else {
					if (buttons != null) {
						for (ButtonDTO button : buttons) {
							uiRuleButtonInfoList.add(new UIRuleButtonInfo(BUTTON_PREFIX + button.getTransitionId(), true, true));
						}
					}
				}
				// List components always get a "buttons" category, possibly empty.
				uiModifications.put("buttons", uiRuleButtonInfoList);
				break;
			case FILTER:
				// Filter components expose only their filter fields, converted the same way as
				// edit fields.
				uiModifications.put(
						"fields",
						newArrayList(Iterables.<ModifiableUIComponent>concat(transform(((FilterComponentDTO) componentDTO).getFilterFields(), fieldDTOToUIRuleFieldInfo)))
				);
				break;
		}

		// Added after the component's own containers; built with an extra true flag, and its name
		// keeps CONTAINER_PREFIX when converted.
		UIRuleContainerInfo containerInfo = new UIRuleContainerInfo(CONTAINER_PREFIX + componentDTO.getReferenceName(), true, true, true);
		containerInfoList.add(containerInfo);

		result.put(componentDTO.getReferenceName(), uiModifications);

		return result;
	}

	private Map<String, Map<String, Collection<ModifiableUIComponent>>> createModifiableUIComponent(
			String componentId,
			List<ModifiableUIComponent> containerInfoList,
			BusinessEntityDescriptor componentBusinessEntityDescriptor,
			RelationInfo relationInfo
	) {
		// Used for filters and wizard steps: no buttons and no comment-list handling.
		return createModifiableUIComponent(componentId, containerInfoList, componentBusinessEntityDescriptor, relationInfo, Collections.<ButtonDTO>emptyList(), false);
	}

	/**
	 * Walks the container tree depth-first, parent before children, adding an info only for
	 * containers with a rule name; non-container content is ignored, e.g. unnamed root with named
	 * child "address" gives ["container.address"].
	 */
	private List<ModifiableUIComponent> getUIRuleContainerInfoList(Container container) {
		List<ModifiableUIComponent> result = new ArrayList<>();
		if (container.getNameInUIRule() != null) {
			result.add(
					new UIRuleContainerInfo(
							CONTAINER_PREFIX + container.getNameInUIRule(),
							true, true
					)
			);
		}
		if (container.getContent() != null) {
			for (Object child : container.getContent()) {
				if (child instanceof Container) {
					result.addAll(getUIRuleContainerInfoList((Container) child));
				}
			}
		}
		return result;
	}

	/**
	 * Converts the rule output into DTOs: each component's categories are flattened and converted
	 * with the component key as id, then the page entry with a null id. A null output yields an
	 * empty list.
	 */
	private List<UIModificationDTO> createUIModificationsFromOutput(UIRuleOutInfo outInfo) {
		String comment = outInfo != null ? outInfo.getComment() : null;

		List<UIModificationDTO> uiModificationList = new ArrayList<>();
		if (outInfo != null) {
			for (String key : outInfo.getOutInfo().keySet()) {

				if (!WDP_PAGE.equals(key)) {
					Map<String, Collection<ModifiableUIComponent>> componentModifications =
							outInfo.getOutInfo().get(key);

					uiModificationList.addAll(
							newArrayList(
									concat(
											transform(
													concat(componentModifications.values()),
													convertModifiableUIComponentToDTO(key)
											)
									)
							)
					);
				}
			}
			// The page entry is handled after the loop so its modifications always follow every
			// component's.
			Map<String, Collection<ModifiableUIComponent>> pageModifications = outInfo.getOutInfo().get(WDP_PAGE);
			if (pageModifications != null) {
				uiModificationList
						.addAll(
								newArrayList(concat(transform(concat(pageModifications.values()),
										convertModifiableUIComponentToDTO(null))))
						);
			}
		}

		// A new, non-null comment is written onto the first comment field modification; if there
		// is none, a visible, enabled, non-required one named "wdpCommentField" is appended.
		if (!java.util.Objects.equals(this.comment, comment) && comment != null) {
			boolean found = false;
			for (UIModificationDTO uiModificationDTO : uiModificationList) {
				if (uiModificationDTO instanceof CommentFieldModificationDTO) {
					((CommentFieldModificationDTO) uiModificationDTO).setComment(comment);
					found = true;
					break;
				}
			}
			if (!found) {
				uiModificationList.add(new CommentFieldModificationDTO("wdpCommentField", null, true, true, false, false, comment));
			}
			return uiModificationList;
		}
		return uiModificationList;

	}

	/**
	 * Builds a converter that tags each DTO with componentId. The type checks run in this order,
	 * so an object matching several types takes the first branch. A tab sheet is expanded into its
	 * tabs' DTOs and yields none itself.
	 */
	private Function<ModifiableUIComponent, List<UIModificationDTO>> convertModifiableUIComponentToDTO(
			final String componentId
	) {
		return new Function<ModifiableUIComponent, List<UIModificationDTO>>() {
			@Override
			public List<UIModificationDTO> apply(ModifiableUIComponent modifiedUIComponent) {
				List<UIModificationDTO> uiModificationDTOList = newArrayList();
				String name = modifiedUIComponent.getName();
				// A code element select field takes this branch only when its elements changed or
				// it has tags; otherwise it falls through to the later checks.
				if (modifiedUIComponent instanceof UIRuleCodeElementSelectFieldInfo && (((UIRuleCodeElementSelectFieldInfo) modifiedUIComponent).isChangeCodeElements() ||
						!isEmpty(((UIRuleCodeElementSelectFieldInfo) modifiedUIComponent).getTags()))) {

					UIRuleCodeElementSelectFieldInfo uiRuleCodeElementSelectFieldInfo = (UIRuleCodeElementSelectFieldInfo) modifiedUIComponent;
					Collection<String> codeElementReferenceNames = filterCodeElementReferenceNames(uiRuleCodeElementSelectFieldInfo);

					uiModificationDTOList.add(new CodeBaseFieldModificationDTO(
										name,
										componentId,
										uiRuleCodeElementSelectFieldInfo.isVisible(),
										uiRuleCodeElementSelectFieldInfo.isEnabled(),
										uiRuleCodeElementSelectFieldInfo.isRequired(),
										uiRuleCodeElementSelectFieldInfo.isRegisterChangeListener(),
										null,
										codeElementReferenceNames)
					);
				} else if (modifiedUIComponent instanceof UIRuleJumperFieldInfo) {
					uiModificationDTOList.add(new JumperFieldModificationDTO(
										name,
										componentId,
										((UIRuleInfo) modifiedUIComponent).isVisible(),
										((UIRuleInfo) modifiedUIComponent).isEnabled(),
										((UIRuleJumperFieldInfo) modifiedUIComponent).isRequired(),
										((UIRuleJumperFieldInfo) modifiedUIComponent).isRegisterChangeListener(), null,
										((UIRuleJumperFieldInfo) modifiedUIComponent).getSelectorPageId(),
										((UIRuleJumperFieldInfo) modifiedUIComponent).getAdditionalSelectorFilter()));
				} else if (modifiedUIComponent instanceof UIRuleFieldInfo) {
					if ("wdpCommentField".equals(modifiedUIComponent.getName())) {
						uiModificationDTOList.add(new CommentFieldModificationDTO(
								name,
								componentId,
								((UIRuleInfo) modifiedUIComponent).isVisible(),
								((UIRuleInfo) modifiedUIComponent).isEnabled(),
								((UIRuleFieldInfo) modifiedUIComponent).isRequired(),
								((UIRuleFieldInfo) modifiedUIComponent).isRegisterChangeListener(), null));
					} else {
						uiModificationDTOList.add(new FieldModificationDTO(
								name,
								componentId,
								((UIRuleInfo) modifiedUIComponent).isVisible(),
								((UIRuleInfo) modifiedUIComponent).isEnabled(),
								((UIRuleFieldInfo) modifiedUIComponent).isRequired(),
								((UIRuleFieldInfo) modifiedUIComponent).isRegisterChangeListener(), null));
					}
				} else if (modifiedUIComponent instanceof UIRuleButtonInfo) {
					// Page buttons such as "page.saveButton" carry no BUTTON_PREFIX and keep their
					// full name.
					if (name.startsWith(BUTTON_PREFIX)) {
						name = name.substring(BUTTON_PREFIX.length());
					}
					uiModificationDTOList.add(
									new ButtonModificationDTO(
											name,
											componentId,
											((UIRuleInfo) modifiedUIComponent).isVisible(),
											((UIRuleInfo) modifiedUIComponent).isEnabled()));
				} else if (modifiedUIComponent instanceof UIRuleTabSheetInfo) {
					uiModificationDTOList.addAll(newArrayList(concat(transform(((UIRuleTabSheetInfo) modifiedUIComponent).getTabs(), convertModifiableUIComponentToDTO(componentId))))
					);
				} else if (modifiedUIComponent instanceof UIRuleContainerInfo) {
					// Component infos keep their prefixed name; plain containers are stripped, so
					// "container.address" becomes id "address".
					if (((UIRuleContainerInfo) modifiedUIComponent).isComponent()) {
						uiModificationDTOList.add(new ComponentModificationDTO(
										name,
										componentId,
										((UIRuleInfo) modifiedUIComponent).isVisible(),
										((UIRuleInfo) modifiedUIComponent).isEnabled()));
					} else {
						if (name.startsWith(CONTAINER_PREFIX)) {
							name = name.substring(CONTAINER_PREFIX.length());
						}
						uiModificationDTOList.add(new ContainerModificationDTO(
										name,
										componentId,
										((UIRuleInfo) modifiedUIComponent).isVisible(),
										((UIRuleInfo) modifiedUIComponent).isEnabled()));
					}
				} else if (modifiedUIComponent instanceof AssociationListComponentSettings) {
					// The component id is passed for both the first and second argument.
					uiModificationDTOList.add(new AssociationListComponentSettingsDTO(
							componentId,
							componentId,
							((AssociationListComponentSettings) modifiedUIComponent).getSelectorPageId(),
							((AssociationListComponentSettings) modifiedUIComponent).getAdditionalSelectorFilter()));
				}
				// Relies on the first DTO built above for a number field being a
				// FieldModificationDTO.
				if (modifiedUIComponent instanceof UIRuleNumberFieldInfo) {
					((FieldModificationDTO) uiModificationDTOList.get(0)).setScale(((UIRuleNumberFieldInfo) modifiedUIComponent).getScale());
				}
				if (modifiedUIComponent instanceof UIRuleDateFieldInfo) {
					//TODO: date precicion beallitast megcsinaltatni
				}
				return uiModificationDTOList;
			}
		};
	}

	/**
	 * Computes the code element names a select field may offer: names lose the removed elements,
	 * then name, tag and exclusion filters are built and the code base is queried. E.g. names
	 * [A,B,C], removed [B], name filtering on, tags [t] gives filters Or(A,C) and Or(tag t), with
	 * no Not.
	 */
	private Collection<String> filterCodeElementReferenceNames(UIRuleCodeElementSelectFieldInfo uiRuleCodeElementSelectFieldInfo) {
		Or referenceNameOr = null;
		Set<String> removedCodeElements = uiRuleCodeElementSelectFieldInfo.getRemovedCodeElements();
		Collection<String> codeElementReferenceNames = uiRuleCodeElementSelectFieldInfo.getCodeElementReferenceNames();
		if (!isEmpty(codeElementReferenceNames)) {
			// The removal is applied to the collection returned by the info's getter.
			codeElementReferenceNames.removeAll(removedCodeElements);
		}
		if (uiRuleCodeElementSelectFieldInfo.isFilterCodeElementsByName() && !isEmpty(codeElementReferenceNames)) {
			List<Filter> referenceNameFilters = newArrayList();
			for (String refName : codeElementReferenceNames) {
				referenceNameFilters.add(new Compare.Equal("referenceName", refName));
			}
			if (!referenceNameFilters.isEmpty()) {
				referenceNameOr = new Or(referenceNameFilters.toArray(new Filter[]{}));
			}
		}


		Collection<String> tags = uiRuleCodeElementSelectFieldInfo.getTags();
		Or tagOr = null;
		// Each tag becomes a TagFilter on "tags"; any one of them may match.
		if (!isEmpty(tags)) {

			List<Filter> tagFilters = newArrayList();
			for (String tag : tags) {
				tagFilters.add(new TagFilter("tags", tag));
			}
			if (!tagFilters.isEmpty()) {
				tagOr = new Or(tagFilters.toArray(new Filter[]{}));
			}
		}

		Not not = null;

		// Exclusion by the removed set is used whenever no name filter was built; otherwise the
		// removal already happened on the name list above.
		if (referenceNameOr == null && isNotEmpty(removedCodeElements)) {
			not = new Not(new InFilter("referenceName", removedCodeElements.toArray()));
		}

		List<Filter> finalFilters = newArrayList();

		// With clear-all set, no filter is passed, so the query returns every element the call
		// yields for the code base.
		if(!uiRuleCodeElementSelectFieldInfo.isClearAllFilters()) {
			if(referenceNameOr != null) {
				finalFilters.add(referenceNameOr);
			}

			if(tagOr != null) {
				finalFilters.add(tagOr);
			}

			if(not != null) {
				finalFilters.add(not);
			}
		}

		// The returned names follow the order of the query result, not the order of the input
		// names.
		List<CodeElement> filteredCodeElementsByTags = codeListManager.getFilteredCodeElements(uiRuleCodeElementSelectFieldInfo.getCodeBase(), null, null, finalFilters, true, true, "hu", 0, -1);
		List<String> filteredCodeElementReferenceNames = newArrayList();
		for (CodeElement filteredCodeElementsByTag : filteredCodeElementsByTags) {
			filteredCodeElementReferenceNames.add(filteredCodeElementsByTag.getReferenceName());
		}

		return filteredCodeElementReferenceNames;
	}


	/**
	 * List
	 */
	public List<UIModificationDTO> collectListUIModifications(
			BusinessEntityHolder entity, String transitionId,
			List<? extends ButtonDTO> buttons,
			String uiRuleChangedFieldName,
			User user,
			DeviceType deviceType,
			boolean isCommentListComponent) {

		// Returns null when the page has no entity or no rule for the given device type; user must
		// be non-null. The rule is chosen by the deviceType argument, while components are
		// resolved with the constructor's.
		PageEntity pageEntity = pageDataInfo.getPageEntity();
		RuleEntity uiRule = getUiRule(pageEntity, deviceType);

		if (pageEntity != null && uiRule != null) {
			Map<String, Map<String, Collection<ModifiableUIComponent>>> modifiableUIComponents = collectModifiableUIComponents(pageDataInfo, buttons, uiRuleChangedFieldName, isCommentListComponent);
			RuleFiringContextImpl ruleFiringContext = new RuleFiringContextImpl(user.getId());
			ruleFiringContext.setUIRuleInInfo(modifiableUIComponents);
			// Entity copying is disabled and a fresh EntityInfo is set, as for edit pages; the
			// transition id is set only when given.
			ruleFiringContext.setEntityCopyDisabled(true);
			ruleFiringContext.setEntityInfo(new EntityInfo());
			ruleFiringContext.setDeviceType(deviceType);
			if (transitionId != null) {
				ruleFiringContext.setTransitionId(transitionId);
			}
			// Unlike the edit path, the list path asks the executor to clear its entity manager.
			ruleFiringContext.setClearEntityManager(true);

			// The executor's result is cast to UIRuleOutInfo; a null result converts to an empty
			// list.
			UIRuleOutInfo outInfo = (UIRuleOutInfo) ruleExecutor.fireRule(
					uiRule.getReferenceName(),
					entity,
					ruleFiringContext
			);

			return createUIModificationsFromOutput(outInfo);
		} else {
			return null;
		}
	}


	/**
	 * Edit
	 */

	public List<UIModificationDTO> collectEditUIModifications(
			BusinessEntityHolder entity,
			String transitionId,
			List<? extends ButtonDTO> buttons,
			String uiRuleChangedFieldName,
			User user,
			DeviceType deviceType,
			String parentPageComponentName,
			String parentPageName,
			boolean isCommentListComponent) {

		// Edit page modifications. Without a page entity only documents not being created are
		// handled; otherwise config-item and nested-field DTOs are merged with the rule's output,
		// or used alone when no rule exists.
		PageEntity pageEntity = pageDataInfo.getPageEntity();

		if (pageEntity == null) {
			if (entity instanceof DocumentEntity && !"create".equals(transitionId)) {
				// Document fields are converted and every plain field info among them is hidden
				// before conversion.
				Iterable<ModifiableUIComponent> modifiableUIComponents = newArrayList(Iterables.<ModifiableUIComponent>concat(FluentIterable.from(pageDataInfo.getFieldsFromPage().values())
						.filter(IS_DOCUMENT_FIELD)
						.transform(fieldDTOToUIRuleFieldInfo)));

				for (ModifiableUIComponent modifiableUIComponent : modifiableUIComponents) {
					if (modifiableUIComponent instanceof UIRuleFieldInfo) {
						((UIRuleFieldInfo) modifiableUIComponent).setVisible(false);
					}
				}

				List<UIModificationDTO> nestedFieldModifications = newArrayList(concat(transform(modifiableUIComponents, convertModifiableUIComponentToDTO(null))));
				// The fileName field is converted afresh, so it stays visible but is disabled, and
				// is appended after the hidden fields; its first info must be a UIRuleFieldInfo.
				FieldDTO fileNameField = getFirst(filter(pageDataInfo.getFieldsFromPage().values(), fieldByName("fileName")), null);
				if (fileNameField != null) {
					UIRuleFieldInfo uiModification = (UIRuleFieldInfo) fieldDTOToUIRuleFieldInfo.apply(fileNameField).get(0);
					uiModification.setEnabled(false);
					nestedFieldModifications.addAll(convertModifiableUIComponentToDTO(null).apply(uiModification));
				}
				return nestedFieldModifications;
			} else {
				return null;
			}
		}
		RuleEntity uiRule = getUiRule(pageEntity, deviceType);

		List<UIModificationDTO> uiModificationDTOList = new ArrayList<>();
		// Config items whose field is missing from the page become null entries here and are
		// skipped during the merge.
		List<UIModificationDTO> componentConfigModifications = newArrayList(transform(pageDataInfo.getConfigItems().values(), configItemToUIModification));
		// Nested fields are disabled by the field converter and carry a null component id.
		Iterable<ModifiableUIComponent> nestedUiRuleFieldInfoList = concat(FluentIterable.from(pageDataInfo.getFieldsFromPage().values())
				.filter(IS_NESTED_FIELD)
				.transform(fieldDTOToUIRuleFieldInfo));

		List<UIModificationDTO> nestedFieldModifications = newArrayList(concat(transform(nestedUiRuleFieldInfoList, convertModifiableUIComponentToDTO(null))));

		if (uiRule != null) {
			Map<String, Map<String, Collection<ModifiableUIComponent>>> modifiableUIComponents = collectModifiableUIComponents(pageDataInfo, buttons, uiRuleChangedFieldName, isCommentListComponent);
			RuleFiringContextImpl ruleFiringContext = new RuleFiringContextImpl(user.getId());
			ruleFiringContext.setUIRuleInInfo(modifiableUIComponents);
			ruleFiringContext.setEntityCopyDisabled(true);
			ruleFiringContext.setEntityInfo(new EntityInfo());
			ruleFiringContext.setDeviceType(deviceType);
			// Parent page component and page names are passed only on the edit path.
			ruleFiringContext.setParentPageComponentName(parentPageComponentName);
			ruleFiringContext.setParentPageName(parentPageName);
			if (transitionId != null) {
				ruleFiringContext.setTransitionId(transitionId);
			}

			UIRuleOutInfo outInfo = (UIRuleOutInfo) ruleExecutor.fireRule(
					uiRule.getReferenceName(),
					entity,
					ruleFiringContext
			);
			// Rule results first, then nested fields and config items, with rule results
			// overriding both.
			uiModificationDTOList.addAll(mergeUIRuleAndComponentConfigResults(createUIModificationsFromOutput(outInfo), componentConfigModifications, nestedFieldModifications));
		} else {
			uiModificationDTOList.addAll(mergeUIRuleAndComponentConfigResults(null, componentConfigModifications, nestedFieldModifications));
		}

		return uiModificationDTOList;
	}

	/**
	 * The page's configured device type is chosen by PageUtils for the requested one, then mapped
	 * to the mobile, tablet or desktop rule; any other value or a null page gives null.
	 */
	public static RuleEntity getUiRule(PageEntity pageEntity, DeviceType deviceType) {
		if (pageEntity == null) {
			return null;
		}
		DeviceType selectedDeviceType = PageUtils.getConfigType(pageEntity, deviceType);
		switch (selectedDeviceType) {
			case MOBILE:
				return pageEntity.getMobileUiRule();
			case TABLET:
				return pageEntity.getTabletUiRule();
			case DESKTOP:
				return pageEntity.getUiRule();
		}
		return null;
	}

	/**
	 * Merges three sources keyed by modification id: all rule modifications are kept; a nested
	 * field the rule also modified is not added, but the rule's DTO is forced disabled. Config
	 * items are added only when non-null and the rule did not modify the same id. E.g. rule
	 * enables "partner.name", nested also lists it: result holds the rule DTO with enabled false.
	 */
	private List<UIModificationDTO> mergeUIRuleAndComponentConfigResults(List<UIModificationDTO> uiRuleModifications, List<UIModificationDTO> configItemModifications, List<UIModificationDTO> nestedFieldModifications) {
		List<UIModificationDTO> result = new ArrayList<>();
		if (uiRuleModifications != null) {
			result.addAll(uiRuleModifications);
		}
		Map<String, FieldModificationDTO> uiRuleModifiedFields = new HashMap<>();
		if (uiRuleModifications != null) {
			for (UIModificationDTO uiRuleModification : uiRuleModifications) {
				// Only FieldModificationDTO instances count as rule-modified fields; buttons and
				// containers never suppress config items.
				if (uiRuleModification instanceof FieldModificationDTO) {
					uiRuleModifiedFields.put(uiRuleModification.getId(), (FieldModificationDTO) uiRuleModification);
				}
			}
		}

		if (nestedFieldModifications != null) {
			for (UIModificationDTO nestedFieldModification : nestedFieldModifications) {
				if (uiRuleModifiedFields.containsKey(nestedFieldModification.getId())) {
					FieldModificationDTO fieldModificationDTO = uiRuleModifiedFields.get(nestedFieldModification.getId());
					fieldModificationDTO.setEnabled(false);
				} else {
					result.add(nestedFieldModification);
				}
			}
		}

		for (UIModificationDTO configItemModification : configItemModifications) {
			if (configItemModification != null && !uiRuleModifiedFields.containsKey(configItemModification.getId())) {
				result.add(configItemModification);
			}
		}
		return result;
	}


	/**
	 * Returns the constructor's comment, the baseline for detecting a changed rule comment.
	 */
	public String getComment() {
		return comment;
	}


}
