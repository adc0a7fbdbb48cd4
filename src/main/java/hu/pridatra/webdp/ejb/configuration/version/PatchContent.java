/*
 * Immutable holder for a patch's old and new version and its patch file, as built by
 * ConfigPatchUtil.getPatchContent.
 */
package hu.pridatra.webdp.ejb.configuration.version;

import java.io.File;

public class PatchContent {

  private final String oldVersion;

  /**
   * May be null, since getPatchContent copies it unchecked from the patch info.
   */
  private final String newVersion;

  private final File patch;

  public PatchContent(final String oldVersion, final String newVersion, final File patch) {
    this.oldVersion = oldVersion;
    this.newVersion = newVersion;
    this.patch = patch;
  }

  public String getOldVersion() {
    return oldVersion;
  }

  public String getNewVersion() {
    return newVersion;
  }

  public File getPatch() {
    return patch;
  }
}
