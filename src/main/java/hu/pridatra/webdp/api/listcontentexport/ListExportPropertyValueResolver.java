/*
 * Contract that turns a row's property value into a ListExportPropertyValue, or builds one from
 * the root object and property name alone, with conversion failures thrown as
 * ValueConversionException.
 */
package hu.pridatra.webdp.api.listcontentexport;

import hu.pridatra.webdp.api.data.valueconverter.ValueConversionException;

import java.io.Serializable;

public interface ListExportPropertyValueResolver extends Serializable {

	ListExportPropertyValue getListExportValue(Object rootObject, String listPropertyName, Serializable object)
			throws ValueConversionException;

	ListExportPropertyValue createGeneratedListExportValue(Object rootObject, String listPropertyName)
			throws ValueConversionException;

}
