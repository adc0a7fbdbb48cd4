/*
 * Finds annotated classes by reading a classpath properties file instead of scanning packages. The
 * file is loaded once, when the class initialises, into a shared Properties object. Each lookup
 * takes the annotation's fully qualified name as the key and reads a comma-separated list of class
 * names. It then loads each name through the caller's class loader.
 */
package hu.pridatra.webdp.util.scanner;

import com.google.common.base.Function;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;

import hu.pridatra.webdp.util.BaseException;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyFileClassScanner implements WebdpClassScanner {

    private static final Logger logger = LoggerFactory
        .getLogger(PropertyFileClassScanner.class);

    /**
     * ANNOTATED_CLASSES_PROPERTIES is a compile-time constant, so it is inlined and already usable
     * here even though it is declared below this initializer.
     */
    private static final Properties annotatedClassesProperties = initAnnotatedClassesProperties();

    private static final String ANNOTATED_CLASSES_PROPERTIES = "annotated-classes.properties";

    @Override
    public List<Class<?>> getClassesWithAnnotation(
            Class<? extends Annotation> annotationType, String[] basePackage,
            final ClassLoader classLoader) {
        String annotatedClasses = annotatedClassesProperties
            .getProperty(annotationType.getName());
        // The basePackage argument plays no part in the result. An annotation with no entry in the
        // file gives an empty list rather than null.
        if (annotatedClasses == null) {
            return Collections.emptyList();
        }
        // Blanks around names are trimmed and empty items are dropped, so "a.B, ,c.D," yields the
        // two names a.B and c.D.
        Iterable<String> classes = Splitter.on(',').trimResults()
            .omitEmptyStrings().split(annotatedClasses);
        return FluentIterable.from(classes)
            .transform(new Function<String, Class<?>>() {

                @Override
                public Class<?> apply(String input) {
                    try {
                        return classLoader.loadClass(input);
                    } catch (ClassNotFoundException e) {
                        // toList builds the list eagerly, so one missing class aborts the whole
                        // call with a BaseException instead of returning a partial list.
                        throw new BaseException(e);
                    }
                }
            }).toList();
    }

    private static Properties initAnnotatedClassesProperties() {
        Properties prop = new Properties();
        try (InputStream in = PropertyFileClassScanner.class.getClassLoader()
                .getResourceAsStream(ANNOTATED_CLASSES_PROPERTIES)) {
            prop.load(in);
        } catch (Exception e) {
            logger.error("Could not load annotated class properties", e);
        }
        return prop;
    }

}
