package hu.pridatra.webdp.model.event;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.util.Assert;

import java.io.Serializable;

/**
 * Creates {@link Composite} instances.
 */
public class CompositeFactory {

    /**
     * The event data.
     */
    private final ModifiedData modifiedData;

    /**
     * Instantiates a new composite factory.
     *
     * @param modifiedData the modified data
     */
    public CompositeFactory(ModifiedData modifiedData) {
        // Generated identifiers are read from and written back into this shared data, so factories
        // over the same data continue one sequence.
        Assert.notNull(modifiedData, "modifiedData must be not null!");
        this.modifiedData = modifiedData;
    }

    /**
     * Creates an association entity for an entity holder.
     *
     * @param holder the holder
     * @return the new association binder
     */
    public Composite create(BusinessEntityHolder<Serializable> holder) {
        Assert.notNull(holder, "holder must be not null!");
        return create(holder.getId(), holder.getBusinessEntityDescriptorId());
    }

    /**
     * Creates a new association entity. If no identifier is given, a generated one is used
     * and stored as the last generated identifier.
     *
     * @param id                        the id
     * @param businessEntityDescriptorId the entity descriptor identifier
     * @return the new association binder
     */
    public Composite create(Serializable id, String businessEntityDescriptorId) {
        // Recorded before id is reassigned, since afterwards a generated identifier could not be
        // told from a given one.
        boolean mustGenerateId = id == null;
        if (mustGenerateId) {
            id = nextGenId();
        }
        Composite composite = new Composite(id, businessEntityDescriptorId);
        if (mustGenerateId) {
            // The cast holds because a generated id is a boxed long. Given identifiers never move
            // the counter, and a failed constructor check leaves it unchanged.
            getModifiedData().setLastGenId((Long) id);
        }
        return composite;
    }

    /**
     * Gets the event data.
     *
     * @return the modified data
     */
    protected ModifiedData getModifiedData() {
        return modifiedData;
    }

    /**
     * Returns the next generated identifier, one less than the last generated one.
     *
     * @return the identifier
     */
    protected long nextGenId() {
        // Reading does not advance the counter. E.g. last 0 gives -1, and once that is stored the
        // next call gives -2.
        return getModifiedData().getLastGenId() - 1;
    }
}
