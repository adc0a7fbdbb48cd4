package hu.pridatra.webdp.api.univ;

/**
 * The main local interface of language management functions.
 */
public interface UniversalLanguageManager extends UniversalLanguageManagerRemote {
}
