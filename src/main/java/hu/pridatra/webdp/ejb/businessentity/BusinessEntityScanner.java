/*
 * Finds the classes that count as business entities for one module id. A class qualifies when its
 * WebdpModule value equals the id and it also carries either the JPA Entity annotation or
 * CustomBusinessEntity. A single eagerly created instance is handed out by getInstance, and the
 * private constructor means every caller shares it. The class path scan itself is left to
 * ScannerUtils, which is given this class's own class loader.
 */
package hu.pridatra.webdp.ejb.businessentity;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.model.annotation.CustomBusinessEntity;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.util.ScannerUtils;

import java.lang.annotation.Annotation;
import java.util.List;

import javax.persistence.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BusinessEntityScanner {

    private static final Logger logger = LoggerFactory.getLogger(BusinessEntityScanner.class);

    // Üzleti objektumnak minősülő osztályok beazonosítására használt annotációosztály beállítása
    public static final Class<? extends Annotation> BUSINESS_ENTITY_ANNOTATION =
            Entity.class;
    public static final Class<? extends Annotation> CUSTOM_BUSINESS_ENTITY_ANNOTATION =
            CustomBusinessEntity.class;

    private static final BusinessEntityScanner INSTANCE = new BusinessEntityScanner();

    private BusinessEntityScanner() {
    }

    public static BusinessEntityScanner getInstance() {
        return INSTANCE;
    }

    /**
     * Rescans on every call, with no caching. An unknown id yields an empty list, and a null
     * modulId throws NullPointerException as soon as the first scanned class is tested.
     */
    public List<Class<?>> getBusinessEntityClasses(String modulId) {
        List<Class<?>> businessEntityClasses = Lists.newArrayList();
        List<Class<?>> entityClasses =
                ScannerUtils.getClassesWithAnnotation(WebdpModule.class, getClass().getClassLoader());

        for (Class<?> entityClass : entityClasses) {
            // Either entity annotation is enough, but the module id must match exactly, because
            // String.equals is case-sensitive.
            if (modulId.equals(entityClass.getAnnotation(WebdpModule.class).value()) &&
                    (entityClass.getAnnotation(BUSINESS_ENTITY_ANNOTATION) != null ||
                            entityClass.getAnnotation(CUSTOM_BUSINESS_ENTITY_ANNOTATION) != null)) {
                businessEntityClasses.add(entityClass);
            }
        }
        return businessEntityClasses;
    }
}
