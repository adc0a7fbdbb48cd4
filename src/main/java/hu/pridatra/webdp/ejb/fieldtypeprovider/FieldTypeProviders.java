package hu.pridatra.webdp.ejb.fieldtypeprovider;

import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProvider;
import hu.pridatra.webdp.ejb.fieldtypeprovider.basicprovider.BasicFieldTypeProvider;
import hu.pridatra.webdp.model.annotation.EntityFieldTypeProvider;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.ScannerUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the available {@link FieldTypeProvider}s in {@link Map} by key. The key (field type) must be unique.
 *
 */
class FieldTypeProviders {

  private static final Logger logger = LoggerFactory.getLogger(FieldTypeProviders.class);

  /**
   * Built eagerly during class initialization. An unchecked exception from the constructor, such
   * as a bad scanned provider, therefore surfaces as an ExceptionInInitializerError on first use
   * of this class, and later uses fail too.
   */
  private static final FieldTypeProviders INSTANCE = new FieldTypeProviders();

  /**
   * Filled only in the constructor during class initialization and only read afterwards.
   */
  private final Map<String, FieldTypeProvider> providers = new HashMap<>();

  /**
   * Creating basic field type providers and scan additional field type providers.
   */
  private FieldTypeProviders() {
    logger.debug("Initialization of FieldTypeProviders started");
    try {
      // Basic providers must be registered first, because a scanned provider with a basic key
      // replaces its entry through put.
      initBasicFieldTypeProviders();
      scanAdditionalFieldTypeProviders();
    } finally {
      logger.debug("Initialization of FieldTypeProviders ended");
    }
  }

  /**
   * Creating a basic field type provider for each value of the {@link FieldType} enum.
   */
  private void initBasicFieldTypeProviders() {
    for (FieldType fieldType : FieldType.values()) {
      FieldTypeProvider basicFieldTypeProvider = new BasicFieldTypeProvider(fieldType);
      addFieldTypeProvider(basicFieldTypeProvider.getKey(), basicFieldTypeProvider);
    }
  }

  /**
   * Scan additional field type providers with annotation {@link EntityFieldTypeProvider}.
   */
  private void scanAdditionalFieldTypeProviders() {
    List<Class<?>> providerClasses = ScannerUtils.getClassesWithAnnotation(EntityFieldTypeProvider.class, getClass().getClassLoader());
    if (providerClasses != null) {
      Set<String> overriddenBasicFieldTypes = new HashSet<>();
      for (Class<?> clazz : providerClasses) {
        // Annotated classes that do not implement FieldTypeProvider are skipped silently. The
        // others need an accessible no-argument constructor for newInstance.
        if (clazz != null && FieldTypeProvider.class.isAssignableFrom(clazz)) {
          FieldTypeProvider fieldTypeProvider;
          try {
            fieldTypeProvider = (FieldTypeProvider) clazz.newInstance();
          } catch (Exception e) {
            logger.error("Cannot instantiate class " + clazz.getName() + "!", e);
            throw new BaseException("Cannot instantiate class " + clazz.getName() + "!", e);
          }
          String key = fieldTypeProvider.getKey();
          if (StringUtils.isEmpty(key)) {
            throw new BaseException("Key must be not null for " + FieldTypeProvider.class.getSimpleName() + " " + clazz.getName() + "!");
          } else if (isBasicFieldType(key) && !overriddenBasicFieldTypes.contains(key)) {
            logger.debug("Overriding basic field type '" + key + "' with " + FieldTypeProvider.class.getSimpleName() + " " + clazz.getName());
            overriddenBasicFieldTypes.add(key);
          } else if (providers.containsKey(key)) {
            throw new BaseException("The key of " + FieldTypeProvider.class.getSimpleName() + " " + clazz.getName() + " is not unique!");
          }
          addFieldTypeProvider(key, fieldTypeProvider);
        }
      }
    }
  }

  /**
   * Returns with {@code true} if the key is one of the {@link FieldType} enum value.
   * @param key the key of the provider
   * @return {@code true} if the key is one of the basic {@link FieldType} enum value
   */
  private boolean isBasicFieldType(final String key) {
    try {
      // valueOf throws for names that are not enum constants and never returns null, so the catch
      // is what yields false.
      return FieldType.valueOf(key) != null;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Add new field type provider.
   * @param key the key of the provider
   * @param fieldTypeProvider the provider
   */
  private void addFieldTypeProvider(final String key, final FieldTypeProvider fieldTypeProvider) {
    logger.debug("New " + FieldTypeProvider.class.getSimpleName() + " added: [" + key + "=" + fieldTypeProvider.getClass().getName() + "]");
    providers.put(key, fieldTypeProvider);
  }

  /**
   * Returns with a {@link FieldTypeProvider} with the specified key.
   * @param key the key of the field type provider
   * @return the {@link FieldTypeProvider} implementation or {@code null} if doesn't exist
   */
  public FieldTypeProvider getFieldTypeProvider(final String key) {
    Assert.hasText(key, "key is null or has zero length!");
    return providers.get(key);
  }

  /**
   * Returns with the keys of the available field type providers.
   * @return set of keys of the field type providers
   */
  public Set<String> getFieldTypes() {
    return new HashSet<>(providers.keySet());
  }

  /**
   * Returns with the instance.
   * @return instance
   */
  public static FieldTypeProviders getInstance() {
    return INSTANCE;
  }
}
