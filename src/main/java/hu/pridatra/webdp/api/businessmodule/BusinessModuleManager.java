/*
 * Adds nothing; every business module operation comes from BusinessModuleManagerRemote.
 */
package hu.pridatra.webdp.api.businessmodule;

public interface BusinessModuleManager extends BusinessModuleManagerRemote {
}
