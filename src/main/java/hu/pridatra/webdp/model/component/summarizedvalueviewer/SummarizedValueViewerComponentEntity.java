/*
 * Persisted, audited screen component that shows a summarized value with a label key, an optional
 * entity filter and a theme color. The constructor and fillType both fix its type to
 * SUMMARIZED_VALUE_VIEWER, and it discards any configurations passed to it. clone builds a new
 * instance in the INITIAL state, while copy overwrites this instance with the listed fields of
 * another, including its state. getStateMachine reuses the inherited machine and only relabels its
 * dndEdit transition.
 */
package hu.pridatra.webdp.model.component.summarizedvalueviewer;

import com.thoughtworks.xstream.annotations.XStreamConverter;

import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.ScreenComponentType;
import hu.pridatra.webdp.model.component.ComponentConfigurationEntity;
import hu.pridatra.webdp.model.component.ScreenComponentEntity;
import hu.pridatra.webdp.model.configuration.transfer.AuditedEntityConverter;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name = "WDP_sum_val_viewer_comp")
@WebdpModule(value = "wdp", defaultLabel = "Összesített érték megjelenítő komponens")
@StaticViewConfigurations(view = "staticView", edit = "staticEdit", selector = "staticList",
                          list = "staticList")
public class SummarizedValueViewerComponentEntity extends ScreenComponentEntity<ComponentConfigurationEntity<?>> {

    /**
     * Mandatory label key: the column is declared non-null and the form field is marked mandatory.
     */
    @Column(name = "label_univ", nullable = false)
    @EntityFieldType(defaultLabel = "Címke", fieldType = "UnivField", mandatory = true)
    private String labelUniv;

    /**
     * Optional many-to-one link to a filter. The XStream converter controls how this reference is
     * written when the component is serialized with XStream.
     */
    @ManyToOne
    @JoinColumn(name = "fk_entity_filter")
    @EntityFieldType(defaultLabel = "Szűrő", fieldType = "RelationField")
    @XStreamConverter(value = AuditedEntityConverter.class)
    private EntityFilterEntity filter;

    /**
     * Stored as the constant name, for example ORANGE. Renaming a WebdpThemeColor constant means
     * existing rows no longer match any constant.
     */
    @Column(name = "color")
    @Enumerated(EnumType.STRING)
    @EntityFieldType(defaultLabel = "Szín", fieldType = "CodeBaseField")
    private WebdpThemeColor color;

    /**
     * A new instance is typed immediately, so the type is set before any setter or clone step
     * runs.
     */
    public SummarizedValueViewerComponentEntity() {
        setType(ScreenComponentType.SUMMARIZED_VALUE_VIEWER);
    }

    public String getLabelUniv() {
        return labelUniv;
    }

    public void setLabelUniv(String labelUniv) {
        this.labelUniv = labelUniv;
    }

    public EntityFilterEntity getFilter() {
        return filter;
    }

    public void setFilter(EntityFilterEntity filter) {
        this.filter = filter;
    }

    public WebdpThemeColor getColor() {
        return color;
    }

    public void setColor(WebdpThemeColor color) {
        this.color = color;
    }

    /**
     * Sets the same fixed type as the constructor. Calling it on any instance, including one whose
     * type was overwritten by clone or copy, leaves SUMMARIZED_VALUE_VIEWER.
     */
    @Override
    public void fillType() {
        setType(ScreenComponentType.SUMMARIZED_VALUE_VIEWER);
    }

    /**
     * This override discards its argument, so the setConfigurations calls in clone and copy have
     * no effect.
     */
    @Override
    public void setConfigurations(Set<ComponentConfigurationEntity<?>> configurations) {
        // this component keeps no configurations
    }

    /**
     * Builds a new instance field by field instead of calling Object.clone. The id is never set,
     * and the state starts as INITIAL rather than the source's state. The filter and the other
     * referenced objects are assigned by reference, so the clone shares them with the source.
     */
    @Override
    public SummarizedValueViewerComponentEntity clone() {
        SummarizedValueViewerComponentEntity summarizedValueViewerComponentEntity = new SummarizedValueViewerComponentEntity();

        summarizedValueViewerComponentEntity.setState("INITIAL");
        summarizedValueViewerComponentEntity.setBusinessEntityDescriptor(this.getBusinessEntityDescriptor());
        summarizedValueViewerComponentEntity.setCustomType(this.getCustomType());
        summarizedValueViewerComponentEntity.setLabelUniv(this.getLabelUniv());
        summarizedValueViewerComponentEntity.setFilter(this.getFilter());
        summarizedValueViewerComponentEntity.setColor(this.getColor());
        // Overwrites the type set by the constructor with the source's type.
        summarizedValueViewerComponentEntity.setType(this.getType());
        summarizedValueViewerComponentEntity.setConfigurations(this.getConfigurations());
        summarizedValueViewerComponentEntity.setOverwritten(this.getOverwritten());
        summarizedValueViewerComponentEntity.setLastUser(this.getLastUser());
        summarizedValueViewerComponentEntity.setLastTransition(this.getLastTransition());
        summarizedValueViewerComponentEntity.setLastTime(this.getLastTime());
        summarizedValueViewerComponentEntity.setDisplayNameUniv(this.getDisplayNameUniv());
        summarizedValueViewerComponentEntity.setDescription(this.getDescription());
        summarizedValueViewerComponentEntity.setDeleted(this.getDeleted());
        summarizedValueViewerComponentEntity.setCreateUser(this.getCreateUser());
        summarizedValueViewerComponentEntity.setCreateTime(this.getCreateTime());

        return summarizedValueViewerComponentEntity;
    }

    /**
     * Unlike clone, this copies the source's state too and writes into this existing instance. The
     * id is left untouched, and referenced objects such as the filter are shared with the source,
     * not duplicated.
     */
    public void copy(final SummarizedValueViewerComponentEntity fromComponentEntity) {
        setState(fromComponentEntity.getState());
        setBusinessEntityDescriptor(fromComponentEntity.getBusinessEntityDescriptor());
        setCustomType(fromComponentEntity.getCustomType());
        setLabelUniv(fromComponentEntity.getLabelUniv());
        setFilter(fromComponentEntity.getFilter());
        setColor(fromComponentEntity.getColor());
        setType(fromComponentEntity.getType());
        setConfigurations(fromComponentEntity.getConfigurations());
        setOverwritten(fromComponentEntity.getOverwritten());
        setLastUser(fromComponentEntity.getLastUser());
        setLastTransition(fromComponentEntity.getLastTransition());
        setLastTime(fromComponentEntity.getLastTime());
        setDisplayNameUniv(fromComponentEntity.getDisplayNameUniv());
        setDescription(fromComponentEntity.getDescription());
        setDeleted(fromComponentEntity.getDeleted());
        setCreateUser(fromComponentEntity.getCreateUser());
        setCreateTime(fromComponentEntity.getCreateTime());
    }

    /**
     * Takes the inherited machine and changes only the label key of the transition with id dndEdit
     * to the modify label. It expects the inherited machine to contain that transition.
     */
    @Override
    public StateMachine getStateMachine() {
        StateMachine stateMachine = super.getStateMachine();
        StateMachineTransition dndTransition = stateMachine.getTransition("dndEdit");
        dndTransition.setNameUniv("wdp/transition_Modify");
        return stateMachine;
    }
}
