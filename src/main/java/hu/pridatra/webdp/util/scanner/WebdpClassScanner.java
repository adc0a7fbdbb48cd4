/*
 * Contract for finding classes carrying a given annotation, resolved through the supplied class
 * loader.
 */
package hu.pridatra.webdp.util.scanner;

import java.lang.annotation.Annotation;
import java.util.List;

public interface WebdpClassScanner {

    List<Class<?>> getClassesWithAnnotation(
            Class<? extends Annotation> annotationType, String[] basePackage,
            ClassLoader classLoader);
}
