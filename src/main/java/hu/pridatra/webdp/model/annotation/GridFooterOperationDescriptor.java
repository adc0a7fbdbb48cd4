package hu.pridatra.webdp.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Grid lábléc műveletet megvalósító metódust jelöl.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GridFooterOperationDescriptor {

    /**
     * Azt a gombot azonosítja, melyhez a metódus tartozik
     */
    String univId();

    /**
     * Azon mezőtípusok neve, melyeknél a művelet elérhető.
     */
    String[] allowedFieldTypes() default {};
}
