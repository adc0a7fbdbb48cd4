/*
 * Local variant of the code list contract, adding only a cache name constant.
 */
package hu.pridatra.webdp.api.codelist;

public interface CodeListManager extends CodeListManagerRemote {
    public static final String NAME_CACHE_NAME = "CodeBase By Name";
}
