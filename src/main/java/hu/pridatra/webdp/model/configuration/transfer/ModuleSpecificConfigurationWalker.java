/*
 * A runtime-visible annotation for types that lists classes under loadOrder and
 * typesToSaveAsCollection; both lists default to empty.
 */
package hu.pridatra.webdp.model.configuration.transfer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ModuleSpecificConfigurationWalker  {
    
    Class<?>[] loadOrder() default {};
    
    Class<?>[] typesToSaveAsCollection() default {};

}
