/*
 * Groups the objects a walker returned with the main entity under which they were found. The
 * result items can come from an existing collection, or from a single object wrapped in a new
 * list. Both constructors run the result items and the main entity through Assert.notNull.
 */
package hu.pridatra.webdp.api.rule.search;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.util.Assert;

import java.util.Collection;

public class WalkerResultItemContext {

    private Object mainEntity;
    private Collection<Object> walkerResultItems;

    public WalkerResultItemContext(Collection<Object> walkerResultItems, Object mainEntity){
        Assert.notNull(walkerResultItems, "walkerResultItems must be not null!");
        Assert.notNull(mainEntity, "mainEntity must be not null!");
        // The given collection is kept by reference, so later changes by the caller show through
        // getWalkerResultItems, and the reverse also holds.
        this.walkerResultItems =walkerResultItems;
        this.mainEntity = mainEntity;
    }

    public WalkerResultItemContext(Object walkerResultItem, Object mainEntity){
        Assert.notNull(walkerResultItem, "walkerResultItem must be not null!");
        Assert.notNull(mainEntity, "mainEntity must be not null!");
        // A new ArrayList is created here, so in this case the collection returned by
        // getWalkerResultItems is mutable and holds exactly one item.
        walkerResultItems = Lists.newArrayList();
        walkerResultItems.add(walkerResultItem);
        this.mainEntity = mainEntity;
    }

    public Object getMainEntity() {
        return mainEntity;
    }

    public Collection<Object> getWalkerResultItems() {
        return walkerResultItems;
    }

}
