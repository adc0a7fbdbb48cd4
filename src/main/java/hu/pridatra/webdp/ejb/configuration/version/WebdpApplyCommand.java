package hu.pridatra.webdp.ejb.configuration.version;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jgit.api.ApplyResult;
import org.eclipse.jgit.api.GitCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.PatchApplyException;
import org.eclipse.jgit.api.errors.PatchFormatException;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.patch.FileHeader;
import org.eclipse.jgit.patch.HunkHeader;
import org.eclipse.jgit.patch.Patch;
import org.eclipse.jgit.util.FileUtils;

/**
 * Applies a patch made by git diff to the work tree, like JGit's ApplyCommand, with two
 * differences: whether a file ends without a newline is read from that file's own last hunk (JGit
 * reads it from the end of the whole patch, so the last file decides for all), and the files are
 * written as UTF-8 (JGit writes them in the platform encoding). Added, modified and deleted files
 * are supported.
 */
public class WebdpApplyCommand extends GitCommand<ApplyResult> {

    private static final String NO_NEWLINE_AT_END = "\\ No newline at end of file";

    private InputStream in;

    public WebdpApplyCommand(Repository repo) {
        super(repo);
    }

    /**
     * @param in the patch; it is closed by {@link #call()}
     */
    public WebdpApplyCommand setPatch(InputStream in) {
        checkCallable();
        this.in = in;
        return this;
    }

    @Override
    public ApplyResult call() throws GitAPIException {
        checkCallable();
        ApplyResult result = new ApplyResult();
        try {
            Patch patch = new Patch();
            try {
                patch.parse(in);
            } finally {
                in.close();
            }
            if (!patch.getErrors().isEmpty()) {
                throw new PatchFormatException(patch.getErrors());
            }
            for (FileHeader fh : patch.getFiles()) {
                File f;
                switch (fh.getChangeType()) {
                    case ADD:
                        f = getFile(fh.getNewPath(), true);
                        apply(f, fh);
                        break;
                    case MODIFY:
                        f = getFile(fh.getOldPath(), false);
                        apply(f, fh);
                        break;
                    case DELETE:
                        f = getFile(fh.getOldPath(), false);
                        if (!f.delete()) {
                            throw new PatchApplyException("Cannot delete file " + f);
                        }
                        break;
                    default:
                        throw new PatchApplyException("Unsupported change " + fh.getChangeType() + " of " + fh.getOldPath());
                }
                result.addUpdatedFile(f);
            }
        } catch (IOException e) {
            throw new PatchApplyException("Cannot apply patch: " + e.getMessage(), e);
        }
        setCallable(false);
        return result;
    }

    private File getFile(String path, boolean create) throws IOException {
        File f = new File(getRepository().getWorkTree(), path);
        if (create) {
            FileUtils.mkdirs(f.getParentFile(), true);
            FileUtils.createNewFile(f);
        }
        return f;
    }

    /**
     * Applies the hunks in order; each hunk gives its position in the new file, which already holds
     * the earlier hunks. Context and removed lines must match the file.
     */
    private void apply(File f, FileHeader fh) throws IOException, PatchApplyException {
        RawText rt = new RawText(f);
        List<String> oldLines = new ArrayList<>(rt.size());
        for (int i = 0; i < rt.size(); i++) {
            oldLines.add(rt.getString(i));
        }
        List<String> newLines = new ArrayList<>(oldLines);
        RawText lastHunk = null;
        boolean endUntouched = false;
        for (HunkHeader hh : fh.getHunks()) {
            lastHunk = new RawText(Arrays.copyOfRange(hh.getBuffer(), hh.getStartOffset(), hh.getEndOffset()));
            int pos = hh.getNewStartLine() - 1;
            // line 0 is the "@@ ... @@" header
            for (int j = 1; j < lastHunk.size(); j++) {
                String hunkLine = lastHunk.getString(j);
                switch (hunkLine.charAt(0)) {
                    case ' ':
                        checkLine(newLines, pos, hunkLine, f);
                        pos++;
                        break;
                    case '-':
                        if (hh.getNewStartLine() == 0) {
                            newLines.clear();
                        } else {
                            checkLine(newLines, pos, hunkLine, f);
                            newLines.remove(pos);
                        }
                        break;
                    case '+':
                        newLines.add(pos, hunkLine.substring(1));
                        pos++;
                        break;
                    default:
                        break;
                }
            }
            endUntouched = pos < newLines.size();
        }
        // A trailing empty line stands for the newline at the end of the file.
        if (endUntouched ? !rt.isMissingNewlineAtEnd()
                : lastHunk == null || !NO_NEWLINE_AT_END.equals(lastHunk.getString(lastHunk.size() - 1))) {
            newLines.add("");
        }
        if (!rt.isMissingNewlineAtEnd()) {
            oldLines.add("");
        }
        if (!oldLines.equals(newLines)) {
            Files.write(f.toPath(), String.join("\n", newLines).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void checkLine(List<String> lines, int pos, String hunkLine, File f) throws PatchApplyException {
        if (pos >= lines.size() || !lines.get(pos).equals(hunkLine.substring(1))) {
            throw new PatchApplyException("Patch does not fit file " + f + " at line " + (pos + 1));
        }
    }
}
