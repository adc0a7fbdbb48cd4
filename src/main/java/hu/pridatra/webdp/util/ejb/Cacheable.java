/*
 * Runtime method marker that makes CachingInvocationHandler store a method's result per argument
 * list and reuse it.
 */
package hu.pridatra.webdp.util.ejb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
public @interface Cacheable {
}
