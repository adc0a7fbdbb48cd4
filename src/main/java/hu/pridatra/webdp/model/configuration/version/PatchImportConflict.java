/*
 * Stores one patch import conflict as an entity whose changes Envers audits: the start and target
 * version labels, a lazily loaded binary blob and an optional description. getStateMachineBuilder
 * adds one content-download transition to the default builder. That transition keeps the CREATED
 * status and calls a web method keyed by the descriptor id. As a breadcrumb element the entity
 * sits under the "wdp" module and is named by its descriptor id.
 */
package hu.pridatra.webdp.model.configuration.version;

import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder;
import hu.pridatra.webdp.util.Assert;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

/**
 * Audited record of a conflict found during a patch import. It keeps the versions involved and the
 * conflict content.
 */
@Entity
@Audited
@Table(name = "WDP_PATCH_CONFLICT")
@WebdpModule(value = "wdp",
        defaultLabel = "Különbözet import konfliktus")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class PatchImportConflict extends BaseEntity implements BreadcrumbElement {

    /**
     * The start and target versions are both required and not editable in the UI.
     */
    @Column(nullable = false)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Kezdeti verzió", editable = false)
    private String initialVersion;
    
    /**
     * Both versions are plain strings, not relations to ConfigVersion rows, so nothing here checks
     * that a version with that label exists.
     */
    @Column(nullable = false)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Cél verzió", editable = false)
    private String finalVersion;
    
    /**
     * Required large binary column loaded lazily and kept out of the entity's items; the accessors
     * pass the array reference itself rather than a copy.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY, optional = false)
    @NotEntityItem
    private byte[] content;

    /**
     * Optional long text stored as a LOB in the description column.
     */
    @Lob
    @Column(name = "description")
    @EntityFieldType(fieldType = "TextAreaField",
            defaultLabel = "Leírás")
    private String description;

    /**
     * JPA needs this no-argument constructor to create instances when loading rows.
     */
    public PatchImportConflict() {
        super();
    }

    public String getInitialVersion() {
        return initialVersion;
    }

    public void setInitialVersion(String initialVersion) {
        this.initialVersion = initialVersion;
    }

    public String getFinalVersion() {
        return finalVersion;
    }

    public void setFinalVersion(String finalVersion) {
        this.finalVersion = finalVersion;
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
        // Read from getClass(), so a subclass must carry its own annotation unless it is
        // inherited; Assert.notNull fails the call otherwise.
        WebdpModule moduleAnnotation = getClass().getAnnotation(WebdpModule.class);
        Assert.notNull(moduleAnnotation, "Entity " + getClass().getName() + " must have WebdpModule annotation");
        String moduleId = moduleAnnotation.value();
        String descrId = getBusinessEntityDescriptorId();

        // Starts from the same default builder call as ConfigVersion; only the added transition
        // differs.
        StateMachineBuilder builder = DefaultStateMachine.create(getClass(), descrId, false, true);
        // Universal name is the module id, a slash and the constant, for example "wdp/" plus the
        // constant; the web method id is the descriptor id, a slash and the content download key.
        builder.addTransition(StateMachineBuilder.StateMachineTransitionBuilder.transition(
                PatchImportConflictModelConstants.TRANSITION_CONTENT_DOWNLOAD,
                moduleId + "/" + PatchImportConflictModelConstants.TRANSITION_CONTENT_DOWNLOAD)
                .from(DefaultStateMachine.Status.CREATED.name())
                .to(DefaultStateMachine.Status.CREATED.name())
                .webMethodId(descrId + "/" + PatchImportConflictModelConstants.WEBMETHOD_CONTENT_DOWNLOAD));

        // Returned unbuilt, so callers can add further transitions.
        return builder;
    }
    
    @Override
    public AuditedEntity<?> getPreviousElement() {
        // The breadcrumb parent is a new, unsaved module object that carries only the id "wdp".
        BusinessModuleEntity module = new BusinessModuleEntity();
        // Matches the "wdp" value of this class's @WebdpModule annotation.
        module.setId("wdp");
        return module;
    }

    @Override
    public String getBreadcrumbElementUniv() {
        // Uses the descriptor id, like ConfigVersion.
        return getBusinessEntityDescriptorId();
    }
}
