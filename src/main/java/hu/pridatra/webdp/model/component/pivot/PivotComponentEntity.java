/*
 * JPA entity, audited by Envers, for a pivot screen component: a pivot type stored by constant
 * name, a primary filter, three display flags and the pivot structure as an XML text column. The
 * PivotStructure object is a transient cache parsed from that XML on first read. setStructure
 * writes the XML, and setStructureXml clears the cache, so only the XML column is persisted. The
 * concrete structure class comes from the XML, not from pivotType, so reading its specific fields
 * needs a cast to FieldBasedRowPivotStructure or ValueBasedRowPivotStructure.
 */
package hu.pridatra.webdp.model.component.pivot;

import com.thoughtworks.xstream.annotations.XStreamConverter;

import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.RelationSelectionFilter;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.ScreenComponentType;
import hu.pridatra.webdp.model.component.ComponentConfigurationEntity;
import hu.pridatra.webdp.model.component.ScreenComponentEntity;
import hu.pridatra.webdp.model.configuration.transfer.AuditedEntityConverter;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.util.EntityUtils;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name = "WDP_pivot_component")
@WebdpModule(value = "wdp", defaultLabel = "Pivot komponens")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticView", selector = "staticList")
public class PivotComponentEntity extends ScreenComponentEntity<ComponentConfigurationEntity<?>> {

    /**
     * Stored as the enum constant name, so renaming a PivotType constant leaves existing rows that
     * no longer map. The column is NOT NULL, so a value must be set before saving.
     */
    @Column(name = "pivot_type", nullable = false)
    @Enumerated(EnumType.STRING)
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Típus")
    private PivotType pivotType;

    @ManyToOne
    @JoinColumn(name = "fk_entity_filter")
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Elsődleges adatszűrő")
    @RelationSelectionFilter(
            value="businessEntityDescriptor==$.businessEntityDescriptor",
            targetDescriptorItemId = "referenceName"
    )
    @XStreamConverter(AuditedEntityConverter.class)
    private EntityFilterEntity primaryFilter;

    /**
     * The three flags map to NOT NULL columns and start as follows: empty columns hidden, row
     * labels highlighted, footer off.
     */
    @Column(name = "display_empty_cols", nullable = false)
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Üres oszlopok megjelenítése")
    private boolean displayEmptyColumns = false;

    @Column(name = "highlight_row_labels", nullable = false)
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Sor címkék kiemelése")
    private boolean highlightRowLabels = true;

    @Column(name = "show_footer", nullable = false)
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Kalkulált lábléc")
    private boolean showFooter = false;

    @Lob
    @NotEntityItem
    @Column(name = "structure_xml")
    private String structureXml;

    /**
     * Parsed cache of structureXml; it is transient, so neither JPA nor Java serialization stores
     * it.
     */
    @Transient
    private transient PivotStructure structure;

    public PivotComponentEntity() {
        setType(ScreenComponentType.PIVOT);
    }

    @Override
    public void fillType() {
        setType(ScreenComponentType.PIVOT);
    }

    public PivotType getPivotType() {
        return pivotType;
    }

    public void setPivotType(PivotType pivotType) {
        this.pivotType = pivotType;
    }

    public EntityFilterEntity getPrimaryFilter() {
        return primaryFilter;
    }

    public void setPrimaryFilter(EntityFilterEntity primaryFilter) {
        this.primaryFilter = primaryFilter;
    }

    public boolean isDisplayEmptyColumns() {
        return displayEmptyColumns;
    }

    public void setDisplayEmptyColumns(boolean displayEmptyColumns) {
        this.displayEmptyColumns = displayEmptyColumns;
    }

    public boolean isHighlightRowLabels() {
        return highlightRowLabels;
    }

    public void setHighlightRowLabels(boolean highlightRowLabels) {
        this.highlightRowLabels = highlightRowLabels;
    }

    public boolean isShowFooter() {
        return showFooter;
    }

    public void setShowFooter(boolean showFooter) {
        this.showFooter = showFooter;
    }

    public String getStructureXml() {
        return structureXml;
    }

    public void setStructureXml(String structureXml) {
        this.structureXml = structureXml;
        this.structure = null;
    }

    public PivotStructure getStructure() {
        // Parses only when the cache is empty and XML exists, so a null XML yields null. XML for a
        // class that does not implement PivotStructure fails with ClassCastException.
        if (structure == null && structureXml != null) {
            structure = (PivotStructure) EntityUtils.fromXml(structureXml);
        }
        return structure;
    }

    public void setStructure(PivotStructure structure) {
        // setStructureXml clears the cache set here again, so the next getStructure parses the XML
        // anew. Later changes to the passed object reach the column only through another
        // setStructure call.
        this.structure = structure;
        setStructureXml(EntityUtils.toXml(structure));
    }

    @Override
    public PivotComponentEntity clone() {
        // Creates a new entity in state INITIAL that shares the descriptor and primary filter
        // references and copies the type, the flags and the structure XML. The clone parses its
        // own structure object.
        PivotComponentEntity clonePivotComponentEntity = new PivotComponentEntity();
        clonePivotComponentEntity.setState("INITIAL");
        clonePivotComponentEntity.setBusinessEntityDescriptor(this.getBusinessEntityDescriptor());
        clonePivotComponentEntity.setPrimaryFilter(this.getPrimaryFilter());
        clonePivotComponentEntity.setPivotType(this.getPivotType());
        clonePivotComponentEntity.setDisplayEmptyColumns(this.isDisplayEmptyColumns());
        clonePivotComponentEntity.setHighlightRowLabels(this.isHighlightRowLabels());
        clonePivotComponentEntity.setShowFooter(this.isShowFooter());
        clonePivotComponentEntity.setStructureXml(this.getStructureXml());

        return clonePivotComponentEntity;
    }

}
