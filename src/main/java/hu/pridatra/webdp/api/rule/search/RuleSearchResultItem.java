/*
 * Represents one place where a rule is referenced: the object holding the reference, an optional
 * main entity it belongs to, and the kind of reference together with the topic derived from it.
 * When the holding object is a state-machine Function, the reference type comes from the
 * function's own type. Otherwise the type passed to the constructor is used. The type can be set
 * only once, and setting it fixes the topic at the same time. Equality and hash code use all four
 * fields.
 */
package hu.pridatra.webdp.api.rule.search;

import com.google.common.base.Objects;

import hu.pridatra.webdp.model.annotation.CustomBusinessEntity;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.RuleReferenceMethod;
import hu.pridatra.webdp.model.annotation.RuleReferenceMethod.ReferenceTopic;
import hu.pridatra.webdp.model.annotation.RuleReferenceMethod.ReferenceType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.AbstractBaseEntity;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.statemachine.config.Function;
import hu.pridatra.webdp.util.Assert;

import javax.persistence.EnumType;
import javax.persistence.Enumerated;

@CustomBusinessEntity(dataSourceClassName = "")
@WebdpModule(value = "wdp", defaultLabel = "Szabályhivatkozási találat")
public class RuleSearchResultItem extends RuleSearchCustomEntity {

    /**
     * The object in which the reference was found; toString calls getClass on it directly, so it
     * must be non-null whenever the item is printed.
     */
    @NotEntityItem
    private Object resultItem;

    /**
     * Optional owning entity, left null unless setMainItemReference is called.
     */
    @NotEntityItem
    private Object mainItemReference;

    /**
     * Set only inside setReferenceType, where it is taken from the reference type, so the two
     * fields always change together.
     */
    @Enumerated(EnumType.STRING)
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Témakör", editable = false, configurable = false)
    private RuleReferenceMethod.ReferenceTopic referenceTopic;

    @Enumerated(EnumType.STRING)
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Előfordulás", editable = false, configurable = false)
    private RuleReferenceMethod.ReferenceType referenceType;

    public RuleSearchResultItem() {

    }

    public RuleSearchResultItem(Object resultItem, ReferenceType referenceType) {

        Assert.notNull(resultItem, "resultItem must be not null");

        this.resultItem = resultItem;
        //ha postFunction
        if (resultItem instanceof Function) {
            Function function = (Function) resultItem;
            // For any Function the referenceType argument is ignored. A function type other than
            // the three cases below leaves both type and topic null.
            switch (function.getType()) {

                // For example, a Function whose type is CALCULATION_RULE gets
                // POST_FUNCTION_CALCULATION_RULE and that value's topic, whatever referenceType
                // was passed.
                case CALCULATION_RULE:
                    setReferenceType(ReferenceType.POST_FUNCTION_CALCULATION_RULE);
                    break;
                case VALIDATION_RULE:
                    setReferenceType(ReferenceType.POST_FUNCTION_VALIDATION_RULE);
                    break;
                case CREATE_RELATED_ENTITY_TRIGGER:
                    setReferenceType(ReferenceType.POST_FUNCTION_CREATE_RELATED_ENTITY_TRIGGER_RULE);
                    break;
            }

        } //egyébként a visszaadott megadott referenceType kerül beállításra
        else {
            // A null referenceType is ignored by setReferenceType, so both type and topic stay
            // null.
            setReferenceType(referenceType);
        }
    }

    public RuleSearchResultItem(Object resultItem) {
        // Passes no reference type, so only Function items receive a type at construction.
        this(resultItem, null);
    }

    public Object getResultItem() {
        return resultItem;
    }

    public ReferenceType getReferenceType() {
        return referenceType;
    }

    public ReferenceTopic getReferenceTopic() {
        return referenceTopic;
    }

    /**
     * Ha már egyszer valaki beállított referencia típust akkor azt a metódust felesleges ismét beállítani.
     */
    public void setReferenceType(ReferenceType referenceType) {

        // The first non-null value wins. Later calls are ignored, and a null argument never clears
        // a type already set. Because type and topic take part in hashCode, the first successful
        // call changes the hash of an item already held in a hash-based collection.
        if (this.referenceType == null && referenceType != null) {
            this.referenceType = referenceType;
            this.referenceTopic = referenceType.getReferenceTopic();
        }
    }

    public Object getMainItemReference() {
        return mainItemReference;
    }

    /**
     * Takes part in equals and hashCode, so changing it while the item sits in a hash-based set or
     * map breaks lookups.
     */
    public void setMainItemReference(Object mainItemReference) {

        this.mainItemReference = mainItemReference;
    }

    /**
     * Yields an empty string when there is no main reference. An id is appended only for
     * AuditedEntity or ModuleSpecificEntity, tested in that order.
     */
    private String mainItemReferenceToString() {
        StringBuilder sb = new StringBuilder();
        if (mainItemReference != null) {
            sb.append(" main reference class : " + mainItemReference.getClass());
            if (mainItemReference instanceof AuditedEntity) {
                sb.append(" id : " + ((AuditedEntity) mainItemReference).getId());
            } else if (mainItemReference instanceof ModuleSpecificEntity) {
                sb.append(" id : " + ((ModuleSpecificEntity) mainItemReference).getId());
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(mainItemReferenceToString());
        sb.append(" class : " + resultItem.getClass());
        // The id and reference type are printed only for AuditedEntity or AbstractBaseEntity
        // items, with AuditedEntity tested first; any other item shows only its class.
        if (resultItem instanceof AuditedEntity) {
            sb.append(" id : " + ((AuditedEntity) resultItem).getId());
            if (referenceType != null) {
                sb.append(" reference type: " + referenceType);
            }
        } else if (resultItem instanceof AbstractBaseEntity) {
            sb.append(" id : " + ((AbstractBaseEntity) resultItem).getId());
            if (referenceType != null) {
                sb.append(" reference type: " + referenceType);
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance never equals a plain
        // RuleSearchResultItem.
        if (o == null || getClass() != o.getClass()) return false;
        RuleSearchResultItem that = (RuleSearchResultItem) o;
        // All four fields must match. The same result item under a different main reference or
        // reference type therefore counts as a separate hit.
        return Objects.equal(this.resultItem, that.resultItem) &&
                Objects.equal(this.mainItemReference, that.mainItemReference) &&
                Objects.equal(this.referenceTopic, that.referenceTopic) &&
                Objects.equal(this.referenceType, that.referenceType);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares.
        return Objects.hashCode(resultItem, mainItemReference, referenceTopic, referenceType);
    }
}
