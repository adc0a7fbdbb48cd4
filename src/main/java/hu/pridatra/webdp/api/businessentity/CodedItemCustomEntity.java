/*
 * Describes one coded item, such as a business method, MVEL function, page component or page
 * component implementation, as a business entity that is not persisted, with labels and field
 * kinds given by annotations. Its descriptor id comes from the simple class name, and its id is
 * built on first read from that descriptor id, the item type and the reference name. The state is
 * fixed and the setters for id, state, descriptor id and temporary id discard their input, so
 * every identifying value is derived rather than stored.
 */
package hu.pridatra.webdp.api.businessentity;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.model.annotation.CustomBusinessEntity;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessEntityParameter;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachine;

import java.util.List;

@CustomBusinessEntity(dataSourceClassName = "")
@WebdpModule(value = "wdp", defaultLabel = "Egyedi műveletek és elemek")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class CodedItemCustomEntity implements BusinessEntityHolder<String> {

    /**
     * Never set by a constructor or setter; filled and cached by getId.
     */
    @EntityFieldType(fieldType = "StringIdentityField", defaultLabel = "Id", mandatory = true, configurable = false)
    private String id;

    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Típus", mandatory = true, editable = false)
    private CodedItemType codedItemType;

    @EntityFieldType(fieldType = "KeyField", defaultLabel = "Referencia név", mandatory = true, configurable = false, editable = false)
    private String referenceName;

    @EntityFieldType(fieldType = "UnivField", defaultLabel = "Megjelenítési név", configurable = false, editable = false)
    private String displayNameUniv;

    @EntityFieldType(fieldType = "UnivField", defaultLabel = "Leírás")
    private String description;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Hely (Java class)", editable = false)
    private String location;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Prefix", editable = false)
    private String prefix;

    /**
     * Each constant carries the universal language id that getUniversalLanguageId returns.
     */
    public enum CodedItemType implements UniversalLanguageHolder {

        BUSINESS_METHOD("wdp/CodedItemType/businessMethod"),
        MVEL_FUNCTION("wdp/CodedItemType/mvelFunction"),
        PAGE_COMPONENT("wdp/CodedItemType/pageComponent"),
        PAGE_COMPONENT_IMPLEMENTATION("wdp/CodedItemType/pageComponentImplementation");

        private String univId;

        CodedItemType(String univId) {
            this.univId = univId;
        }

        @Override
        public String getUniversalLanguageId() {
            return univId;
        }
    }

    /**
     * Kept out of the entity's items by NotEntityItem; it starts as an empty list, but the full
     * constructor replaces it with whatever list it is given, null included.
     */
    @NotEntityItem
    private List<String> parameters = Lists.newArrayList();

    public CodedItemCustomEntity() {
    }

    /**
     * The id is not taken here, because getId derives it from the type and reference name.
     */
    public CodedItemCustomEntity(CodedItemType codedItemType, String referenceName, String displayNameUniv,
                                 String description, String location, String prefix, List<String> parameters) {
        this.codedItemType = codedItemType;
        this.referenceName = referenceName;
        this.displayNameUniv = displayNameUniv;
        this.description = description;
        this.location = location;
        this.prefix = prefix;
        this.parameters = parameters;
    }

    public CodedItemType getCodedItemType() {
        return codedItemType;
    }

    public void setCodedItemType(CodedItemType codedItemType) {
        this.codedItemType = codedItemType;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    public String getDisplayNameUniv() {
        return displayNameUniv;
    }

    public void setDisplayNameUniv(String displayNameUniv) {
        this.displayNameUniv = displayNameUniv;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public List<String> getParameters() {
        return parameters;
    }

    public void setParameters(List<String> parameters) {
        this.parameters = parameters;
    }

    @Override
    public String getBusinessEntityDescriptorId() {
        // Derived from the runtime class, for example "wdp/CodedItemCustomEntity"; a subclass gets
        // its own simple name.
        return "wdp/" + getClass().getSimpleName();
    }

    @Override
    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {

    }

    @Override
    public StateMachine getStateMachine() {
        // A new state machine is built on every call and nothing is cached.
        return DefaultStateMachine.create(getClass(), getBusinessEntityDescriptorId(), false, false).build();
    }

    @Override
    public String getState() {
        // Every instance reports CREATED, because setState stores nothing.
        return "CREATED";
    }

    @Override
    public void setState(String state) {

    }

    public Class<? extends BusinessEntityParameter> getParameterClass() {
        return null;
    }

    @Override
    public String getId() {
        // Computed once and cached: for type MVEL_FUNCTION and reference name "sum" the id is
        // "wdp/CodedItemCustomEntity/mvel_function/sum". Later changes to the type or reference
        // name do not change the cached id, and a null type fails here with a
        // NullPointerException.
        if (id == null) {
            String businessEntityDescriptorId = getBusinessEntityDescriptorId() != null ? getBusinessEntityDescriptorId() : "";
            id = businessEntityDescriptorId + "/" + codedItemType.name().toLowerCase() + "/" + referenceName;
        }
        return id;
    }

    @Override
    public void setId(String id) {

    }

    @Override
    public Object getTemporaryId() {
        return null;
    }

    @Override
    public void setTemporaryId(Object temporaryId) {

    }
}
