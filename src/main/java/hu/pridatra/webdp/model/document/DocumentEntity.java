/*
 * Describes one file attached to an entity instance. The owner is named by its descriptor and its
 * id as text, and a partner is named the same way. The document also carries a title, type,
 * language, description, file name, version and report origin. The bytes are held in another
 * entity, found by storageKey, while an upload not yet saved rides along in unsavedFile. Through
 * AdditionalEntity the main entity accessors read and write the same owner fields as the plain
 * ones, so either route sees the same values.
 */
package hu.pridatra.webdp.model.document;

import com.thoughtworks.xstream.annotations.XStreamConverter;

import hu.pridatra.webdp.model.AdditionalEntity;
import hu.pridatra.webdp.model.annotation.CodeBaseField;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.audit.AuditedRelation;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.model.configuration.transfer.AuditedEntityConverter;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.envers.Audited;

/**
 * Dokumentum: egy entitás példányhoz (businessEntityDescriptor + entityId) csatolt fájl leírója. A
 * fájl tartalma a storageKey azonosítójú FileEntity-ben van.
 */
@WebdpModule(value = "wdp", defaultLabel = "Dokumentum")
@Entity
@Table(name = "WDP_DOCUMENT")
@Inheritance(strategy = InheritanceType.JOINED)
@Audited
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
@AuditedRelation
public class DocumentEntity extends BaseEntity implements AdditionalEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The id of the entity instance the document belongs to, kept as text whatever its id type.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Entitás példány azonosító", editable = false)
    @Column(name = "entity_id")
    private String entityId;

    /**
     * The owner's descriptor; together with entityId it locates the owning instance. Only refresh
     * cascades, so saving or deleting a document leaves the descriptor as it is.
     */
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Entitás leíró", editable = false)
    @ManyToOne(cascade = CascadeType.REFRESH)
    @JoinColumn(name = "fk_bentity_id")
    @XStreamConverter(AuditedEntityConverter.class)
    private BusinessEntityDescriptor businessEntityDescriptor;

    /**
     * The partner reached from the owning entity through its descriptor's client definition path.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Partner példány azonosító", editable = false)
    @Column(name = "partner_id")
    private String partnerId;

    /**
     * Like the owner's descriptor, it is changed only through refresh, and it is paired with
     * partnerId.
     */
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Partner entitás leíró", editable = false)
    @ManyToOne(cascade = CascadeType.REFRESH)
    @JoinColumn(name = "fk_partner_bentity_id")
    @XStreamConverter(AuditedEntityConverter.class)
    private BusinessEntityDescriptor partnerBusinessEntityDescriptor;

    /**
     * Title, type, language, description and file name are the fields marked editable; the owner,
     * partner, version and report fields are not.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Cím")
    @Column(name = "title")
    private String title;

    /**
     * Holds a code from the docType code base rather than free text.
     */
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Dokumentum típus")
    @CodeBaseField("docType")
    @Column(name = "document_type")
    private String documentType;

    /**
     * Kept as plain text with no code base, unlike documentType.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Nyelv")
    @Column(name = "language")
    private String language;

    /**
     * The column holds at most 800 characters.
     */
    @EntityFieldType(fieldType = "ExpandingTextAreaField", defaultLabel = "Leírás")
    @Column(name = "description", length = 800)
    private String description;

    /**
     * Editable, and together with the owner it is what version numbers are counted against.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Fájlnév")
    @Column(name = "file_name")
    private String fileName;

    /**
     * Counts per owning entity and file name, starting at 1.
     */
    @EntityFieldType(fieldType = "IntegerNumberField", defaultLabel = "Verzió", editable = false)
    @Column(name = "version")
    private Integer version;

    /**
     * The id of the stored FileEntity, as text.
     */
    @NotEntityItem
    @Column(name = "storage_key")
    private String storageKey;

    /**
     * Free-form text stored as a large object and kept out of the entity's editable fields.
     */
    @Lob
    @NotEntityItem
    @Column(name = "meta_data")
    private String metaData;

    /**
     * Set when a report generated the document.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Riport", editable = false)
    @Column(name = "report_id", length = 360)
    private String reportId;

    /**
     * Defaults to false on a new instance; it is a Boolean, so a loaded row may still carry null.
     */
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Riport dokumentum", editable = false)
    @Column(name = "report_document")
    private Boolean reportDocument = false;

    /**
     * The document field of the owning entity that holds this document; null for the entity's
     * general documents.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Dokumentum mező", editable = false)
    @Column(name = "document_field_name")
    private String documentFieldName;

    /**
     * Uploaded content not stored yet. Saving the document stores it and sets the storage key.
     */
    @Transient
    private byte[] unsavedFile;

    public String getEntityId() {
        return entityId;
    }

    /**
     * Takes the owner's id already turned into text; the entity keeps no link to the owner row
     * itself.
     */
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public BusinessEntityDescriptor getBusinessEntityDescriptor() {
        return businessEntityDescriptor;
    }

    public void setBusinessEntityDescriptor(BusinessEntityDescriptor businessEntityDescriptor) {
        this.businessEntityDescriptor = businessEntityDescriptor;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public BusinessEntityDescriptor getPartnerBusinessEntityDescriptor() {
        return partnerBusinessEntityDescriptor;
    }

    public void setPartnerBusinessEntityDescriptor(BusinessEntityDescriptor partnerBusinessEntityDescriptor) {
        this.partnerBusinessEntityDescriptor = partnerBusinessEntityDescriptor;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Null until a version is assigned; the field has no default here.
     */
    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getStorageKey() {
        return storageKey;
    }

    public void setStorageKey(String storageKey) {
        this.storageKey = storageKey;
    }

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public String getReportId() {
        return reportId;
    }

    /**
     * Does not set reportDocument; the two fields are kept separately.
     */
    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public Boolean getReportDocument() {
        return reportDocument;
    }

    /**
     * Accepts null, which replaces the false default.
     */
    public void setReportDocument(Boolean reportDocument) {
        this.reportDocument = reportDocument;
    }

    public String getDocumentFieldName() {
        return documentFieldName;
    }

    public void setDocumentFieldName(String documentFieldName) {
        this.documentFieldName = documentFieldName;
    }

    /**
     * Returns the held array itself, so changes to it change the pending upload.
     */
    public byte[] getUnsavedFile() {
        return unsavedFile;
    }

    /**
     * Stores the caller's array without copying, and does not change storageKey.
     */
    public void setUnsavedFile(byte[] unsavedFile) {
        this.unsavedFile = unsavedFile;
    }

    /**
     * The owner's descriptor id, or null when no owner is set.
     */
    @Override
    public String getMainEntityDescriptorId() {
        // The null guard lets callers ask for the owner id before an owner is set.
        return businessEntityDescriptor == null ? null : businessEntityDescriptor.getId();
    }

    @Override
    public void setMainEntityDescriptor(BusinessEntityDescriptor mainEntityDescriptor) {
        // Delegates to the plain setter so both names always write the same field.
        setBusinessEntityDescriptor(mainEntityDescriptor);
    }

    @Override
    public String getMainEntityId() {
        // The main entity id is the same stored text as entityId.
        return entityId;
    }

    @Override
    public void setMainEntityId(String mainEntityId) {
        // Writes entityId, so getEntityId returns the value set here.
        setEntityId(mainEntityId);
    }
}
