/*
 * Persists a card list screen component: its type is fixed to card list, its primary filter is a
 * relation to a stored filter, and its other settings live in one XML text. getComponentSettings
 * parses that XML into a CardListComponentSettings on demand and caches it until
 * setComponentSettingsXml replaces the text.
 */
package hu.pridatra.webdp.model.component.cardlist;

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
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.envers.Audited;

/**
 * Card list screen component. The primary filter has a column of its own; the rest of the
 * settings is kept as XML in componentSettingsXml.
 */
@Entity
@Audited
@Table(name = "WDP_CARDLIST_COMPONENT")
@WebdpModule(value = "wdp", defaultLabel = "Kártya lista komponens")
@StaticViewConfigurations(
        list = "staticList",
        edit = "staticEdit",
        view = "staticView",
        selector = "staticList"
)
public class CardListComponentEntity extends ScreenComponentEntity<ComponentConfigurationEntity<?>> {

    /**
     * The selection filter expression ties the offered filters to this component's
     * businessEntityDescriptor, keyed by referenceName.
     */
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
     * Stored as a large object and kept out of the entity's editable fields; read it through
     * getComponentSettings rather than parsing it again.
     */
    @Lob
    @NotEntityItem
    @Column(name = "component_settings_xml")
    private String componentSettingsXml;

    /**
     * Parsed cache of componentSettingsXml; neither persisted nor serialized.
     */
    @Transient
    private transient CardListComponentSettings componentSettings;

    /**
     * Setting the type here means a freshly built component already carries CARD_LIST before
     * fillType is called.
     */
    public CardListComponentEntity() {
        setType(ScreenComponentType.CARD_LIST);
    }

    /**
     * Gives the same type as the constructor, for callers that reset it.
     */
    @Override
    public void fillType() {
        setType(ScreenComponentType.CARD_LIST);
    }

    public EntityFilterEntity getPrimaryFilter() {
        return primaryFilter;
    }

    public void setPrimaryFilter(EntityFilterEntity primaryFilter) {
        this.primaryFilter = primaryFilter;
    }

    public String getComponentSettingsXml() {
        return componentSettingsXml;
    }

    public void setComponentSettingsXml(String componentSettingsXml) {
        this.componentSettingsXml = componentSettingsXml;
        // Drops the cached object so the next getComponentSettings parses the new XML.
        this.componentSettings = null;
    }

    /**
     * Edits to the returned object are not written back into componentSettingsXml; only
     * setComponentSettingsXml changes what is persisted.
     */
    public CardListComponentSettings getComponentSettings() {
        // Parses lazily on first access; stays null while no XML is stored.
        if (componentSettings == null && componentSettingsXml != null) {
            // The cast throws ClassCastException if the stored XML describes some other class.
            componentSettings = (CardListComponentSettings) EntityUtils.fromXml(componentSettingsXml);
        }
        return componentSettings;
    }
}
