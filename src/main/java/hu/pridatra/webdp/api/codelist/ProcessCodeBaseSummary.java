/*
 * Tallies the outcome of processing a code base file: eleven int counters and a set of ids in
 * createdMappedCodeBaseIds. The counters cover created and modified code bases, plus created,
 * modified and deleted code elements, mapped code bases and mapped code elements. Each counter
 * starts at zero and changes only through its pair of increase methods: one adds 1 and the other
 * adds a given amount, so processing can count item by item or fold in a subtotal. toString
 * renders every counter for logging, and getMessageParameters hands the same eleven values out in
 * a fixed order.
 */
package hu.pridatra.webdp.api.codelist;

import java.io.Serializable;
import java.util.Set;

/**
 * Serializable because processCodeBaseFile in the remote code base file contract returns it; the
 * counters travel with it, but the id set does not.
 */
public class ProcessCodeBaseSummary implements Serializable {

    private int createdCodeBase;

    private int modifiedCodeBase;

    private int createdCodeElement;

    private int modifiedCodeElement;

    /**
     * Code bases have no delete counter; deletions are tallied only for code elements and the two
     * mapped kinds.
     */
    private int deletedCodeElement;

    private int createdMappedCodeBase;

    private int modifiedMappedCodeBase;

    private int deletedMappedCodeBase;

    private int createdMappedCodeElement;

    private int modifiedMappedCodeElement;

    private int deletedMappedCodeElement;

    /**
     * No initializer creates this set, so it is null until setCreatedMappedCodeBaseIds runs; being
     * transient, it is null again after deserialization.
     */
    private transient Set<String> createdMappedCodeBaseIds;

    /**
     * @return the createdCodeBase
     */
    public int getCreatedCodeBase() {
        return createdCodeBase;
    }

    /**
     * Increase with 1
     */
    public void increaseCreatedCodeBase() {
        // Plain int increment with no overflow check; past Integer.MAX_VALUE the count wraps to a
        // negative number.
        this.createdCodeBase++;
    }

    /**
     * Increase with the specified value
     */
    public void increaseCreatedCodeBase(int createdCodeBase) {
        // Adds the argument unchecked, so a negative amount lowers the count: at 5,
        // increaseCreatedCodeBase(-2) leaves 3.
        this.createdCodeBase += createdCodeBase;
    }

    /**
     * @return the modifiedCodeBase
     */
    public int getModifiedCodeBase() {
        return modifiedCodeBase;
    }

    /**
     * Increase with 1
     */
    public void increaseModifiedCodeBase() {
        this.modifiedCodeBase++;
    }

    /**
     * Increase with the specified value
     */
    public void increaseModifiedCodeBase(int modifiedCodeBase) {
        // Mixes freely with the one-step form: three increaseModifiedCodeBase() calls followed by
        // increaseModifiedCodeBase(4) give 7.
        this.modifiedCodeBase += modifiedCodeBase;
    }

    /**
     * @return the createdCodeElement
     */
    public int getCreatedCodeElement() {
        return createdCodeElement;
    }

    /**
     * Increase with 1
     */
    public void increaseCreatedCodeElement() {
        this.createdCodeElement++;
    }

    /**
     * Increase with the specified value
     */
    public void increaseCreatedCodeElement(int createdCodeElement) {
        this.createdCodeElement += createdCodeElement;
    }

    /**
     * @return the modifiedCodeElement
     */
    public int getModifiedCodeElement() {
        return modifiedCodeElement;
    }

    /**
     * Increase with 1
     */
    public void increaseModifiedCodeElement() {
        this.modifiedCodeElement++;
    }

    /**
     * Increase with the specified value
     */
    public void increaseModifiedCodeElement(int modifiedCodeElement) {
        this.modifiedCodeElement += modifiedCodeElement;
    }

    /**
     * @return the deletedCodeElement
     */
    public int getDeletedCodeElement() {
        return deletedCodeElement;
    }

    /**
     * Increase with 1
     */
    public void increaseDeletedCodeElement() {
        this.deletedCodeElement++;
    }

    /**
     * Increase with the specified value
     */
    public void increaseDeletedCodeElement(int deletedCodeElement) {
        this.deletedCodeElement += deletedCodeElement;
    }

    /**
     * @return the createdMappedCodeBase
     */
    public int getCreatedMappedCodeBase() {
        return createdMappedCodeBase;
    }

    /**
     * Increase with 1
     */
    public void increaseCreatedMappedCodeBase() {
        this.createdMappedCodeBase++;
    }

    /**
     * Increase with the specified value
     */
    public void increaseCreatedMappedCodeBase(int createdMappedCodeBase) {
        this.createdMappedCodeBase += createdMappedCodeBase;
    }

    /**
     * @return the modifiedMappedCodeBase
     */
    public int getModifiedMappedCodeBase() {
        return modifiedMappedCodeBase;
    }

    /**
     * Increase with 1
     */
    public void increaseModifiedMappedCodeBase() {
        this.modifiedMappedCodeBase++;
    }

    /**
     * Increase with the specified value
     */
    public void increaseModifiedMappedCodeBase(int modifiedMappedCodeBase) {
        this.modifiedMappedCodeBase += modifiedMappedCodeBase;
    }

    /**
     * @return the deletedMappedCodeBase
     */
    public int getDeletedMappedCodeBase() {
        return deletedMappedCodeBase;
    }

    /**
     * Increase with 1
     */
    public void increaseDeletedMappedCodeBase() {
        this.deletedMappedCodeBase++;
    }

    /**
     * Increase with the specified value
     */
    public void increaseDeletedMappedCodeBase(int deletedMappedCodeBase) {
        this.deletedMappedCodeBase += deletedMappedCodeBase;
    }

    /**
     * @return the createdMappedCodeElement
     */
    public int getCreatedMappedCodeElement() {
        return createdMappedCodeElement;
    }

    /**
     * Increase with 1
     */
    public void increaseCreatedMappedCodeElement() {
        this.createdMappedCodeElement++;
    }

    /**
     * Increase with the specified value
     */
    public void increaseCreatedMappedCodeElement(int createdMappedCodeElement) {
        this.createdMappedCodeElement += createdMappedCodeElement;
    }

    /**
     * @return the modifiedMappedCodeElement
     */
    public int getModifiedMappedCodeElement() {
        return modifiedMappedCodeElement;
    }

    /**
     * Increase with 1
     */
    public void increaseModifiedMappedCodeElement() {
        this.modifiedMappedCodeElement++;
    }

    /**
     * Increase with the specified value
     */
    public void increaseModifiedMappedCodeElement(int modifiedMappedCodeElement) {
        this.modifiedMappedCodeElement += modifiedMappedCodeElement;
    }

    /**
     * @return the deletedMappedCodeElement
     */
    public int getDeletedMappedCodeElement() {
        return deletedMappedCodeElement;
    }

    /**
     * Increase with 1
     */
    public void increaseDeletedMappedCodeElement() {
        this.deletedMappedCodeElement++;
    }

    /**
     * Increase with the specified value
     */
    public void increaseDeletedMappedCodeElement(int deletedMappedCodeElement) {
        this.deletedMappedCodeElement += deletedMappedCodeElement;
    }

    /**
     * @return the createdMappedCodeBaseIds
     */
    public Set<String> getCreatedMappedCodeBaseIds() {
        // Returns the stored set itself, so ids added through it appear in this summary; returns
        // null if the set was never assigned.
        return createdMappedCodeBaseIds;
    }

    /**
     * @param createdMappedCodeBaseIds the createdMappedCodeBaseIds to set
     */
    public void setCreatedMappedCodeBaseIds(Set<String> createdMappedCodeBaseIds) {
        // Stores the caller's set reference, so later changes to that set show here.
        this.createdMappedCodeBaseIds = createdMappedCodeBaseIds;
    }

    @Override
    public String toString() {
        // Writes all eleven counters but not the id set, and the text starts with a space; the
        // three mapped code base labels have no colon, e.g. " createdMappedCodeBase 2" beside "
        // createdCodeElement: 4".
        return " createdCodeBase: " + createdCodeBase + " modifiedCodeBase: " + modifiedCodeBase
                + " createdCodeElement: " + createdCodeElement + " modifiedCodeElement: " + modifiedCodeElement
                + " deletedCodeElement: " + deletedCodeElement + " createdMappedCodeBase " + createdMappedCodeBase
                + " modifiedMappedCodeBase " + modifiedMappedCodeBase + " deletedMappedCodeBase "
                + deletedMappedCodeBase + " createdMappedCodeElement: " + createdMappedCodeElement
                + " modifiedMappedCodeElement: " + modifiedMappedCodeElement + " deletedMappedCodeElement: "
                + deletedMappedCodeElement;
    }

    /**
     * The order is fixed: indexes 0-1 are created and modified code bases, 2-4 are created,
     * modified and deleted code elements, 5-7 are the same for mapped code bases, and 8-10 are for
     * mapped code elements, so createdMappedCodeElement sits at index 8. Text that uses these
     * values by position depends on this order.
     */
    public Object[] getMessageParameters() {
        // The int fields are autoboxed to Integer in the array.
        return new Object[]{createdCodeBase, modifiedCodeBase, createdCodeElement,
                modifiedCodeElement, deletedCodeElement,
                createdMappedCodeBase, modifiedMappedCodeBase, deletedMappedCodeBase,
                createdMappedCodeElement,
                modifiedMappedCodeElement, deletedMappedCodeElement};
    }
}
