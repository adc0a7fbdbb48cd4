/*
 * Base type for per-field validators: validate reads the field's value from a business entity
 * holder, then validateValue runs the subclass's doValidate on it and stamps the field's universal
 * display name onto any result. A null result means the value passed. Any exception from the
 * lookup or the check is rethrown wrapped in a RuntimeException.
 */
package hu.pridatra.webdp.api.businessentity.fieldvalidator;

import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.VisualFieldConfiguration;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.DynamicItemHolder;
import hu.pridatra.webdp.model.validation.ValidationResult;
import hu.pridatra.webdp.util.StringUtils;
import hu.pridatra.webdp.util.context.WebdpValidationContext;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class Validator implements Serializable {
	
	public ValidationResult validateValue(Object value, VisualFieldConfiguration config, WebdpValidationContext context) {
		try {
			ValidationResult validationResult = doValidate(value, config, context);
			if (validationResult != null) {
				validationResult.setFieldNameUniv(config.getDisplayNameUniv());
			}
			return validationResult;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public ValidationResult validate(BusinessEntityHolder entity, VisualFieldConfiguration config, WebdpValidationContext context) {
		try {
			// The value is looked up by the configuration's base descriptor item, so the same
			// validator works for static and dynamic fields.
			Object value = getValue(entity, config.getBaseConfig());
			return validateValue(value, config, context);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Static items are read through a public no-argument getter built from the reference name, so
	 * reference name amount calls getAmount; other items come from the holder's virtual or dynamic
	 * field map, which requires the entity to be a DynamicItemHolder.
	 */
	protected Object getValue(BusinessEntityHolder entity, BusinessEntityDescriptorItem businessEntityItem) throws Exception {
		if (BusinessEntityDescriptorItem.BusinessEntityItemType.STATIC.equals(businessEntityItem.getType())) {
			Method method = entity.getClass().getMethod("get" + StringUtils.firstLetterUpper(businessEntityItem.getReferenceName()));
			return method.invoke(entity);
		} else {
			Map<String, Object> fieldMap;
			if (Boolean.TRUE.equals(businessEntityItem.getVirtual())) {
				fieldMap = ((DynamicItemHolder) entity).getVirtualFieldMap();
			} else {
				fieldMap = ((DynamicItemHolder) entity).getDynamicFieldMap();
			}			
			// A missing map gives null, the same value as an absent key.
			return fieldMap == null ? null : fieldMap.get(businessEntityItem.getReferenceName());
		}
	}
	
	protected abstract ValidationResult doValidate(Object value, VisualFieldConfiguration config, WebdpValidationContext context) throws Exception;

}
