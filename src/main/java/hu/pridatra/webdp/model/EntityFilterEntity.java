/*
 * Audited JPA entity holding a filter definition for one business entity descriptor. It stores
 * free-text filter content, a filter type, a validation message id and a serialized condition
 * list. Its state machine starts from the default one and adds a transition that opens a dedicated
 * filter-content edit page and then saves. Ids are built under the descriptor's id, and the
 * descriptor is the breadcrumb parent. List and grid components that use this filter as their
 * primary filter are reached through inverse collections that are not exported.
 */
package hu.pridatra.webdp.model;

import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityDescriptorAware;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.component.GridComponentEntity;
import hu.pridatra.webdp.model.component.ListComponentEntity;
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
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name = "WDP_entity_filter_entity")
@WebdpModule(value = "wdp", defaultLabel = "Entitás szűrő")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class EntityFilterEntity
        extends ModuleSpecificEntity
        implements BreadcrumbElement, BusinessEntityDescriptorAware
{
    /**
     * Refreshing this filter also refreshes the descriptor, because of CascadeType.REFRESH. On
     * XStream export the descriptor is written through AuditedEntityConverter rather than as a
     * nested object. generateId dereferences this field without a null check.
     */
    @ManyToOne(cascade = CascadeType.REFRESH)
    @JoinColumn(name = "fk_bentity_id")
    @XStreamConverter(AuditedEntityConverter.class)
    private BusinessEntityDescriptor businessEntityDescriptor;

    /**
     * Free-text filter definition, stored as a LOB so its length is not bounded by an ordinary
     * column.
     */
    @Lob
    @Column(name = "filter_content")
    @EntityFieldType(fieldType = "TextAreaField", defaultLabel = "Szűrő")
    private String filterContent;

    /**
     * Stored by constant name (TECHNICAL or TABULAR), so renaming a constant leaves existing rows
     * unreadable.
     */
    @Column(name = "filter_type")
    @Enumerated(EnumType.STRING)
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Szűrő típusa")
    private FilterEntityType filterType;

    /**
     * Universal-language id of the message shown when validation against this filter fails, rather
     * than the message text itself.
     */
    @Column(name = "validation_univ")
    @EntityFieldType(fieldType = "UnivField", defaultLabel = "Validációs üzenet")
    private String validationUniv;

    /**
     * Marked NotEntityItem, so it is kept apart from the generic entity field set while still
     * being persisted as a LOB.
     */
    @Lob
    @Column(name = "condition_list_xml")
    @NotEntityItem
    private String conditionListXml;

    /**
     * This is the inverse side of ListComponentEntity.primaryFilter, so changing this set does not
     * change the stored links; it is also skipped on XStream export.
     */
    @OneToMany(mappedBy = "primaryFilter")
    @XStreamOmitField
    private Set<ListComponentEntity> listComponents = new HashSet<>();

    /**
     * This is the inverse side of GridComponentEntity.primaryFilter, with the same persistence and
     * export behaviour as listComponents.
     */
    @OneToMany(mappedBy = "primaryFilter")
    @XStreamOmitField
    private Set<GridComponentEntity> gridComponents = new HashSet<>();

    @Override
    public BusinessEntityDescriptor getBusinessEntityDescriptor() {
        return businessEntityDescriptor;
    }

    @Override
    public void setBusinessEntityDescriptor(BusinessEntityDescriptor businessEntityDescriptor) {
        this.businessEntityDescriptor = businessEntityDescriptor;
    }

    public String getConditionListXml() {
        return conditionListXml;
    }

    public void setConditionListXml(String conditionListXml) {
        this.conditionListXml = conditionListXml;
    }

    public Set<ListComponentEntity> getListComponents() {
        return listComponents;
    }

    public void setListComponents(Set<ListComponentEntity> listComponents) {
        this.listComponents = listComponents;
    }

    public Set<GridComponentEntity> getGridComponents() {
        return gridComponents;
    }

    public void setGridComponents(Set<GridComponentEntity> gridComponents) {
        this.gridComponents = gridComponents;
    }

    /**
     * Builds a fresh builder on every call, starting from the default state machine for this class
     * and descriptor. It adds a "filterContentEdit" transition that loops from CREATED back to
     * CREATED. The transition opens "NormalFilterEditPage" and runs the default save function
     * afterwards, so a filter can be re-edited without leaving its state.
     */
    @Override
    public StateMachineBuilder getStateMachineBuilder() {
        StateMachineBuilder stateMachineBuilder = DefaultStateMachine.create(getClass(), getBusinessEntityDescriptorId(), false, true);
        TransitionConfiguration filterContentEditConfig = new TransitionConfiguration();
        filterContentEditConfig.setId("filterContentEdit");
        filterContentEditConfig.setBusinessEntityDescriptorId(getBusinessEntityDescriptorId());
        filterContentEditConfig.setPageId("NormalFilterEditPage");
        filterContentEditConfig.getPostFunctions().add(DefaultStateMachine.getSaveFunction(getClass()));

        stateMachineBuilder.addTransition(StateMachineBuilder.StateMachineTransitionBuilder.transition("filterContentEdit", "wdp/transition_Modify")
                .from(DefaultStateMachine.Status.CREATED.name()).to(DefaultStateMachine.Status.CREATED.name())
                .withConfiguration(filterContentEditConfig));
        return stateMachineBuilder;
    }

    /**
     * Returns the assigned id if there is one. Otherwise it requires a non-null descriptor and
     * throws NullPointerException without one.
     */
    @Override
    public String generateId() {
        if (getId() != null) {
            return getId();
        }
        // Example: descriptor id "sales/order" with reference name "open" gives
        // "sales/order/filter/open". The "/filter/" segment keeps filter ids apart from other ids
        // under the same descriptor.
        return businessEntityDescriptor.getId() + "/filter/" + getReferenceName();
    }

    /**
     * The breadcrumb steps back to the descriptor the filter belongs to.
     */
    @Override
    public AuditedEntity<?> getPreviousElement() {
        return getBusinessEntityDescriptor();
    }

    /**
     * The breadcrumb label is the display name's universal-language id.
     */
    @Override
    public String getBreadcrumbElementUniv() {
        return getDisplayNameUniv();
    }

    public String getFilterContent() {
        return filterContent;
    }

    public void setFilterContent(String filterContent) {
        this.filterContent = filterContent;
    }

    public FilterEntityType getFilterType() {
        return filterType;
    }

    public void setFilterType(FilterEntityType filterType) {
        this.filterType = filterType;
    }

    public String getValidationUniv() {
        return validationUniv;
    }

    public void setValidationUniv(String validationUniv) {
        this.validationUniv = validationUniv;
    }
}
