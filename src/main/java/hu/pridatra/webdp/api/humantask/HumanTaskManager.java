/*
 * Declares no members of its own; every method comes from HumanTaskManagerRemote.
 */
package hu.pridatra.webdp.api.humantask;

public interface HumanTaskManager extends HumanTaskManagerRemote {
}
