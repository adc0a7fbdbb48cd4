package hu.pridatra.webdp.util;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.businessentity.field.descriptor.CodeBaseFieldDescriptor;

import java.util.List;

/**
 * This util class is responsible for display CodeElement/s on 1 row.
 * For table/repeater list
 */
public class CodeElementMultiselectUtil {

    /**
     * Private constructor
     */
    private CodeElementMultiselectUtil() {
    }

    /**
     * Gets display value from CodeElements
     *
     * @param selectedElements      list of selected CodeElements
     * @param lang                  string representation of used language
     * @param codeElementDisplayMode CodeElementDisplayMode, how the value of the element 's caption should be displayed
     * @return Display value from multi valued CodeElements
     */
    public static String getDisplayValue(final List<CodeElement> selectedElements, final String lang,
                                         final CodeBaseFieldDescriptor.CodeElementDisplayMode codeElementDisplayMode) {
        String displayedValue = "";
        // A null or empty list leaves the empty string.
        if (selectedElements != null && selectedElements.size() == 1) {
            final CodeElement codeElement = selectedElements.get(0);
            // A single element shows its own localized name, so the caption mode only matters in
            // this branch.
            displayedValue = getLanguageManager().getValue(codeElement.getDisplayNameUniv(), lang);

            // A null mode keeps the plain localized display name.
            if (codeElementDisplayMode != null) {
                displayedValue = getCodeElementNameCaption(codeElement.getReferenceName(), displayedValue, codeElementDisplayMode);
            }
        } else if (selectedElements != null && selectedElements.size() > 1) {
            // Several elements collapse into one localized summary that gets the count as its
            // argument. Three elements pass 3 to the wdp/multipleValue text.
            displayedValue = getLanguageManager().getValue("wdp/multipleValue", lang, selectedElements.size());
        }
        return displayedValue;
    }

    /**
     * Gets display values from CodeElements on 1 row
     *
     * @param selectedElements       list of selected CodeElements
     * @param lang                   string representation of used language
     * @param codeElementDisplayMode CodeElementDisplayMode, how the value of the element 's caption should be displayed
     * @param addedListSeparator     is it a multiline list
     * @return display values from CodeElements on 1 row
     */
    public static String getDisplayValueInViewMode(final List<CodeElement> selectedElements, final String lang,
                                                   final CodeBaseFieldDescriptor.CodeElementDisplayMode codeElementDisplayMode, final boolean addedListSeparator) {
        if (CollectionUtils.isNotEmpty(selectedElements)) {
            String displayedValue = "";
            for (int i = 0; i < selectedElements.size(); i++) {
                CodeElement currentElement = selectedElements.get(i);
                // Each element is wrapped in its own one-element list so it is rendered by name
                // and not as the multiple-value summary.
                displayedValue += getDisplayValue(Lists.newArrayList(currentElement), lang, codeElementDisplayMode);

                // A separator goes between elements only. Names A and B give "A, B", or "A" and
                // "B" on two lines when addedListSeparator is true.
                if (i != selectedElements.size() - 1) { //not the last
                    displayedValue += addedListSeparator ? "\n" : ", ";
                }
            }
            return displayedValue;
        } else {
            // Null or empty input gives an empty string, never null.
            return "";
        }
    }

    /**
     * Get language manager ejb
     *
     * @return {@link hu.pridatra.webdp.api.univ.UniversalLanguageManager}
     */
    private static UniversalLanguageManager getLanguageManager() {
        return EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
    }

    /**
     * This method decided how the value of the element 's caption should be displayed
     *
     * @param referenceName          reference name of the element
     * @param displayName            display name of the element
     * @param codeElementDisplayMode codeElementDisplayMode
     * @return the value of the element is a caption, depending the codeElementDisplayMode
     */
    private static String getCodeElementNameCaption(final String referenceName, final String displayName, final CodeBaseFieldDescriptor.CodeElementDisplayMode codeElementDisplayMode) {
        if (CodeBaseFieldDescriptor.CodeElementDisplayMode.DISPLAY_AND_REFERENCE_NAME.equals(codeElementDisplayMode)) {
            // For example, a display name Budapest with reference name BP gives "Budapest (BP)".
            return displayName + " (" + referenceName + ")";
        } else if (CodeBaseFieldDescriptor.CodeElementDisplayMode.REFERENCE_NAME.equals(codeElementDisplayMode)
                || CodeBaseFieldDescriptor.CodeElementDisplayMode.ICON_REFERENCE_NAME.equals(codeElementDisplayMode)) {
            return referenceName;
        } else {
            //any other display mode shows the display name
            return displayName;
        }
    }
}
