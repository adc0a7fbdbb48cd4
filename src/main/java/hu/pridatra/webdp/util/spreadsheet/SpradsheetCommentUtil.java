/*
 * Reads structured markers out of spreadsheet cell comments. A comment holds semicolon-separated
 * parts. getCommentPartWithPrefix picks the first part starting with a prefix. getEntityFieldName
 * uses this with the "wdp:field:" prefix and then extracts the field name from the matching part.
 */
package hu.pridatra.webdp.util.spreadsheet;

import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SpradsheetCommentUtil {

    private SpradsheetCommentUtil() {
    };

    public static final String ENTITYFIELD_COMMENT_PREFIX = "wdp:field:";

    public static List<String> getCellCommentParts(String cellComment) {

        // An empty comment gives an empty list, so callers can iterate without a null check.
        if (StringUtils.isEmpty(cellComment))
            return Collections.emptyList();

        List<String> comments = new ArrayList<>();

        // Parts keep their surrounding spaces here. String.split drops trailing empty parts but
        // keeps inner ones, so "a;;b;;" gives "a", "", "b".
        String[] commentStr = cellComment.split(";");

        for (String comment : commentStr) {
            comments.add(comment);
        }

        return comments;

    }

    public static String getCommentPartWithPrefix(String cellComment, String prefix) {

        // Only the prefix is checked, and a null or empty prefix fails. A null cellComment is
        // allowed and just yields no parts.
        Assert.hasText(prefix, "prefix is null or has zero length!");

        for (String commentPart : getCellCommentParts(cellComment)) {
            commentPart = commentPart.trim();
            // Trimming first lets " wdp:field:x" match. The earliest matching part wins, and later
            // duplicates are ignored.
            if (commentPart.startsWith(prefix)) {
                return commentPart;
            }
        }

        return null;
    }

    public static String getEntityFieldName(String cellComment){
        // Returns null when no part has the prefix, because the helper below passes null through.
        return getEntityFieldNameFromCommentPart(getCommentPartWithPrefix(cellComment, ENTITYFIELD_COMMENT_PREFIX));
    }

    public static String getEntityFieldNameFromCommentPart(String commentPart) {
        String fieldName = null;
        if (commentPart != null) {
            // Takes the third colon-separated token, so "wdp:field:name" gives "name" and
            // "wdp:field:a:b" gives "a". "wdp:field:" alone splits into two tokens and gives
            // null.
            String[] tokens = commentPart.split(":");
            if (tokens.length > 2) {
                fieldName = tokens[2].trim();
            }
        }
        return fieldName;
    }

}
