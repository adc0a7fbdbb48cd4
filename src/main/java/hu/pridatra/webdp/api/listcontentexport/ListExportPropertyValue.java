/*
 * Holds one exported cell value together with the class it is typed as. The class is fixed at
 * construction, and every value, whether from the constructor or setValue, must be null or an
 * instance of that class.
 */
package hu.pridatra.webdp.api.listcontentexport;

import hu.pridatra.webdp.util.Assert;

import java.io.Serializable;

public class ListExportPropertyValue<T extends Serializable> implements Serializable {

	private T value;
	private final Class<? super T> valueClass;

	public ListExportPropertyValue(T value) {
		this(value, null);
	}

	public ListExportPropertyValue(T value, Class<? super T> valueClass) {
		// With no explicit class, the value's runtime class is used, so a null value is rejected;
		// for example, an Integer 5 records Integer.
		if (valueClass == null) {
			Assert.notNull(value, "value must be not null when valueClass is null!");
			valueClass = (Class<? super T>) value.getClass();
		} else {
			if (value != null) {
				Assert.isTrue(valueClass.isAssignableFrom(value.getClass()),
						"valueClass must be the same as, or must be a superclass of value.getClass()");
			}
		}
		this.value = value;
		this.valueClass = valueClass;
	}

	/**
	 * @return the value
	 */
	public T getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(T value) {
		// Null passes this check even when the constructor needed a non-null value to infer the
		// class.
		Assert.isTrue(value == null || valueClass.isAssignableFrom(value.getClass()),
				"value must be an instance of " + valueClass.getName());
		this.value = value;
	}

	/**
	 * @return the valueClass
	 */
	public Class<? super T> getValueClass() {
		return valueClass;
	}

}
