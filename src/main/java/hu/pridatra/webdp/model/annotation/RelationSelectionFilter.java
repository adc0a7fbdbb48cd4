package hu.pridatra.webdp.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RelationSelectionFilter {
    /**
     * Required; targetDescriptorItemId below is optional and defaults to an empty string.
     */
    String value();
    /**
     * Amennyiben a kapcsolódás egy item lista valamely elemével jön létre, egy item uid-ja kerül a parancsba,
     * mely azonosítja az adatforrásként igénybe vett items listát.
     */
    String targetDescriptorItemId() default "";
}
