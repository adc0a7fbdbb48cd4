package hu.pridatra.webdp.model.constants;

/**
 * A modul konstans kulcsai.
 */
public class WebdpModuleConstant {

    /**
     * Modulnév.
     */
    public static final String MODULENAME = "wdp";

    /*
     * Logger nevek
     */


    /**
     * Üzleti metódus, logger név
     */
    public static final String BUSINESS_AND_WEB_METHOD_LOGGER_NAME = "hu.pridatra.webdp.methods.logger";

}
