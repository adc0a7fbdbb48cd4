/*
 * Extends the code-base field descriptor to allow several code elements to be picked, and adds a
 * filter mode, CONCAT or OR, each tied to a language id. New descriptors start in CONCAT mode;
 * copy carries the inherited settings and the mode into a new instance.
 */
package hu.pridatra.webdp.model.businessentity.field.descriptor;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

public class MultiSelectCodeBaseFieldDescriptor extends CodeBaseFieldDescriptor {

    public enum MultiSelectFilterMode implements UniversalLanguageHolder {
        CONCAT("wdp/MultiSelectFilterMode/concat"),
        OR("wdp/MultiSelectFilterMode/or");

        private final String univId;

        MultiSelectFilterMode(String univId) {
            this.univId = univId;
        }

        public String getUniversalLanguageId() {
            return univId;
        }
    }

    /**
     * The no-arg and single-code constructors keep this CONCAT default; the full constructor
     * replaces it with whatever it is passed, null included.
     */
    private MultiSelectFilterMode multiSelectFilterMode = MultiSelectFilterMode.CONCAT;

    public MultiSelectCodeBaseFieldDescriptor() {
    }

    public MultiSelectCodeBaseFieldDescriptor(String codeBaseCode) {
        super(codeBaseCode);
    }

    public MultiSelectCodeBaseFieldDescriptor(String codeBaseCode, CodeElementDisplayMode listDisplayMode, CodeElementDisplayMode formDisplayMode, CodeElementDisplayMode additionalHintMode, boolean enumBased, MultiSelectFilterMode multiSelectFilterMode) {
        super(codeBaseCode, listDisplayMode, formDisplayMode, additionalHintMode, enumBased);
        this.multiSelectFilterMode = multiSelectFilterMode;
    }

    public MultiSelectFilterMode getMultiSelectFilterMode() {
        return multiSelectFilterMode;
    }

    public void setMultiSelectFilterMode(MultiSelectFilterMode multiSelectFilterMode) {
        this.multiSelectFilterMode = multiSelectFilterMode;
    }

    @Override
    public MultiSelectCodeBaseFieldDescriptor copy() {
        // Passes the five inherited settings and the filter mode through the full constructor, so
        // the copy keeps this descriptor's mode rather than falling back to the CONCAT default.
        return new MultiSelectCodeBaseFieldDescriptor(codeBaseCode, listDisplayMode, formDisplayMode, additionalHintMode, enumBased, multiSelectFilterMode);
    }
}
