/*
 * Tag field that reports the string size of its configured descriptor.
 */
package hu.pridatra.webdp.model.visualelement.field;

import hu.pridatra.webdp.model.businessentity.field.descriptor.ItemDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.StringFieldDescriptor;

public class VisualTagField extends VisualField {

	/**
	 * Gives NORMAL when there is no configuration or its descriptor is not a string descriptor;
	 * otherwise the size comes from the base config's descriptor.
	 */
	public StringFieldDescriptor.StringFieldSize getStringFieldSize() {
		if (getVisualFieldConfiguration() != null
		         && getVisualFieldConfiguration().getDescriptor() instanceof StringFieldDescriptor) {
			ItemDescriptor descriptor = getVisualFieldConfiguration().getBaseConfig().getDescriptor();
			return ((StringFieldDescriptor) descriptor).getFieldSize();
		}
		return StringFieldDescriptor.StringFieldSize.NORMAL;
	}

}
