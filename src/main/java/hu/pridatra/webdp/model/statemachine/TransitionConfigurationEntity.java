/*
 * JPA entity, audited by Hibernate Envers and stored in WDP_TRANSITION_CONFIG, that configures how
 * one transition behaves. It covers the owning state machine, the triggering event descriptor, two
 * precondition rules, the blocking mode with its blocked list, the page to load or a rule to
 * choose one, button and message texts, and an ordered list of post functions. generateId combines
 * the state machine or business entity descriptor with the reference name to build the id.
 * Relations carry an XStream converter for transfer.
 */
package hu.pridatra.webdp.model.statemachine;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.annotations.XStreamConverter;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.configuration.transfer.AuditedEntityConverter;
import hu.pridatra.webdp.model.event.EventDescriptor;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.statemachine.config.Function;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

/**
 * Állapotgép átmenet konfigurációs objektum, amely megadja, hogy egy adott átmenet esetén
 * milyen módon viselkedjen a rendszer. Pl. a pageId-vel adható meg, melyik oldal töltődjön be.
 */
@Entity
@Audited
@Table(name = "WDP_TRANSITION_CONFIG")
@WebdpModule(value = "wdp", defaultLabel = "Állapotátmenet konfiguráció")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class TransitionConfigurationEntity extends BusinessConfigurationEntity {

    /**
     * Lazy relation to the owning state machine. generateId reads its main flag and id, so it
     * needs a state machine that can still be loaded.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_state_machine_id")
    @XStreamConverter(AuditedEntityConverter.class)
    private StateMachineEntity stateMachineEntity;

    /**
     * Event descriptor linked to the transition; it is not configurable in the entity field
     * metadata.
     */
    @XStreamConverter(AuditedEntityConverter.class)
    @ManyToOne(fetch = FetchType.LAZY)
    @EntityFieldType(fieldType = "RelationField", configurable = false, defaultLabel = "Esemény leíró")
    @JoinColumn(name = "fk_event_descr_id")
    private EventDescriptor eventDescriptor;

    /**
     * Rule checked before the transition itself; it is kept separate from eventPreCondition, which
     * guards event starting.
     */
    @XStreamConverter(AuditedEntityConverter.class)
    @EntityFieldType(fieldType = "RelationField", configurable = false, defaultLabel = "Előfeltétel")
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_precondition_id")
    private RuleEntity preCondition;

    @XStreamConverter(AuditedEntityConverter.class)
    @EntityFieldType(fieldType = "RelationField", configurable = false, defaultLabel = "Esemény indítás előfeltétele")
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_event_precondition_id")
    private RuleEntity eventPreCondition;

    /**
     * Stored as the enum constant's name, so renaming a TransitionBlockMethod constant breaks
     * existing rows.
     */
    @Column(name = "transition_block_method", length = 100)
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Átmenetek blokkolásának módja")
    @Enumerated(EnumType.STRING)
    private TransitionBlockMethod transitionBlockMethod;

    /**
     * Free text up to 4000 characters. According to the TransitionBlockMethod docs it lists
     * transition and state ids used by the CUSTOM mode.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Blokkolt átmenetek")
    @Column(length = 4000, name = "blocked_transitions")
    private String blockedTransitions;

    /**
     * Page ID betöltendő oldal.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Betöltendő oldal")
    @Column(name = "page_id", length = 200)
    private String pageId;

    /**
     * Rule-based alternative to the fixed pageId when choosing which page to load.
     */
    @XStreamConverter(AuditedEntityConverter.class)
    @EntityFieldType(fieldType = "RelationField", configurable = false, defaultLabel = "Döntési szabály")
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "page_rule_id")
    private RuleEntity pageChooseRule;

    @Column(name = "save_button_name_univ")
    @EntityFieldType(fieldType = "UnivField", defaultLabel = "Mentés gomb megnevezése")
    private String saveButtonNameUniv;

    @Column(name = "button_group_name_univ")
    @EntityFieldType(fieldType = "UnivField", defaultLabel = "Gombcsoport neve")
    private String buttonGroupNameUniv;

    /**
     * The confirmation and success texts use the long universal field type, while the button names
     * use the short one.
     */
    @Column(name = "confirmation_univ")
    @EntityFieldType(fieldType = "UnivLongField", defaultLabel = "Megerősítő üzenet")
    private String confirmationUniv;

    @Column(name = "success_univ")
    @EntityFieldType(fieldType = "UnivLongField", defaultLabel = "Sikerüzenet")
    private String successUniv;

    /**
     * Function owns the foreign key (mappedBy), so each function must point back to this
     * configuration. Cascade plus orphanRemoval deletes a function that is dropped from the list,
     * and the list index is written to the priority column, so list order is execution order.
     */
    @EntityFieldType(fieldType = "RelationField", configurable = false, defaultLabel = "Műveletek")
    @OneToMany(mappedBy = "transitionConfigurationEntity", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderColumn(name = "priority")
    private List<Function> postFunctions = Lists.newArrayList();

    /**
     * Final, so subclasses cannot change the id scheme. An existing id always wins. Under a
     * non-main state machine "sm1" with reference name "approve", the id is "sm1/approve".
     * Otherwise, with descriptor "ord", it is "ord/transitionconfig/approve".
     */
    @Override
    public final String generateId() {
        if (getId() != null) {
            return getId();
        }

        if (stateMachineEntity != null && !stateMachineEntity.getMain()) {
            return stateMachineEntity.getId() + "/" + getReferenceName();
        }

        return getBusinessEntityDescriptor().getId() + "/" + getUniqueIdPart() + "/" + getReferenceName();
    }

    public StateMachineEntity getStateMachineEntity() {
        return stateMachineEntity;
    }

    public void setStateMachineEntity(StateMachineEntity stateMachineEntity) {
        this.stateMachineEntity = stateMachineEntity;
    }

    public RuleEntity getPreCondition() {
        return preCondition;
    }

    public void setPreCondition(RuleEntity preCondition) {
        this.preCondition = preCondition;
    }

    public RuleEntity getEventPreCondition() {
        return eventPreCondition;
    }

    public void setEventPreCondition(RuleEntity eventPreCondition) {
        this.eventPreCondition = eventPreCondition;
    }

    public TransitionBlockMethod getTransitionBlockMethod() {
        return transitionBlockMethod;
    }

    public void setTransitionBlockMethod(TransitionBlockMethod transitionBlockMethod) {
        this.transitionBlockMethod = transitionBlockMethod;
    }

    public String getBlockedTransitions() {
        return blockedTransitions;
    }

    public void setBlockedTransitions(String blockedTransitions) {
        this.blockedTransitions = blockedTransitions;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public RuleEntity getPageChooseRule() {
        return pageChooseRule;
    }

    public void setPageChooseRule(RuleEntity pageChooseRule) {
        this.pageChooseRule = pageChooseRule;
    }

    public List<Function> getPostFunctions() {
        return postFunctions;
    }

    public void setPostFunctions(List<Function> postFunctions) {
        this.postFunctions = postFunctions;
    }

    public String getSaveButtonNameUniv() {
        return saveButtonNameUniv;
    }

    public String getButtonGroupNameUniv() {
        return buttonGroupNameUniv;
    }

    public void setButtonGroupNameUniv(String buttonGroupNameUniv) {
        this.buttonGroupNameUniv = buttonGroupNameUniv;
    }

    public void setSaveButtonNameUniv(String saveButtonNameUniv) {
        this.saveButtonNameUniv = saveButtonNameUniv;
    }

    public String getConfirmationUniv() {
        return confirmationUniv;
    }

    public void setConfirmationUniv(String confirmationUniv) {
        this.confirmationUniv = confirmationUniv;
    }

    public String getSuccessUniv() {
        return successUniv;
    }

    public void setSuccessUniv(String successUniv) {
        this.successUniv = successUniv;
    }

    public EventDescriptor getEventDescriptor() {
        return eventDescriptor;
    }

    public void setEventDescriptor(EventDescriptor eventDescriptor) {
        this.eventDescriptor = eventDescriptor;
    }

    /**
     * Fixed middle segment used only by the third branch of generateId.
     */
    @Override
    protected String getUniqueIdPart() {
        return "transitionconfig";
    }
}
