/*
 * JPA entity, audited by Envers, for a kanban screen component: it stores the column list as one
 * string, the mini-detail implementation id, a primary filter and the component settings as an XML
 * text column. KanbanComponentSettings lives in a transient cache that is parsed from that XML on
 * first read. setComponentSettings writes the XML, and setComponentSettingsXml clears the cache,
 * so only the XML column is persisted. Changing a settings object obtained from
 * getComponentSettings does not change the XML until it is passed back through
 * setComponentSettings.
 */
package hu.pridatra.webdp.model.component.kanban;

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
import hu.pridatra.webdp.model.rule.decisiontable.model.CodeElementUtil;
import hu.pridatra.webdp.util.EntityUtils;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name = "WDP_KANBAN_COMPONENT")
@WebdpModule(value = "wdp", defaultLabel = "Kanban komponens")
@StaticViewConfigurations(
        list = "staticList",
        edit = "staticEdit",
        view = "staticView",
        selector = "staticList"
)
public class KanbanComponentEntity extends ScreenComponentEntity<ComponentConfigurationEntity<?>> {

    /**
     * Stored as a single string; the List overloads below convert it in both directions through
     * CodeElementUtil.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Oszlopok")
    private String columns;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Csempe implementáció")
    @Column(name = "minidetail_impl_id")
    private String miniDetailImplementationId;

    /**
     * The selection filter expression ties the filters that can be chosen to this component's
     * businessEntityDescriptor.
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

    @Lob
    @NotEntityItem
    @Column(name = "component_settings_xml")
    private String componentSettingsXml;

    @Transient
    private transient KanbanComponentSettings componentSettings;

    public KanbanComponentEntity() {
        setType(ScreenComponentType.KANBAN);
    }

    /**
     * Resets the type to KANBAN whatever was stored, matching the constructor.
     */
    @Override
    public void fillType() {
        setType(ScreenComponentType.KANBAN);
    }

    public String getColumns() {
        return columns;
    }

    public void setColumns(String columns) {
        this.columns = columns;
    }

    /**
     * Passing a bare null literal to setColumns does not compile, since both overloads accept it;
     * cast it to String or List to choose one.
     */
    public void setColumns(List<String> columnsAsList) {
        setColumns(CodeElementUtil.createStringValueFromList(columnsAsList, true, false));
    }

    public List<String> getColumnsAsList() {
        return CodeElementUtil.getCodeElementReferenceNames(getColumns(), true);
    }

    public String getMiniDetailImplementationId() {
        return miniDetailImplementationId;
    }

    public void setMiniDetailImplementationId(String miniDetailImplementationId) {
        this.miniDetailImplementationId = miniDetailImplementationId;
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
        this.componentSettings = null;
    }

    public KanbanComponentSettings getComponentSettings() {
        // Parses only when the cache is empty and XML exists, so a null XML gives null. XML that
        // holds another type fails the cast with ClassCastException.
        if (componentSettings == null && componentSettingsXml != null) {
            componentSettings = (KanbanComponentSettings) EntityUtils.fromXml(componentSettingsXml);
        }
        return componentSettings;
    }

    public void setComponentSettings(KanbanComponentSettings componentSettings) {
        this.componentSettings = componentSettings;
        // setComponentSettingsXml nulls the cache that was just set, so the next
        // getComponentSettings parses the XML again and returns that parsed object rather than
        // this instance.
        setComponentSettingsXml(EntityUtils.toXml(componentSettings));
    }

    @Override
    public KanbanComponentEntity clone() {
        // Builds a new entity in state INITIAL that shares the descriptor and primary filter
        // references and copies the columns, the implementation id and the settings XML. The clone
        // parses its own settings object.
        KanbanComponentEntity cloneKanbanComponentEntity = new KanbanComponentEntity();
        cloneKanbanComponentEntity.setState("INITIAL");
        cloneKanbanComponentEntity.setBusinessEntityDescriptor(this.getBusinessEntityDescriptor());
        cloneKanbanComponentEntity.setPrimaryFilter(this.getPrimaryFilter());
        cloneKanbanComponentEntity.setColumns(this.getColumns());
        cloneKanbanComponentEntity.setMiniDetailImplementationId(this.getMiniDetailImplementationId());
        cloneKanbanComponentEntity.setComponentSettingsXml(this.getComponentSettingsXml());

        return cloneKanbanComponentEntity;
    }

}
