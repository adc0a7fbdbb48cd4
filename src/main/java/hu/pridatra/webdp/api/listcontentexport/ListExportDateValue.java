/*
 * Wraps a date cell value together with the format pattern used to render it, and requires that
 * pattern to contain text.
 */
package hu.pridatra.webdp.api.listcontentexport;

import hu.pridatra.webdp.util.Assert;

import java.util.Date;

public class ListExportDateValue extends ListExportPropertyValue<Date> {

	private final String dateFormat;

	public ListExportDateValue(Date value, String dateFormat) {
		// A null date still gets Date as its class, because the parent constructor rejects a null
		// value when no class is given.
		super(value, (value == null ? Date.class : (Class<? super Date>) value.getClass()));
		Assert.hasText(dateFormat, "dateFormat must be set!");
		this.dateFormat = dateFormat;
	}

	/**
	 * @return the dateFormat
	 */
	public String getDateFormat() {
		return dateFormat;
	}

}
