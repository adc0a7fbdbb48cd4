package hu.pridatra.webdp.util;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.NestedNullException;
import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeanUtils {

	private static final Logger logger = LoggerFactory
			.getLogger(BeanUtils.class);

	/**
	 * Must stay above beanCopy. Static fields initialise in order, and BeanCopy rejects a null
	 * BeanUtilsBean.
	 */
	private static final BeanUtilsBean beanUtilsBean = createNewBeanUtilsBean();

	private static final BeanCopy beanCopy = new BeanCopy(beanUtilsBean);

	private BeanUtils() {
	}

	public static BeanUtilsBean createNewBeanUtilsBean() {

		BeanUtilsBean bean = new BeanUtilsBean();
		// register(false, true, -1): conversion failures yield defaults instead of exceptions.
		// Non-primitive targets default to null, and arrays default to null rather than an empty
		// array.
		bean.getConvertUtils().register(false, true, -1);

		return bean;
	}

	/**
	 * Instantiate a class using its no-arg constructor.
	 *
	 * @param clazz class to instantiate
	 *
	 * @return the new instance
	 *
	 * @throws BaseException if the bean cannot be instantiated
	 */
	public static <T> T instantiate(Class<T> clazz) throws BaseException {
		Assert.notNull(clazz, "Class must not be null");
		// Checked first so interfaces get a clear message instead of an InstantiationException.
		if (clazz.isInterface()) {
			throw new BaseException("Specified class is an interface: "
					+ clazz.getSimpleName());
		}
		try {
			return clazz.newInstance();
		} catch (InstantiationException ex) {
			throw new BaseException("Is it an abstract class? ("
					+ clazz.getSimpleName() + ")", ex);
		} catch (IllegalAccessException ex) {
			throw new BaseException(
					"Is the constructor accessible? ("
							+ clazz.getSimpleName() + ")", ex);
		}
	}

	/**
	 * Instantiate a class.
	 *
	 * @param clazz class to instantiate
	 * @param constructorParamTypes the constructor parameter types
	 * @param constructorParams the constructor parameters
	 *
	 * @return the new instance
	 *
	 * @throws BaseException if the bean cannot be instantiated
	 */
	public static <T> T instantiate(Class<T> clazz,
			Class<?>[] constructorParamTypes, Object[] constructorParams)
			throws BaseException {

		Assert.notNull(clazz, "Class must not be null");
		if (clazz.isInterface()) {
			throw new BaseException("Specified class is an interface");
		}
		try {
			// Only public constructors whose parameter types match exactly are found. A missing
			// constructor, or one that throws, ends in the generic BaseException below.
			return clazz.getConstructor(constructorParamTypes).newInstance(
					constructorParams);
		} catch (InstantiationException ex) {
			throw new BaseException("Is it an abstract class?", ex);
		} catch (IllegalAccessException ex) {
			throw new BaseException("Is the constructor accessible?", ex);
		} catch (Exception ex) {
			throw new BaseException("BeanInstantiationException", ex);
		}
	}

	/**
	 * Instantiate a class by class name.
	 *
	 * @param clazz the name of the class to instantiate
	 * @param constructorParamTypes the constructor parameter types
	 * @param constructorParams the constructor parameters
	 *
	 * @return the new instance
	 *
	 * @throws BaseException if the bean cannot be instantiated
	 */
	public static Object instantiate(String clazz,
			Class<?>[] constructorParamTypes, Object[] constructorParams)
			throws BaseException {

		try {
			// Class.forName uses the class loader that defined BeanUtils.
			return instantiate(Class.forName(clazz), constructorParamTypes,
					constructorParams);
		} catch (ClassNotFoundException ex) {
			throw new BaseException("Couldn't find class " + clazz, ex);
		}
	}

	/**
	 * Instantiate a class by class name.
	 *
	 * @param clazz the name of the class to instantiate
	 *
	 * @return the new instance
	 *
	 * @throws BaseException if the bean cannot be instantiated
	 */
	public static Object instantiate(String clazz) throws BaseException {

		try {
			return instantiate(Class.forName(clazz));
		} catch (ClassNotFoundException ex) {
			throw new BaseException("Couldn't find class " + clazz, ex);
		}
	}

	/**
	 * Clone bean instance by copying its readable properties into a new instance.
	 * 
	 * @param bean
	 *            the bean instance to be cloned
	 * @return the cloned bean
	 */
	public static Object cloneBean(Object bean) {

		try {
			// Shallow copy without type conversion. Checked reflection failures are turned into
			// BaseException.
			return cloneBean(bean, null);
		} catch (IllegalAccessException | InstantiationException
				| InvocationTargetException | NoSuchMethodException e) {
			throw new BaseException("Couldn't clone bean:" + bean);
		}
	}

	public static Object cloneBean(Object bean, String[] ignoreProperties)
			throws IllegalAccessException, InstantiationException,
			InvocationTargetException, NoSuchMethodException {

		return beanCopy.cloneBean(bean, ignoreProperties, false);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T deepCloneBean(T bean) {

		// Deep copy through serialization, so every object reachable from bean must be
		// Serializable. A null bean gives null.
		return SerializationUtils.clone(bean);
	}

	public static void copyProperties(Object dest, Object orig)
			throws IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {

		// Unlike cloneBean, this converts values to the destination property types.
		beanCopy.copyProperties(dest, orig);
	}

	public static void copyProperties(Object dest, Object orig,
			String[] ignoreProperties) throws IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {

		beanCopy.copyProperties(dest, orig, ignoreProperties);
	}

	public static Object getProperty(Object bean, String name,
			boolean allowNestedNullValues) throws IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {

		try {
			// Uses the shared default BeanUtilsBean, not the one configured above, so its
			// converter settings do not apply here. Nested names like "a.b" are allowed, and a
			// null along the path raises NestedNullException.
			return BeanUtilsBean.getInstance().getPropertyUtils()
					.getProperty(bean, name);
		} catch (NestedNullException e) {
			if (allowNestedNullValues) {
				return null;
			} else {
				throw e;
			}
		}
	}

	public static void setProperty(Object bean, String name, Object value)
			throws IllegalAccessException, InvocationTargetException {

		// Also goes through the default BeanUtilsBean, which converts value to the property type.
		BeanUtilsBean.getInstance().setProperty(bean, name, value);
	}
}
