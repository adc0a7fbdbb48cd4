/*
 * Builds a lazily created, process-wide list of application property entries. For each loaded
 * property file it collects keys prefixed with that file's name and an underscore, from the
 * application properties and then from system properties, masking encrypted values. It appends a
 * schema entry last. Callers receive the same live collection, which a forced reload clears and
 * refills while holding the instance lock.
 */
package hu.pridatra.webdp.api.scanner;


import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.model.applicationproperty.ApplicationPropertyCustomEntity;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.StringUtils;

import java.util.Collection;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton osztály felelős azért, hogy az alkalmazáshoz tartozó
 * Application properties entitásokat lekérdezze
 */
public final class ApplicationPropertyCustomEntityScanner {
    /**
     * This replaces any value that ApplicationProperties reports as encrypted, so the real value
     * is never placed in an entry.
     */
    private static final String ENCRYPTED_VALUE = "************";

    /**
     * This is created on the first getInstance call, and the synchronized method keeps a second
     * scan from running concurrently.
     */
    private static ApplicationPropertyCustomEntityScanner INSTANCE;

    /**
     * A copy-on-write list lets callers iterate the returned collection without a
     * ConcurrentModificationException while a reload clears and refills it, though they may then
     * see it empty or only partly filled.
     */
    private final Collection<ApplicationPropertyCustomEntity> applicationPropertyEntities = new CopyOnWriteArrayList<ApplicationPropertyCustomEntity>();

    private ApplicationPropertyCustomEntityScanner() {
        // The scan runs in the constructor, so the first getInstance call pays for property
        // reading and the business entity manager lookup.
        scanApplicationPropertyEntities();
    }

    public static synchronized ApplicationPropertyCustomEntityScanner getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ApplicationPropertyCustomEntityScanner();
        }
        return INSTANCE;
    }

    /**
     * Visszaadja az alkalmazáshoz tartozó application property entitásokat újraolvasás nélkül
     *
     * @return {@link #applicationPropertyEntities}
     */
    public Collection<ApplicationPropertyCustomEntity> getApplicationPropertyEntities() {
        // Returns the entries from the last scan without reading the properties again.
        return getApplicationPropertyEntities(false);
    }

    /**
     * Visszaadja az application property entitásokat. Ha forceReload true, akkor újra beolvassa azokat
     *
     * @param forceReload
     * @return {@link #applicationPropertyEntities}
     */
    public synchronized Collection<ApplicationPropertyCustomEntity> getApplicationPropertyEntities(boolean forceReload) {
        // The list is cleared before rescanning, since the scan only appends and would otherwise
        // duplicate every entry.
        if (forceReload) {
            applicationPropertyEntities.clear();
            scanApplicationPropertyEntities();
        }

        return applicationPropertyEntities;
    }

    /**
     * Beolvassa az alkalmazáshoz tartozó application property entitásokat
     */
    private void scanApplicationPropertyEntities() {
        Properties applicationProperties = ApplicationProperties.getApplicationProperties();
        Set<Object> propertyKeys = applicationProperties.keySet();

        Set<String> loadedPropertyFiles = ApplicationProperties.getLoadedPropertyFiles();

        Properties properties = System.getProperties();

        for (String loadedPropertyFile : loadedPropertyFiles) {
            for (Object key : propertyKeys) {
                // For a loaded file "app" and a key "app_timeout", the prefix matches and the name
                // becomes "timeout".
                if (key instanceof String && ((String) key).startsWith(loadedPropertyFile + "_")) {
                    String name = ((String) key).substring(loadedPropertyFile.length() + "_".length());
                    String value = applicationProperties.getProperty((String) key);

                    if (ApplicationProperties.isEncryptedProperty(value)) {
                        value = ENCRYPTED_VALUE;
                    }

                    // The system property with the same full key is kept alongside, so an override
                    // can be shown next to the file value.
                    String systemPropertyValue = System.getProperty((String) key);

                    if (ApplicationProperties.isEncryptedProperty(systemPropertyValue)) {
                        systemPropertyValue = ENCRYPTED_VALUE;
                    }

                    ApplicationPropertyCustomEntity entity = new ApplicationPropertyCustomEntity((String) key,
                            loadedPropertyFile, name, value, systemPropertyValue);
                    applicationPropertyEntities.add(entity);
                }
            }
            String propertyPrefix = loadedPropertyFile + "_";
            // The second pass adds prefixed system properties that have no application property
            // value, so their entries carry a null value and only the system value.
            for (Object key : properties.keySet()) {
                if (key instanceof String && ((String) key).startsWith(propertyPrefix)) {
                    String name = ((String) key).substring(propertyPrefix.length());
                    if (applicationProperties.getProperty((String) key) == null) {
                        ApplicationPropertyCustomEntity entity = new ApplicationPropertyCustomEntity((String) key,
                                loadedPropertyFile, name, null, properties.getProperty((String) key));
                        applicationPropertyEntities.add(entity);
                    }
                }
            }
        }
        // The schema entry has no file and no system value, and it is added only when the default
        // schema name is non-empty.
        String schemaName = EJBHelper.getInstance().getEjb(BusinessEntityManager.class).getDefaultSchemaName();
        if(StringUtils.isNotEmpty(schemaName)){
            ApplicationPropertyCustomEntity entity = new ApplicationPropertyCustomEntity("schema", null,
                    "schema", schemaName, null);
            applicationPropertyEntities.add(entity);
        }
    }
}
