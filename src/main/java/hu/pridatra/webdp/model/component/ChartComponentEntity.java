/*
 * Persisted, audited screen component that describes a chart through its chart type, an XML
 * structure stored as a LOB and a help-text univ. The type is set to CHART both in the constructor
 * and in fillType. clone builds a new instance reset to state INITIAL and copies the descriptive
 * and audit fields onto it. getStateMachine renames the inherited drag-and-drop edit transition to
 * the modify label.
 */
package hu.pridatra.webdp.model.component;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.chart.ChartComponentType;
import hu.pridatra.webdp.model.common.ScreenComponentType;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name = "WDP_chart_component")
@WebdpModule(value = "wdp", defaultLabel = "Diagram komponens")
@StaticViewConfigurations(
        list = "staticList",
        edit = "staticEdit",
        view = "staticView",
        selector = "staticList"
)
public class ChartComponentEntity extends ScreenComponentEntity<ComponentConfigurationEntity<?>> {

    /**
     * Stored by enum constant name, so renaming a ChartComponentType constant no longer matches
     * rows saved under the old name.
     */
    @Column(name = "chart_type")
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Diagram típus", mandatory = true)
    @Enumerated(EnumType.STRING)
    private ChartComponentType chartType;

    /**
     * Chart structure as XML text, persisted in a LOB column.
     */
    @Lob
    @NotEntityItem
    @Column(name = "structureXml")
    private String structureXml;

    @Column(name = "hint_univ")
    @EntityFieldType(fieldType = "UnivLongField", defaultLabel = "Súgó")
    private String hintUniv;

    public ChartComponentEntity() {
        // Setting the type here makes a new instance CHART even before fillType runs.
        setType(ScreenComponentType.CHART);
    }

    public ChartComponentType getChartType() {
        return chartType;
    }

    public void setChartType(ChartComponentType chartType) {
        this.chartType = chartType;
    }

    public String getStructureXml() {
        return structureXml;
    }

    public void setStructureXml(String structureXml) {
        this.structureXml = structureXml;
    }

    public String getHintUniv() {
        return hintUniv;
    }

    public void setHintUniv(String hintUniv) {
        this.hintUniv = hintUniv;
    }

    @Override
    public void fillType() {
        setType(ScreenComponentType.CHART);
    }

    /**
     * The body is empty, so this class does not store configurations passed in.
     */
    @Override
    public void setConfigurations(Set<ComponentConfigurationEntity<?>> configurations) {
    }

    @Override
    public ChartComponentEntity clone() {
        final ChartComponentEntity chartComponentEntity = new ChartComponentEntity();
        // The copy starts in INITIAL whatever the source's state is, yet keeps the source's audit
        // values such as last user, last transition and create time. No id is set here.
        chartComponentEntity.setState("INITIAL");
        chartComponentEntity.setBusinessEntityDescriptor(this.getBusinessEntityDescriptor());
        chartComponentEntity.setCustomType(this.getCustomType());
        chartComponentEntity.setChartType(this.getChartType());
        chartComponentEntity.setStructureXml(this.getStructureXml());
        chartComponentEntity.setHintUniv(this.getHintUniv());
        chartComponentEntity.setType(this.getType());
        chartComponentEntity.setConfigurations(this.getConfigurations());
        chartComponentEntity.setOverwritten(this.getOverwritten());

        chartComponentEntity.setLastUser(this.getLastUser());
        chartComponentEntity.setLastTransition(this.getLastTransition());
        chartComponentEntity.setLastTime(this.getLastTime());
        chartComponentEntity.setDisplayNameUniv(this.getDisplayNameUniv());
        chartComponentEntity.setDescription(this.getDescription());
        chartComponentEntity.setDeleted(this.getDeleted());
        chartComponentEntity.setCreateUser(this.getCreateUser());
        chartComponentEntity.setCreateTime(this.getCreateTime());

        return chartComponentEntity;
    }

    @Override
    public StateMachine getStateMachine() {
        StateMachine stateMachine = super.getStateMachine();
        // Relies on the inherited state machine defining a dndEdit transition; its display name is
        // replaced with the modify label before the machine is returned.
        final StateMachineTransition dndTransition = stateMachine.getTransition("dndEdit");
        dndTransition.setNameUniv("wdp/transition_Modify");
        return stateMachine;
    }
}
