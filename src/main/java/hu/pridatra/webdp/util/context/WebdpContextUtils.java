/*
 * Static factory for conversion and validation contexts that carry the configured default language
 * code. The code is read from the default_language property each time a context is created.
 */
package hu.pridatra.webdp.util.context;

import hu.pridatra.webdp.util.ApplicationProperties;

public final class WebdpContextUtils {

    private static final String PROPERTY_DEFAULT_LANGUAGE = "default_language";

    private WebdpContextUtils() {
    }


    private static String getSystemDefaultLanguageCode() {
        // Returns whatever ApplicationProperties yields for the key, with no fallback applied
        // here.
        return ApplicationProperties.getProperty(PROPERTY_DEFAULT_LANGUAGE);
    }

    public static WebdpConversionContext getSystemConversionContext() {
        return new WebdpConversionContext(getSystemDefaultLanguageCode());
    }

    public static WebdpValidationContext getSystemValidationContext() {
        return new WebdpValidationContext(getSystemDefaultLanguageCode());
    }


}
