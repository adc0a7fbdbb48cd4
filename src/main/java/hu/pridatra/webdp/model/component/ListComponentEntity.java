/*
 * Persistent, audited list component that stores its column structure and list settings as XML
 * strings, alongside display flags and a default sort. The XML is parsed only when first needed:
 * getStructure deserializes structureXml through EntityUtils.fromXml, and getFieldNames asks
 * ScreenComponentUtil for the column names. Both results are cached in transient fields, and
 * setStructureXml clears those caches. clone copies the settings into a fresh entity in INITIAL
 * state, while getGridComponentCopy builds a GridComponentEntity and turns each list settings item
 * into a grid settings item. The state machine adds a self-transition on CREATED and a conversion
 * transition that ends in a new terminate node.
 */
package hu.pridatra.webdp.model.component;

import static hu.pridatra.webdp.model.statemachine.StateMachineBuilder.StateMachineTransitionBuilder.transition;
import static hu.pridatra.webdp.model.statemachine.StateMachineBuilder.TerminateNodeBuilder.terminateNode;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.annotations.XStreamConverter;

import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.RelationSelectionFilter;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.field.GridComponentSettingsItem;
import hu.pridatra.webdp.model.businessentity.field.ListComponentSettingsItem;
import hu.pridatra.webdp.model.common.ScreenComponentType;
import hu.pridatra.webdp.model.common.SortDirection;
import hu.pridatra.webdp.model.configuration.transfer.AuditedEntityConverter;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine.Status;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder.TerminateNodeBuilder;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;
import hu.pridatra.webdp.util.EntityUtils;

import java.math.BigDecimal;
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
 * Komponens listák adatainak leírásáért felelős egyed.
 */
@Entity
@Audited
@Table(name = "WDP_list_component")
@StaticViewConfigurations(selector = "staticList", list = "staticList", edit = "staticEdit", view = "staticView")
@WebdpModule(value = "wdp", defaultLabel = "Lista komponens (Elavult)")
public class ListComponentEntity extends ScreenComponentEntity<ComponentConfigurationEntity<?>> {

    /**
     * Egy xml ami tárolja a lehetséges oszlopokat és azok tulajdonságait (pozíció, kiszámolt érték, tooltip, stb.)
     */
    @Lob
    @NotEntityItem
    @Column(name = "structureXml")
    private String structureXml;

    @Transient
    private transient Object structure;
    
    /**
     * Column names derived from structureXml by getFieldNames; null means they have not been
     * computed yet.
     */
    @Transient
    private transient List<String> fieldNames;

    /**
     * XML of a List of ListComponentSettingsItem, which is the form getGridComponentCopy reads it
     * back in.
     */
    @Lob
    @NotEntityItem
    @Column(name = "listConfigXml")
    private String listConfigXML;

    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Szerkeszthető")
    private Boolean editable;

    /**
     * Many-to-one reference stored in column fk_entity_filter, so several components may point to
     * the same filter entity.
     */
    @ManyToOne
    @JoinColumn(name = "fk_entity_filter")
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Elsődleges adatszűrő")
    @RelationSelectionFilter(value = "businessEntityDescriptor==$.businessEntityDescriptor", targetDescriptorItemId = "referenceName")
    @XStreamConverter(value = AuditedEntityConverter.class)
    private EntityFilterEntity primaryFilter;

    /**
     * Alapértelmezett rendezési feltétel
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Alapértelmezett rendezés mező")
    private String defaultSortField;

    /**
     * Alapértelmezett rendezési irány
     */
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Alapértelmezett rendezési irány")
    private SortDirection defaultSortDirection;

    /**
     * Üres lista megjelenítése
     */
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Üres lista megjelenítése")
    private Boolean visibleEmptyList = Boolean.TRUE;

    /**
     * Szűrő fejléc megjelenítése
     */
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Szűrő fejléc megjelenítése")
    private Boolean showFilterHeader = Boolean.TRUE;
    
    /**
     * Oldalak számának mutatása
     */
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Oldalak számának mutatása")
    private Boolean showResultCount = Boolean.TRUE;
    
    /**
     * Lapozó mutatása
     */
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Lapozó mutatása")
    private Boolean showPageControls = Boolean.TRUE;

    
    /**
     * Konstruktor néhány értékadással
     */
    public ListComponentEntity() {
        // Fixes the type to LIST, so an instance made through the no-argument constructor, as
        // clone does, already carries the list type.
        setType(ScreenComponentType.LIST);
    }

    public ListComponentEntity(String referenceName, String displayNameUniv, String description, String structureXml,
                               String dataSourceClass, BusinessEntityDescriptor businessEntityDescriptor, Boolean editable) {
        // The base-class identity fields are set through setters, but structureXml is assigned
        // directly; this is harmless because both caches are still null on a new object.
        setType(ScreenComponentType.LIST);
        setReferenceName(referenceName);
        setDisplayNameUniv(displayNameUniv);
        setDescription(description);
        this.structureXml = structureXml;
        setBusinessEntityDescriptor(businessEntityDescriptor);
        this.editable = editable;
    }

    public String getStructureXml() {
        return structureXml;
    }

    public void setStructureXml(String structureXml) {
        this.structureXml = structureXml;
        // Clearing both caches makes the next getStructure and getFieldNames calls parse the new
        // XML; without this they would keep returning the old columns.
        this.structure = null;
        this.fieldNames = null;
    }

    public Boolean getEditable() {
        return editable;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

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
     * Reasserts the same LIST type that both constructors set.
     */
    @Override
    public void fillType() {
        setType(ScreenComponentType.LIST);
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
        // A null flag is reported as false, even though new instances start at TRUE; for example,
        // a row loaded with a null column yields false here.
        if(visibleEmptyList == null){
            return false;
        }
        return visibleEmptyList;
    }

    public void setVisibleEmptyList(Boolean visibleEmptyList) {
        this.visibleEmptyList = visibleEmptyList;
    }

    public Boolean getShowFilterHeader() {
        // Returned as stored, so callers may receive null.
        return showFilterHeader;
    }

    public void setShowFilterHeader(Boolean showFilterHeader) {
        this.showFilterHeader = showFilterHeader;
    }

    public Boolean getShowPageControls() {
        // Null counts as true here: only an explicit FALSE hides the page controls, which is the
        // opposite of how getVisibleEmptyList treats null.
        return !Boolean.FALSE.equals(showPageControls);
    }

    public void setShowPageControls(Boolean showPageControls) {
        this.showPageControls = showPageControls;
    }

    public Boolean getShowResultCount() {
        // Returned as stored, so callers may receive null.
        return showResultCount;
    }

    public void setShowResultCount(Boolean showResultCount) {
        this.showResultCount = showResultCount;
    }

    /**
     * The argument is ignored, so a list component keeps no configuration set passed through this
     * setter.
     */
    @Override
    public void setConfigurations(Set<ComponentConfigurationEntity<?>> configurations) {
        
    }

    public Object getStructure() {
        // A null structureXml yields null on every call; otherwise the first parse is reused until
        // setStructureXml resets it.
        if (structure == null && structureXml != null) {
            structure = EntityUtils.fromXml(structureXml);
        }
        return structure;
    }

	public List<String> getFieldNames() {
		// The cache is filled once, with an empty list when there is no XML, or otherwise with an
		// unmodifiable view of the column names; either way, callers cannot change the returned
		// list.
		if (fieldNames == null){
			if (structureXml == null){
				fieldNames = Collections.emptyList();
			}else{
				fieldNames = Collections.unmodifiableList(ScreenComponentUtil.getColumnNames(this));
			}
		}
		return fieldNames;
	}

	@Override
	public ListComponentEntity clone() {
    	// Builds a new entity field by field rather than calling Object.clone; referenceName,
    	// display name and description are not copied, and the descriptor and primary filter
    	// references are shared.
    	ListComponentEntity cloneListComponentEntity = new ListComponentEntity();
    	// The copy starts its lifecycle from INITIAL, whatever state this entity is in.
    	cloneListComponentEntity.setState("INITIAL");
    	cloneListComponentEntity.setBusinessEntityDescriptor(getBusinessEntityDescriptor());
    	cloneListComponentEntity.setDefaultSortDirection(getDefaultSortDirection());
    	cloneListComponentEntity.setDefaultSortField(getDefaultSortField());
    	cloneListComponentEntity.setEditable(getEditable());
    	// Going through the setter leaves the copy's caches empty, so it parses its own structure.
    	cloneListComponentEntity.setStructureXml(getStructureXml());
    	cloneListComponentEntity.setPrimaryFilter(getPrimaryFilter());
    	cloneListComponentEntity.setListConfigXML(getListConfigXML());
    	// The getters normalize nulls on the way: a null visibleEmptyList becomes false in the
    	// copy, and a null showPageControls becomes true.
    	cloneListComponentEntity.setVisibleEmptyList(getVisibleEmptyList());
    	cloneListComponentEntity.setShowFilterHeader(getShowFilterHeader());
    	cloneListComponentEntity.setShowResultCount(getShowResultCount());
    	cloneListComponentEntity.setShowPageControls(getShowPageControls());
    	return cloneListComponentEntity;
    }

	/**
	 * Only builds the grid counterpart, unlike clone it also copies the display title and
	 * description.
	 */
	public GridComponentEntity getGridComponentCopy() {
		GridComponentEntity cloneEntity = new GridComponentEntity();
		cloneEntity.setDisplayNameUniv(getDisplayNameUniv());
		// The reference name gets a suffix, for example "orders" becomes "ordersGrid"; a null name
		// stays null.
		cloneEntity.setReferenceName(getReferenceName() == null ? null : getReferenceName() + "Grid");
		cloneEntity.setBusinessEntityDescriptor(getBusinessEntityDescriptor());
		cloneEntity.setDefaultSortDirection(getDefaultSortDirection());
		cloneEntity.setDefaultSortField(getDefaultSortField());
		cloneEntity.setEditable(getEditable());
		cloneEntity.setStructureXml(getStructureXml());
		cloneEntity.setPrimaryFilter(getPrimaryFilter());
		cloneEntity.setVisibleEmptyList(getVisibleEmptyList());
		cloneEntity.setShowFilterHeader(getShowFilterHeader());
		cloneEntity.setShowResultCount(getShowResultCount());
		cloneEntity.setShowPageControls(getShowPageControls());
		cloneEntity.setDisplayTitle(getDisplayTitle());
		cloneEntity.setDescription(getDescription());
		@SuppressWarnings("unchecked")
		List<ListComponentSettingsItem> listConfig = (List<ListComponentSettingsItem>) EntityUtils.fromXml(getListConfigXML());
		// The grid copy receives XML of converted grid items, not the original list settings XML.
		cloneEntity.setListConfigXML(getGridConfigXML(listConfig));
		return cloneEntity;
	}
	
	private String getGridConfigXML(List<ListComponentSettingsItem> listConfig) {
		// A null list gives null XML, while an empty list gives the XML of an empty list.
		if (listConfig == null){
			return null;
		}
		List<GridComponentSettingsItem> gridConfig = Lists.newArrayList();
		for (ListComponentSettingsItem item: listConfig){
			// Only the field name and display name carry over to each grid item; every other list
			// setting is dropped.
			GridComponentSettingsItem gridItem = new GridComponentSettingsItem(item.getFieldName());
			gridItem.setDisplayNameUniv(item.getDisplayNameUniv());
			gridConfig.add(gridItem);
		}
		return EntityUtils.toXml(gridConfig);
	}

	@Override
	public StateMachineBuilder getStateMachineBuilder() {
		// Starts from the inherited state machine and adds the list-specific transitions and node
		// to it.
		StateMachineBuilder stateMachineBuilder = super.getStateMachineBuilder();
		// A self-loop on CREATED that invokes the grid-creation web method and leaves the state
		// unchanged.
		stateMachineBuilder.addTransition(transition("createGridComponentWebMethod", "wdp/createGridComponent")
        		.from(Status.CREATED.name()).to(Status.CREATED.name()).webMethodId("wdp/ListComponentEntity/createGridComponentWebMethod"));
		// Terminate node 2, placed at position (0.55, 0.14); the conversion transition below ends
		// here, which closes this component's lifecycle.
		TerminateNodeBuilder newterminateNode = terminateNode(2).withPosX(new BigDecimal("0.55")).withPosY(new BigDecimal("0.14"));
		stateMachineBuilder.addNode(newterminateNode);
		// Gives the conversion transition an id and a confirmation text key.
		TransitionConfiguration convertToGridComponentConfig = new TransitionConfiguration();
		convertToGridComponentConfig.setId("convertToGridComponentTC");
		convertToGridComponentConfig.setConfirmationUniv("wdp/convertToGridComponentConfirm");
		// Converting is allowed only from CREATED and leads to the terminate node.
		stateMachineBuilder.addTransition(transition("convertToGridComponent", "wdp/convertToGridComponent")
				.from(Status.CREATED.name())
				.to(newterminateNode.getId())
				.withConfiguration(convertToGridComponentConfig));
		return stateMachineBuilder;
	}

}
