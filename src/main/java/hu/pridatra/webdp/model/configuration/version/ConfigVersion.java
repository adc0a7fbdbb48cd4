/*
 * Stores a configuration snapshot as a persistent entity: a unique version label, an active flag
 * with its activation time, a lazily loaded binary content blob and a free-text description.
 * getStateMachineBuilder starts from DefaultStateMachine.create and adds three transitions that
 * leave the CREATED status unchanged: config file download, version rollback and patch download.
 * getStateMachine then takes the parent's machine and adjusts its initial transition. For
 * breadcrumbs the entity sits under the "wdp" module and is named by its business entity
 * descriptor id.
 */
package hu.pridatra.webdp.model.configuration.version;

import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.NonVersionedBaseEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;
import hu.pridatra.webdp.util.Assert;

import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "WDP_CONFIG_VERSION")
@WebdpModule(value = "wdp",
        defaultLabel = "Konfiguráció verzió")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class ConfigVersion extends NonVersionedBaseEntity implements BreadcrumbElement {

    /**
     * The version label is required and must be unique across all rows.
     */
    @Column(nullable = false, unique = true)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Verzió")
    private String version;

    /**
     * Starts as false and is marked not editable, so it changes only through setActive; the
     * primitive type always satisfies the non-null column.
     */
    @Column(nullable = false)
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Aktív", editable = false)
    private boolean active = false;

    /**
     * Nullable, stored in the activation_time column with timestamp precision, so both date and
     * time of day are kept.
     */
    @EntityFieldType(fieldType = "DateField", defaultLabel = "Aktiválás időpontja", editable = false)
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "activation_time")
    private Date activationTime;

    @Lob
    @Basic(fetch = FetchType.LAZY, optional = false)
    @NotEntityItem
    private byte[] content;
    
    /**
     * Optional long text stored as a LOB in the description column and edited as a text area.
     */
    @Lob
    @Column(name = "description")
    @EntityFieldType(fieldType = "TextAreaField",
            defaultLabel = "Leírás")
    private String description;

    /**
     * JPA needs this no-argument constructor to create instances when loading rows.
     */
    public ConfigVersion() {
        super();
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Date getActivationTime() {
        return activationTime;
    }

    public void setActivationTime(Date activationTime) {
        this.activationTime = activationTime;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public StateMachineBuilder getStateMachineBuilder() {
        // Uses getClass(), so for a subclass the annotation is read from the subclass;
        // Assert.notNull fails the call when it is missing.
        WebdpModule moduleAnnotation = getClass().getAnnotation(WebdpModule.class);
        Assert.notNull(moduleAnnotation, "Entity " + getClass().getName() + " must have WebdpModule annotation");
        String moduleId = moduleAnnotation.value();
        // This descriptor id prefixes each web method id below and is bound to the rollback
        // configuration.
        String descrId = getBusinessEntityDescriptorId();

        StateMachineBuilder builder = DefaultStateMachine.create(getClass(), descrId, false, true);
        // Download transition: its universal name is the module id, a slash and the constant, for
        // example "wdp/" plus the constant, and it calls the web method keyed by the descriptor
        // id.
        builder.addTransition(StateMachineBuilder.StateMachineTransitionBuilder.transition(
                ConfigVersionModelConstants.TRANSITION_CONFIGFILE_DOWNLOAD,
                moduleId + "/" + ConfigVersionModelConstants.TRANSITION_CONFIGFILE_DOWNLOAD)
                .from(DefaultStateMachine.Status.CREATED.name())
                .to(DefaultStateMachine.Status.CREATED.name())
                .webMethodId(descrId + "/" + ConfigVersionModelConstants.WEBMETHOD_KEY_CONFIGFILE_DOWNLOAD));
        
        // Rollback has no web method; it runs a configuration whose post function saves the
        // entity. The configuration id is "transition_VersionRollback_configuration".
        TransitionConfiguration versionRollbackTransitionConfig = new TransitionConfiguration();
        versionRollbackTransitionConfig.setId(ConfigVersionModelConstants.TRANSITION_VERSION_ROLLBACK + "_configuration");
        // Ties the rollback configuration to this entity's descriptor.
        versionRollbackTransitionConfig.setBusinessEntityDescriptorId(descrId);
        // The save function is built for getClass(), so a subclass saves as its own type.
        versionRollbackTransitionConfig.getPostFunctions().add(DefaultStateMachine.getSaveFunction(getClass()));
        
        // Unlike the two downloads, this transition names no web method and relies on the
        // configuration alone.
        builder.addTransition(StateMachineBuilder.StateMachineTransitionBuilder.transition(
                ConfigVersionModelConstants.TRANSITION_VERSION_ROLLBACK,
                moduleId + "/" + ConfigVersionModelConstants.TRANSITION_VERSION_ROLLBACK)
                .from(DefaultStateMachine.Status.CREATED.name())
                .to(DefaultStateMachine.Status.CREATED.name())
                .withConfiguration(versionRollbackTransitionConfig));
        
        // Built like the config file download but calls the patch download web method.
        builder.addTransition(StateMachineBuilder.StateMachineTransitionBuilder.transition(
                ConfigVersionModelConstants.TRANSITION_CONFIG_PATCH_DOWNLOAD,
                moduleId + "/" + ConfigVersionModelConstants.TRANSITION_CONFIG_PATCH_DOWNLOAD)
                .from(DefaultStateMachine.Status.CREATED.name())
                .to(DefaultStateMachine.Status.CREATED.name())
                .webMethodId(descrId + "/" + ConfigVersionModelConstants.WEBMETHOD_KEY_CONFIG_PATCH_DOWNLOAD));
        
        // The builder is returned unbuilt, so callers can still add to it.
        return builder;
    }
    
    @Override
    public StateMachine getStateMachine() {
        // The initial transition and its configuration must be non-null here, or the two calls
        // below throw NullPointerException.
        StateMachine stateMachine = super.getStateMachine();
        // Renames the creation transition and routes it through the page chooser rule. This is how
        // a new version picks its page.
        stateMachine.getInitialTransition().setNameUniv("wdp/transition_createNewVersion");
        stateMachine.getInitialTransition().getConfiguration().setPageRuleId(ConfigVersionModelConstants.RULE_VERSION_CREATE_PAGECHOOSER);
        return stateMachine;
    }
    
    @Override
    public AuditedEntity<?> getPreviousElement() {
        // The module object is new and unsaved; only its id "wdp" is set, the same value as the
        // @WebdpModule module.
        BusinessModuleEntity module = new BusinessModuleEntity();
        module.setId("wdp");
        return module;
    }

    @Override
    public String getBreadcrumbElementUniv() {
        // The same descriptor id that prefixes this entity's web method ids.
        return getBusinessEntityDescriptorId();
    }
}
