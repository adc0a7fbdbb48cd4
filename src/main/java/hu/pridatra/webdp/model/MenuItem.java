/*
 * Audited JPA entity for one node of the application menu tree, linked to its parent and its
 * children through the same table. Persistent fields hold the label key, the navigation target
 * (module name, entity key, view id, or custom internal or external page) and display data.
 * Transient fields hold values for items that come from an external system and are left out of
 * XStream output. Items sort by sortOrder, and the breadcrumb always leads back to the "wdp"
 * business module.
 */
package hu.pridatra.webdp.model;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.authorization.UserRoleMenuAssignment;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.NonVersionedBaseEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.StateMachine;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.envers.Audited;

/**
 * Alkalmazás menüért felelős entitás
 * 
 */
@Audited
@Entity
@Table(name = "wdp_menu_item")
@WebdpModule(value = "wdp", defaultLabel = "Menü elem")
@StaticViewConfigurations(
        list = "staticList",
        edit = "staticEdit",
        view = "staticEdit",
        selector = "staticList"
)
public class MenuItem extends NonVersionedBaseEntity implements Comparable<MenuItem>, BreadcrumbElement {

    /**
     * Holds a universal-language text id (UnivField), which is also returned as the breadcrumb
     * label.
     */
    @Column(name = "fk_text_univ_id", nullable = false)
    @EntityFieldType(fieldType = "UnivField", defaultLabel = "Felirat")
    private String text;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "fk_parent_id")
    private MenuItem parent;

    /**
     * CascadeType.ALL, so persisting or removing a parent does the same to its children. The list
     * starts empty, not null.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "parent")
    private List<MenuItem> children = new LinkedList<>();

    /**
     * Defaults to 0 so that compareTo works on new items; setting it to null makes compareTo throw
     * NullPointerException.
     */
    @NotEntityItem
    @Column(name = "sort_order")
    private Long sortOrder = 0L;

    @Column(name = "business_entity_key")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Üzleti entitás kulcsa")
    private String businessEntityKey;

    @Column(name = "view_config_id", length = 255)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Oldal azonosító")
    private String viewConfigId;

    @Column(name = "business_module_name")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Üzleti modul kulcsa")
    private String businessModuleName;

    @Column(name = "external_system_id", length = 500)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Kapcsolat rendszer")
    private String externalSystemId;

    @Column(name = "custom_external_page", length = 500)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Külső hivatkozás")
    private String customExternalPage;

    @Column(name = "custom_system_page", length = 500)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Belső hivatkozás")
    private String customSystemPage;

    /**
     * Loaded lazily and left out of XStream output.
     */
    @XStreamOmitField
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Szerepkör - menü összerendelés")
    @OneToMany(mappedBy = "menuItem", fetch = FetchType.LAZY)
    private Set<UserRoleMenuAssignment> userRoleMenuAssignment;

    @XStreamOmitField
    @Transient
    private StateMachine stateMachine;

    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Mobil menü elem")
    private Boolean mobile;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Ikon")
    @Column(name = "icon_key", length = 400)
    private String iconKey;

    /**
     * Transient, so it is lost on reload; it starts at false for items loaded from the database.
     */
    @XStreamOmitField
    @Transient
    private Boolean fromExternalSystem = false;

    @XStreamOmitField
    @Transient
    private String textFromExternalSystem;

    @XStreamOmitField
    @Transient
    private String navigateStateFromExternalSystem;


    public MenuItem() {
    }

    /**
     * Sets only this side of the link; the item is not added to parent's children list.
     */
    public MenuItem(final String text, final MenuItem parent) {
        this.text = text;
        this.parent = parent;
    }

    /**
     * The copy shares the source's children list object rather than a copy of it.
     * externalSystemId, the role assignments and all transient fields stay at their defaults.
     */
    public MenuItem(final MenuItem item) {
        setId(item.getId());
        setText(item.getText());
        setParent(item.getParent());
        setChildren(item.getChildren());
        setSortOrder(item.getSortOrder());
        setBusinessEntityKey(item.getBusinessEntityKey());
        setViewConfigId(item.getViewConfigId());
        setBusinessModuleName(item.getBusinessModuleName());
        setCustomExternalPage(item.getCustomExternalPage());
        setCustomSystemPage(item.getCustomSystemPage());
        setMobile(item.getMobile());
        setIconKey(item.getIconKey());
    }

    @Override
    public String getBusinessEntityDescriptorId() {
        // Uses the runtime class, so MenuItem gives "wdp/MenuItem" and a subclass gives its own
        // simple name.
        return "wdp/" + getClass().getSimpleName();
    }

    public String getText() {
        return text;
    }

    public void setText(final String text) {
        this.text = text;
    }

    public MenuItem getParent() {
        return parent;
    }

    public void setParent(final MenuItem parent) {
        this.parent = parent;
    }

    public Long getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(final Long sortOrder) {
        this.sortOrder = sortOrder;
    }

    public List<MenuItem> getChildren() {
        return children;
    }

    public void setChildren(final List<MenuItem> children) {
        this.children = children;
    }

    public String getBusinessEntityKey() {
        return businessEntityKey;
    }

    public void setBusinessEntityKey(String businessEntityKey) {
        this.businessEntityKey = businessEntityKey;
    }

    public String getViewConfigId() {
        return viewConfigId;
    }

    public void setViewConfigId(String viewConfigId) {
        this.viewConfigId = viewConfigId;
    }

    public String getBusinessModuleName() {
        return businessModuleName;
    }

    public void setBusinessModuleName(final String businessModuleName) {
        this.businessModuleName = businessModuleName;
    }

    @Override
    public int compareTo(final MenuItem otherItem) {
        // Ascending by sortOrder; items with equal order compare as 0.
        return this.sortOrder.compareTo(otherItem.getSortOrder());
    }

    public String getFullUrl() {
        // Module "wdp", key "User" and view "list" give "wdp/User/list"; a missing part shows up
        // as the text "null".
        return getBusinessModuleName() + "/" + getBusinessEntityKey() + "/" + getViewConfigId();
    }

    public String getSelectedEntityDescriptorId() {
        // Same as getFullUrl without the view id, e.g. "wdp/User".
        return getBusinessModuleName() + "/" + getBusinessEntityKey();
    }

    @Override
    public AuditedEntity<?> getPreviousElement() {
        // Always returns a new, unsaved module entity with id "wdp", so the breadcrumb ignores the
        // parent menu item.
        final BusinessModuleEntity businessModuleEntity = new BusinessModuleEntity();
        businessModuleEntity.setId("wdp");
        return businessModuleEntity;
    }

    @Override
    public String getBreadcrumbElementUniv() {
        return getText();
    }

    public String getExternalSystemId() {
        return externalSystemId;
    }

    public void setExternalSystemId(String externalSystemId) {
        this.externalSystemId = externalSystemId;
    }

    public String getCustomExternalPage() {
        return customExternalPage;
    }

    public void setCustomExternalPage(String customExternalPage) {
        this.customExternalPage = customExternalPage;
    }

    public String getCustomSystemPage() {
        return customSystemPage;
    }

    public void setCustomSystemPage(String customSystemPage) {
        this.customSystemPage = customSystemPage;
    }

    public Set<UserRoleMenuAssignment> getUserRoleMenuAssignment() {
        return userRoleMenuAssignment;
    }

    public void setUserRoleMenuAssignment(Set<UserRoleMenuAssignment> userRoleMenuAssignment) {
        this.userRoleMenuAssignment = userRoleMenuAssignment;
    }

    public Boolean getMobile() {
        // Never null: both null and false give false.
        return Boolean.TRUE.equals(mobile);
    }

    public void setMobile(Boolean mobile) {
        this.mobile = mobile;
    }

    public String getIconKey() {
        return iconKey;
    }

    public void setIconKey(String iconKey) {
        this.iconKey = iconKey;
    }

    public Boolean getFromExternalSystem() {
        return fromExternalSystem;
    }

    public void setFromExternalSystem(Boolean fromExternalSystem) {
        this.fromExternalSystem = fromExternalSystem;
    }

    public String getTextFromExternalSystem() {
        return textFromExternalSystem;
    }

    public void setTextFromExternalSystem(String textFromExternalSystem) {
        this.textFromExternalSystem = textFromExternalSystem;
    }

    public String getNavigateStateFromExternalSystem() {
        return navigateStateFromExternalSystem;
    }

    public void setNavigateStateFromExternalSystem(String navigateStateFromExternalSystem) {
        this.navigateStateFromExternalSystem = navigateStateFromExternalSystem;
    }
}
