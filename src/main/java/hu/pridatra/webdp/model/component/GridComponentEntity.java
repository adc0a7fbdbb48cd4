/*
 * Persists the configuration of a grid (extended list) screen component: its column structure as
 * XML, a list configuration XML, a primary data filter, default sorting and display flags. The
 * structure and its field names are decoded lazily from structureXml and held in transient caches.
 * setStructureXml clears both caches, so any change to the XML must go through it or the cached
 * values go stale. Display flags start with defaults on new instances, and two getters map a null
 * flag to a fixed value. clone builds a fresh entity in the INITIAL state that copies the
 * configuration but not the naming fields.
 */
package hu.pridatra.webdp.model.component;

import com.thoughtworks.xstream.annotations.XStreamConverter;

import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.model.annotation.CodeBaseField;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.RelationSelectionFilter;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.ScreenComponentType;
import hu.pridatra.webdp.model.common.SortDirection;
import hu.pridatra.webdp.model.configuration.transfer.AuditedEntityConverter;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.util.EntityUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.envers.Audited;

/**
 * GridComponent entitás.
 * Lista komponens konfigurálására szolgál.
 */
@Entity
@Audited
@Table(name = "WDP_grid_component")
@WebdpModule(value = "wdp", defaultLabel = "Grid komponens (Bővített lista)")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticView", selector = "staticList")
public class GridComponentEntity extends ScreenComponentEntity<ComponentConfigurationEntity<?>> {

    /**
     * A szerkezet XML formában, EntityUtils-szal deszerializálható.
     *
     * @see EntityUtils#fromXml
     */
    @Lob
    @NotEntityItem
    @Column(name = "structureXml")
    private String structureXml;

    /**
     * Decoded form of structureXml, filled on the first getStructure call and reset by
     * setStructureXml; being transient, it is neither persisted nor written by Java serialization.
     */
    @Transient
    private transient Object structure;

    /**
     * Cached, unmodifiable column names derived from the structure; null means not yet computed,
     * and setStructureXml resets it to null.
     */
    @Transient
    private transient List<String> fieldNames;

    /**
     * Stored list configuration as XML text; unlike structureXml, its setter clears no cache,
     * since nothing in this class derives from it.
     */
    @Lob
    @NotEntityItem
    @Column(name = "listConfigXml")
    private String listConfigXML;

    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Szerkeszthető")
    private Boolean editable;

    /**
     * The selection filter expression compares a candidate filter's businessEntityDescriptor with
     * this component's, and the converter governs how XStream writes this reference.
     */
    @ManyToOne
    @JoinColumn(name = "fk_entity_filter")
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Elsődleges adatszűrő")
    @RelationSelectionFilter(value = "businessEntityDescriptor==$.businessEntityDescriptor",
            targetDescriptorItemId = "referenceName")
    @XStreamConverter(value = AuditedEntityConverter.class)
    private EntityFilterEntity primaryFilter;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Alapértelmezett rendezés mező")
    private String defaultSortField;

    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Alapértelmezett rendezési irány")
    private SortDirection defaultSortDirection;

    /**
     * Starts as true on new instances, but a stored null reads back through getVisibleEmptyList as
     * false.
     */
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Üres lista megjelenítése")
    private Boolean visibleEmptyList = true;

    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Szűrő fejléc megjelenítése")
    private Boolean showFilterHeader = true;

    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Oldalak számának mutatása")
    private Boolean showResultCount = true;

    /**
     * Starts as true, and getShowPageControls also treats a stored null as true, so only an
     * explicit false hides the page controls.
     */
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Lapozó mutatása")
    private Boolean showPageControls = true;

    /**
     * Starts as false on new instances; unlike visibleEmptyList, its getter returns a null
     * unchanged.
     */
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Kalkulált lábléc")
    private Boolean showFooter = false;

    @EntityFieldType(fieldType = "IntegerNumberField", defaultLabel = "Rögzített oszlopok száma")
    private Integer frozenColumnNumber;

    @Column(name = "mobile_tile_style")
    @CodeBaseField("mobileTileStyle")
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Mobil csempe stílus")
    private String mobileTileStyle;

    public GridComponentEntity() {
        this.setType(ScreenComponentType.GRID);
    }

    /**
     * Sets the type and naming fields, then assigns structureXml directly; on a new object both
     * caches are still null, so skipping setStructureXml leaves nothing stale.
     */
    public GridComponentEntity(String referenceName, String displayNameUniv, String description, String structureXml,
                               String dataSourceClass, BusinessEntityDescriptor businessEntityDescriptor,
                               Boolean editable) {

        this.setType(ScreenComponentType.GRID);
        this.setReferenceName(referenceName);
        this.setDisplayNameUniv(displayNameUniv);
        this.setDescription(description);
        this.structureXml = structureXml;

        this.setBusinessEntityDescriptor(businessEntityDescriptor);

        this.editable = editable;
    }

    public String getStructureXml() {
        return structureXml;
    }

    /**
     * Resets both derived caches so the next getStructure or getFieldNames call decodes the new
     * XML; after switching to XML with other columns, getFieldNames returns the new names rather
     * than the old list.
     */
    public void setStructureXml(String structureXml) {
        this.structureXml = structureXml;
        this.fieldNames = null;
        this.structure = null;
    }

    public Boolean getEditable() {
        return editable;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    /**
     * Returns the same icon file name for every grid component.
     */
    @Override
    public String getIconKey() {
        return "format-justify-center.png";
    }

    public String getListConfigXML() {
        return listConfigXML;
    }

    public void setListConfigXML(String listConfigXML) {
        this.listConfigXML = listConfigXML;
    }

    /**
     * Reassigns GRID, the same type both constructors set.
     */
    @Override
    public void fillType() {
        this.setType(ScreenComponentType.GRID);
    }

    public EntityFilterEntity getPrimaryFilter() {
        return primaryFilter;
    }

    public void setPrimaryFilter(EntityFilterEntity primaryFilter) {
        this.primaryFilter = primaryFilter;
    }

    public String getDefaultSortField() {
        return defaultSortField;
    }

    public void setDefaultSortField(String defaultSortField) {
        this.defaultSortField = defaultSortField;
    }

    public SortDirection getDefaultSortDirection() {
        return defaultSortDirection;
    }

    public void setDefaultSortDirection(SortDirection defaultSortDirection) {
        this.defaultSortDirection = defaultSortDirection;
    }

    public Boolean getVisibleEmptyList() {
        // A stored null yields false here even though new instances start at true.
        if (visibleEmptyList == null) return false;
        return visibleEmptyList;
    }

    public void setVisibleEmptyList(Boolean visibleEmptyList) {
        this.visibleEmptyList = visibleEmptyList;
    }

    public Boolean getShowFilterHeader() {
        return showFilterHeader;
    }

    public void setShowFilterHeader(Boolean showFilterHeader) {
        this.showFilterHeader = showFilterHeader;
    }

    public Boolean getShowPageControls() {
        // Only Boolean.FALSE yields false; both null and TRUE yield true.
        return !Boolean.FALSE.equals(showPageControls);
    }

    public void setShowPageControls(Boolean showPageControls) {
        this.showPageControls = showPageControls;
    }

    public Boolean getShowResultCount() {
        return showResultCount;
    }

    public void setShowResultCount(Boolean showResultCount) {
        this.showResultCount = showResultCount;
    }

    public Boolean getShowFooter() {
        return showFooter;
    }

    public void setShowFooter(Boolean showFooter) {
        this.showFooter = showFooter;
    }

    public Integer getFrozenColumnNumber() { return frozenColumnNumber; }

    public void setFrozenColumnNumber(Integer frozenColumnNumber) { this.frozenColumnNumber = frozenColumnNumber; }

    public String getMobileTileStyle() { return mobileTileStyle; }

    public void setMobileTileStyle(String mobileTileStyle) {
        this.mobileTileStyle = mobileTileStyle;
    }

    /*
     * LIST componentnek nincs finomhangolása
     */
    @Override
    public void setConfigurations(Set<ComponentConfigurationEntity<?>> configurations) {

    }

    /**
     * @return getStructure.
     * Ha nem volt deszerializálva a structureXml akkor deszerializálja.
     * @see GridComponentEntity#structureXml
     */
    public Object getStructure() {
        // Decodes only when nothing is cached and XML is present; with a null structureXml the
        // method returns null without calling fromXml.
        if (this.structure == null && this.structureXml != null) {
            this.structure = EntityUtils.fromXml(this.structureXml);
        }
        return this.structure;
    }

    /**
     * @return a structure-ben szereplő mezőneveket adja vissza
     */
    @SuppressWarnings("unchecked")
    public List<String> getFieldNames() {
        // Computed once per structureXml value; a null XML yields an empty list without calling
        // getColumnNames.
        if (this.fieldNames == null) {
            if (this.structureXml == null) {
                this.fieldNames = Collections.emptyList();
            } else {
                // Names come from ScreenComponentUtil.getColumnNames for this entity and are
                // wrapped unmodifiable, so callers cannot alter the cached list.
                this.fieldNames = Collections.unmodifiableList(ScreenComponentUtil.getColumnNames(this));
            }
        }
        return this.fieldNames;
    }

    /**
     * Creates a new entity in the INITIAL state that carries the configuration fields;
     * referenceName, displayNameUniv, description and id are not copied, and the business entity
     * descriptor and primary filter are shared references.
     */
    @Override
    public GridComponentEntity clone() {
        GridComponentEntity cloneListComponentEntity = new GridComponentEntity();
        cloneListComponentEntity.setState("INITIAL");
        cloneListComponentEntity.setBusinessEntityDescriptor(this.getBusinessEntityDescriptor());
        cloneListComponentEntity.setDefaultSortDirection(this.getDefaultSortDirection());
        cloneListComponentEntity.setDefaultSortField(this.getDefaultSortField());
        cloneListComponentEntity.setEditable(this.getEditable());
        // Goes through setStructureXml, so the clone decodes its own structure on demand instead
        // of sharing the cached object.
        cloneListComponentEntity.setStructureXml(this.getStructureXml());
        cloneListComponentEntity.setPrimaryFilter(this.getPrimaryFilter());
        cloneListComponentEntity.setListConfigXML(this.getListConfigXML());
        // Copying through the getters normalizes flags: a null visibleEmptyList becomes false and
        // a null showPageControls becomes true in the clone, while the other flags keep a null as
        // it is.
        cloneListComponentEntity.setVisibleEmptyList(this.getVisibleEmptyList());
        cloneListComponentEntity.setShowFilterHeader(this.getShowFilterHeader());
        cloneListComponentEntity.setShowResultCount(this.getShowResultCount());
        cloneListComponentEntity.setShowPageControls(this.getShowPageControls());
        cloneListComponentEntity.setFrozenColumnNumber(this.getFrozenColumnNumber());
        cloneListComponentEntity.setShowFooter(this.getShowFooter());
        cloneListComponentEntity.setMobileTileStyle(this.getMobileTileStyle());
        return cloneListComponentEntity;
    }

}
