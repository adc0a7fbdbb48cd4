package hu.pridatra.webdp.model.component;

import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.common.OverwritableEntity;
import hu.pridatra.webdp.model.common.ScreenComponentType;
import hu.pridatra.webdp.model.configuration.transfer.AuditedEntityConverter;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.envers.Audited;

/**
 * Képernyő komponensek ősosztálya. Minden komponens egy üzleti entitáshoz tartozik; a típusát a
 * leszármazott a fillType-ban állítja be.
 *
 * @param <T> the kind of configuration the component keeps
 */
@Entity
@Audited
@Table(name = "WDP_screen_component")
@Inheritance(strategy = InheritanceType.JOINED)
@WebdpModule(value = "wdp", defaultLabel = "Képernyő komponens")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticView", selector = "staticList")
public abstract class ScreenComponentEntity<T extends ComponentConfigurationEntity<?>> extends ModuleSpecificEntity
        implements OverwritableEntity {

    /**
     * Only refresh cascades to the descriptor; saving or deleting a component leaves the
     * descriptor untouched.
     */
    @ManyToOne(cascade = CascadeType.REFRESH)
    @JoinColumn(name = "fk_bentity_id")
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Üzleti entitás", mandatory = true)
    @XStreamConverter(AuditedEntityConverter.class)
    private BusinessEntityDescriptor businessEntityDescriptor;

    @Column(name = "type")
    @Enumerated(EnumType.STRING)
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Típus", editable = false)
    private ScreenComponentType type;

    @Column(name = "custom_type")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Egyedi típus")
    private String customType;

    @Column(name = "display_title")
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Név megjelenítés")
    private Boolean displayTitle = true;

    @Column(name = "overwritten")
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Felülírt", editable = false, configurable = false)
    private Boolean overwritten = false;

    /**
     * Not mapped: the configurations point to their component, and the component manager loads
     * and sets them. Components that keep no configurations ignore the setter.
     */
    @Transient
    @XStreamOmitField
    private Set<T> configurations = new HashSet<>();

    /**
     * Sets the type that belongs to the concrete component class.
     */
    public abstract void fillType();

    @Override
    public BusinessEntityDescriptor getBusinessEntityDescriptor() {
        return businessEntityDescriptor;
    }

    @Override
    public void setBusinessEntityDescriptor(BusinessEntityDescriptor businessEntityDescriptor) {
        this.businessEntityDescriptor = businessEntityDescriptor;
    }

    public ScreenComponentType getType() {
        return type;
    }

    public void setType(ScreenComponentType type) {
        this.type = type;
    }

    public String getCustomType() {
        return customType;
    }

    public void setCustomType(String customType) {
        this.customType = customType;
    }

    public Boolean getDisplayTitle() {
        return displayTitle;
    }

    public void setDisplayTitle(Boolean displayTitle) {
        this.displayTitle = displayTitle;
    }

    @Override
    public Boolean getOverwritten() {
        return overwritten;
    }

    public void setOverwritten(Boolean overwritten) {
        this.overwritten = overwritten;
    }

    public Set<T> getConfigurations() {
        return configurations;
    }

    public void setConfigurations(Set<T> configurations) {
        this.configurations = configurations;
    }

    public String getIconKey() {
        return "format-justify-center.png";
    }

    /**
     * A stored id always wins. Otherwise the id is the descriptor id, a slash and the reference
     * name, e.g. "wdp/Person/personList". The descriptor must be set when there is no id.
     */
    @Override
    public String generateId() {
        if (getId() != null) {
            return getId();
        }
        return businessEntityDescriptor.getId() + "/" + getReferenceName();
    }

    /**
     * The lifecycle of every component offers the drag-and-drop editor ("dndEdit"), a self-loop on
     * CREATED that saves the component; subclasses relabel it.
     */
    @Override
    public StateMachineBuilder getStateMachineBuilder() {
        TransitionConfiguration dndTransitionConfig = new TransitionConfiguration();
        dndTransitionConfig.setId(getClass().getSimpleName() + "DnDEditor");
        dndTransitionConfig.setBusinessEntityDescriptorId(getBusinessEntityDescriptorId());
        dndTransitionConfig.getPostFunctions().add(DefaultStateMachine.getSaveFunction(getClass()));
        return super.getStateMachineBuilder().addTransition(StateMachineBuilder.StateMachineTransitionBuilder
                .transition("dndEdit", "wdp/transition_desktopDnDEdit")
                .from(DefaultStateMachine.Status.CREATED.name())
                .to(DefaultStateMachine.Status.CREATED.name())
                .withConfiguration(dndTransitionConfig));
    }
}
