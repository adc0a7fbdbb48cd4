/*
 * Kept at runtime on methods, it describes a business method with a required key and type, plus
 * optional display key, spec classes, availability method, async and confirmation flags, and a
 * parameter provider class name.
 */
package hu.pridatra.webdp.model.annotation;

import hu.pridatra.webdp.model.common.BusinessMethodType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Üzleti metódust leíró anotáció.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface BusinessMethodDescriptor {
    String methodKey();

    BusinessMethodType type();

    String nameUniv() default "";

    Class[] specClasses() default {};

    String availableModulMethod() default "";

    boolean asynCallable() default false;

    boolean confirmationRequired() default false;

    /**
     * This default message key applies whenever a method sets confirmationRequired without giving
     * its own key.
     */
    String confirmationMessageUniv() default "wdp/areYouSure";

    String functionParameterProviderClassName() default "";

    String description() default "";
}
