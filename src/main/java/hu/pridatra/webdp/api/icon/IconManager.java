package hu.pridatra.webdp.api.icon;

/**
 * Ikonok kezelésének interfésze.
 *
 */
public interface IconManager extends IconManagerRemote {
}
