package hu.pridatra.webdp.util;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.text.StrLookup;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.jasypt.encryption.StringEncryptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <p>Hierarchical property loading. Can be used in two different ways:</p>
 * <ul>
 *  <li><b>web application</b> all properties are treated as flat key-value.
 *  The prefix of property-named specifies the scope. Property files are loaded from the classpath.
 *  </li>
 *  <li><b>non web-application</b> property files search their paths in given folder: System Property(JVM)
 *  {@link ApplicationProperties#PROPERTIES_PATH} </li>
 * </ul>
 * <p>Search the classpath (or the given folder) for a property file named
 * <code>${scopeName}.properties</code>. If one was found, it is loaded and its property values
 * are inserted into the key-value map, prefixed with the scope name followed by an underscore.</p>
 * <p>Example: property file <code>application.properties</code> will create the property list
 * <code>application_* = *</code></p>
 * <p>The hierarchical structure works in the way that you can cross reference keys with other prefixes
 * following the convention <code>${prefix:key}</code>. If a prefix is known as a scope name where a property file exists,
 * the properties from this file are loaded on demand.</p>
 * <p>The scopes are loaded without ordering.</p>
 * 
 */
public class ApplicationProperties {

    /**
     * Scope names used in ${env:KEY} and ${sys:KEY} references. They are matched
     * case-insensitively, so ${ENV:HOME} also reads the environment.
     */
    private static enum PropertyScope {
        env,
        sys
    };

    private static final Logger logger = LoggerFactory.getLogger(ApplicationProperties.class);

    private static final String PROPERTIES_PATH = "webdp.properties.path";

    private static final String APPLICATION_PROPERTIES_PREFIX = "application";

    private static final String PROPERTIES_FILE_EXTENSION = ".properties";

    /**
     * Shared map of every loaded value, keyed as scope + "_" + key, e.g. "application_db.url". It
     * is only written under the class lock.
     */
    private static final Properties applicationProperties = new Properties();
    /**
     * Scope names whose files have been read, including missing or unreadable ones, so a missing
     * file is not searched for again.
     */
    private static final Set<String> loadedPropertyFiles =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public static final String PROPERTY_SEPARATOR = "_";

    /**
     * Group 1 is the text between the parentheses: "ENC(abc)" yields "abc". The whole value must
     * match, so "x ENC(abc)" stays plain text.
     */
    public static final Pattern ENCODED_VALUE_PATTERN = Pattern.compile("^ENC\\((.*)\\)$");
    
    /**
     * Null when no encryption password is set. Plain values still work, but reading an ENC(...)
     * value then throws.
     */
    private static final StringEncryptor encryptor = ApplicationPropertiesEncryptor.createEncryptor();

    static {
        // Runs after the static fields above are initialised; moving it above them would leave the
        // maps or logger null while loading. With a properties directory, every *.properties file
        // there is loaded up front; otherwise only application.properties is.
        for (String filename : getPropertyFileNames()) {
            initApplicationProperties(filename);
        }
    }

    /**
     * Returns the value for the given property in scope <code>application</code>.
     *
     * @param property the name of the property to be retrieved.
     *
     * @return the value for the given property in scope <code>application</code>.
     */
    public static String getProperty(String property) {
        return getPrefixedProperty(APPLICATION_PROPERTIES_PREFIX, property);
    }

    /**
     * Returns the value for the given property in scope <code>application</code>.
     *
     * @param property the name of the property to be retrieved.
     * @param defaultValue the default value in case the given property is undefined.
     *
     * @return the value for the given property in scope <code>application</code> or the given <code>defaultValue</code>.
     */
    public static String getProperty(String property, String defaultValue) {
        return getPrefixedProperty(APPLICATION_PROPERTIES_PREFIX, property, defaultValue);
    }

    /**
     * Returns the value for the given property in scope <code>prefix</code>.
     *
     * @param prefix the name of the scope in which the property is searched in.
     * @param property the name of the property to be retrieved.
     *
     * @return the value for the given property in scope <code>prefix</code>.
     */

    public static String getPrefixedProperty(String prefix, String property) {
        return getPrefixedProperty(prefix, property, null);
    }

    /**
     * Returns the value for the given property in scope <code>prefix</code>.
     *
     * @param prefix the name of the scope in which the property is searched in.
     * @param property the name of the property to be retrieved.
     * @param defaultValue the default value in case the given property is undefined.
     *
     * @return the value for the given property in scope <code>prefix</code>.
     */

    public static String getPrefixedProperty(String prefix, String property, String defaultValue) {
        // Decryption applies to whichever source won, so system, environment and default values
        // may also be written as ENC(...).
        return decryptValue(getRawPropertyValue(prefix, property, defaultValue));
    }

    private static String getRawPropertyValue(String prefix, String property, String defaultValue) {
        // Loads the scope on first use. An unknown scope is still marked as loaded, so later calls
        // return the default without searching again.
        initApplicationProperties(prefix);
        final String propertyKey = getPropertyKey(prefix, property);

        // INFO System property
        String systemProperty = System.getProperty(propertyKey);

        if (systemProperty != null) {
            return systemProperty;
        }

        // INFO Environment property
        String envProperty = System.getenv(propertyKey);
        if (envProperty != null) {
            return envProperty;
        }
        return applicationProperties.getProperty(propertyKey, defaultValue);
    }

    private static String decryptValue(String propertyValue) {
        if (propertyValue != null) {
            Matcher matcher = ENCODED_VALUE_PATTERN.matcher(propertyValue);
            if (matcher.matches()) {
                // Only encrypted values need the encryptor; plain values are returned even when no
                // password was given.
                if (encryptor == null) {
                    throw new IllegalStateException(
                            "Cannot decode the property. Check the 'webdp.encrypt.pass' system property");
                }

                String encryptedValue = matcher.group(1);
                return encryptor.decrypt(encryptedValue);
            }
        }

        return propertyValue;
    }

    public static boolean isEncryptedProperty(String propertyValue) {
        return propertyValue != null && ENCODED_VALUE_PATTERN.matcher(propertyValue)
                                                             .matches();
    }

    public static Properties getApplicationProperties() {
        // Returns a copy, so changes made by the caller do not affect lookups.
        return (Properties)applicationProperties.clone();
    }

    public static Set<String> getLoadedPropertyFiles() {
        return Sets.newHashSet(loadedPropertyFiles);
    }

    private static Set<String> getPropertyFileNames() {
        Set<String> fileNames = Sets.newHashSet();

        // Scope names come from the file names: "db.properties" becomes scope "db".
        if (StringUtils.isNotEmpty(System.getProperty(PROPERTIES_PATH))) {
            File propertiesDir = new File(System.getProperty(PROPERTIES_PATH));
            Assert.isTrue(propertiesDir.exists() && propertiesDir.isDirectory(),
                          "Property Dir must be an existing directory: " + propertiesDir.getAbsolutePath() + "!");

            File[] files = propertiesDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(PROPERTIES_FILE_EXTENSION);
                }
            });

            for (File file : files) {
                // Cuts at the first ".properties", so "db.properties" gives "db".
                fileNames.add(file.getName()
                                  .substring(0, file.getName()
                                                    .indexOf(PROPERTIES_FILE_EXTENSION)));
            }
        }
        else {
            fileNames.add(APPLICATION_PROPERTIES_PREFIX);
        }

        return fileNames;
    }

    /**
     * Creates a property key from a prefix and a property name.
     *
     * @param prefix the name of the property prefix, never null
     * @param property the name of the property, never null
     *
     * @return the property key, never null
     */
    private static String getPropertyKey(String prefix, String property) {
        // ("application", "db.url") gives "application_db.url".
        return prefix + PROPERTY_SEPARATOR + property;
    }

    /**
     * Initialize the application properties with the property files referenced from the given prefix.
     *
     * @param propertyPrefix the key where to start the initialization
     * 
     * @throws BaseException
     */
    private static void initApplicationProperties(String propertyPrefix) {
        Assert.hasText(propertyPrefix);

        // Scopes already merged return here without taking the lock.
        if (loadedPropertyFiles.contains(propertyPrefix)) {
            return;
        }

        // Reading, substitution and merging happen under one lock, so two loads do not interleave
        // their writes to the shared map.
        synchronized (ApplicationProperties.class) {

            // Creating the properties loader instance
            WebdpPropertiesLoader propertiesLoader = createPropertiesLoader();

            // The properties change will be done on this properties AFTER we know all properties files content is read
            final Properties loadedProps = new Properties();
            // Kinda same as above but temporarily
            final Set<String> loadedPropFiles = new HashSet<String>();
            // Props to load, start from the given propertyPrefix
            Set<String> propertiesToLoad = new HashSet<String>();
            // Work list of scopes. Files that reference other scopes add them here, and the loop
            // runs until none remain.
            propertiesToLoad.add(propertyPrefix);

            // Loading the property files
            while (!propertiesToLoad.isEmpty()) {
                // Any element may be taken. Order does not matter because every key already
                // carries its own scope prefix.
                String prefix = propertiesToLoad.iterator()
                                                .next();
                // A missing or unreadable file yields empty properties, not an exception.
                LoadResult result = propertiesLoader.loadProperties(prefix);

                // Store changed properties
                if (result.getProperties() != null) {
                    loadedProps.putAll(result.getProperties());
                }
                // Mark that the file was loaded
                loadedPropFiles.add(prefix);
                // Remove the current prefix from the queue
                propertiesToLoad.remove(prefix);
                // Queue the prefixes referenced in this property file that are not loaded yet
                for (String unloadedProps : result.getUnloadedPropertiesPrefixes()) {
                    if (!loadedPropFiles.contains(unloadedProps)) {
                        propertiesToLoad.add(unloadedProps);
                    }
                }
            }

            // Creating the string substitutor that will look up the values from the temporarily loaded properties values
            // If there are portions need to be substituted we do it here
            StrSubstitutor substitutor = new StrSubstitutor(new StrLookup<String>() {
                public String lookup(String key) {
                    int idx = key.indexOf(':');
                    return loadedProps.getProperty(idx == -1 ? key
                            : getPropertyKey(key.substring(0, idx), key.substring(idx + 1)));
                }
            });

            // Going through each property of the temporarily loaded properties and substitute values
            for (String key : loadedProps.stringPropertyNames()) {
                try {
                    // Unresolved variables are left as literal text. A cyclic reference makes
                    // StrSubstitutor throw, which is rethrown as BaseException before anything is
                    // merged.
                    loadedProps.put(key, substitutor.replace(loadedProps.getProperty(key)));
                }
                catch (Exception e) {
                    throw new BaseException("Interpolation of property " + key + " failed!", e);
                }
            }

            // Then we put all of the values we loaded into the common properties map
            applicationProperties.putAll(loadedProps);
            // Then we mark that these propertie files were already loaded
            loadedPropertyFiles.addAll(loadedPropFiles);

        }

    }

    /**
     * Creates the property file loader based on the Property Path Property.
     */
    private static WebdpPropertiesLoader createPropertiesLoader() {
        // Read again on every load; a blank value selects the classpath loader.
        String webdpPropPath = System.getProperty(PROPERTIES_PATH);

        WebdpPropertiesLoader propertiesLoader = null;
        if (!org.apache.commons.lang3.StringUtils.isBlank(webdpPropPath)) {
            propertiesLoader = new FileBasePropertiesLoader(new File(webdpPropPath));
        }
        else {
            propertiesLoader = new ClasspathBasePropertiesLoader();
        }

        return propertiesLoader;
    }

    /**
     * Implementations return a result whose properties are non-null and already prefixed, with
     * unresolved scope references recorded.
     */
    private static interface WebdpPropertiesLoader {
        LoadResult loadProperties(String propertyPrefix);
    }

    private static class LoadResult {

        private Properties properties;
        private final String propertyFilePrefix;
        /**
         * Scopes referenced as ${scope:key} that could not be resolved while reading this file.
         */
        private final Set<String> unloadedPropertiesPrefiexes = new HashSet<String>();

        public LoadResult(String propertyFilePrefix) {
            this.propertyFilePrefix = propertyFilePrefix;
        }

        public Properties getProperties() {
            return properties;
        }

        public void setProperties(Properties properties) {
            this.properties = properties;
        }

        public String getPropertyFilePrefix() {
            return propertyFilePrefix;
        }

        public Set<String> getUnloadedPropertiesPrefixes() {
            return unloadedPropertiesPrefiexes;
        }
    }

    private static class FileBasePropertiesLoader implements WebdpPropertiesLoader {

        private final File propDir;

        public FileBasePropertiesLoader(File propDir) {
            Assert.notNull(propDir, "Property Dir cannot be null!");
            Assert.isTrue(propDir.exists() && propDir.isDirectory(),
                          "Property Dir must be an existing directory: " + propDir.getAbsolutePath() + "!");

            this.propDir = propDir;
        }

        @Override
        public LoadResult loadProperties(String propertyPrefix) {
            LoadResult result = new LoadResult(propertyPrefix);
            Properties prop = new Properties();
            result.setProperties(prop);

            String fileName = propertyPrefix + PROPERTIES_FILE_EXTENSION;
            File propFile = new File(propDir, fileName);

            // Otherwise the result keeps empty properties and the scope still counts as loaded.
            if (propFile.exists() && propFile.isFile() && propFile.canRead()) {

                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(propFile);
                    prop.load(fis);
                }
                catch (Exception e) {
                    logger.error("Could not load properties (FileBase Loader): " + propFile.getAbsolutePath(), e);
                }
                finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        }
                        catch (IOException e) {
                            logger.warn("Cannot close Properties File inputstream: " + propFile.getAbsolutePath(), e);
                        }
                    }
                }

                // Interpolation must come before prefixing. Its lookups use the file's unprefixed
                // keys, so after prefixing ${key} would no longer resolve.
                transformPropertiesAddPrefix(transformPropertiesInterpolate(result), fileName);
            }
            else {
                logger.error("Properties file cannot be read: " + propFile.getAbsolutePath());
            }

            return result;
        }

    }

    private static class ClasspathBasePropertiesLoader implements WebdpPropertiesLoader {

        @Override
        public LoadResult loadProperties(String propertyPrefix) {
            LoadResult result = new LoadResult(propertyPrefix);

            String fileName = propertyPrefix + PROPERTIES_FILE_EXTENSION;

            ClassLoader CL = ApplicationProperties.class.getClassLoader();
            Properties prop = new Properties();
            result.setProperties(prop);
            InputStream fis = null;
            try {
                // The name is resolved from the classpath root, e.g. "application.properties".
                fis = CL.getResourceAsStream(fileName);

                if (fis == null) {
                    logger.error("Cannot find property file on classpath: " + fileName);
                }
                else {
                    prop.load(fis);
                }
            }
            catch (Exception e) {
                logger.error("Cannot load property file: " + fileName, e);
            }
            finally {
                if (fis != null) {
                    try {
                        fis.close();
                    }
                    catch (IOException e) {
                        logger.warn("Cannot close Properties File inputstream: " + fileName, e);
                    }
                }
            }

            // Also runs when the file was not found; both transforms leave empty properties
            // unchanged.
            transformPropertiesAddPrefix(transformPropertiesInterpolate(result), fileName);

            return result;

        }

    }

    /**
     * Add the property file name (prefix) to the property keys
     * 
     * @param propFileName Property file to read property keys from
     */
    private static final Properties transformPropertiesAddPrefix(Properties props, String propFileName) {
        Assert.notNull(props, "Properties cannot be null");
        Assert.notNull(propFileName, "Property file name cannot be null");

        // "db.properties" gives prefix "db".
        final String prefix = org.apache.commons.lang3.StringUtils.substringBeforeLast(propFileName, PROPERTIES_FILE_EXTENSION);

        // stringPropertyNames returns a snapshot, so keys can be removed and re-added inside the
        // loop. A key "url" in db.properties becomes "db_url".
        for (String key : props.stringPropertyNames()) {
            String prop = props.getProperty(key);
            props.remove(key);
            props.put(getPropertyKey(prefix, key), prop);
        }

        return props;
    }

    /**
     * Interpolate and substitute the values of the properties.
     * Prefixes referenced in the values that are not loaded yet are recorded in the result.
     */
    private static final Properties transformPropertiesInterpolate(final LoadResult result) {

        final Properties props = result.getProperties();
        Assert.notNull(props, "Properties cannot be null");

        // Creating the StrSubstitutor used to convert variable references in strings into their values
        StrSubstitutor substitutor = new StrSubstitutor(new StrLookup<String>() {

            // Converting the variable reference into the property value
            @Override
            public String lookup(String key) {
                // The key contains the prefix and the key too
                int idx = key.indexOf(':');
                // Without a colon, the name is a key of this same file, looked up before
                // prefixing.
                if (idx == -1) {
                    return props.getProperty(key);
                }

                // The key is the real key without prefix
                String propertyScope = key.substring(0, idx);
                // Splits at the first colon: "db:pool:size" gives scope "db" and key "pool:size".
                String localKey = key.substring(idx + 1);

                // ${ownScope:key} reads this file's unprefixed key, the same as ${key}.
                if (result.getPropertyFilePrefix().equals(propertyScope)) {
                    return props.getProperty(localKey);
                }
                else if (PropertyScope.env.name()
                                          .equalsIgnoreCase(propertyScope)) {
                    return System.getenv(localKey);
                }
                else if (PropertyScope.sys.name()
                                          .equalsIgnoreCase(propertyScope)) {
                    return System.getProperty(localKey);
                }
                else if (applicationProperties.containsKey(getPropertyKey(propertyScope, localKey))) {
                    return applicationProperties.getProperty(getPropertyKey(propertyScope, localKey));
                }
                else {
                    // Returning null leaves the ${...} text in place. The scope is recorded so the
                    // caller can load that file.
                    result.getUnloadedPropertiesPrefixes()
                          .add(propertyScope);
                    return null;
                }
            }
        });

        for (String key : props.stringPropertyNames()) {
            // StrSubstitutor resolves values recursively, so if a holds ${b}, then ${a} ends up as
            // b's value.
            props.put(key, substitutor.replace(props.getProperty(key)));
        }

        return props;
    }

}
