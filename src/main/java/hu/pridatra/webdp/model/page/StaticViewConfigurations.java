/*
 * Runtime-visible type annotation that carries four names: list, edit, view and selector. All four
 * are required, since none has a default.
 */
package hu.pridatra.webdp.model.page;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface StaticViewConfigurations  {
	String list();

	String edit();

	String view();

	String selector();
}
