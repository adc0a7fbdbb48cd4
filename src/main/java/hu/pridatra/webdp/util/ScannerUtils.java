/*
 * Finds annotated classes and methods: the class scanner and base package list are read from
 * application properties once at class load and reused by every class lookup, while method lookup
 * inspects one class directly.
 */
package hu.pridatra.webdp.util;

import hu.pridatra.webdp.util.scanner.ReflectionClassScanner;
import hu.pridatra.webdp.util.scanner.WebdpClassScanner;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScannerUtils {

    private static final String BASE_PACKAGES = "base_packages";

    private static final String CLASS_SCANNER = "class_scanner";

    private static final Logger logger = LoggerFactory.getLogger(ScannerUtils.class);

    /**
     * The class_scanner property names the scanner, defaulting to ReflectionClassScanner; a class
     * that is not a WebdpClassScanner fails the cast during class initialization.
     */
    private static final WebdpClassScanner classScanner = (WebdpClassScanner) BeanUtils
            .instantiate(ApplicationProperties.getProperty(CLASS_SCANNER,
                            ReflectionClassScanner.class.getName()));

    /**
     * Split on commas without trimming, so "a, b" gives a second package " b".
     */
    private static final String[] basePackages = ApplicationProperties.
            getProperty(BASE_PACKAGES, "hu.pridatra").split(",");

    /**
     * Returns all classes with the given annotation from the given base packages.
     */
    public static List<Class<?>> getClassesWithAnnotation(Class<? extends Annotation> annotationType,
            ClassLoader classLoader) {
        return classScanner.getClassesWithAnnotation(annotationType, basePackages, classLoader);
    }

    public static List<Method> findMethods(final Class<?> clazz,
            final Class<? extends Annotation> annotation) {
        final List<Method> markedMethods = new LinkedList<Method>();
        // Only methods declared by this class, of any visibility; inherited ones are skipped.
        for (final Method method : clazz.getDeclaredMethods()) {
            if (method.isAnnotationPresent(annotation)) {
                markedMethods.add(method);
            }
        }

        return markedMethods;
    }

}
