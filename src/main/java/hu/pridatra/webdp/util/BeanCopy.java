/*
 * Copies bean properties from one object to another, or into a fresh instance when cloning,
 * through a supplied Commons BeanUtilsBean. Each property of the origin is written to the
 * destination only when the origin can read it and the destination can write it. Properties named
 * class, and any in an ignore list, are skipped. Readability and writability answers are cached
 * per class name and property in static maps shared by every instance. All public overloads lead
 * to one protected routine: cloning copies without type conversion, and plain copying converts
 * through BeanUtilsBean.
 */
package hu.pridatra.webdp.util;

import com.google.common.collect.Maps;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.PropertyUtilsBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeanCopy {

	private static final Logger logger = LoggerFactory
			.getLogger(BeanCopy.class);

	private final BeanUtilsBean beanUtilsBean;

	/**
	 * Keys are class name, underscore, then property name; the map is static, so answers computed
	 * with one BeanUtilsBean are reused by every other BeanCopy.
	 */
	private static final Map<String, Boolean> readableCache = Maps
			.newConcurrentMap();

	private static final Map<String, Boolean> writeAbleCache = Maps
			.newConcurrentMap();

	public BeanCopy(BeanUtilsBean beanUtilsBean) {
		Assert.notNull(beanUtilsBean, "beanUtilsBean must be not null!");

		this.beanUtilsBean = beanUtilsBean;
	}

	public Object cloneBean(Object bean, boolean performTypeConversions)
			throws IllegalAccessException, InstantiationException,
			InvocationTargetException, NoSuchMethodException {

		return cloneBean(bean, null, performTypeConversions);
	}

	public Object cloneBean(Object bean, String[] ignoreProperties,
			boolean performTypeConversions) throws IllegalAccessException,
			InstantiationException, InvocationTargetException,
			NoSuchMethodException {

		if (logger.isDebugEnabled()) {
			logger.debug("Cloning bean: " + bean.getClass().getName());
		}

		// Needs an accessible no-arg constructor; the copy is shallow, so objects referenced by
		// properties are shared between the bean and its clone.
		Object newBean = bean.getClass().newInstance();

		copyProperties(newBean, bean, ignoreProperties, false);

		return newBean;
	}

	public void copyProperties(Object dest, Object orig)
			throws IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {

		copyProperties(dest, orig, null, true);
	}

	public void copyProperties(Object dest, Object orig,
			String[] ignoreProperties) throws IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {

		copyProperties(dest, orig, ignoreProperties, true);
	}

	/**
	 * Maps the values of a bean to another.
	 * 
	 * @param dest
	 *            The destination bean
	 * @param orig
	 *            The origin bean
	 * @param ignoreProperties
	 *            Property names to be ignored as an array of Strings
	 * @throws IllegalAccessException
	 *             if the caller does not have access to the property accessor
	 *             method
	 * @throws InvocationTargetException
	 *             if the property accessor method throws an exception
	 */
	protected void copyProperties(Object dest, Object orig,
			String[] ignoreProperties, boolean performTypeConversions)
			throws IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {

		if (dest == null) {
			throw new IllegalArgumentException("No destination bean specified");
		}
		if (orig == null) {
			throw new IllegalArgumentException("No origin bean specified");
		}
		if (logger.isTraceEnabled()) {
			logger.trace("BeanUtils.copyProperties(" + dest + ", " + orig + ")");
		}

		PropertyUtilsBean propertyUtils = beanUtilsBean.getPropertyUtils();

		// Retrieve list of property descriptors
		PropertyDescriptor origDescriptors[] = propertyUtils
				.getPropertyDescriptors(orig);

		// A null array skips nothing; names must match exactly.
		List<String> ignoreList = ignoreProperties == null ? null : Arrays
				.asList(ignoreProperties);

		// Copy the properties, converting as necessary
		for (int i = 0; i < origDescriptors.length; i++) {
			String name = origDescriptors[i].getName();
			// Need to check isReadable() for WrapDynaBean

			if (!"class".equals(name) &&
					(ignoreList == null || !ignoreList.contains(name))
					&& isReadAble(orig, name) && isWriteAble(dest, name)) {
				try {
					Object value = propertyUtils.getSimpleProperty(orig, name);

					// With conversion, BeanUtilsBean adapts the value to the destination property
					// type, for example the String "5" into an int property; without it the value
					// is set as is and its type must already fit.
					if (performTypeConversions) {
						beanUtilsBean.copyProperty(dest, name, value);
					} else {
						propertyUtils.setSimpleProperty(dest, name, value);
					}

				} catch (NoSuchMethodException e) {
					// Properties without a simple accessor are skipped
				}
			}

		}

	}

	private boolean isWriteAble(Object obj, String property) {
		// Writability is cached by runtime class, so the first answer for a class and property is
		// reused for every later instance of that class.
		String key = obj.getClass().getName() + "_" + property;

		Boolean isWriteAble = writeAbleCache.get(key);

		if (isWriteAble == null) {
			isWriteAble = beanUtilsBean.getPropertyUtils().isWriteable(obj,
					property);

			writeAbleCache.put(key, isWriteAble);
		}

		return isWriteAble;
	}

	private boolean isReadAble(Object obj, String property) {
		String key = obj.getClass().getName() + "_" + property;

		Boolean isReadAble = readableCache.get(key);

		if (isReadAble == null) {
			isReadAble = beanUtilsBean.getPropertyUtils().isReadable(obj,
					property);

			readableCache.put(key, isReadAble);
		}

		return isReadAble;
	}

	/**
	 * Gives subclasses the same BeanUtilsBean that the copy routine uses.
	 */
	protected BeanUtilsBean getBeanUtilsBean() {
		return beanUtilsBean;
	}
}
