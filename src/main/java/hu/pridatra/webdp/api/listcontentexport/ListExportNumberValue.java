package hu.pridatra.webdp.api.listcontentexport;

import hu.pridatra.webdp.util.Assert;

public class ListExportNumberValue<T extends Number> extends ListExportPropertyValue<T> {

	private final String numberFormat;

	/**
	 * Instantiates a new list export number value.
	 * 
	 * @param value
	 *            the value
	 * @param numberFormat
	 *            the number format
	 */
	public ListExportNumberValue(T value, String numberFormat) {
		// With no valueClass the class is taken from the value, so the value must be non-null
		// here.
		super(value);
		// The format must contain text; null or blank fails.
		Assert.hasText(numberFormat, "numberFormat must be set!");
		this.numberFormat = numberFormat;
	}

	/**
	 * Instantiates a new list export number value.
	 * 
	 * @param value
	 *            the value
	 * @param valueClass
	 *            the value class
	 * @param numberFormat
	 *            the number format
	 */
	public ListExportNumberValue(T value, Class<? super T> valueClass, String numberFormat) {
		// Use this constructor for a null number: valueClass then supplies the type, such as
		// Integer.class.
		super(value, valueClass);
		Assert.hasText(numberFormat, "numberFormat must be set!");
		this.numberFormat = numberFormat;
	}

	/**
	 * Gets the number format.
	 * 
	 * @return the numberFormat
	 */
	public String getNumberFormat() {
		return numberFormat;
	}

}
