package hu.pridatra.webdp.model.component;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.WebdpModule;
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
 * FilterComponent entitás.
 * Szűrő komponens konfigurálására szolgál.
 */
@Audited
@Entity
@Table(name = "WDP_filter_component")
@WebdpModule(value = "wdp", defaultLabel = "Szűrő komponens")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticView", selector = "staticList")
public class FilterComponentEntity extends ScreenComponentEntity<ComponentConfigurationEntity<?>> {

    @Column(name = "label_position")
    @Enumerated(EnumType.STRING)
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Címke helyzete")
    private LabelPosition labelPosition;

    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Column(name = "structureXml")
    @NotEntityItem
    private String structureXml;

    /**
     * Transient cache of structureXml deserialized; setStructureXml resets it so it is rebuilt
     * from the new XML on the next getStructure call.
     */
    @Transient
    private transient Object structure;

    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Column(name = "nestedpropertiesXml")
    @NotEntityItem
    private String nestedpropertiesXML;

    /**
     * Built lazily from nestedpropertiesXML and left out of XStream output, so only the XML column
     * carries the list.
     */
    @XStreamOmitField
    @Transient
    private List<String> nestedPropertiesList;

    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Column(name = "componentSettingsXml")
    @NotEntityItem
    private String componentSettingsXml;

    /**
     * Parsed lazily from componentSettingsXml and left out of XStream output; the XML string is
     * the stored form.
     */
    @XStreamOmitField
    @Transient
    private FilterComponentSettings componentSettings;

    @SuppressWarnings("unused")
    public FilterComponentEntity() {
        this.setType(ScreenComponentType.FILTER);
    }

    /**
     * Visszaadja a szűrő szerkezetét XML formában.
     *
     * @return a szerkezet XML-je
     * @see EntityUtils#fromXml
     */
    public String getStructureXml() {
        return structureXml;
    }

    /**
     * Beállítja a szűrő szerkezetét XML formában, és törli a deszerializált szerkezetet.
     *
     * @param structureXml - beállított szerkezet XML
     * @see EntityUtils#fromXml
     */
    public void setStructureXml(String structureXml) {
        // Clearing the cached structure here keeps getStructure from returning the object parsed
        // from the previous XML.
        this.structureXml = structureXml;
        this.structure = null;
    }

    /**
     * Visszaadja a listázott mezők neveit XML formában.
     * Tartalmazhatják a ponttal elválasztott összetett property neveket is.
     *
     * @return beágyazott propertyk listájának XML-je
     */
    public String getNestedpropertiesXML() {

        return nestedpropertiesXML;
    }

    /**
     * Visszatéríti a listázott mezők neveit.
     * Tartalmazhatják a ponttal elválasztott összetett property neveket is.
     *
     * @return beágyazott propertyk lista
     */
    @SuppressWarnings("unchecked")
    public List<String> getNestedPropertiesList() {

        // The parsed list is cached, and a null XML gives an empty mutable list. Changes made to
        // the returned list are not written back to nestedpropertiesXML.
        if (nestedPropertiesList == null) {
            if (nestedpropertiesXML != null) {
                nestedPropertiesList = (List) EntityUtils.fromXml(nestedpropertiesXML);
            } else {
                nestedPropertiesList = Lists.newArrayList();
            }
        }
        return nestedPropertiesList;
    }

    /**
     * Beállít a listázott mezők neveit.
     * Tartalmazhatják a ponttal elválasztott összetett property neveket is.
     *
     * @param nestedpropertiesXML - beállított listázott mezők nevei
     */
    public void setNestedpropertiesXML(String nestedpropertiesXML) {
        // Dropping the cached list makes the next getNestedPropertiesList parse the new XML.
        this.nestedPropertiesList = null;
        this.nestedpropertiesXML = nestedpropertiesXML;
    }

    /**
     * Lekéri a komponens beállításokat.
     *
     * @return komponens beállítás
     */
    public FilterComponentSettings getComponentSettings() {

        // When the XML is null or empty, null is returned and nothing is cached, so parsing is
        // tried again on every call until XML is set.
        if (this.componentSettings == null) {
            if (StringUtils.isNotEmpty(this.componentSettingsXml)) {
                XStream stream = createSettingsReaderStream();
                this.componentSettings = (FilterComponentSettings) stream.fromXML(this.componentSettingsXml);
            }
        }
        return this.componentSettings;
    }

    private static XStream createSettingsReaderStream() {
        XStream stream = new XStream();
        // setupDefaultSecurity replaces any earlier type permissions, so the package allowance
        // must follow it. Otherwise settings classes would be rejected on read.
        XStream.setupDefaultSecurity(stream);
        // The ** wildcard admits classes in hu.pridatra.webdp and all of its subpackages.
        stream.allowTypesByWildcard(new String[] {"hu.pridatra.webdp.**"});
        return stream;
    }

    /**
     * Beállítja a komponens beállításokat.
     *
     * @param componentSettings Komponens beállítás
     */
    @SuppressWarnings("unchecked")
    public void setComponentSettings(FilterComponentSettings componentSettings) {
        this.componentSettings = componentSettings;

        // setComponentSettingsXml clears the cached object. A later getComponentSettings therefore
        // returns a new instance parsed from this XML, not the object passed in.
        if (componentSettings == null) {
            this.setComponentSettingsXml(null);
        } else {
            XStream stream = new XStream();
            this.setComponentSettingsXml(stream.toXML(componentSettings));
        }
    }

    public String getComponentSettingsXml() {
        return componentSettingsXml;
    }

    public void setComponentSettingsXml(String componentSettingsXml) {
        // Dropping the cached settings forces the next getComponentSettings to parse this XML.
        this.componentSettings = null;
        this.componentSettingsXml = componentSettingsXml;
    }

    /*
     * FILTER componentnek nincs finomhangolása.
     */
    @Override
    public void setConfigurations(Set<ComponentConfigurationEntity<?>> configurations) {

    }

    /* (non-Javadoc)
     * @see hu.pridatra.webdp.model.component.ScreenComponentEntity#fillType()
     */
    @Override
    public void fillType() {
        this.setType(ScreenComponentType.FILTER);
    }

    @Override
    public FilterComponentEntity clone() {

        // The copy starts in state INITIAL and shares the descriptor reference. Of the XML fields,
        // only structure and nested properties are carried over.
        FilterComponentEntity clonedFilterComponentEntity = new FilterComponentEntity();
        clonedFilterComponentEntity.setState("INITIAL");
        clonedFilterComponentEntity.setBusinessEntityDescriptor(this.getBusinessEntityDescriptor());
        clonedFilterComponentEntity.setType(this.getType());
        clonedFilterComponentEntity.setStructureXml(this.getStructureXml());
        clonedFilterComponentEntity.setNestedpropertiesXML(this.getNestedpropertiesXML());

        return clonedFilterComponentEntity;
    }


    /**
     * @return comp structure.
     */
    public Object getStructure() {
        // Reuses the cached structure and does not force a re-read.
        return this.getStructure(false);
    }

    /**
     * @param updateActualStructure ha igaz, a szerkezetet mindenképp újra deszerializálja
     * @return comp structure.
     */
    public Object getStructure(boolean updateActualStructure) {
        // A cached structure is reused unless a re-read is forced. A forced re-read parses
        // structureXml even when it is null.
        if ((this.structure == null && this.structureXml != null) || updateActualStructure) {
            this.structure = EntityUtils.fromXml(this.structureXml);
        }
        return this.structure;
    }


    public LabelPosition getLabelPosition() { return labelPosition; }

    public void setLabelPosition(LabelPosition labelPosition) { this.labelPosition = labelPosition; }
}
