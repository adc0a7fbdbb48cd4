package hu.pridatra.webdp.ejb.configuration.version;

import hu.pridatra.webdp.api.configuration.version.ConfigPatchApiUtil;
import hu.pridatra.webdp.api.configuration.version.ConfigVersionApiUtil;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.util.FileUtils;

/**
 * Static helpers that move a config repository's work tree to and from zip bytes and read uploaded
 * patch folders. Not instantiable.
 */
public final class ConfigPatchUtil {

  /**
   * System parameter name: parent directory of the config repository.
   */
  public static final String CONFIG_PATCH_REPOSITORY_PARENT_DIRECTORY = "config_patch_repo_parent_dir";

  private ConfigPatchUtil() {
    // can not be created
  }

  /**
   * Returns the info message of the given status.
   *
   * @param status a status
   *
   * @return info message
   */
  public static String getStatusInfoMessage(final Status status) {
    return "Repository status:" +
      "\nAdded files: " + status.getAdded() +
      "\nChanged files: " + status.getChanged() +
      "\nConflicting files: " + status.getConflicting() +
      "\nIgnored files: " + status.getIgnoredNotInIndex() +
      "\nMissing files: " + status.getMissing() +
      "\nModified files: " + status.getModified() +
      "\nRemoved files: " + status.getRemoved() +
      "\nUntracked files: " + status.getUntracked();
  }

  /**
   * Returns the info message of the given differences.
   *
   * @param differences differences
   *
   * @return info message
   */
  public static String getDifferenceMessage(final List<DiffEntry> differences) {
    return "Difference entries: " + differences;
  }

  /**
   * Unzips the given content into the working directory of the given repository. The correctness of the zip file is not
   * checked.
   *
   * @param zipContent zip file content
   * @param git a repository
   */
  public static void unzipContentToRepository(final byte[] zipContent, final Git git) {
    ByteArrayInputStream bin = null;
    try {
      bin = new ByteArrayInputStream(zipContent);
      unzip(git.getRepository().getWorkTree(), bin);

    } catch (final Exception e) {
      throw new BaseException(e);

    } finally {
      try {
        if (bin != null) {
          bin.close();
        }

      } catch (final IOException e) {
        throw new BaseException(e);
      }
    }
  }

  /**
   * Unzips the given input stream into the target directory.
   *
   * @param dir target working directory
   * @param inputStream input stream
   */
  private static void unzip(final File dir, final InputStream inputStream) {
    ZipInputStream zin = null;
    try {
      zin = new ZipInputStream(inputStream);
      ZipEntry ze;
      while ((ze = zin.getNextEntry()) != null) {
        FileOutputStream fout = null;
        try {
          // Both slash kinds become the platform separator, so "conf/a.xml" and "conf\a.xml" land
          // in the same place under dir.
          String entryFilePath = dir.getPath() + File.separator + ze.getName();
          entryFilePath = entryFilePath.replace('/', File.separatorChar);
          entryFilePath = entryFilePath.replace('\\', File.separatorChar);

          // Checked before any directory or file is created. An entry like "../x" resolves outside
          // dir and stops the whole unzip.
          if (!isInsideDirectory(dir, new File(entryFilePath))) {
            throw new IOException("Zip entry is outside of the target directory: " + ze.getName());
          }

          // Zips may omit directory entries, so a file's parent folders are created here. For
          // "a/b/c.txt" this creates dir/a/b. lastIndexOf never returns -1, because dir's path
          // plus a separator was prepended.
          final String directoryToCreate =
            ze.isDirectory() ? entryFilePath : entryFilePath.substring(0, entryFilePath.lastIndexOf(File.separatorChar));
          new File(directoryToCreate).mkdirs();

          if (!ze.isDirectory()) {
            fout = new FileOutputStream(new File(entryFilePath));

            final byte[] buffer = new byte[2048];
            int length = 0;
            while ((length = zin.read(buffer)) > 0) {
              fout.write(buffer, 0, length);
            }
          }

        } finally {
          // Closing the entry lets getNextEntry move on. The output file is closed in the same
          // finally even if a write fails.
          zin.closeEntry();
          if (fout != null) {
            fout.close();
          }
        }
      }

    } catch (final Exception e) {
      // Every failure, including the outside-directory IOException, reaches callers as a
      // BaseException.
      throw new BaseException(e);

    } finally {
      try {
        if (zin != null) {
          zin.close();
        }

      } catch (final IOException e) {
        throw new BaseException(e);
      }
    }
  }

  /**
   * Checks whether the given file is the given directory or lies below it.
   *
   * @param dir a directory
   * @param file a file
   *
   * @return true if the file is inside the directory; otherwise false
   *
   * @throws IOException if any error
   */
  private static boolean isInsideDirectory(final File dir, final File file) throws IOException {
    final String dirPath = dir.getCanonicalPath();
    final String filePath = file.getCanonicalPath();
    // The trailing separator stops a sibling like "/repo2" from matching "/repo". A root path that
    // already ends in a separator is kept as is.
    final String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
    // The directory itself counts as inside, so an entry naming dir (for example "./") is
    // accepted.
    return filePath.equals(dirPath) || filePath.startsWith(prefix);
  }

  /**
   * Deletes all files except the MetaData folder of the repository.
   *
   * @param git a repository
   */
  public static void deleteContentFromRepository(final Git git) throws IOException {
    final File root = git.getRepository().getWorkTree();
    // The filter skips only the top-level ".git". listFiles returns null when root is not a
    // readable directory, which the assert rejects.
    final File[] files = root.listFiles(createGitDirFilter());
    Assert.notNull(files);
    for (final File file : files) {
      FileUtils.delete(file, FileUtils.RECURSIVE);
    }
  }

  /**
   * Creates a file name filter which accepts files which are not the MetaData folder.
   *
   * @return file name filter
   */
  private static FilenameFilter createGitDirFilter() {
    return new FilenameFilter() {
      @Override
      public boolean accept(final File dir, final String name) {
        return !".git".equals(name);
      }
    };
  }

  /**
   * Adds two versions as patch info to the given zip stream.
   *
   * @param zos zip stream
   * @param oldVersion old version
   * @param newVersion new version, may be null
   */
  public static void addPatchInfoToZip(final ZipOutputStream zos, final String oldVersion, final String newVersion)
                                                                                                        throws IOException {
    // lets presume neither null nor containing a colon
    final StringBuilder sb = new StringBuilder("oldVersion").append(" ").append(":").append(" ").append(oldVersion);
    if (newVersion != null) {
      sb.append("\n").append("newVersion").append(" ").append(":").append(" ").append(newVersion);
    }

    final byte[] data = sb.toString().getBytes();
    // The info file is always written at the zip root as patch_info.txt.
    zos.putNextEntry(new ZipEntry("patch_info.txt"));
    zos.write(data, 0, data.length);
    zos.closeEntry();
  }

  /**
   * Unzips the given patch into the target directory.
   *
   * @param dir target directory
   * @param entityInfo process info
   */
  public static void unzipPatch(final File dir, final EntityInfo entityInfo) {
    final InputStream inputStream = ConfigVersionApiUtil.getPatchFileStream(entityInfo);
    Assert.notNull(inputStream, "fileStream must be not null!");

    unzip(dir, inputStream);
  }

  /**
   * Reads a patch folder that must hold exactly one "*.patch" file and one patch info file whose
   * old version is set. All problems are collected and reported in one ValidationException.
   */
  public static PatchContent getPatchContent(final File dir) throws ValidationException, IOException {
    Assert.notNull(dir, "dir must be not null!");
    Assert.isTrue(dir.isDirectory(), "dir must be a directory!");

    String newVersion = null;
    String oldVersion = null;

    File patch = null;
    File patchInfo = null;

    final FilenameFilter filter = new FilenameFilter() {
      @Override
      public boolean accept(final File dir, final String name) {
        return ConfigPatchApiUtil.isPatchInfoFile(name) || name.endsWith(".patch");
      }
    };

    final ValidationException validationException = new ValidationException();
    final File[] files = dir.listFiles(filter);

    for (final File f : files) {
      if (ConfigPatchApiUtil.isPatchInfoFile(f.getName())) {
        patchInfo = f;
      }
      else if (patch == null) {
        patch = f;
      }
      else {
        validationException.addValidationResult("wdp/invalidPatchZip_multiple", false, new Object[]{"patch"});
      }
    }

    if (patch == null) {
      validationException.addValidationResult("wdp/invalidPatchZip_patchMissing", false, new Object[]{"patch"});
    }

    if (patchInfo == null) {
      validationException.addValidationResult("wdp/invalidPatchZip_patchInfMissing", false, new Object[]{"patch_info.txt"});
    }
    else {
      final Pair<String, String> versions = ConfigPatchApiUtil.getVersionsFromPatchInfo(patchInfo);

      // An old version is required, while newVersion may stay null.
      if ((versions != null) && (versions.getFirst() != null)) {
        oldVersion = versions.getFirst();
        newVersion = versions.getSecond();
      }
      else {
        validationException.addValidationResult("wdp/invalidPatchZip_initVersion", false, new Object[]{"patch_info.txt"});
      }
    }

    // Every result added above is gathered into this one exception, so one upload reports all its
    // problems at once.
    validationException.throwThis();

    return new PatchContent(oldVersion, newVersion, patch);
  }

  /**
   * Creates a filter which accepts the 'conflicts.txt' and the given name.
   *
   * @param repositoryName a name ot the repository
   *
   * @return Filter
   */
  private static FilenameFilter createConflictedRepositoryFilter(final String repositoryName) {
    return new FilenameFilter() {
      @Override
      public boolean accept(final File dir, final String name) {
        return ("conflicts.txt".equals(name)) || name.equals(repositoryName);
      }
    };
  }

  /**
   * Zips the content of the given repository.
   *
   * @param git a repository
   * @param includeGitDir true if the MetaData directory is included in the result; otherwise false
   *
   * @return zipped file
   *
   * @throws IOException if any error
   */
  public static byte[] zipRepository(final Git git, final boolean includeGitDir) throws IOException {
    // A null filter makes listFiles accept every entry, so ".git" is included.
    return zipDirectory(git.getRepository().getWorkTree(), (includeGitDir ? null : createGitDirFilter()));
  }

  /**
   * Zips the content of the conflicted repository.
   *
   * @param git a repository
   *
   * @return zipped file
   *
   * @throws IOException if any error
   */
  public static byte[] zipConflictedRepository(final Git git) throws IOException {
    final File repositoryDir = git.getRepository().getWorkTree();
    // Zips the parent folder, limited to conflicts.txt and the repository folder. For work tree
    // /x/repo the entries are "conflicts.txt" and "repo/...".
    return zipDirectory(repositoryDir.getParentFile(), createConflictedRepositoryFilter(repositoryDir.getName()));
  }

  /**
   * Creates a zip file from the given directory an its sub directories.
   *
   * @param rootDirectory a directory
   * @param rootFilter filter of the root level entries, may be null
   * @return zipped file
   *
   * @throws IOException if any error
   */
  public static byte[] zipDirectory(final File rootDirectory, final FilenameFilter rootFilter) throws IOException {
    Assert.isTrue((rootDirectory != null) && rootDirectory.isDirectory(), "rootDirectory must be a directory!");

    final ByteArrayOutputStream result = new ByteArrayOutputStream();
    final ZipOutputStream zos = new ZipOutputStream(result);

    try {
      final File[] files = rootDirectory.listFiles(rootFilter);
      Assert.notNull(files);
      for (final File f : files) {
        addFileToZip(f, zos, "");
      }

    } finally {
      try {
        // Closing the zip stream writes the zip's central directory. toByteArray must run after
        // this, or the archive is incomplete.
        zos.close();
        result.close();

      } catch (final IOException e) {
        throw new BaseException(e);
      }
    }

    return result.toByteArray();
  }

  /**
   * Writes the content of the given file into the given zip stream.
   *
   * @param file a directory or a file
   * @param zos zip stream
   * @param namePrefix Prefix of the named entry
   *
   * @throws IOException if any error
   */
  private static void addFileToZip(final File file, final ZipOutputStream zos, final String namePrefix) throws IOException {
    // Recursion adds only files, so empty directories produce no entry.
    if (file.isDirectory()) {
      final File[] files = file.listFiles();
      Assert.notNull(files);
      for (final File f : files) {
        addFileToZip(f, zos, namePrefix + file.getName() + "/");
      }
      return;
    }

    FileInputStream fis = null;
    ZipEntry zipEntry = null;
    final byte[] buffer = new byte[2048];

    try {
      fis = new FileInputStream(file);
      // Entry names always use "/", whatever the platform separator is.
      zipEntry = new ZipEntry(namePrefix + file.getName());
      zos.putNextEntry(zipEntry);

      int length;
      while ((length = fis.read(buffer)) > 0) {
        zos.write(buffer, 0, length);
      }
      zos.closeEntry();

    } finally {
      if (fis != null) {
        fis.close();
      }
    }
  }

  /**
   * Creates the 'conflicts.txt' file in the given root directory.
   *
   * @param root a root directory
   * @param conflictedFileNames conflicted files
   *
   * @return conflict info file
   *
   * @throws IOException if any error
   */
  public static File createConflictsInfo(final File root, final Collection<String> conflictedFileNames) throws IOException {
    Assert.isTrue((root != null) && root.isDirectory(), "root must be a directory!");
    // An empty collection is rejected, so conflicts.txt always lists at least one name.
    Assert.isNotEmpty(conflictedFileNames, "conflictedFileNames is null or empty!");

    final File file = new File(root, "conflicts.txt");

    final StringBuilder sb = new StringBuilder();
    // One name per line, with no trailing newline. An existing conflicts.txt is overwritten.
    for (final Iterator<String> iter = conflictedFileNames.iterator(); iter.hasNext(); ) {
      sb.append(iter.next());
      if (iter.hasNext()) {
        sb.append("\n");
      }
    }

    FileWriter writer = null;
    try {
      writer = new FileWriter(file);
      writer.write(sb.toString());

    } finally {
      if (writer != null) {
        writer.close();
      }
    }

    return file;
  }
}
