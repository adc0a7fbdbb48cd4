/*
 * Local view of the progress bar manager; it adds nothing to the remote contract.
 */
package hu.pridatra.webdp.api.progressbar;

public interface ProgressBarManager extends ProgressBarManagerRemote {
}
