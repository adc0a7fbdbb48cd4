/*
 * Persistent record of one batch job run, mapped by JPA to the WDP_BATCH_EXECUTION_LOG table and
 * inheriting its identity and shared columns from BaseEntity. Each field pairs a column mapping
 * with an EntityFieldType annotation that gives the UI field kind and its Hungarian default label.
 * The class-level StaticViewConfigurations and WebdpModule annotations name the static views and
 * the module the entity belongs to. The class holds only state: callers fill it through the
 * setters and the persistence layer reads and writes the annotated fields, so no call order is
 * imposed.
 */
package hu.pridatra.webdp.model.batch;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * <p>
 * BatchExecutionLog - egy kötegelt feldolgozás lefutását leíró objektum.
 * </p>
 */
@Entity
@Table(name = "WDP_BATCH_EXECUTION_LOG")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit",
        selector = "staticList")
@WebdpModule(value = "wdp", defaultLabel = "Kötegelt feldolgozás log")
public class BatchExecutionLog extends BaseEntity {

    /**
     * Stored as a full timestamp rather than a date only, because of TemporalType.TIMESTAMP. The
     * column is NOT NULL, so a row cannot be inserted until this is set.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "BATCH_DATE", nullable = false)
    @EntityFieldType(fieldType = "DateField", defaultLabel = "Kötegelt feldolgozás dátuma", mandatory = true, commonCodebase = true)
    private Date batchDate;

    /**
     * Start and end of the business-data value-date range, going by the labels. Both columns
     * accept null even though their field annotations are marked mandatory, so the database alone
     * does not require them.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = true, name = "BUSINESS_DATA_FROM")
    @EntityFieldType(fieldType = "DateField", defaultLabel = "Üzleti adat kezdő értéknapja", mandatory = true, commonCodebase = true)
    private Date businessDataFrom;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = true, name = "BUSINESS_DATA_TO")
    @EntityFieldType(fieldType = "DateField", defaultLabel = "Üzleti adat záró értéknapja", mandatory = true, commonCodebase = true)
    private Date businessDataTo;

    /**
     * The order within the day is kept as free text of up to 4000 characters, not as a number, so
     * any sorting or comparison on it works on string values.
     */
    @Column(nullable = true, name = "DAY_ORDER", length = 4000)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Kötegelt feldolgozás napon belüli sorrendje", mandatory = true, commonCodebase = true)
    private String dayOrder;

    @Column(nullable = true, name = "ERROR_DESCRIPTION", length = 4000)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Hiba leírása", mandatory = true, commonCodebase = true)
    private String errorDescription;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = true, name = "FINISHED")
    @EntityFieldType(fieldType = "DateField", defaultLabel = "Futás vége", mandatory = true, commonCodebase = true)
    private Date finished;

    /**
     * Held as a BigDecimal with precision 19 and scale 2, which allows up to 17 digits before the
     * decimal point and two after it; a count of 1234 is stored as 1234.00.
     */
    @Column(name = "ITEM_COUNT", precision = 19, scale = 2, nullable = true)
    @EntityFieldType(fieldType = "NumberField", defaultLabel = "Feldolgozott elemek száma", mandatory = true, commonCodebase = true)
    private BigDecimal itemCount;

    /**
     * jobName, started, status and batchDate are the NOT NULL columns, so all four must be set
     * before a run can be saved.
     */
    @Column(nullable = false, name = "JOB_NAME", length = 4000)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Job neve", mandatory = true, commonCodebase = true)
    private String jobName;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false, name = "STARTED")
    @EntityFieldType(fieldType = "DateField", defaultLabel = "Futás kezdete", mandatory = true, commonCodebase = true)
    private Date started;

    /**
     * The status is free text limited to 255 characters; no set of allowed values is enforced
     * here.
     */
    @Column(nullable = false, name = "STATUS", length = 255)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Státusz", mandatory = true, commonCodebase = true)
    private String status;

    /**
     * dateParam and additionalParams are the only fields marked mandatory=false. additionalParams
     * keeps all extra parameters in a single string of at most 4000 characters.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = true, name = "DATE_PARAM")
    @EntityFieldType(fieldType = "DateField", defaultLabel = "Dátum paraméter", mandatory = false, commonCodebase = true)
    private Date dateParam;

    @Column(nullable = true, name = "ADDITIONAL_PARAMS", length = 4000)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Paraméterek", mandatory = false, commonCodebase = true)
    private String additionalParams;

    public Date getBatchDate() {
        return this.batchDate;
    }

    public void setBatchDate(Date batchDate) {
        this.batchDate = batchDate;
    }

    public Date getBusinessDataFrom() {
        return this.businessDataFrom;
    }

    public void setBusinessDataFrom(Date businessDataFrom) {
        this.businessDataFrom = businessDataFrom;
    }

    public Date getBusinessDataTo() {
        return this.businessDataTo;
    }

    public void setBusinessDataTo(Date businessDataTo) {
        this.businessDataTo = businessDataTo;
    }

    public String getDayOrder() {
        return this.dayOrder;
    }

    public void setDayOrder(String dayOrder) {
        this.dayOrder = dayOrder;
    }

    public String getErrorDescription() {
        return this.errorDescription;
    }

    public void setErrorDescription(String errDesc) {
        this.errorDescription = errDesc;
    }

    public Date getFinished() {
        return this.finished;
    }

    /**
     * Stores the given Date reference without copying it, so changing that Date object later also
     * changes this entity's value. The same holds for the other Date setters.
     */
    public void setFinished(Date dateTime) {
        this.finished = dateTime;
    }

    public BigDecimal getItemCount() {
        return this.itemCount;
    }

    public void setItemCount(BigDecimal cnt) {
        this.itemCount = cnt;
    }

    public String getJobName() {
        return this.jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public Date getStarted() {
        return this.started;
    }

    public void setStarted(Date dateTime) {
        this.started = dateTime;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String jobStatus) {
        this.status = jobStatus;

    }

    public Date getDateParam() {
        return this.dateParam;

    }

    public void setDateParam(Date dateParam) {
        this.dateParam = dateParam;

    }

    public String getAdditionalParams() {
        return this.additionalParams;
    }

    public void setAdditionalParams(String parameters) {
        this.additionalParams = parameters;
    }
}
