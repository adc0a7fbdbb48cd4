package hu.pridatra.webdp.model.businessentity.field.descriptor;

import java.io.Serializable;

/**
 * Az üzleti entitáshoz tartozó elemek leírói számára õsosztály.<br />
 */
public abstract class ItemDescriptor implements Serializable
{
    /**
     * @return az aktuális példány egy (deep) másolata.
     */
    public abstract ItemDescriptor copy();
}
