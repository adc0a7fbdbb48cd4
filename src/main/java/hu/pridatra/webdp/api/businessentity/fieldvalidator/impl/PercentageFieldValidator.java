/*
 * Validates percentage fields through the number validator on a hundred-times scale. Bounds
 * (through convert) and BigDecimal field values (through getValue) are both multiplied by 100, so
 * a bound of 0.25 compares as 25 and a stored 0.155 as 15.5. For PercentageFieldDescriptor fields,
 * bounds shown in messages get a trailing percent sign.
 */
package hu.pridatra.webdp.api.businessentity.fieldvalidator.impl;

import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.NumberFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.PercentageFieldDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;

import java.math.BigDecimal;

public class PercentageFieldValidator extends NumberFieldValidator {

	private static final BigDecimal NUM_100 = new BigDecimal(100);
	
	@Override
	protected String getStringValue(NumberFieldDescriptor descriptor, BigDecimal value, String language) {
		String stringValue = super.getStringValue(descriptor, value, language);
		if (descriptor instanceof PercentageFieldDescriptor) {
			return stringValue + " %";
		} else {
			return stringValue;
		}
	}
	
	@Override
	protected BigDecimal convert(BigDecimal value) {
		// Null bounds pass through unchanged, so the parent skips that check.
		if (value != null) {
			return super.convert(value).multiply(NUM_100);
		} else {
			return value;
		}
	}
	
	@Override
	protected Object getValue(BusinessEntityHolder entity, BusinessEntityDescriptorItem businessEntityItem) throws Exception {
		Object value = super.getValue(entity, businessEntityItem);
		if (value instanceof BigDecimal) {
			value = convert((BigDecimal) value);
		}
		return value;
	}

}
