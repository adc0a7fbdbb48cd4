package hu.pridatra.webdp.model.component;

import java.io.Serializable;

/**
 * Settings of one document field of an edit component: the type, title and language a new
 * document gets, and the descriptor id of the document entity to create.
 */
public class DocumentSettings implements Serializable {

    private String documentType;
    private String documentTitle;
    private String documentLanguage;
    private String documentDescrId;

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public String getDocumentTitle() {
        return documentTitle;
    }

    public void setDocumentTitle(String documentTitle) {
        this.documentTitle = documentTitle;
    }

    public String getDocumentLanguage() {
        return documentLanguage;
    }

    public void setDocumentLanguage(String documentLanguage) {
        this.documentLanguage = documentLanguage;
    }

    public String getDocumentDescrId() {
        return documentDescrId;
    }

    public void setDocumentDescrId(String documentDescrId) {
        this.documentDescrId = documentDescrId;
    }
}
