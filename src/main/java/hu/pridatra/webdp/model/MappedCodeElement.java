/*
 * Audited JPA entity for one code element value as a connected system knows it, linking a
 * CodeElement to a MappedCodeBase. Two required flags mark whether the mapping is the primary one
 * for incoming and for outgoing data. Its id and sort order both build on the parent mapped code
 * base.
 */
package hu.pridatra.webdp.model;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

/**
 * Kapcsolatban álló rendszerhez rendelt kódtár elem
 */
@Entity
@Audited
@Table(name = "wdp_mapped_code_element")
@WebdpModule(value = "wdp", defaultLabel = "Kapcsolódó rendszerbeli kódtár elem")
@StaticViewConfigurations(
        list = "staticList",
        edit = "staticEdit",
        view = "staticEdit",
        selector = "staticList"
)
public class MappedCodeElement extends ModuleSpecificEntity implements BreadcrumbElement, Comparable<MappedCodeElement> {

    /**
     * Owning side of MappedCodeBase.mappedCodeElements; required, and read by generateId,
     * getPreviousElement and compareTo.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "fk_mapped_code_base_id", nullable = false)
    private MappedCodeBase mappedCodeBase;

    /**
     * Marks this mapping as the primary one for incoming values; the column is non-null, so it
     * must be set before saving.
     */
    @Column(name = "primary_in", nullable = false)
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Elsődleges bejövő")
    private Boolean primaryIn;

    /**
     * Same rule as primaryIn, for outgoing values.
     */
    @Column(name = "primary_out", nullable = false)
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Elsődleges kimenő")
    private Boolean primaryOut;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "fk_code_element_id", nullable = false)
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Kódtár elem")
    private CodeElement codeElement;

    public MappedCodeBase getMappedCodeBase() {
        return mappedCodeBase;
    }

    public void setMappedCodeBase(MappedCodeBase mappedCodeBase) {
        this.mappedCodeBase = mappedCodeBase;
    }

    public Boolean getPrimaryIn() {
        return primaryIn;
    }

    public void setPrimaryIn(Boolean primaryIn) {
        this.primaryIn = primaryIn;
    }

    public Boolean getPrimaryOut() {
        return primaryOut;
    }

    public void setPrimaryOut(Boolean primaryOut) {
        this.primaryOut = primaryOut;
    }

    public CodeElement getCodeElement() {
        return codeElement;
    }

    public void setCodeElement(CodeElement codeElement) {
        this.codeElement = codeElement;
    }

    /**
     * A stored id is kept. Otherwise, with code element "ce1", base reference "sys" and own
     * reference "X", the result is "ce1/mapping/sys/X". Without a base the literal text "null" is
     * returned, and when a base is set codeElement must be non-null too.
     */
    @Override
    public String generateId() {
        if (id != null) return id;
        return mappedCodeBase == null ? "null" : codeElement.getId() + "/mapping/" + mappedCodeBase.getReferenceName() + "/" + getReferenceName();
    }

    @Override
    public AuditedEntity<?> getPreviousElement() {
        // The breadcrumb skips the mapped code base and goes straight to the code base's parent.
        if (mappedCodeBase != null) return mappedCodeBase.getPreviousElement();
        return null;
    }

    @Override
    public String getBreadcrumbElementUniv() {
        return getDisplayNameUniv();
    }

    /**
     * Sorts by the base's reference name first and then by this element's reference name, so
     * elements of one base stay together.
     */
    @Override
    public int compareTo(MappedCodeElement other) {
        int result = getMappedCodeBase().compareTo(other.getMappedCodeBase());
        if (result == 0) result = getReferenceName().compareTo(other.getReferenceName());
        return result;
    }
}
