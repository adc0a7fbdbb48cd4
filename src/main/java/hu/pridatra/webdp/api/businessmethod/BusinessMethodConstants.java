/*
 * Names business methods by fixed string keys, and exposes save and delete labels taken from the
 * language constants repository.
 */
package hu.pridatra.webdp.api.businessmethod;

import hu.pridatra.webdp.api.univ.LanguageConstansRepository;

/**
 * Business method constans
 */
public interface BusinessMethodConstants {

    public static final String METHOD_SAVE = "saveBusinessEntityMethod";
    public static final String METHOD_DELETE = "deleteBusinessEntityMethod";
    public static final String METHOD_GENERATE_REPORT = "generateReport";
    public static final String METHOD_SEND_NOTIFICATION = "sendNotification";

    /**
     * These values are read from LanguageConstansRepository once, when the interface is
     * initialized, not on each use.
     */
    public static final String UNIV_SAVE = LanguageConstansRepository.SAVE.getValue();
    public static final String UNIV_DELETE = LanguageConstansRepository.DELETE.getValue();
}
