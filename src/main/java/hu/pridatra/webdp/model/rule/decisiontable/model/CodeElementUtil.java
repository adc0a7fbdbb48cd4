/*
 * Converts between a stored string of comma-separated reference names, each optionally wrapped in
 * double quotes, and lists of those names or of the matching code elements of a code base. Both
 * parsing methods split on the delimiter, trim each piece, strip one decorator character from each
 * end when decorators are used, and skip pieces too short to hold a name.
 * createStringValueFromList builds the inverse string, so a value written with useDecorator true
 * parses back with decoratorsUsed true.
 */
package hu.pridatra.webdp.model.rule.decisiontable.model;

import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class CodeElementUtil {

    /**
     * Entries are split on this with no escaping, so a name that itself contains a comma is read
     * back as two entries.
     */
    public static final String DELIMITER = ",";

    /**
     * Stripping removes this many characters from each end by length only, without checking that
     * the removed characters really are quotes.
     */
    public static final String DECORATOR = "\"";

    private CodeElementUtil() {
    }

    /**
     * Resolves each parsed name to the first element of the code base with an equal reference
     * name, in the order of the stored string. Names with no match are skipped silently, and a
     * name listed twice adds its element twice. Returns an empty list, never null, when
     * storedValue or codeBase is null.
     */
    public static List<CodeElement> getCodeElements(CodeBase codeBase, String storedValue, boolean decoratorsUsed) {
        List<CodeElement> codeElements = new ArrayList<CodeElement>();
        if (storedValue != null && codeBase != null) {
            List<String> selectedReferenceNames = Arrays.asList(storedValue.split(DELIMITER));
            if (!selectedReferenceNames.isEmpty()) {
                // With decorators a piece must be longer than 2 characters, so an empty quoted
                // name is dropped; without them only pieces that are empty after trimming are
                // dropped.
                int decoratorLength = decoratorsUsed ? DECORATOR.length() : 0;
                int decorationFullLength = 2 * decoratorLength;
                for (String decoratedReferenceName : selectedReferenceNames) {
                    decoratedReferenceName = decoratedReferenceName.trim();
                    if (decoratedReferenceName.length() > decorationFullLength) {
                        // Example: the piece " \"A\"" trims to "\"A\"", whose length 3 exceeds 2,
                        // and substring(1, 2) yields "A".
                        String referenceName = decoratorsUsed ? decoratedReferenceName.substring(decoratorLength,
                                decoratedReferenceName.length() - decoratorLength) : decoratedReferenceName;
                        // Linear scan of the code base for each name; the break keeps only the
                        // first element with that reference name.
                        for (CodeElement element : codeBase.getCodeElements()) {
                            if (element.getReferenceName().equals(referenceName)) {
                                codeElements.add(element);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return codeElements;
    }

    /**
     * Same parsing as getCodeElements but returns the bare names without any code base lookup;
     * duplicates and order are kept.
     */
    public static List<String> getCodeElementReferenceNames(String storedValue, boolean decoratorsUsed) {
        List<String> referenceNames = new ArrayList<String>();
        if (storedValue != null) {
            List<String> selectedReferenceNames = Arrays.asList(storedValue.split(DELIMITER));
            if (!selectedReferenceNames.isEmpty()) {
                int decoratorLength = decoratorsUsed ? DECORATOR.length() : 0;
                int decorationFullLength = 2 * decoratorLength;
                for (String decoratedReferenceName : selectedReferenceNames) {
                    decoratedReferenceName = decoratedReferenceName.trim();
                    if (decoratedReferenceName.length() > decorationFullLength) {
                        String referenceName = decoratorsUsed ? decoratedReferenceName.substring(decoratorLength,
                                decoratedReferenceName.length() - decoratorLength) : decoratedReferenceName;
                        referenceNames.add(referenceName);
                    }
                }
            }
        }
        return referenceNames;
    }

    /**
     * Returns null rather than an empty string for a null or empty list.
     */
    public static String createStringValueFromList(List<String> values, boolean useDecorator, boolean sort) {
        String value = null;
        if (values != null && !values.isEmpty()) {
            // Drops duplicates while keeping first-occurrence order; the copy leaves the caller's
            // list unchanged.
            values = new ArrayList(new LinkedHashSet(values));
            if (sort) {
                // Sorts in natural String order; a non-String element or a null element makes the
                // sort fail, and either failure is rethrown as a RuntimeException.
                try {
                    Collections.sort(values);
                } catch (ClassCastException e) {
                    throw new RuntimeException("Can only handle java.lang.String as code element reference name!", e);
                } catch (NullPointerException e) {
                    throw new RuntimeException("Can only handle java.lang.String as code element reference name!", e);
                }
            }
            StringBuilder builder = new StringBuilder();
            Iterator<String> iterator = values.iterator();
            while (iterator.hasNext()) {
                String val = iterator.next();
                if (useDecorator) {
                    builder.append(DECORATOR);
                }
                builder.append(val);
                if (useDecorator) {
                    builder.append(DECORATOR);
                }
                // The delimiter goes only between entries, so ["B","A","B"] with decorator and
                // sort gives "\"A\",\"B\"".
                if (iterator.hasNext()) {
                    builder.append(DELIMITER);
                }
            }
            value = builder.toString();
        }
        return value;
    }
}
