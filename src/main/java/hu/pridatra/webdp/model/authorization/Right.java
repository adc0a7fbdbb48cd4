/*
 * Persists one authorization grant: a module role, a right type and the key of the element it
 * covers, with an optional rule that narrows it and an exportable flag. Every constructor runs the
 * no-argument one first, so each instance gets its business entity descriptor id before any field
 * is set. The module role must be set before the row is saved, while the rule may stay null.
 */
package hu.pridatra.webdp.model.authorization;

import com.thoughtworks.xstream.annotations.XStreamConverter;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.RuleReferenceMethod;
import hu.pridatra.webdp.model.annotation.RuleReferenced;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.NonVersionedBaseEntity;
import hu.pridatra.webdp.model.configuration.transfer.AuditedEntityConverter;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.rule.RuleEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

/**
 * This class represents a Right. Right is a connection between an {@link hu.pridatra.webdp.model.authorization.ModuleRole}
 * and an element of a given {@link hu.pridatra.webdp.model.authorization.RightType}, optionally restricted by {@link #getAuthorizationRule()}
 */
@Entity
@Audited
@Table(name = "WDP_right")
@WebdpModule(value = "wdp", defaultLabel = "Jog")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
@RuleReferenced
public class Right extends NonVersionedBaseEntity implements Serializable {
    /**
     * Key of the covered element, capped by the column at 360 characters.
     */
    @Column(length = 360)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Hivatkozott elem kulcsa")
    private String elementId;

    /**
     * Nullable wrapper; getExportable reads null as true, so only an explicit false marks the
     * right as not exportable.
     */
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Export\u00e1lhat\u00f3")
    private Boolean exportable;

    /**
     * Stored by constant name in column field_type, so renaming a RightType constant leaves
     * existing rows with no matching constant; the longest current name,
     * UserTaskPriorityModificationAccess, has 34 characters, within the 40 allowed.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "field_type", length = 40)
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Jogosults\u00e1g t\u00edpusa")
    private RightType rightType;

    /**
     * Optional link; the mapping allows a right with no rule at all.
     */
    @ManyToOne(optional = true)
    private RuleEntity authorizationRule;

    /**
     * Mandatory owner; the mapping forbids null, so set it before persisting.
     */
    @ManyToOne(optional = false)
    @XStreamConverter(AuditedEntityConverter.class)
    private ModuleRole moduleRole;

    @EntityFieldType(fieldType = "BusinessEntityField", defaultLabel = "Entit\u00e1s")
    @Column(name = "auth_entity_desc_id")
    private String parentEntityDescriptorId;

    public Right(RuleEntity authorizationRule, ModuleRole moduleRole) {
        this();
        this.authorizationRule = authorizationRule;
        this.moduleRole = moduleRole;
    }

    /**
     * Builds the descriptor id from the class's WebdpModule value and its simple name, for Right
     * giving "wdp" + "/" + "Right" = "wdp/Right"; getClass() is the runtime type, so a subclass
     * would use its own simple name.
     */
    public Right() {
        if (this.getClass().isAnnotationPresent(WebdpModule.class)) {
            this.setBusinessEntityDescriptorId(this.getClass().getAnnotation(WebdpModule.class).value() + "/" + this.getClass().getSimpleName());
        }
    }

    /**
     * The primitive boolean parameter means this path always stores a non-null exportable flag.
     */
    public Right(RightType rightType, String elementId, ModuleRole moduleRole, String parentEntityDescriptorId, RuleEntity authorizationRule, boolean exportable) {
        this();
        this.elementId = elementId;
        this.moduleRole = moduleRole;
        this.parentEntityDescriptorId = parentEntityDescriptorId;
        this.authorizationRule = authorizationRule;
        this.rightType = rightType;
        this.exportable = exportable;
    }

    public ModuleRole getModuleRole() {
        return moduleRole;
    }

    public void setModuleRole(ModuleRole moduleRole) {
        this.moduleRole = moduleRole;
    }

    @RuleReferenceMethod(referenceDataType = RuleReferenceMethod.ReferenceDataType.ENTITY, referenceType = RuleReferenceMethod.ReferenceType.AUTHORIZATION_RULE)
    public RuleEntity getAuthorizationRule() {
        return authorizationRule;
    }

    public void setAuthorizationRule(RuleEntity authorizationRule) {
        this.authorizationRule = authorizationRule;
    }

    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    /**
     * Example: a row with a null exportable column returns true, a row holding false returns
     * false.
     */
    public Boolean getExportable() {
        return exportable == null ? true : exportable;
    }

    public void setExportable(Boolean exportable) {
        this.exportable = exportable;
    }

    public RightType getRightType() {
        return rightType;
    }

    public void setRightType(RightType rightType) {
        this.rightType = rightType;
    }

    public String getParentEntityDescriptorId() {
        return parentEntityDescriptorId;
    }

    public void setParentEntityDescriptorId(String parentEntityDescriptorId) {
        this.parentEntityDescriptorId = parentEntityDescriptorId;
    }
}
