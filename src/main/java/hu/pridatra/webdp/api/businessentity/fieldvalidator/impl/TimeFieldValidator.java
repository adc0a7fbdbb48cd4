/*
 * Validates time fields through the number validator. String values from getValue are turned into
 * day numbers by TimePrecisionUtil. TimeFieldDescriptor fields are rounded at scale 15 before the
 * range checks, and their bounds appear in messages as time strings at the descriptor's precision.
 */
package hu.pridatra.webdp.api.businessentity.fieldvalidator.impl;

import hu.pridatra.webdp.api.time.TimePrecisionUtil;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.NumberFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.TimeFieldDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;

import java.math.BigDecimal;

public class TimeFieldValidator extends NumberFieldValidator {

	@Override
	protected Object getValue(BusinessEntityHolder entity, BusinessEntityDescriptorItem businessEntityItem) throws Exception {
		Object value = super.getValue(entity, businessEntityItem);
		if (value instanceof String) {
			return TimePrecisionUtil.getDayNumber((String) value);
		}
		return value;
	}

	@Override
	protected String getStringValue(NumberFieldDescriptor descriptor, BigDecimal value, String language) {
		if (descriptor instanceof TimeFieldDescriptor) {
			return TimePrecisionUtil.getTimeString(value, ((TimeFieldDescriptor) descriptor).getPrecision());
		} else {
			// For other descriptors no text is produced, so the bound argument in the message is
			// null.
			return null;
		}
	}

	@Override
	protected Integer getScale(NumberFieldDescriptor descriptor) {
		if (descriptor instanceof TimeFieldDescriptor) {
			// A fixed scale of 15 replaces the display and database scale lookup for time fields.
			return 15;
		} else {
			return super.getScale(descriptor);
		}
	}

}
