package hu.pridatra.webdp.model.filter;

import java.util.regex.Pattern;

/**
 * Matches the string value of a property against a pattern in which '%' stands for any text.
 */
public class Like implements Filter {

    private final Object propertyId;
    private final String value;
    private final boolean caseSensitive;

    public Like(Object propertyId, String value, boolean caseSensitive) {
        this.propertyId = propertyId;
        this.value = value;
        this.caseSensitive = caseSensitive;
    }

    @Override
    public boolean passesFilter(Object entity) {
        Object propertyValue = FilterUtil.getValue(entity, (String) propertyId);
        if (!(propertyValue instanceof String)) {
            return false;
        }
        // Every part between the '%' signs is matched literally; the -1 limit keeps trailing '%'.
        StringBuilder regex = new StringBuilder();
        String[] parts = value.split("%", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                regex.append(".*");
            }
            if (!parts[i].isEmpty()) {
                regex.append(Pattern.quote(parts[i]));
            }
        }
        int flags = caseSensitive ? Pattern.DOTALL : Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        return Pattern.compile(regex.toString(), flags).matcher((String) propertyValue).matches();
    }

    public Object getPropertyId() {
        return propertyId;
    }

    public String getValue() {
        return value;
    }
}
