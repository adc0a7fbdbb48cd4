/*
 * Settings for a document field, which add to the editable-field settings a DocumentSettings
 * object whose type, title, language and descriptor id are also offered as flat getters and
 * setters. The flat getters return null while no DocumentSettings exists. Every flat setter first
 * creates one through createDocumentSettingsIfNeeded, so even setting a value to null leaves a
 * non-null settings object behind.
 */
package hu.pridatra.webdp.model.businessentity.field;

import hu.pridatra.webdp.model.component.DocumentSettings;

/**
 * Dokumentum mező konfigurációs elemének modellje, ez tartalmazza minden
 * dokumentum mezőre érvényes konfigurációt.
 */
public class DocumentSettingsItem extends EditComponentSettingsItem {
    
    /** Alábbi beállítások tartalmazzák a mező konfigurációját */
    private DocumentSettings documentSettings;

    public DocumentSettingsItem(String entityDescriptorId, String fieldName) {
        super(entityDescriptorId, fieldName);
    }

    public DocumentSettings getDocumentSettings() {
        return documentSettings;
    }

    /**
     * Replaces the whole object, so values written earlier through the flat setters are lost.
     * Passing null makes every flat getter return null again.
     */
    public void setDocumentSettings(DocumentSettings documentSettings) {
        this.documentSettings = documentSettings;
    }

    public String getDocumentType() {
        return getDocumentSettings() == null ? null : getDocumentSettings().getDocumentType();
    }

    public void setDocumentType(String documentType) {
        createDocumentSettingsIfNeeded().setDocumentType(documentType);
    }

    public String getDocumentTitle() {
        return getDocumentSettings() == null ? null : getDocumentSettings().getDocumentTitle();
    }

    public void setDocumentTitle(String documentTitle) {
        createDocumentSettingsIfNeeded().setDocumentTitle(documentTitle);
    }

    public String getDocumentLanguage() {
        return getDocumentSettings() == null ? null : getDocumentSettings().getDocumentLanguage();
    }

    public void setDocumentLanguage(String documentLanguage) {
        createDocumentSettingsIfNeeded().setDocumentLanguage(documentLanguage);
    }

    public String getDocumentDescrId() {
        return getDocumentSettings() == null ? null : getDocumentSettings().getDocumentDescrId();
    }

    public void setDocumentDescrId(String documentDescrId) {
        createDocumentSettingsIfNeeded().setDocumentDescrId(documentDescrId);
    }

    /**
     * Creates the settings at most once while it stays set, so later setters write into the same
     * object.
     */
    private DocumentSettings createDocumentSettingsIfNeeded() {
        if (documentSettings == null) {
            documentSettings = new DocumentSettings();
        }
        return documentSettings;
    }

}
