/*
 * Describes one rule as it sits in an entity descriptor hierarchy, as a read-only row that
 * RuleSearchResult lists for the parent side and for the child side. Values arrive through the
 * all-arguments constructor. ruleBusinessEntityDescrId is the only field with a setter, and every
 * field is marked neither editable nor configurable. The row's identity comes from its own id
 * field, while its descriptor id is inherited and built from the class name.
 */
package hu.pridatra.webdp.api.rule.search;

import hu.pridatra.webdp.model.annotation.CustomBusinessEntity;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.RuleType;

import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * Inherits getBusinessEntityDescriptorId, which builds the value from the runtime class name, so
 * for this class it yields wdp/RuleInEntityHierarchy.
 */
@CustomBusinessEntity(
        dataSourceClassName = "")
@WebdpModule(value = "wdp", defaultLabel = "Szabály az entitás hierarchiában")
public class RuleInEntityHierarchy extends RuleSearchCustomEntity {

    /**
     * Returned by getId in place of the base class's fixed null id.
     */
    @EntityFieldType(fieldType = "StringIdentityField", defaultLabel = "Id", editable = false,
            configurable = false)
    private String id;

    /**
     * Only field that can change after construction, through setRuleBusinessEntityDescrId.
     */
    @EntityFieldType(fieldType = "StringIdentityField", defaultLabel = "Szabály üzleti entitás azonosítója",
            editable = false, configurable = false)
    private String ruleBusinessEntityDescrId;

    @EntityFieldType(fieldType = "IntegerNumberField", defaultLabel = "Sorszám", editable = false,
                    configurable = false)
    private Integer rowNumber;

    /**
     * Marked mandatory, as is displayNameUniv; the constructor does not check either for null.
     */
    @EntityFieldType(fieldType = "KeyField", defaultLabel = "Referencia név", editable = false, mandatory = true,
            configurable = false)
    private String referenceName;

    @EntityFieldType(fieldType = "UnivField", defaultLabel = "Megjelenítési név", editable = false, mandatory = true,
                    configurable = false)
    private String displayNameUniv;

    /**
     * Stored by enum constant name, so renaming a RuleType constant changes what stored values map
     * to.
     */
    @Enumerated(EnumType.STRING)
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Szabály típus",
                    editable = false, configurable = false)
    private RuleType type;

    /**
     * Starts as false only for no-argument construction; the full constructor replaces it with its
     * argument, which may be null.
     */
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Felülírt",
                    editable = false, configurable = false)
    private Boolean overwride = false;

    @EntityFieldType(fieldType = "StringIdentityField", defaultLabel = "Entitás leíró azonosítója",
                    editable = false, configurable = false)
    private String entityBusinessEntityDescriptorId;

    /**
     * Leaves every field null except overwride, which keeps its false initial value.
     */
    public RuleInEntityHierarchy(){

    }

    /**
     * Performs no checks, and each argument is stored exactly as given, nulls included.
     */
    public RuleInEntityHierarchy(String id, String ruleBusinessEntityDescrId, Integer rowNumber,
                                 String referenceName, String displayNameUniv, RuleType type,
                                 Boolean overwride, String entityBusinessEntityDescriptorId) {

        this.id = id;
        this.ruleBusinessEntityDescrId = ruleBusinessEntityDescrId;
        this.rowNumber = rowNumber;
        this.referenceName = referenceName;
        this.displayNameUniv = displayNameUniv;
        this.type = type;
        this.overwride = overwride;
        this.entityBusinessEntityDescriptorId = entityBusinessEntityDescriptorId;
    }

    /**
     * Overrides the base implementation, which always returns null.
     */
    @Override
    public String getId() {
        return id;
    }

    public String getRuleBusinessEntityDescrId() {
        return ruleBusinessEntityDescrId;
    }

    public void setRuleBusinessEntityDescrId(String ruleBusinessEntityDescrId) {
        this.ruleBusinessEntityDescrId = ruleBusinessEntityDescrId;
    }

    public Integer getRowNumber() {
        return rowNumber;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public String getDisplayNameUniv() {
        return displayNameUniv;
    }

    public RuleType getType() {
        return type;
    }

    public Boolean getOverwride() {
        return overwride;
    }

    public String getEntityBusinessEntityDescriptorId() {
        return entityBusinessEntityDescriptorId;
    }
}
