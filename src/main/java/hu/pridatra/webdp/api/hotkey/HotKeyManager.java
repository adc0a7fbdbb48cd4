/*
 * Declares no members of its own; every method comes from HotKeyManagerRemote.
 */
package hu.pridatra.webdp.api.hotkey;

public interface HotKeyManager extends HotKeyManagerRemote {
}
