/*
 * Config parameter entity that is built in memory and exposes a config entry's reference name,
 * file name, name, value and system property value through the BusinessEntityHolder contract. Its
 * framework identity is fixed: the descriptor id comes from the runtime class, the state is always
 * CREATED, and the setters for id, state, descriptor id and temporary id do nothing. The id is
 * derived lazily from the descriptor id and the reference name, so the reference name should be
 * set before getId is first called.
 */
package hu.pridatra.webdp.model.applicationproperty;

import hu.pridatra.webdp.model.annotation.CustomBusinessEntity;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityParameter;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachine;

@CustomBusinessEntity(dataSourceClassName = "")
@WebdpModule(value = "wdp", defaultLabel = "Konfigurációs paraméter")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class ApplicationPropertyCustomEntity implements BusinessEntityHolder<String> {

    @EntityFieldType(fieldType = "StringIdentityField", defaultLabel = "Id", mandatory = true, configurable = false)
    private String id;

    /**
     * Key field, not editable; getId builds the entity id from it.
     */
    @EntityFieldType(fieldType = "KeyField", defaultLabel = "Referencia név", mandatory = true, configurable = false, editable = false)
    private String referenceName;

    /**
     * Unlike name, value and systemPropertyValue, this field carries no editable = false.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Fájlnév")
    private String filename;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Név", editable = false)
    private String name;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Érték", editable = false)
    private String value;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "System Property", editable = false)
    private String systemPropertyValue;

    /**
     * Leaves every field null; fill them through the setters before first calling getId.
     */
    public ApplicationPropertyCustomEntity() {

    }

    /**
     * Does not set id; getId derives it on first call.
     */
    public ApplicationPropertyCustomEntity(String referenceName, String filename, String name, String value, String systemPropertyValue) {
        this.referenceName = referenceName;
        this.filename = filename;
        this.name = name;
        this.value = value;
        this.systemPropertyValue = systemPropertyValue;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSystemPropertyValue() {
        return systemPropertyValue;
    }

    public void setSystemPropertyValue(String systemPropertyValue) {
        this.systemPropertyValue = systemPropertyValue;
    }

    @Override
    public String getBusinessEntityDescriptorId() {
        // Uses the runtime class, so a subclass gets its own simple name, e.g.
        // "wdp/ApplicationPropertyCustomEntity" for this class.
        return "wdp/" + this.getClass().getSimpleName();
    }

    @Override
    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
        // NOP
    }

    @Override
    public StateMachine getStateMachine() {
        // A new state machine is built from the runtime class and descriptor id on every call;
        // nothing is cached.
        return DefaultStateMachine.create(this.getClass(), getBusinessEntityDescriptorId(), false, false).build();
    }

    @Override
    public String getState() {
        // Fixed; setState ignores its argument, so this entity never leaves CREATED.
        return "CREATED";
    }

    @Override
    public void setState(String state) {
        // NOP
    }

    @Override
    public Class<? extends BusinessEntityParameter> getParameterClass() {
        // No parameter class for this entity.
        return null;
    }

    @Override
    public String getId() {
        // Computed on first call and then kept, since setId is a no-op; a reference name changed
        // afterwards is not reflected.
        if (id == null) {
            String businessEntityDescriptorId = getBusinessEntityDescriptorId() != null ? getBusinessEntityDescriptorId() : "";
            // E.g. referenceName "mail.host" gives
            // "wdp/ApplicationPropertyCustomEntity/mail.host"; a still-null reference name yields
            // an id ending in "/null".
            id = businessEntityDescriptorId + "/" + referenceName;
        }
        return id;
    }

    @Override
    public void setId(String id) {
        // NOP
    }

    @Override
    public Object getTemporaryId() {
        return null;
    }

    @Override
    public void setTemporaryId(Object temporaryId) {
        // NOP
    }
}
