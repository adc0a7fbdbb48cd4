package hu.pridatra.webdp.model.component;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.ScreenComponentType;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.visualelement.LabelPosition;
import hu.pridatra.webdp.util.EntityUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.util.List;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.envers.Audited;

/**
 * Screen component for editing business entities.
 */

@Audited
@Entity
@Table(name = "WDP_edit_component")
@WebdpModule(value = "wdp", defaultLabel = "Szerkesztő komponens")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticView", selector = "staticList")
public class EditComponentEntity extends ScreenComponentEntity<EditComponentConfigurationEntity> {

    /**
     * Null is read back as false by getSummaryComponent.
     */
    @Column(nullable = false)
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Összesítő komponens feladatokhoz")
    private Boolean summaryComponent = false;

    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Üres szerkesztő megjelenítése")
    private Boolean visibleEmptyEditor = true;

    /**
     * Position of the label
     */
    @Column(name = "label_position")
    @Enumerated(value = EnumType.STRING)
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Címke helyzete")
    private LabelPosition labelPosition;

    /**
     * The XML representing the chosen structure
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Column(name = "structureXml")
    @NotEntityItem
    private String structureXml;

    /**
     * The structure object referred by the XML
     */
    @Transient
    private transient Object structure;

    /**
     * An XML representation of the {@link #nestedPropertiesList}
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Column(name = "nestedpropertiesXml")
    @NotEntityItem
    private String nestedpropertiesXML;

    /**
     * List of nested properties of the business entity descriptor
     */
    @XStreamOmitField
    @Transient
    private List<String> nestedPropertiesList;

    /**
     * An XML representation of the {@link #componentSettings}
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Column(name = "componentSettingsXml")
    @NotEntityItem
    private String componentSettingsXml;

    /**
     * A collection of component-specific settings
     */
    @XStreamOmitField
    @Transient
    private EditComponentSettings componentSettings;

    /**
     * Constructs a new instance
     */
    public EditComponentEntity() {
        // Every constructor and fillType set the type to EDIT.
        setType(ScreenComponentType.EDIT);
    }

    /**
     * Constructs a new instance
     *
     * @param referenceName             identifying name of the component
     * @param displayNameUniv           name to be displayed on the user interface
     * @param description               a description to be displayed on the user interface
     * @param structureXml              an XML representation of the {@link #structure}
     * @param dataSourceId              not used
     * @param dataSourceClass           not used
     * @param businessEntityDescriptor  the business entity descriptor to be associated
     * @param editComponentConfigurations the {@link EditComponentConfigurationEntity}s to be associated
     */
    public EditComponentEntity(final String referenceName, final String displayNameUniv, final String description,
                               final String structureXml, final Long dataSourceId, final String dataSourceClass,
                               final BusinessEntityDescriptor businessEntityDescriptor,
                               final Set<EditComponentConfigurationEntity> editComponentConfigurations) {
        super();
        setType(ScreenComponentType.EDIT);
        setReferenceName(referenceName);
        setDisplayNameUniv(displayNameUniv);
        setDescription(description);
        this.structureXml = structureXml;
        setBusinessEntityDescriptor(businessEntityDescriptor);
        setConfigurations(editComponentConfigurations);
    }

    /**
     * Gets an XML representation of the {@link #structure}
     *
     * @return an XML representation of the {@link #structure}
     */
    public String getStructureXml() {
        return structureXml;
    }

    /**
     * Sets an XML representation of the {@link #structure}
     *
     * @param structureXml an XML representation of the {@link #structure}
     */
    public void setStructureXml(final String structureXml) {
        this.structureXml = structureXml;
        // Drops the cached structure so the next getStructure parses the new XML.
        structure = null;
    }

    @Override
    public String toString() {
        // Reads none of the lazy XML columns.
        StringBuilder builder = new StringBuilder();
        builder.append("EditComponentEntity [");
        builder.append("referenceName=").append(getReferenceName());
        builder.append(", description=").append(getDescription());
        builder.append(", type=").append(getType());
        builder.append(", id=").append(getId());
        builder.append(", deleted=").append(isDeleted());
        return builder.toString();
    }

    @Override
    public String getIconKey() {
        return "format-justify-center.png";
    }

    /**
     * Gets an XML representation of the {@link #nestedPropertiesList}
     *
     * @return an XML representation of the {@link #nestedPropertiesList}
     */
    public String getNestedpropertiesXML() {
        return nestedpropertiesXML;
    }

    /**
     * Gets List of nested properties of the business entity descriptor
     *
     * @return List of nested properties of the business entity descriptor
     */
    public List<String> getNestedPropertiesList() {
        // Parsed once and cached. With no XML, an empty list is returned. Changes made to the
        // returned list are not written back to nestedpropertiesXML.
        if (nestedPropertiesList == null) {
            if (nestedpropertiesXML != null) {
                nestedPropertiesList = (List<String>) EntityUtils.fromXml(nestedpropertiesXML);
            } else {
                nestedPropertiesList = Lists.newArrayList();
            }
        }
        return nestedPropertiesList;
    }

    /**
     * Sets an XML representation of the {@link #nestedPropertiesList}
     *
     * @param nestedpropertiesXML an XML representation of the {@link #nestedPropertiesList}
     */
    public void setNestedpropertiesXML(final String nestedpropertiesXML) {
        // Clearing the cache forces the next getNestedPropertiesList call to parse the new XML.
        nestedPropertiesList = null;
        this.nestedpropertiesXML = nestedpropertiesXML;
    }

    /**
     * Gets a collection of component-specific settings
     *
     * @return a collection of component-specific settings
     */
    public EditComponentSettings getComponentSettings() {
        // A null or empty XML leaves the settings null. A parsed result is cached until either
        // settings setter is called.
        if (componentSettings == null && StringUtils.isNotEmpty(componentSettingsXml)) {
            final XStream stream = createSettingsReader();
            componentSettings = (EditComponentSettings) stream.fromXML(componentSettingsXml);
        }
        return componentSettings;
    }

    /**
     * Deserialization is limited to XStream's default permitted types plus any type under
     * hu.pridatra.webdp. A settings class outside that package will not load.
     */
    private static XStream createSettingsReader() {
        final XStream stream = new XStream();
        XStream.setupDefaultSecurity(stream);
        stream.allowTypesByWildcard(new String[] {"hu.pridatra.webdp.**"});
        return stream;
    }

    /**
     * Sets a collection of component-specific settings
     *
     * @param componentSettings a collection of component-specific settings
     */
    public void setComponentSettings(final EditComponentSettings componentSettings) {
        // setComponentSettingsXml clears the cached object. As a result, getComponentSettings
        // later returns a copy parsed from the stored XML, and changes made to the passed instance
        // after this call are not seen.
        this.componentSettings = componentSettings;
        if (componentSettings == null) {
            setComponentSettingsXml(null);
        } else {
            final XStream stream = new XStream();
            setComponentSettingsXml(stream.toXML(componentSettings));
        }
    }

    /**
     * Gets an XML representation of the {@link #componentSettings}
     *
     * @return an XML representation of the {@link #componentSettings}
     */
    public String getComponentSettingsXml() {
        return componentSettingsXml;
    }

    /**
     * Sets an XML representation of the {@link #componentSettings}
     *
     * @param componentSettingsXml an XML representation of the {@link #componentSettings}
     */
    public void setComponentSettingsXml(final String componentSettingsXml) {
        this.componentSettingsXml = componentSettingsXml;
        componentSettings = null;
    }

    @Override
    public void fillType() {
        setType(ScreenComponentType.EDIT);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EditComponentEntity clone() {
        // Copies only the descriptor, the type, the three XML strings and the two flags. It does
        // not copy the id, reference name or configurations, and state starts at "INITIAL".
        final EditComponentEntity cloneEditComponentEntity = new EditComponentEntity();
        cloneEditComponentEntity.setState("INITIAL");
        cloneEditComponentEntity.setBusinessEntityDescriptor(getBusinessEntityDescriptor());
        cloneEditComponentEntity.setType(getType());
        // Setting XML through the setters clears the clone's caches, so the clone parses its own
        // objects instead of sharing this instance's.
        cloneEditComponentEntity.setStructureXml(getStructureXml());
        cloneEditComponentEntity.setNestedpropertiesXML(getNestedpropertiesXML());
        cloneEditComponentEntity.setComponentSettingsXml(getComponentSettingsXml());
        cloneEditComponentEntity.setSummaryComponent(getSummaryComponent());
        cloneEditComponentEntity.setVisibleEmptyEditor(getVisibleEmptyEditor());
        return cloneEditComponentEntity;
    }

    /**
     * Gets the structure object referred by the {@link #structureXml}
     *
     * @return the structure object referred by the {@link #structureXml}
     */
    public Object getStructure() {
        return getStructure(false);
    }

    /**
     * Gets the structure object referred by the {@link #structureXml}
     *
     * @param forceUpdate whether the structure should be parsed again from the {@link #structureXml}
     * @return the structure object referred by the {@link #structureXml}
     */
    public Object getStructure(boolean forceUpdate) {
        // Parsed once and cached. forceUpdate reparses even when a cached value exists.
        if ((structure == null && structureXml != null) || forceUpdate) {
            structure = EntityUtils.fromXml(structureXml);
        }
        return structure;
    }

    public LabelPosition getLabelPosition() {
        return labelPosition;
    }

    public void setLabelPosition(LabelPosition labelPosition) {
        this.labelPosition = labelPosition;
    }

	public Boolean getSummaryComponent() {
		// A stored null reads as false.
		return Boolean.TRUE.equals(summaryComponent);
	}

	public void setSummaryComponent(Boolean summaryComponent) {
		this.summaryComponent = summaryComponent;
	}

	public Boolean getVisibleEmptyEditor() {
		// A stored null reads as true, matching the field default.
		return !Boolean.FALSE.equals(visibleEmptyEditor);
	}

	public void setVisibleEmptyEditor(Boolean visibleEmptyEditor) {
		this.visibleEmptyEditor = visibleEmptyEditor;
	}

}
