/*
 * Runtime type annotation naming the EJB module that BaseLookuper.getEjbModule uses when no module
 * is passed explicitly.
 */
package hu.pridatra.webdp.util.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CustomEJBLookup {
    String ejbModule();
}
