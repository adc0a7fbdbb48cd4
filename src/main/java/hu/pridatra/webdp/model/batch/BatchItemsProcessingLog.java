/*
 * JPA entity for one processed item of a batch run, mapped to WDP_BATCH_ITEM_LOG and extending
 * BaseEntity for its identity and shared columns. It records which entity and item were handled,
 * the item content, the outcome status, the error details and the numeric id of the job. Like the
 * run log, it is a plain holder that callers fill through setters and that is persisted through
 * its annotated fields.
 */
package hu.pridatra.webdp.model.batch;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * <p>
 * BatchItemsProcessingLog - egy kötegelt feldolgozás egyes tételeinek feldolgozását leíró objektum.
 * </p>
 */
@Entity
@Table(name = "WDP_BATCH_ITEM_LOG")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit",
        selector = "staticList")
@WebdpModule(value = "wdp", defaultLabel = "Kötegelt feldolgozás tétel log")
public class BatchItemsProcessingLog extends BaseEntity {

    /**
     * entityName, errorCode, errorDescription, itemContent, itemId and jobId are all NOT NULL
     * columns and must be set before the row can be inserted. Only status and fullErrorDescription
     * may be left null.
     */
    @Column(nullable = false, name = "ENTITY_NAME", length = 4000)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Entitás neve", mandatory = true, commonCodebase = true)
    private String entityName;

    @Column(nullable = false, name = "ERROR_CODE", length = 255)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Hibakód", mandatory = true, commonCodebase = true)
    private String errorCode;

    /**
     * The short description is capped at 4000 characters, while fullErrorDescription below is a
     * LOB column with no declared length limit.
     */
    @Column(nullable = false, name = "ERROR_DESCRIPTION", length = 4000)
    @EntityFieldType(fieldType = "TextAreaField", defaultLabel = "Hiba leírása", mandatory = true, commonCodebase = true)
    private String errorDescription;

    /**
     * Mapped as a large object with no length limit. Its EntityFieldType sets neither mandatory
     * nor commonCodebase, so both take the annotation's defaults.
     */
    @Lob
    @Column(name = "FULL_ERROR_DESCRIPTION")
    @EntityFieldType(fieldType = "TextAreaField", defaultLabel = "Hiba teljes leírása")
    private String fullErrorDescription;

    @Column(nullable = false, name = "ITEM_CONTENT", length = 4000)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Feldolgozott tétel tartalma", mandatory = true, commonCodebase = true)
    private String itemContent;

    /**
     * The item identifier is kept as a string, so items whose keys are not numeric can be logged
     * as well.
     */
    @Column(nullable = false, name = "ITEM_ID")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Tétel azonosító", mandatory = true, commonCodebase = true)
    private String itemId;

    /**
     * The job id is a plain Long column with no JPA association, so this mapping declares no join,
     * cascade or foreign key. Keeping the id consistent with an existing run row is left to the
     * caller.
     */
    @Column(nullable = false, name = "JOB_ID")
    @EntityFieldType(fieldType = "IdentityField", defaultLabel = "Job azonosító", mandatory = true, commonCodebase = true)
    private Long jobId;

    @Column(nullable = true, name = "STATUS", length = 255)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Státusz", mandatory = false, commonCodebase = true)
    private String status;

    public String getEntityName() {
        return this.entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDescription() {
        return this.errorDescription;

    }

    public String getFullErrorDescription() {
        return this.fullErrorDescription;
    }

    public void setFullErrorDescription(String fullErrorDescription) {
        this.fullErrorDescription = fullErrorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;

    }

    public String getItemContent() {
        return this.itemContent;

    }

    public void setItemContent(String itemContent) {
        this.itemContent = itemContent;

    }

    public String getItemId() {
        return this.itemId;

    }

    public void setItemId(String itemId) {
        this.itemId = itemId;

    }

    public Long getJobId() {
        return this.jobId;

    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;

    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String jobStatus) {
        this.status = jobStatus;

    }
}
