/*
 * Groups a list of CodeElementDTO entries under a moduleId string; both fields start null, and the
 * accessors read and write them directly.
 */
package hu.pridatra.webdp.mobile.api.model;

import java.util.List;

public class CodeBaseDTO extends BaseDTO {

    private String moduleId;

    private List<CodeElementDTO> codeElements;

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public List<CodeElementDTO> getCodeElements() {
        return codeElements;
    }

    public void setCodeElements(List<CodeElementDTO> codeElements) {
        this.codeElements = codeElements;
    }
}
