/*
 * Represents a business module as a JPA entity whose revision history is kept by Envers. The
 * reference name, display name and description are inherited; this class adds an icon key, a model
 * package, a notification rule id and the inverse side of its link to business entity descriptors.
 * It derives its id from the reference name, stands at the top of breadcrumb chains, and can
 * produce a copy without the descriptor set.
 */
package hu.pridatra.webdp.model;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.RuleReferenceMethod;
import hu.pridatra.webdp.model.annotation.RuleReferenced;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AdminBaseInformation;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name = "WDP_business_module")
@WebdpModule(value = "wdp", defaultLabel = "Üzleti modul")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticView", selector = "staticList")
@RuleReferenced
public class BusinessModuleEntity extends ModuleSpecificEntity implements AdminBaseInformation, BreadcrumbElement {
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Ikon")
    @Column(name = "icon_key", length = 400)
    private String iconKey;

    /**
     * This is the inverse side of the link, because the descriptors' businessModuleEntity field
     * owns it. Adding to this set alone changes no row. The set is also left out of XStream XML
     * output and starts as an empty HashSet.
     */
    @XStreamOmitField
    @OneToMany(mappedBy = "businessModuleEntity")
    private Set<BusinessEntityDescriptor> businessEntityDescriptors = new HashSet<BusinessEntityDescriptor>();

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Model package")
    private String modelPackage;

    /**
     * Stores the notification rule's id in the column notificationrule_id, up to 360 characters.
     * The getter's annotation marks it as a reference to a notification calculation rule, held by
     * id.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Modul értesítési szabály azonosító")
    @Column(name = "notificationrule_id", length = 360)
    private String notificationRule;

    public BusinessModuleEntity() {
    }

    /**
     * Sets the three inherited values and leaves id null, so generateId later falls back to the
     * reference name.
     */
    public BusinessModuleEntity(String referenceName, String displayNameUniv, String description) {
        setReferenceName(referenceName);
        setDisplayNameUniv(displayNameUniv);
        setDescription(description);
    }

    public Set<BusinessEntityDescriptor> getBusinessEntityDescriptors() {
        return businessEntityDescriptors;
    }

    public void setBusinessEntityDescriptors(Set<BusinessEntityDescriptor> businessEntityDescriptors) {
        this.businessEntityDescriptors = businessEntityDescriptors;
    }

    public String getModelPackage() {
        return modelPackage;
    }

    public void setModelPackage(String modelPackage) {
        this.modelPackage = modelPackage;
    }

    @Override
    public String getIconKey() {
        return iconKey;
    }

    public void setIconKey(String iconKey) {
        this.iconKey = iconKey;
    }

    @Override
    public String generateId() {
        // Keeps an id that is already assigned; otherwise the reference name becomes the id. For
        // example, a module with a null id and the reference name wdp gets the id wdp.
        return id == null ? getReferenceName() : id;
    }

    @Override
    public String getTypeValue() {
        return null;
    }

    @Override
    public String getMethodKey() {
        // Uses the reference name as the key, the same value generateId falls back to.
        return getReferenceName();
    }

    @Override
    public AuditedEntity<?> getPreviousElement() {
        // Returning null ends the breadcrumb chain here. Because AuditLog's previous element is a
        // module, an audit record's trail stops after one step.
        return null;
    }

    @Override
    public String getBreadcrumbElementUniv() {
        // Both the breadcrumb text and the name come from the display name.
        return getDisplayNameUniv();
    }

    @Override
    public String getNameUniv() {
        return getDisplayNameUniv();
    }

    @RuleReferenceMethod(referenceType = RuleReferenceMethod.ReferenceType.NOTIFICATION_CALCULATION_RULE, referenceDataType = RuleReferenceMethod.ReferenceDataType.ID)
    public String getNotificationRule() {
        return notificationRule;
    }

    public void setNotificationRule(String notificationRule) {
        this.notificationRule = notificationRule;
    }

    /**
     * Copies only the fields set below into a new instance. The copy's descriptor set is its own
     * empty HashSet, and any field not listed keeps the value a new instance starts with.
     */
    public BusinessModuleEntity copyWithoutDescriptors() {
        BusinessModuleEntity clone = new BusinessModuleEntity();
        clone.setId(id);
        clone.setReferenceName(getReferenceName());
        clone.setIconKey(getIconKey());
        clone.setModelPackage(getModelPackage());
        clone.setDeleted(getDeleted());
        clone.setDescription(getDescription());
        clone.setDisplayNameUniv(getDisplayNameUniv());
        clone.setState(getState());
        clone.setCreateUser(getCreateUser());
        clone.setCreateTime(getCreateTime());
        clone.setLastUser(getLastUser());
        clone.setLastTime(getLastTime());
        return clone;
    }
}
