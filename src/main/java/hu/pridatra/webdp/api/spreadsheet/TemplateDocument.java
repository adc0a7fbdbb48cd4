/*
 * Carries one spreadsheet template document between layers as a plain serializable bean. Every
 * field starts null and is set through its own setter, with no checks between the fields. Template
 * id, category and version pick the template, document id and language pick one of its documents,
 * and fileContent holds that document's bytes.
 */
package hu.pridatra.webdp.api.spreadsheet;

import java.io.Serializable;
import java.util.Set;

/**
 * A spreadsheet template as handed to the caller: which template (id, category, version) and
 * which of its documents (id, language), with the document's file content and the nested
 * properties the template refers to.
 */
public class TemplateDocument implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long templateId;
    private String templateCategory;
    /**
     * Integer rather than int, so a version can stay unset as null.
     */
    private Integer version;
    private Set<String> nestedProperties;
    private String language;
    private Long documentId;
    /**
     * The array reference is stored and returned as given, so a caller that changes the array
     * afterwards changes the content this object carries.
     */
    private byte[] fileContent;

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateCategory() {
        return templateCategory;
    }

    public void setTemplateCategory(String templateCategory) {
        this.templateCategory = templateCategory;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Set<String> getNestedProperties() {
        return nestedProperties;
    }

    public void setNestedProperties(Set<String> nestedProperties) {
        this.nestedProperties = nestedProperties;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public Long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(Long documentId) {
        this.documentId = documentId;
    }

    public byte[] getFileContent() {
        return fileContent;
    }

    public void setFileContent(byte[] fileContent) {
        this.fileContent = fileContent;
    }

}
