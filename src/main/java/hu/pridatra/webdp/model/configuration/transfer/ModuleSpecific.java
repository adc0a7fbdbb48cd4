package hu.pridatra.webdp.model.configuration.transfer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

/**
 * CDI qualifier of the relation walkers that business modules add to the configuration transfer.
 * Such a walker carries it on its class, and the transfer beans inject them all as an Instance.
 */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface ModuleSpecific {
}
