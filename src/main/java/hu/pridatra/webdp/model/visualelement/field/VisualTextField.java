/*
 * Text field whose text-area status follows the configured string size.
 */
package hu.pridatra.webdp.model.visualelement.field;

import hu.pridatra.webdp.model.businessentity.field.descriptor.ItemDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.StringFieldDescriptor;

public class VisualTextField extends VisualField {

	/**
	 * True only for DOUBLE, so NORMAL or a missing configuration shows a single-line field.
	 */
	public boolean isVisuallyTextArea() {
		return StringFieldDescriptor.StringFieldSize.DOUBLE.equals(getStringFieldSize());
	}

	/**
	 * Gives NORMAL without a configuration or a string descriptor; otherwise it reads the size
	 * from the base config's descriptor.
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
