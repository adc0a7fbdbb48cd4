/*
 * Field modification that also carries code element reference names; both constructors reach a
 * FieldModificationDTO constructor, and each of those sets the FIELD element type.
 */
package hu.pridatra.webdp.mobile.api.model.uirule;

import java.util.ArrayList;
import java.util.Collection;

public class CodeBaseFieldModificationDTO extends FieldModificationDTO {

    /**
     * Defaults to an empty ArrayList so the no-argument path never yields null, while the full
     * constructor and setter keep the caller's collection reference, null included.
     */
    private Collection<String> codeElementReferenceNames = new ArrayList<>();

    public CodeBaseFieldModificationDTO() {
    }

    public CodeBaseFieldModificationDTO(String id, String componentId, Boolean visible, Boolean enabled, Boolean required,
                                        Boolean registerChangeListener, Integer scale, Collection<String> codeElementReferenceNames) {
        super(id, componentId, visible, enabled, required, registerChangeListener, scale);
        this.codeElementReferenceNames = codeElementReferenceNames;
    }

    public Collection<String> getCodeElementReferenceNames() {
        return codeElementReferenceNames;
    }

    public void setCodeElementReferenceNames(Collection<String> codeElementReferenceNames) {
        this.codeElementReferenceNames = codeElementReferenceNames;
    }
}
