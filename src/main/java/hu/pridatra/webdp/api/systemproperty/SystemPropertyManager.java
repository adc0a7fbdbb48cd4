/*
 * Local interface that adds the names of the system property caches by string and by id.
 */
package hu.pridatra.webdp.api.systemproperty;

public interface SystemPropertyManager extends SystemPropertyManagerRemote {

    public static final String NAME_CACHE_NAME_STRING = "SystemProperty By String";
    public static final String NAME_CACHE_NAME_ID = "SystemProperty By Id";
}
