/*
 * Persisted request to check the configuration of one business module for chosen languages, with
 * options to include associated elements and to hide warnings. Its state machine starts in
 * CREATED, where the edit page is shown, and a start transition leads to FINISHED, where a results
 * page is shown. From FINISHED the check can be restarted in place, and either state can be
 * deleted. The findings are ConfigCheckResultItemEntity rows that point back to this entity and
 * are removed together with it. Both the generated id and the breadcrumb hang off the module.
 */
package hu.pridatra.webdp.model.configCheck;

import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.ModuleUtils;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder;
import hu.pridatra.webdp.model.statemachine.config.Function;
import hu.pridatra.webdp.model.statemachine.config.FunctionType;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@WebdpModule(value = "wdp", defaultLabel = "Konfiguráció ellenőrzés")
@Entity
@Table(name = "wdp_config_check_entity")
@StaticViewConfigurations(view = "staticEdit", edit = "staticEdit", selector = "staticList", list = "staticList")
public class ConfigCheckEntity extends ModuleSpecificEntity implements BreadcrumbElement {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the restart transition that getStateMachineBuilder adds from FINISHED back to
     * FINISHED.
     */
    public static final String RESTART_CONFIG_CHECK_TRANSITION_ID = "RESTART_CONFIG_CHECK";

    /**
     * Defaults to true for new instances, as does hideWarnings below.
     */
    @EntityFieldType(defaultLabel = "Az elem asszociációira is", fieldType = "BooleanField")
    private Boolean checkAssociated = true;

    /**
     * Mandatory, and kept as a single string even though the form field is multi-select.
     */
    @EntityFieldType(defaultLabel = "Nyelvek", fieldType = "MultiselectCodeBaseField", mandatory = true)
    private String languages;

    @ManyToOne
    @JoinColumn(name = "fk_business_module_id")
    private BusinessModuleEntity module;

    /**
     * Inverse side of the link. The configCheckEntity field of each result item owns the foreign
     * key, so a result is tied to this check by setting that field, not by adding it to this list.
     * Removing the check removes its results, and the list is loaded only when first accessed.
     */
    @OneToMany(cascade = CascadeType.REMOVE, fetch = FetchType.LAZY, mappedBy = "configCheckEntity")
    private List<ConfigCheckResultItemEntity> resultItems;

    @EntityFieldType(defaultLabel = "Ne mutassa a figyelmeztetéseket", fieldType = "BooleanField")
    private Boolean hideWarnings = true;

    public Boolean getCheckAssociated() {
        return checkAssociated;
    }

    public void setCheckAssociated(Boolean checkAssociated) {
        this.checkAssociated = checkAssociated;
    }

    public String getLanguages() {
        return languages;
    }

    public void setLanguages(String languages) {
        this.languages = languages;
    }

    public BusinessModuleEntity getModule() {
        return module;
    }

    public void setModule(BusinessModuleEntity module) {
        this.module = module;
    }

    /**
     * Starts from the builder the superclass returns and adds nodes and transitions to it, rather
     * than building a new one.
     */
    @Override
    public StateMachineBuilder getStateMachineBuilder() {
        StateMachineBuilder stateMachineBuilder = super.getStateMachineBuilder();

        final String createdState = DefaultStateMachine.Status.CREATED.toString();
        final String finishedState = "FINISHED";
        final String startConfigCheckTransitionId = "START_CONFIG_CHECK";
        final String viewResultViewConfigId = "ConfigCheckEditPageWithResults";

        StateMachineBuilder.InitialNodeBuilder initialNode = StateMachineBuilder.InitialNodeBuilder
                .initialNode(BigDecimal.ZERO, BigDecimal.ZERO);

        StateMachineBuilder.TerminateNodeBuilder terminateNode = StateMachineBuilder.TerminateNodeBuilder
                .terminateNode(1);

        // One configuration object is shared by the start and restart transitions. Both run the
        // operation found at this entity's URL for START_CONFIG_CHECK and then the save function,
        // in that order, so a restart repeats exactly what the first run did.
        TransitionConfiguration startConfigCheckTransition = new TransitionConfiguration();
        startConfigCheckTransition.setId(startConfigCheckTransitionId);
        startConfigCheckTransition.setBusinessEntityDescriptorId(getBusinessEntityDescriptorId());
        startConfigCheckTransition.getPostFunctions().add(new Function(
                ModuleUtils.getFullUrlForEntity(getClass(), startConfigCheckTransitionId),
                FunctionType.OPERATION, ""));
        startConfigCheckTransition.getPostFunctions().add(DefaultStateMachine.getSaveFunction(getClass()));

        // Each state needs its own delete transition. The second id is built from the state name,
        // giving FINISHED_NODE_delete, which keeps it distinct from the first one, delete.
        stateMachineBuilder
                .withNodes(initialNode,
                        StateMachineBuilder.StateMachineStateBuilder
                                .state(createdState, DefaultStateMachine.Status.CREATED.getUniversalLanguageId(),
                                        new BigDecimal("0.2"), new BigDecimal("0.2"))
                                .withPageId("staticEdit"),
                        StateMachineBuilder.StateMachineStateBuilder
                                .state(finishedState, "wdp/configCheckFinishedState",
                                        new BigDecimal("1"), new BigDecimal("1"))
                                .withPageId(viewResultViewConfigId),
                        terminateNode)
                .addTransition(StateMachineBuilder.StateMachineTransitionBuilder
                        .transition(startConfigCheckTransitionId,
                                "wdp/configCheckStartTransition")
                        .from(createdState)
                        .to(finishedState)
                        .withConfiguration(startConfigCheckTransition))
                .addTransition(StateMachineBuilder.StateMachineTransitionBuilder
                        .transition("delete", "wdp/transition_Delete")
                        .from(createdState)
                        .to(terminateNode.getId()))
                .addTransition(StateMachineBuilder.StateMachineTransitionBuilder
                        .transition(finishedState + "_NODE_delete", "wdp/transition_Delete")
                        .from(finishedState)
                        .to(terminateNode.getId()))
                .addTransition(StateMachineBuilder.StateMachineTransitionBuilder
                        .transition(RESTART_CONFIG_CHECK_TRANSITION_ID,
                                "wdp/configCheckRestartTransition")
                        .from(finishedState)
                        .to(finishedState)
                        .withConfiguration(startConfigCheckTransition));

        return stateMachineBuilder;
    }

    /**
     * Returns an assigned id unchanged. Otherwise it prefixes the reference name with the module
     * id: module m1 and reference name check give m1/check. Without a module, the reference name
     * is used alone.
     */
    @Override
    public String generateId() {
        if (getId() != null) {
            return getId();
        }
        if (module == null) {
            return getReferenceName();
        }
        return module.getId() + "/" + getReferenceName();
    }

    /**
     * The module is the parent in the breadcrumb, so a check without a module returns null here.
     */
    @Override
    public AuditedEntity<?> getPreviousElement() {
        return getModule();
    }

    @Override
    public String getBreadcrumbElementUniv() {
        return getDisplayNameUniv();
    }

    public Boolean getHideWarnings() {
        return hideWarnings;
    }

    public void setHideWarnings(Boolean hideWarnings) {
        this.hideWarnings = hideWarnings;
    }
}
