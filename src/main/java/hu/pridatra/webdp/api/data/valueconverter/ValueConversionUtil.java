package hu.pridatra.webdp.api.data.valueconverter;

import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.util.StringUtils;

/**
 * Utility class for value conversion
 * 
 */
public final class ValueConversionUtil {
    
    /**
     * No constructor
     */
    private ValueConversionUtil() {
    }
     
    /**
     * Converting a given universal language to reference name:
     * - part word splitting: white space 
     * - word conversion rule: first word starts with lower case all others
     *   start with upper case 
     * - remove all invalid character and keep only following characters:
     *   "a"-"z", "A"-"Z", "0"-"9", "_", "-"
     * 
     * @param displayNameUniv
     *            the universal languages from which the reference name should
     *            be converted
     * @return the converted reference name
     */
    public static String toReferenceNameValue(UniversalLanguage displayNameUniv) {
        if (displayNameUniv == null || displayNameUniv.getEn() == null) {
            return null;
        }

        StringBuilder refName = new StringBuilder();
        // Trimming first keeps split from producing a leading empty word; blank English text
        // yields "".
        String[] splitted = displayNameUniv.getEn().trim().split("\\s+");
        
        for(int i=0; i<splitted.length; i++) {
            String s = splitted[i];
            if(s.length() > 0) {
                // removing invalid characters
                s = s.replaceAll("[^a-zA-Z0-9_\\-]", "");
                // Case depends on the word's position, not on whether earlier words survived
                // cleaning. If the first word is stripped to empty, the next word still starts
                // upper case.
                if (i == 0) {
                    // first word starts with lower case
                    s = StringUtils.firstLetterLower(s);
                } else {
                    // other words start with upper case
                    s = StringUtils.firstLetterUpper(s);
                }
                // append to the final string
                refName.append(s);
            }
        }
        
        // Only the English text is used. Example: "Total amount (net)" gives "totalAmountNet".
        return refName.toString();
    }
}
