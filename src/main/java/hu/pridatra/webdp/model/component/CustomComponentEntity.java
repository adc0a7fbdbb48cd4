/*
 * Persisted, audited screen component whose content is a free-form XML structure plus a custom
 * type string, both kept in this class's own columns. fillType marks it as CUSTOM. clone makes a
 * copy in state INITIAL that carries only the descriptor, custom type and XML, and getStateMachine
 * renames the inherited dndEdit transition to the modify label.
 */
package hu.pridatra.webdp.model.component;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.ScreenComponentType;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;

import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

@Audited
@Entity
@Table(name = "WDP_CUSTOM_COMPONENT")
@WebdpModule(value = "wdp", defaultLabel = "Megjegyzés")
@StaticViewConfigurations(
        list = "staticList",
        edit = "staticEdit",
        view = "staticView",
        selector = "staticList"
)
public class CustomComponentEntity extends ScreenComponentEntity<ComponentConfigurationEntity<?>> {
    /**
     * The overriding custom type getter and setter below read and write this field, so the value
     * goes to this class's custom_type column.
     */
    @Column(name = "custom_type")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Egyedi típus")
    private String customType;

    /**
     * Marked for lazy fetch, as a hint that the XML need not be loaded together with the rest of
     * the row.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Column(name = "structureXml")
    @NotEntityItem
    private String structureXml;

    @Override
    public String getIconKey() {
        return null;
    }

    public CustomComponentEntity() {
        super();
    }

    public String getStructureXml() {
        return structureXml;
    }

    public void setStructureXml(String structureXml) {
        this.structureXml = structureXml;
    }

    @Override
    public String getCustomType() {
        return this.customType;
    }

    @Override
    public void setCustomType(String customType) {
        this.customType = customType;
    }

    @Override
    public void fillType() {
        this.setType(ScreenComponentType.CUSTOM);
    }

    /**
     * The body is empty, so this class does not store configurations passed in.
     */
    @Override
    public void setConfigurations(Set<ComponentConfigurationEntity<?>> configurations) {
    }

    @Override
    public CustomComponentEntity clone() {
        // Copies fewer fields than the chart component's clone does: no type, audit data, display
        // name or configurations. The state is reset to INITIAL and no id is set.
        final CustomComponentEntity customComponentEntity = new CustomComponentEntity();
        customComponentEntity.setState("INITIAL");
        customComponentEntity.setBusinessEntityDescriptor(this.getBusinessEntityDescriptor());
        customComponentEntity.setCustomType(this.getCustomType());
        customComponentEntity.setStructureXml(this.getStructureXml());
        return customComponentEntity;
    }

    @Override
    public StateMachine getStateMachine() {
        StateMachine stateMachine = super.getStateMachine();
        final StateMachineTransition dndTransition = stateMachine.getTransition("dndEdit");
        dndTransition.setNameUniv("wdp/transition_Modify");
        return stateMachine;
    }
}
