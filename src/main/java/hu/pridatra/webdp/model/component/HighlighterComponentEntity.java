/*
 * Stores a highlighter (data emphasis) component. It inherits the edit component's structure,
 * nested-property and settings XML, and adds one rule for formatting values. fillType marks it as
 * HIGHLIGHTER. Two inherited setters are overridden to ignore their input, so through them it can
 * never be flagged as a summary component or given fine-tuning configurations. clone starts a
 * fresh INITIAL copy that carries the rule and the XML text of the inherited settings.
 */
package hu.pridatra.webdp.model.component;

import com.thoughtworks.xstream.annotations.XStreamConverter;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.ScreenComponentType;
import hu.pridatra.webdp.model.configuration.transfer.AuditedEntityConverter;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.rule.RuleEntity;

import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

/**
 * Az adatkiemelő komponens adatait tartalmazó entitás osztály.
 */
@Audited
@Entity
@Table(name = "WDP_HIGHLIGHTER_COMP")
@WebdpModule(value = "wdp", defaultLabel = "Adatkiemelő komponens")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticView", selector = "staticList")
public class HighlighterComponentEntity extends EditComponentEntity {

    /**
     * Rule used to format the highlighted values; in XStream output this reference is handled by
     * the audited-entity converter.
     */
    @ManyToOne
    @JoinColumn(name = "fk_format_rule_id")
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Értékformázó szabály")
    @XStreamConverter(value = AuditedEntityConverter.class)
    private RuleEntity valueFormatRule;

    public HighlighterComponentEntity() {
    }

    public HighlighterComponentEntity(String referenceName, String displayNameUniv, String description,
                                      String structureXml, Long dataSourceId, String dataSourceClass,
                                      BusinessEntityDescriptor businessEntityDescriptor,
                                      Set<EditComponentConfigurationEntity> editComponentConfigurations) {

        // Passes every argument unchanged to the edit component constructor; valueFormatRule stays
        // null until set separately.
        super(referenceName, displayNameUniv, description, structureXml, dataSourceId, dataSourceClass,
                businessEntityDescriptor, editComponentConfigurations);
    }

    @Override
    public void fillType() {
        this.setType(ScreenComponentType.HIGHLIGHTER);
    }

    /**
     * Ignores the argument, so the summary flag keeps whatever value it already had.
     */
    @Override
    public void setSummaryComponent(Boolean summaryComponent) {
        //A highlighter komponens nem használható fel summaryComponentként
    }

    /**
     * Drops the given set; any configurations already held are left as they were.
     */
    @Override
    public void setConfigurations(Set<EditComponentConfigurationEntity> configurations) {

    }

    public RuleEntity getValueFormatRule() {
        return valueFormatRule;
    }

    public void setValueFormatRule(RuleEntity valueFormatRule) {
        this.valueFormatRule = valueFormatRule;
    }

    @Override

    public String toString() {

        // Includes reference name, description, type, id and the deletion flag; the format rule
        // and the XML fields are left out.
        return "HighlighterComponentEntity [referenceName=" + this.getReferenceName() + ", description="
                + this.getDescription() + ", type=" + this.getType() + ", id=" + this.getId()
                + ", deleted=" + this.isDeleted();

    }

    @Override
    public HighlighterComponentEntity clone() {
        HighlighterComponentEntity cloneHighlighterComponentEntity = new HighlighterComponentEntity();

        // The copy starts in the INITIAL state and shares the descriptor and rule references;
        // naming fields and id are not copied.
        cloneHighlighterComponentEntity.setState("INITIAL");
        cloneHighlighterComponentEntity.setBusinessEntityDescriptor(this.getBusinessEntityDescriptor());
        cloneHighlighterComponentEntity.setValueFormatRule(this.getValueFormatRule());
        // Copies the XML text rather than decoded objects, so no deserialized structure or
        // settings instance is shared between the original and the clone.
        cloneHighlighterComponentEntity.setStructureXml(this.getStructureXml());
        cloneHighlighterComponentEntity.setNestedpropertiesXML(this.getNestedpropertiesXML());
        cloneHighlighterComponentEntity.setComponentSettingsXml(this.getComponentSettingsXml());

        return cloneHighlighterComponentEntity;
    }

}
