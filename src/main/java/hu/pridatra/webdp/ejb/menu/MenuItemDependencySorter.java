/*
 * Orders menu items so that every parent comes before its children. It places items without a
 * parent first, then repeatedly appends items whose parent is already placed until a pass adds
 * nothing. Finally it appends every item still unplaced, in the target's iteration order. The
 * result list is kept on the instance and is itself returned.
 */
package hu.pridatra.webdp.ejb.menu;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import hu.pridatra.webdp.model.MenuItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Dependency sort implementation for menu items.
 * Every item's parent item does need to come before the item itself.
 */
public class MenuItemDependencySorter {

    private Collection<MenuItem> target;

    private List<MenuItem> result;

    public MenuItemDependencySorter(Collection<MenuItem> target) {
        this.target = target;
        result = new ArrayList<MenuItem>();
    }

    public List<MenuItem> sort() {
        //Pick all top level (without parent)
        result.addAll(FluentIterable.from(target).filter(new Predicate<MenuItem>() {
            @Override
            public boolean apply(MenuItem input) {
                return !(input.getParent() != null);
            }
        }).toList());

        // Starting at -1 makes the loop run at least once, even when there are no top-level items.
        int oldResultSize = -1;
        // Example: A has no parent, B's parent is A, and C's parent is B; A is placed before the
        // loop, pass one adds B, pass two adds C, and pass three adds nothing, which ends the
        // loop.
        while (result.size() > oldResultSize) {
            oldResultSize = result.size();
            result.addAll(FluentIterable.from(target).filter(new Predicate<MenuItem>() {
                @Override
                public boolean apply(MenuItem input) {
                    // toList evaluates the whole filter before addAll runs, so each pass adds only
                    // one more generation; contains relies on MenuItem equality.
                    return !result.contains(input) && result.contains(input.getParent());
                }
            }).toList());
        }

        // Items whose parent chain never reaches a top-level item in the target end up here.
        result.addAll(FluentIterable.from(target).filter(new Predicate<MenuItem>() {
            @Override
            public boolean apply(MenuItem input) {
                return !result.contains(input);
            }
        }).toList());

        return result;
    }

}
