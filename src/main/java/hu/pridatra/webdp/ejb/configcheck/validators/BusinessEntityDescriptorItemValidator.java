/*
 * Checks one field of a business entity descriptor by adding three steps to those inherited from
 * ConfigValidator. The field's reference name must still be among the owning entity's fields, a
 * relation field must point to an inverse field whose relation type mirrors its own, and a
 * code-base field must name an existing code base whose default values are active code elements.
 * Each step returns a ValidationMessage for the first problem it finds, or null when the item
 * passes. The steps are anonymous inner objects that read the outer business-entity and code-list
 * managers when they execute, not when they are built.
 */
package hu.pridatra.webdp.ejb.configcheck.validators;

import com.google.common.base.Function;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.ejb.configcheck.ConfigValidator;
import hu.pridatra.webdp.ejb.configcheck.Severity;
import hu.pridatra.webdp.ejb.configcheck.ValidationConfig;
import hu.pridatra.webdp.ejb.configcheck.ValidationContext;
import hu.pridatra.webdp.ejb.configcheck.ValidationMessage;
import hu.pridatra.webdp.ejb.configcheck.ValidationStep;
import hu.pridatra.webdp.ejb.configcheck.ValidationType;
import hu.pridatra.webdp.ejb.configcheck.ValidationUtils;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CodeBaseFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.StringUtils;

import java.util.List;

public class BusinessEntityDescriptorItemValidator extends ConfigValidator<BusinessEntityDescriptorItem> {

	/**
	 * Looked up once per validator instance in the constructor; the step objects reach these
	 * managers through the enclosing instance at execute time.
	 */
	private BusinessEntityManager businessEntityManager;
	private CodeListManager codeListManager;

	public BusinessEntityDescriptorItemValidator(ValidationConfig validationConfig) {
		super(validationConfig);

		// Field initializers, including the step objects, run after super(validationConfig) and
		// before these lookups, which is why the steps can call getValidationConfig() while being
		// built but must not use the managers until execute.
		businessEntityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
		codeListManager = EJBHelper.getInstance().getEjb(CodeListManager.class);
	}

	@Override
	public List<ValidationStep<BusinessEntityDescriptorItem>> getValidationSteps() {
		// Appends the target-field, association and code-base checks, in that order, after the
		// inherited steps.
		List<ValidationStep<BusinessEntityDescriptorItem>> validationSteps = super.getValidationSteps();
		validationSteps.add(CHECK_TARGET_FIELD);
		validationSteps.add(CHECK_ASSOCIATION_FIELD);
		validationSteps.add(CHECK_CODEBASES);
		return validationSteps;
	}

	private ValidationStep<BusinessEntityDescriptorItem> CHECK_CODEBASES = new ValidationStep<BusinessEntityDescriptorItem>(
			"CHECK_MISSING_VALUES", getValidationConfig()) {
		@Override
		public ValidationMessage execute(BusinessEntityDescriptorItem descriptorItem, ValidationContext context) {
			// Only plain and multiselect code-base fields are checked; every other field type
			// falls through to the final null.
			if (FieldType.CodeBaseField.name().equals(descriptorItem.getFieldType()) || FieldType.MultiselectCodeBaseField.name().equals(descriptorItem.getFieldType())) {
				String codeBaseCode;
				// A descriptor of any other class, or no descriptor at all, counts as an empty
				// code base code and yields the missing-relations error below.
				if (descriptorItem.getDescriptor() instanceof CodeBaseFieldDescriptor) {
					codeBaseCode = ((CodeBaseFieldDescriptor)descriptorItem.getDescriptor()).getCodeBaseCode();
				} else {
					codeBaseCode = null;
				}
				if (StringUtils.isEmpty(codeBaseCode)) {
					return new ValidationMessage(ValidationType.MISSING_RELATIONS, Severity.ERROR,
							"wdp/configCheckValidationEmptyCodeBaseField", ValidationUtils.generateViewLink(descriptorItem), null);
				}
				// A non-empty code that no longer resolves to a code base is reported as a deleted
				// reference, using the same message key as the empty case.
				CodeBase codeBase = codeListManager.getCodeBaseByDescriptorItem(descriptorItem);
				if (codeBase == null) {
					return new ValidationMessage(ValidationType.DELETED_REFERENCE, Severity.ERROR,
							"wdp/configCheckValidationEmptyCodeBaseField", ValidationUtils.generateViewLink(descriptorItem), null);
				}
				String defaultValue = descriptorItem.getDefaultValue();
				if(StringUtils.isNotEmpty(defaultValue)) {
					List<CodeElement> defaultCodeElements = null;

					if (FieldType.MultiselectCodeBaseField.name().equals(descriptorItem.getFieldType())) {
						// The default is split on commas without trimming, and each piece is
						// unquoted and looked up by id; Lists.newArrayList copies the lazy
						// transform at once, so a default of "a,b" makes both lookups before
						// either result is checked.
						defaultCodeElements = Lists.newArrayList(Iterables.transform(
								Splitter.on(",").split(defaultValue),
								new Function<String, CodeElement>() {
									@Override
									public CodeElement apply(String input) {
										return codeListManager.getCodeElementById(StringUtils.unQuote(input));
									}
								}));
					} else if (FieldType.CodeBaseField.name().equals(descriptorItem.getFieldType())) {
						// A single-value default is looked up by code base code, unquoted element
						// code and the owning module's reference name, then wrapped in a
						// one-element list that holds null when nothing matches.
						defaultCodeElements = Lists.newArrayList(codeListManager.getCodeElementByCodeBaseCodeAndCodeElementCode(codeBaseCode,
								StringUtils.unQuote(defaultValue),
								descriptorItem.getBusinessEntityDescriptor().getBusinessModuleEntity().getReferenceName()));
					}

					if (defaultCodeElements != null) {
						// Elements that were not found are skipped without a message; the first
						// inactive one ends the step with a warning carrying the item id, so any
						// later inactive defaults go unreported.
						for (CodeElement defaultCodeElement : defaultCodeElements) {
							if (defaultCodeElement != null && !defaultCodeElement.getActive()) {
								return new ValidationMessage(ValidationType.OWN, Severity.WARNING,
										"wdp/configCheckValidationInactiveDefaultCodeElement", ValidationUtils.generateViewLink(descriptorItem),
										descriptorItem.getId());
							}
						}
					}
				}
			}
			return null;
		}
	};

	private ValidationStep<BusinessEntityDescriptorItem> CHECK_TARGET_FIELD = new ValidationStep<BusinessEntityDescriptorItem>(
			"CHECK_TARGET_FIELD", getValidationConfig()) {
		@Override
		public ValidationMessage execute(BusinessEntityDescriptorItem descriptorItem, ValidationContext context) {
      List<String> resultFields = Lists.newArrayList();
      String referenceName = descriptorItem.getReferenceName();
      // Fills resultFields from the owning entity descriptor for referenceName; the item fails
      // only when its own reference name is not among the collected names, and this error carries
      // no view link.
      ValidationUtils.collectOwnerEntityFields(referenceName, descriptorItem.getBusinessEntityDescriptor(), resultFields);
      if (!resultFields.contains(referenceName)) {
        return new ValidationMessage(ValidationType.DELETED_REFERENCE, Severity.ERROR,
            "wdp/configCheckValidationFieldNotFound", null, null);
      }
			return null;
		}
	};

	private ValidationStep<BusinessEntityDescriptorItem> CHECK_ASSOCIATION_FIELD = new ValidationStep<BusinessEntityDescriptorItem>(
			"CHECK_ASSOCIATION_FIELD", getValidationConfig()) {

		@Override
		public ValidationMessage execute(BusinessEntityDescriptorItem descriptorItem, ValidationContext context) {
			if (FieldType.RelationField.name().equals(descriptorItem.getFieldType())) {
				RelationFieldDescriptor fieldDescriptor = (RelationFieldDescriptor) descriptorItem.getDescriptor();

				// Both the target entity id and the mappedBy path are required; either one being
				// empty is reported with the same key as an inverse field that cannot be found.
				if (StringUtils.isEmpty(fieldDescriptor.getTargetBusinessEntityId()) || StringUtils.isEmpty(fieldDescriptor.getTargetMappedBy())) {
					return new ValidationMessage(ValidationType.MODEL_ERROR, Severity.ERROR,
							"wdp/configCheckInverseAssocNotFound", ValidationUtils.generateViewLink(descriptorItem), null);
				}

				BusinessEntityDescriptor targetEntityDescriptor = businessEntityManager.getBusinessEntityById(fieldDescriptor.getTargetBusinessEntityId());
				BusinessEntityDescriptorItem inverseItem = businessEntityManager.getBusinessEntityItemByPath(targetEntityDescriptor,
						fieldDescriptor.getTargetMappedBy());

				if (inverseItem == null) {
					return new ValidationMessage(ValidationType.MODEL_ERROR, Severity.ERROR,
							"wdp/configCheckInverseAssocNotFound", ValidationUtils.generateViewLink(descriptorItem), null);
				}

				RelationFieldDescriptor inverseFieldDescriptor = inverseItem.getDescriptor() instanceof RelationFieldDescriptor
						? (RelationFieldDescriptor) inverseItem.getDescriptor() : null;
				// An inverse field without a relation descriptor is reported the same way as one
				// whose relation type does not mirror this field's.
				if (inverseFieldDescriptor == null || !areRelationTypesValid(fieldDescriptor, inverseFieldDescriptor)) {
					return new ValidationMessage(ValidationType.MODEL_ERROR, Severity.ERROR,
							"wdp/configCheckInvalidInverseAssoc", ValidationUtils.generateViewLink(descriptorItem), null);
				}
			}
			return null;
		}

		// Accepts only mirrored pairs: ONE_TO_ONE with ONE_TO_ONE, ONE_TO_MANY with MANY_TO_ONE,
		// MANY_TO_ONE with ONE_TO_MANY, and MANY_TO_MANY with MANY_TO_MANY. For example,
		// ONE_TO_MANY paired with ONE_TO_MANY returns false, and a null type on either side never
		// matches because equals is called on the constant.
		private boolean areRelationTypesValid(RelationFieldDescriptor fieldDescriptor,
				RelationFieldDescriptor inverseFieldDescriptor) {
			RelationFieldDescriptor.BusinessEntityRelationType type = fieldDescriptor.getRelationType();
			RelationFieldDescriptor.BusinessEntityRelationType inverseType = inverseFieldDescriptor.getRelationType();

			return (RelationFieldDescriptor.BusinessEntityRelationType.ONE_TO_ONE.equals(type) && RelationFieldDescriptor.BusinessEntityRelationType.ONE_TO_ONE
					.equals(inverseType))
					|| (RelationFieldDescriptor.BusinessEntityRelationType.ONE_TO_MANY.equals(type) && RelationFieldDescriptor.BusinessEntityRelationType.MANY_TO_ONE
					.equals(inverseType))
					|| (RelationFieldDescriptor.BusinessEntityRelationType.MANY_TO_ONE.equals(type) && RelationFieldDescriptor.BusinessEntityRelationType.ONE_TO_MANY
					.equals(inverseType))
					|| (RelationFieldDescriptor.BusinessEntityRelationType.MANY_TO_MANY.equals(type) && RelationFieldDescriptor.BusinessEntityRelationType.MANY_TO_MANY
					.equals(inverseType));
		}
	};
}
