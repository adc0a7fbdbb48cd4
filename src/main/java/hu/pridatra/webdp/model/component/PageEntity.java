/*
 * Holds one audited, persisted page definition bound to a business entity descriptor, with
 * separate desktop, mobile and tablet variants of its layout, event bindings and master component
 * id. Each variant is stored as an XML text column, and a matching transient field caches the
 * decoded object. A getter decodes the XML through EntityUtils.fromXml the first time it is
 * needed, and each XML setter empties the matching cache so that the next read decodes the new
 * text. The class also builds the page's state machine with editor and copy transitions, places
 * the page under its descriptor in breadcrumbs, and produces partial copies in clone.
 */
package hu.pridatra.webdp.model.component;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.RuleReferenceMethod;
import hu.pridatra.webdp.model.annotation.RuleReferenced;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AdminBaseInformation;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityDescriptorAware;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.common.PageType;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.page.eventbinding.PageEventDescriptor;
import hu.pridatra.webdp.model.pagecomponentid.PageComponentId;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;
import hu.pridatra.webdp.model.visualelement.VisualContainer;
import hu.pridatra.webdp.util.EntityUtils;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.envers.Audited;

/**
 * The nine XML strings are the persisted source of truth, and the object-typed transient fields
 * are only caches derived from them, so any change must go through an XML setter. Changing a
 * decoded object alone is never written back to its column.
 */
@Entity
@Audited
@Table(name = "WDP_page_entity")
@WebdpModule(value = "wdp", defaultLabel = "Oldal")
@StaticViewConfigurations(
        list = "staticList",
        edit = "staticEdit",
        view = "staticView",
        selector = "staticList"
)
@RuleReferenced
public class PageEntity extends ModuleSpecificEntity implements AdminBaseInformation, BreadcrumbElement,
        BusinessEntityDescriptorAware, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Stored by enum constant name, so renaming a PageType constant leaves existing rows
     * unreadable for this column, while reordering the constants is harmless.
     */
    @Column(name = "page_type")
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Típus")
    @Enumerated(EnumType.STRING)
    private PageType pageType;

    /**
     * The column is limited to 400 characters, and the value is optional on the edit form.
     */
    @Column(name = "final_screen_icon_key", length = 400)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Záró képernyő ikonja", mandatory = false)
    private String finalScreenIconKey;

    /**
     * Optional text for the final screen, with the same 400-character column limit as the icon
     * key.
     */
    @Column(name = "final_screen_univ", length = 400)
    @EntityFieldType(fieldType = "UnivField", defaultLabel = "Záró képernyő szövege", mandatory = false)
    private String finalScreenUniv;

    /**
     * Desktop layout as XML; getStructure decodes it into a VisualContainer, and setStructureXml
     * empties that cache.
     */
    @Lob
    @Column(name = "structureXml")
    @NotEntityItem
    private String structureXml;

    /**
     * Mobile counterpart of structureXml, decoded by getMobileStructure.
     */
    @Lob
    @Column(name = "mobile_structure_xml")
    @NotEntityItem
    private String mobileStructureXml;

    /**
     * Tablet counterpart of structureXml, decoded by getTabletStructure.
     */
    @Lob
    @Column(name = "tablet_structure_xml")
    @NotEntityItem
    private String tabletStructureXml;

    /**
     * The database column is named eventBindings, which is also the name of the transient decoded
     * field below. Keep the column mapping on this String field.
     */
    @Lob
    @Column(name = "eventBindings")
    @NotEntityItem
    private String eventBindingsXml;

    @Lob
    @Column(name = "mobile_event_bindings")
    @NotEntityItem
    private String mobileEventBindingsXml;

    @Lob
    @Column(name = "tablet_event_bindings")
    @NotEntityItem
    private String tabletEventBindingsXml;

    /**
     * Transient for JPA, omitted from XStream output and skipped by Java serialization, so it is
     * null after loading or deserializing. getEventBindings then rebuilds it from
     * eventBindingsXml.
     */
    @XStreamOmitField
    @Transient
    private transient PageEventDescriptor eventBindings;

    @XStreamOmitField
    @Transient
    private transient PageEventDescriptor mobileEventBindings;

    @XStreamOmitField
    @Transient
    private transient PageEventDescriptor tabletEventBindings;

    /**
     * Desktop master page component id as XML, decoded lazily into masterPageComponentId.
     */
    @Lob
    @Column(name = "master_comp_id_xml")
    @NotEntityItem
    private String masterPageComponentIdXml;

    @Lob
    @Column(name = "mobile_master_comp_id_xml")
    @NotEntityItem
    private String mobileMasterPageComponentIdXml;

    @Lob
    @Column(name = "tablet_master_comp_id_xml")
    @NotEntityItem
    private String tabletMasterPageComponentIdXml;

    /**
     * Decoded cache of masterPageComponentIdXml, with the same three-way exclusion as the event
     * binding caches.
     */
    @XStreamOmitField
    @Transient
    private transient PageComponentId masterPageComponentId;

    @XStreamOmitField
    @Transient
    private transient PageComponentId mobileMasterPageComponentId;

    @XStreamOmitField
    @Transient
    private transient PageComponentId tabletMasterPageComponentId;

    /**
     * Not persisted and not written by XStream, but without the transient keyword, so unlike the
     * caches it does survive Java serialization. clone does not copy it.
     */
    @XStreamOmitField
    @Transient
    private Boolean staticPage;

    /**
     * Starts as true on every new instance, including clones, because clone never sets it; the
     * column rejects null.
     */
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Név megjelenítés")
    @Column(nullable = false)
    private Boolean displayTitle = true;

    /**
     * Also true by default; clone leaves it at this default.
     */
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Szűrő panel engedélyezése")
    @Column(name = "filter_panel_enabled")
    private Boolean filterPanelEnabled = true;

    /**
     * Nullable, with no default value.
     */
    @EntityFieldType(fieldType = "IntegerNumberField", defaultLabel = "Dashboard sorrend")
    @Column(name = "dashboard_order")
    private Integer dashboardOrder;

    /**
     * No initializer, so it stays null until set, and clone leaves it null.
     */
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Progress bar megjelenítés")
    @Column(name = "display_progress_bar")
    private Boolean displayProgressBar;

    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Entitás gombok megjelenítése")
    @Column(name = "display_entity_buttons")
    private Boolean displayEntityButtons;

    @Column(name = "header_highlighter_comp")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Fejléc adatkiemelő komponens")
    private String headerHighlighterComponent;

    /**
     * Only refresh cascades: refreshing a page also reloads its descriptor, but saving or deleting
     * a page does not touch the descriptor. generateId, getPreviousElement and the state machine
     * all read it.
     */
    @ManyToOne(cascade = CascadeType.REFRESH)
    @JoinColumn(name = "fk_bentity_id")
    private BusinessEntityDescriptor businessEntityDescriptor;

    /**
     * Of the three rule references, only this one's getter carries the RuleReferenceMethod
     * annotation.
     */
    @ManyToOne
    @JoinColumn(name = "fk_uirule_id")
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Felhasználói felület szabály")
    private RuleEntity uiRule;

    @ManyToOne
    @JoinColumn(name = "fk_mobile_uirule_id")
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Felhasználói felület szabály (mobil)")
    private RuleEntity mobileUiRule;

    @ManyToOne
    @JoinColumn(name = "fk_tablet_uirule_id")
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Felhasználói felület szabály (tablet)")
    private RuleEntity tabletUiRule;

    /**
     * Decoded cache of structureXml; see getStructure.
     */
    @Transient
    private transient VisualContainer structure;

    @Transient
    private transient VisualContainer mobileStructure;

    @Transient
    private transient VisualContainer tabletStructure;

    @Override
    public BusinessEntityDescriptor getBusinessEntityDescriptor() {
        return businessEntityDescriptor;
    }

    @Override
    public void setBusinessEntityDescriptor(BusinessEntityDescriptor businessEntityDescriptor) {
        this.businessEntityDescriptor = businessEntityDescriptor;
    }

    public String getStructureXml() {
        return structureXml;
    }

    public void setStructureXml(String structureXml) {
        this.structureXml = structureXml;
        // Drops the decoded layout so that getStructure parses the new XML instead of returning
        // the old tree.
        this.structure = null;
    }

    public String getMobileStructureXml() {
        return mobileStructureXml;
    }

    public void setMobileStructureXml(String mobileStructureXml) {
        this.mobileStructureXml = mobileStructureXml;
        // Same cache reset as setStructureXml, for the mobile layout.
        this.mobileStructure = null;
    }

    public String getEventBindingsXml() {
        return eventBindingsXml;
    }

    public void setEventBindingsXml(String eventBindingsXml) {
        this.eventBindingsXml = eventBindingsXml;
        // Resets the decoded bindings so that getEventBindings reflects the new XML.
        this.eventBindings = null;
    }

    public String getMobileEventBindingsXml() {
        return mobileEventBindingsXml;
    }

    public void setMobileEventBindingsXml(String mobileEventBindingsXml) {
        this.mobileEventBindingsXml = mobileEventBindingsXml;
        // Mobile counterpart of the event binding cache reset.
        this.mobileEventBindings = null;
    }

    public String getTabletEventBindingsXml() {
        return tabletEventBindingsXml;
    }

    public void setTabletEventBindingsXml(String tabletEventBindingsXml) {
        this.tabletEventBindingsXml = tabletEventBindingsXml;
        // Tablet counterpart of the event binding cache reset.
        this.tabletEventBindings = null;
    }

    public Boolean getStaticPage() {
        return staticPage;
    }

    public void setStaticPage(Boolean staticPage) {
        this.staticPage = staticPage;
    }

    @Override
    public String getIconKey() {
        // Fixed icon for every page, whatever its type or state.
        return "format-justify-center.png";
    }

    @Override
    public String generateId() {
        // A persisted id takes precedence. Otherwise the id is composed from the descriptor id and
        // the reference name: descriptor id "42" and reference name "orderList" give
        // "42/orderList". With no id and no descriptor, the dereference throws a
        // NullPointerException.
        if (getId() != null) {
            return getId();
        }
        return businessEntityDescriptor.getId() + "/" + getReferenceName();
    }

    public PageType getPageType() {
        return pageType;
    }

    public void setPageType(PageType pageType) {
        this.pageType = pageType;
    }

    public String getMasterPageComponentIdXml() {
        return masterPageComponentIdXml;
    }

    public void setMasterPageComponentIdXml(String masterPageComponentId) {
        // The parameter holds XML despite its name, and the decoded master component id is reset.
        this.masterPageComponentIdXml = masterPageComponentId;
        this.masterPageComponentId = null;
    }

    public String getMobileMasterPageComponentIdXml() {
        return mobileMasterPageComponentIdXml;
    }

    public void setMobileMasterPageComponentIdXml(String mobileMasterPageComponentIdXml) {
        this.mobileMasterPageComponentIdXml = mobileMasterPageComponentIdXml;
        // Resets the mobile master component id cache.
        this.mobileMasterPageComponentId = null;
    }

    public String getTabletMasterPageComponentIdXml() {
        return tabletMasterPageComponentIdXml;
    }

    public void setTabletMasterPageComponentIdXml(String tabletMasterPageComponentIdXml) {
        this.tabletMasterPageComponentIdXml = tabletMasterPageComponentIdXml;
        // Resets the tablet master component id cache.
        this.tabletMasterPageComponentId = null;
    }

    @RuleReferenceMethod(referenceDataType = RuleReferenceMethod.ReferenceDataType.ENTITY,
            referenceType = RuleReferenceMethod.ReferenceType.PAGE_UI_RULE)
    public RuleEntity getUiRule() {
        return uiRule;
    }

    public void setUiRule(RuleEntity uiRule) {
        this.uiRule = uiRule;
    }

    public RuleEntity getMobileUiRule() {
        return mobileUiRule;
    }

    public void setMobileUiRule(RuleEntity mobileUiRule) {
        this.mobileUiRule = mobileUiRule;
    }

    public RuleEntity getTabletUiRule() {
        return tabletUiRule;
    }

    public void setTabletUiRule(RuleEntity tabletUiRule) {
        this.tabletUiRule = tabletUiRule;
    }

    @Override
    public StateMachineBuilder getStateMachineBuilder() {
        // Starts from the default state machine for this class and descriptor, then adds
        // page-specific transitions.
        StateMachineBuilder stateMachineBuilder = DefaultStateMachine.create(getClass(),
                getBusinessEntityDescriptorId(), false, true);

        // Each editor configuration names the page to open and adds the class's save function to
        // its post functions, so the entity is saved through that configuration.
        TransitionConfiguration dndTransitionConfig = new TransitionConfiguration();
        dndTransitionConfig.setId("pageEntityDnDEditor2");
        dndTransitionConfig.setBusinessEntityDescriptorId(getBusinessEntityDescriptorId());
        dndTransitionConfig.setPageId("pageEntityDnDEditor");
        dndTransitionConfig.getPostFunctions().add(DefaultStateMachine.getSaveFunction(getClass()));

        TransitionConfiguration mobileDndTransitionConfig = new TransitionConfiguration();
        mobileDndTransitionConfig.setId("pageEntityMobileDnDEditor");
        mobileDndTransitionConfig.setBusinessEntityDescriptorId(getBusinessEntityDescriptorId());
        mobileDndTransitionConfig.setPageId("pageEntityMobileDnDEditor");
        mobileDndTransitionConfig.getPostFunctions().add(DefaultStateMachine.getSaveFunction(getClass()));

        TransitionConfiguration tabletDndTransitionConfig = new TransitionConfiguration();
        tabletDndTransitionConfig.setId("pageEntityTabletDnDEditor");
        tabletDndTransitionConfig.setBusinessEntityDescriptorId(getBusinessEntityDescriptorId());
        tabletDndTransitionConfig.setPageId("pageEntityTabletDnDEditor");
        tabletDndTransitionConfig.getPostFunctions().add(DefaultStateMachine.getSaveFunction(getClass()));

        // The copy transition uses the same shape of configuration as the editors, with its own
        // page.
        TransitionConfiguration copyTransitionConfig = new TransitionConfiguration();
        copyTransitionConfig.setId("PageEntityCopyPage");
        copyTransitionConfig.setBusinessEntityDescriptorId(getBusinessEntityDescriptorId());
        copyTransitionConfig.setPageId("PageEntityCopyPage");
        copyTransitionConfig.getPostFunctions().add(DefaultStateMachine.getSaveFunction(getClass()));

        // All six transitions go from CREATED back to CREATED, so they offer actions without
        // changing status. displayOrder rises from -500 to -100 in the order the transitions are
        // added. The two view-copy transitions call web methods instead of opening a configured
        // page.
        stateMachineBuilder
                .addTransition(StateMachineBuilder.StateMachineTransitionBuilder
                        .transition("dndEdit", "wdp/transition_desktopDnDEdit")
                        .from(DefaultStateMachine.Status.CREATED.name())
                        .to(DefaultStateMachine.Status.CREATED.name())
                        .withConfiguration(dndTransitionConfig)
                        .displayOrder(-500))
                .addTransition(StateMachineBuilder.StateMachineTransitionBuilder
                        .transition("mobileDndEdit", "wdp/transition_mobileDnDEdit")
                        .from(DefaultStateMachine.Status.CREATED.name())
                        .to(DefaultStateMachine.Status.CREATED.name())
                        .withConfiguration(mobileDndTransitionConfig)
                        .displayOrder(-400))
                .addTransition(StateMachineBuilder.StateMachineTransitionBuilder
                        .transition("tabletDndEdit", "wdp/transition_tabletDnDEdit")
                        .from(DefaultStateMachine.Status.CREATED.name())
                        .to(DefaultStateMachine.Status.CREATED.name())
                        .withConfiguration(tabletDndTransitionConfig)
                        .displayOrder(-300))
                .addTransition(StateMachineBuilder.StateMachineTransitionBuilder
                        .transition("copyMobileViewToTablet", "wdp/copyMobileViewToTablet")
                        .from(DefaultStateMachine.Status.CREATED.name())
                        .to(DefaultStateMachine.Status.CREATED.name())
                        .webMethodId("wdp/PageEntity/copyMobilePageToTabletWebMethod")
                        .displayOrder(-200))
                .addTransition(StateMachineBuilder.StateMachineTransitionBuilder
                        .transition("copyTabletViewToMobile", "wdp/copyTabletViewToMobile")
                        .from(DefaultStateMachine.Status.CREATED.name())
                        .to(DefaultStateMachine.Status.CREATED.name())
                        .webMethodId("wdp/PageEntity/copyTabletPageToMobileWebMethod")
                        .displayOrder(-150))
                .addTransition(StateMachineBuilder.StateMachineTransitionBuilder
                        .transition("copyComponent", "wdp/copyStatement")
                        .from(DefaultStateMachine.Status.CREATED.name())
                        .to(DefaultStateMachine.Status.CREATED.name())
                        .withConfiguration(copyTransitionConfig)
                        .displayOrder(-100));

        return stateMachineBuilder;
    }

    @Override
    public AuditedEntity<?> getPreviousElement() {
        // The breadcrumb parent of a page is its business entity descriptor.
        return getBusinessEntityDescriptor();
    }

    @Override
    public String getBreadcrumbElementUniv() {
        // Goes through getNameUniv, which in turn returns the display name univ.
        return getNameUniv();
    }

    @Override
    public String getMethodKey() {
        // The method key is the reference name, the same value generateId uses as its suffix.
        return getReferenceName();
    }

    @Override
    public String getNameUniv() {
        return getDisplayNameUniv();
    }

    @Override
    public PageEntity clone() {
        // Does not call super.clone. It builds a fresh instance and copies only the page type, the
        // descriptor reference and the nine XML strings. The id, the UI rules, the display flags,
        // dashboardOrder, the header highlighter, the final screen fields and staticPage are not
        // copied and keep their field defaults.
        PageEntity pageEntity = new PageEntity();
        // The clone starts in the INITIAL state whatever the state of the source.
        pageEntity.setState("INITIAL");
        // The descriptor object is shared with the source, not duplicated.
        pageEntity.setBusinessEntityDescriptor(getBusinessEntityDescriptor());
        // Copying through the setters leaves the clone's caches empty, so it decodes its own
        // objects from the XML instead of reusing the source's cached ones.
        pageEntity.setEventBindingsXml(getEventBindingsXml());
        pageEntity.setMobileEventBindingsXml(getMobileEventBindingsXml());
        pageEntity.setTabletEventBindingsXml(getTabletEventBindingsXml());
        pageEntity.setStructureXml(getStructureXml());
        pageEntity.setMobileStructureXml(getMobileStructureXml());
        pageEntity.setTabletStructureXml(getTabletStructureXml());
        pageEntity.setPageType(getPageType());
        pageEntity.setMasterPageComponentIdXml(getMasterPageComponentIdXml());
        pageEntity.setMobileMasterPageComponentIdXml(getMobileMasterPageComponentIdXml());
        pageEntity.setTabletMasterPageComponentIdXml(getTabletMasterPageComponentIdXml());

        return pageEntity;
    }

    @Override
    public String getTypeValue() {
        // Returns null for every page.
        return null;
    }

    public VisualContainer getStructure() {
        // Decodes only when nothing is cached and XML exists, so a null structureXml yields null
        // and later calls reuse the first decoded tree until setStructureXml resets it.
        if (structure == null && structureXml != null) {
            // The cast fails with a ClassCastException if the XML decodes to something other than
            // a VisualContainer.
            structure = (VisualContainer) EntityUtils.fromXml(structureXml);
        }
        return structure;
    }

    public VisualContainer getMobileStructure() {
        // Same lazy decode, driven by mobileStructureXml.
        if (mobileStructure == null && mobileStructureXml != null) {
            mobileStructure = (VisualContainer) EntityUtils.fromXml(mobileStructureXml);
        }
        return mobileStructure;
    }

    public VisualContainer getTabletStructure() {
        // Same lazy decode, driven by tabletStructureXml.
        if (tabletStructure == null && tabletStructureXml != null) {
            tabletStructure = (VisualContainer) EntityUtils.fromXml(tabletStructureXml);
        }
        return tabletStructure;
    }

    public PageComponentId getMasterPageComponentId() {
        // Decoded once from masterPageComponentIdXml; returns null while that XML is null.
        if (masterPageComponentId == null && masterPageComponentIdXml != null) {
            masterPageComponentId = (PageComponentId) EntityUtils.fromXml(masterPageComponentIdXml);
        }
        return masterPageComponentId;
    }

    public PageComponentId getMobileMasterPageComponentId() {
        // Lazy decode of the mobile master component id.
        if (mobileMasterPageComponentId == null && mobileMasterPageComponentIdXml != null) {
            mobileMasterPageComponentId = (PageComponentId) EntityUtils.fromXml(mobileMasterPageComponentIdXml);
        }
        return mobileMasterPageComponentId;
    }

    public PageComponentId getTabletMasterPageComponentId() {
        // Lazy decode of the tablet master component id.
        if (tabletMasterPageComponentId == null && tabletMasterPageComponentIdXml != null) {
            tabletMasterPageComponentId = (PageComponentId) EntityUtils.fromXml(tabletMasterPageComponentIdXml);
        }
        return tabletMasterPageComponentId;
    }

    public PageEventDescriptor getEventBindings() {
        // Decoded once from eventBindingsXml and cached until setEventBindingsXml clears it.
        if (eventBindings == null && eventBindingsXml != null) {
            eventBindings = (PageEventDescriptor) EntityUtils.fromXml(eventBindingsXml);
        }
        return eventBindings;
    }

    public PageEventDescriptor getMobileEventBindings() {
        // Lazy decode of the mobile event bindings.
        if (mobileEventBindings == null && mobileEventBindingsXml != null) {
            mobileEventBindings = (PageEventDescriptor) EntityUtils.fromXml(mobileEventBindingsXml);
        }
        return mobileEventBindings;
    }

    public PageEventDescriptor getTabletEventBindings() {
        // Lazy decode of the tablet event bindings.
        if (tabletEventBindings == null && tabletEventBindingsXml != null) {
            tabletEventBindings = (PageEventDescriptor) EntityUtils.fromXml(tabletEventBindingsXml);
        }
        return tabletEventBindings;
    }

    public Boolean getDisplayTitle() {
        return displayTitle;
    }

    public void setDisplayTitle(Boolean displayTitle) {
        // Accepts null, even though the mapped column is declared non-nullable.
        this.displayTitle = displayTitle;
    }

    public Boolean getFilterPanelEnabled() {
        return filterPanelEnabled;
    }

    public void setFilterPanelEnabled(Boolean filterPanelEnabled) {
        this.filterPanelEnabled = filterPanelEnabled;
    }

    public Integer getDashboardOrder() {
        return dashboardOrder;
    }

    public void setDashboardOrder(Integer dashboardOrder) {
        this.dashboardOrder = dashboardOrder;
    }

    public Boolean getDisplayProgressBar() {
        return displayProgressBar;
    }

    public void setDisplayProgressBar(Boolean displayProgressBar) {
        this.displayProgressBar = displayProgressBar;
    }

    public Boolean getDisplayEntityButtons() {
        return displayEntityButtons;
    }

    public void setDisplayEntityButtons(Boolean displayEntityButtons) {
        this.displayEntityButtons = displayEntityButtons;
    }

    public String getHeaderHighlighterComponent() {
        return headerHighlighterComponent;
    }

    public void setHeaderHighlighterComponent(String headerHighlighterComponent) {
        this.headerHighlighterComponent = headerHighlighterComponent;
    }

    public String getTabletStructureXml() {
        return tabletStructureXml;
    }

    public void setTabletStructureXml(String tabletStructureXml) {
        this.tabletStructureXml = tabletStructureXml;
        // Resets the tablet layout cache, matching the other two layout setters.
        this.tabletStructure = null;
    }

    public String getFinalScreenIconKey() {
        return finalScreenIconKey;
    }

    public void setFinalScreenIconKey(String finalScreenIconKey) {
        // Not copied by clone.
        this.finalScreenIconKey = finalScreenIconKey;
    }

    public String getFinalScreenUniv() {
        return finalScreenUniv;
    }

    public void setFinalScreenUniv(String finalScreenUniv) {
        // Not copied by clone either.
        this.finalScreenUniv = finalScreenUniv;
    }
}
