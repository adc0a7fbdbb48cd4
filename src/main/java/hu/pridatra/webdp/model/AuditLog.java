/*
 * Records one audited operation as a JPA row in the audit log table. Each row holds the
 * workstation and server addresses, the event type, the module, entity and history ids, the
 * transition id, the calling system id, and the transition's values as an XML string. That XML is
 * parsed on demand into a map, which is cached in a field that is not persisted. The state machine
 * builder is derived from the class's module annotation, and the breadcrumb trail leads from a
 * record up to the wdp business module.
 */
package hu.pridatra.webdp.model;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.common.AuditLogEventType;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.EntityUtils;

import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Entitás műveleteit naplózó entitás
 */
@Entity
@Table(name = "WDP_AUDITLOG")
@WebdpModule(value = "wdp", defaultLabel = "Audit log")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class AuditLog extends BaseEntity implements BreadcrumbElement {
    //Általánosan a munkaállomás és szerver ip cím
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Munkaállomás ip cím")
    private String workstationIpAddress;
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Szerver ip cím")
    private String serverIpAddress;

    /**
     * The column is non-null and stores the enum constant's name. Every insert must therefore set
     * an event type, and renaming a constant in the enum makes existing rows with the old name
     * fail to load.
     */
    @Column(name = "eventType", nullable = false)
    @Enumerated(value = EnumType.STRING)
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Esemény típus")
    private AuditLogEventType eventType;

    /**
     * Both the entity id and the module id are limited to 100 characters by their column length.
     */
    @Column(length = 100)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Entitás példány azonosító")
    private String entityId;
    @Column(length = 100)
    @EntityFieldType(fieldType = "StringIdentityField", defaultLabel = "Modul azonosító")
    private String moduleId;
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Átmenet azonosító")
    private String transitionId;


    @EntityFieldType(fieldType = "StringField", defaultLabel = "Előzmény rekord azonosító")
    private String historyEntityId;
    @EntityFieldType(fieldType = "StringIdentityField", defaultLabel = "Entitás leíró")
    private String businessEntityDescriptor;
    /**
     * Holds the XML form of the transition values, up to 4000 characters;
     * getTransitionUnivValuesMap parses it.
     */
    @Column(length = 4000)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Átmenet megnevezése")
    private String transitionUnivValues;
    //A hívó rendszer id-je
    @Column(name = "systemId")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Hívó rendszer azonosító")
    private String systemId;

    /**
     * Cache for the parsed form of transitionUnivValues. Being transient, it is kept out of the
     * table and starts as null on every loaded instance.
     */
    @Transient
    private Map<String, String> transitionUnivValuesMap;

    public String getWorkstationIpAddress() {
        return workstationIpAddress;
    }

    public void setWorkstationIpAddress(String workstationIpAddress) {
        this.workstationIpAddress = workstationIpAddress;
    }

    public String getServerIpAddress() {
        return serverIpAddress;
    }

    public void setServerIpAddress(String serverIpAddress) {
        this.serverIpAddress = serverIpAddress;
    }

    public AuditLogEventType getEventType() {
        return eventType;
    }

    public void setEventType(AuditLogEventType eventType) {
        this.eventType = eventType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getTransitionId() {
        return transitionId;
    }

    public void setTransitionId(String transitionId) {
        this.transitionId = transitionId;
    }

    public String getHistoryEntityId() {
        return historyEntityId;
    }

    public void setHistoryEntityId(String historyEntityId) {
        this.historyEntityId = historyEntityId;
    }

    public String getBusinessEntityDescriptor() {
        return businessEntityDescriptor;
    }

    public void setBusinessEntityDescriptor(String businessEntityDescriptor) {
        this.businessEntityDescriptor = businessEntityDescriptor;
    }

    public String getTransitionUnivValues() {
        return transitionUnivValues;
    }

    /**
     * Changing the XML here does not clear a map that getTransitionUnivValuesMap has already
     * parsed, so set the string before the map is first read.
     */
    public void setTransitionUnivValues(String transitionUnivValues) {
        this.transitionUnivValues = transitionUnivValues;
    }

    /**
     * Parses lazily. The first call with a non-null XML string converts it through
     * EntityUtils.fromXml and caches the result, and later calls return the cached map. While the
     * XML is null it returns null and tries again on the next call.
     */
    public Map<String, String> getTransitionUnivValuesMap() {
        if (transitionUnivValuesMap == null && transitionUnivValues != null) {
            transitionUnivValuesMap = (Map) EntityUtils.fromXml(transitionUnivValues);
        }
        return transitionUnivValuesMap;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public StateMachineBuilder getStateMachineBuilder() {
        // The module id is read from the runtime class's @WebdpModule. The entity must have
        // this annotation; the assertion below fails if it is absent.
        WebdpModule moduleAnnotation = getClass().getAnnotation(WebdpModule.class);
        Assert.notNull(moduleAnnotation, "Entity " + getClass().getName() + " must have WebdpModule annotation");
        // For this class the id becomes wdp/AuditLog. The runtime class is used, so a subclass
        // puts its own simple name after the slash.
        return DefaultStateMachine.create(
                getClass(),
                moduleAnnotation.value() + "/" + getClass().getSimpleName(),
                false, false);
    }

    @Override
    public AuditedEntity<?> getPreviousElement() {
        // Builds a fresh, unsaved module that carries only the id wdp, which is enough for the
        // breadcrumb to link to that module. That module's own previous element is null, so the
        // chain ends there.
        BusinessModuleEntity wdpBusinessModule = new BusinessModuleEntity();
        wdpBusinessModule.setId("wdp");
        return wdpBusinessModule;
    }

    @Override
    public String getBreadcrumbElementUniv() {
        // An audit record has no breadcrumb text of its own.
        return null;
    }
}
