/*
 * Kept at runtime on methods, its only element is a required universal language identifier
 * attached to the marked data-source method.
 */
package hu.pridatra.webdp.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Egyedi riport adatforrást biztosító metódust jelöl.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomReportDataSource {

    String univId();
}
