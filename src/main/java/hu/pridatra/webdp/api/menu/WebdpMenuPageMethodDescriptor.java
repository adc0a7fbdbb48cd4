/*
 * Wraps a reflective Method that carries the MenuPageMethod annotation, together with the object
 * it is invoked on. The annotation's name and nameUniv are copied once, at construction.
 * getNavigationState invokes the method with a User and returns the result as a String.
 */
package hu.pridatra.webdp.api.menu;

import hu.pridatra.webdp.model.annotation.MenuPageMethod;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.BaseException;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebdpMenuPageMethodDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String univName;

	private Object containerInstance;

	private Method method;

	public WebdpMenuPageMethodDescriptor(Method method, Object containerInstance) {
		// The method must carry MenuPageMethod; otherwise getAnnotation returns null and the next
		// line throws NullPointerException.
		MenuPageMethod ann = method.getAnnotation(MenuPageMethod.class);
		this.name = ann.name();
		this.univName = ann.nameUniv();
		this.containerInstance = containerInstance;
		this.method = method;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	public String getUnivName() {
		return univName;
	}

	public String getNavigationState(User user) {
		String result = null;
		try {
			// The method must accept a single User argument and return a String or null. A wrong
			// argument, an inaccessible method or an exception thrown inside the method is
			// rethrown wrapped in BaseException, while a non-String result fails the cast.
			result = (String) method.invoke(containerInstance, user);
		} catch (IllegalArgumentException ae) {
			throw new BaseException(ae);
		} catch (IllegalAccessException aae) {
			throw new BaseException(aae);
		} catch (InvocationTargetException ite) {
			throw new BaseException(ite);
		}
		return result;
	}

}
