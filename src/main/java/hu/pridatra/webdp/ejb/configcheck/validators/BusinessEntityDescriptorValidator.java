/*
 * Checks a business entity descriptor with one step beyond the inherited ones: if the entity owns
 * a one-to-many or one-to-one relation field, it must name a selector page that can still be
 * loaded. It also narrows which related objects count as references, by overriding isTrueReference
 * for page, transition, filter, screen component and rule objects. shouldHaveSelectorConfig
 * decides whether the step applies, reading the entity's items from the repository supplied by the
 * base class.
 */
package hu.pridatra.webdp.ejb.configcheck.validators;

import hu.pridatra.webdp.api.pagetemplatemanagement.PageTemplateDataManager;
import hu.pridatra.webdp.ejb.configcheck.ConfigValidator;
import hu.pridatra.webdp.ejb.configcheck.Severity;
import hu.pridatra.webdp.ejb.configcheck.ValidationConfig;
import hu.pridatra.webdp.ejb.configcheck.ValidationContext;
import hu.pridatra.webdp.ejb.configcheck.ValidationMessage;
import hu.pridatra.webdp.ejb.configcheck.ValidationStep;
import hu.pridatra.webdp.ejb.configcheck.ValidationType;
import hu.pridatra.webdp.ejb.configcheck.ValidationUtils;
import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.component.ScreenComponentEntity;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;
import hu.pridatra.webdp.util.EJBHelper;

import java.util.List;
import java.util.Set;

public class BusinessEntityDescriptorValidator extends ConfigValidator<BusinessEntityDescriptor> {

	public BusinessEntityDescriptorValidator(ValidationConfig validationConfig) {
		super(validationConfig);
	}

	@Override
	protected boolean isTrueReference(Object related) {
		if (related instanceof PageEntity
				|| related instanceof TransitionConfiguration
				|| related instanceof EntityFilterEntity
				|| related instanceof ScreenComponentEntity
				|| related instanceof RuleEntity) {

			return false;
		}

		return super.isTrueReference(related);
	}

	@Override
	public List<ValidationStep<BusinessEntityDescriptor>> getValidationSteps() {
		List<ValidationStep<BusinessEntityDescriptor>> validationSteps = super.getValidationSteps();
		validationSteps.add(CHECK_SELECTOR_PAGE);
		return validationSteps;
	}

	private ValidationStep<BusinessEntityDescriptor> CHECK_SELECTOR_PAGE = new ValidationStep<BusinessEntityDescriptor>(
			"CHECK_SELECTOR_PAGE", getValidationConfig()) {
		@Override
		public ValidationMessage execute(BusinessEntityDescriptor businessEntityDescriptor, ValidationContext context) {

			if (shouldHaveSelectorConfig(businessEntityDescriptor)) {
				// A null selector page id skips the lookup and is treated like a page that no
				// longer exists, so both cases give the error below.
				PageEntity selectorPageEntity = businessEntityDescriptor.getSelectorPage() == null ? null :
						EJBHelper.getInstance().getEjb(PageTemplateDataManager.class).getPageEntity(
								businessEntityDescriptor.getSelectorPage()
						);

				if (selectorPageEntity == null) {

					// A missing selector page is always an error, never a warning, and the message
					// links back to the descriptor's view.
					return new ValidationMessage(ValidationType.OWN, Severity.ERROR, "wdp/configCheckValidationSelectorListNotFound",
							ValidationUtils.generateViewLink(businessEntityDescriptor),
							null
					);
				}
			}

			return null;
		}
	};

	/**
	 * Returns true at the first item that belongs to this descriptor, is a relation field and has
	 * a ONE_TO_MANY or ONE_TO_ONE relation type. Only MANY_TO_ONE or MANY_TO_MANY fields, an empty
	 * item set, or a null relation descriptor give false.
	 */
	private boolean shouldHaveSelectorConfig(BusinessEntityDescriptor businessEntityDescriptor) {
		Set<BusinessEntityDescriptorItem> items = getRepository().getBusinessEntityItems(businessEntityDescriptor);

		for (BusinessEntityDescriptorItem item : items) {
			// Items are matched to this descriptor by id, so any item in the set that is owned by
			// another descriptor is ignored.
			if (businessEntityDescriptor.getId().equals(item.getBusinessEntityDescriptor().getId())) {

				if (FieldType.RelationField.name().equals(item.getFieldType())) {
					RelationFieldDescriptor relationFieldDescriptor = (RelationFieldDescriptor) item.getDescriptor();

					if (relationFieldDescriptor != null &&
							( RelationFieldDescriptor.BusinessEntityRelationType.ONE_TO_MANY.equals(relationFieldDescriptor.getRelationType())
									|| RelationFieldDescriptor.BusinessEntityRelationType.ONE_TO_ONE.equals(relationFieldDescriptor.getRelationType())
							)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	private ValidationStep<BusinessEntityDescriptor> CHECK_DEFAULT_PAGE = new ValidationStep<BusinessEntityDescriptor>(
			"CHECK_DEFAULT_PAGE", getValidationConfig()) {

		@Override
		public ValidationMessage execute(BusinessEntityDescriptor businessEntityDescriptor, ValidationContext context) {

			PageEntity defaultPageEntity = EJBHelper.getInstance().getEjb(PageTemplateDataManager.class).getDefaultPage(
					businessEntityDescriptor.getId());

			if (defaultPageEntity == null) {
				return new ValidationMessage(ValidationType.OWN, Severity.WARNING, "wdp/configCheckValidationDefaultPageNotFound",
						ValidationUtils.generateViewLink(businessEntityDescriptor),
						null
				);
			}

			return null;
		}
	};
}
