/*
 * Holds a page's event bindings: a set of general bindings and an ordered list of row-change
 * bindings. Both start as empty mutable Guava collections. Constructors and setters replace them
 * with whatever is passed, including null, and the getters return the stored collections
 * themselves.
 */
package hu.pridatra.webdp.model.page.eventbinding;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

public class PageEventDescriptor implements Serializable {
	private Set<PageComponentEventBinding> bindings = Sets.newHashSet();
	/**
	 * As a list, this keeps order and duplicates, unlike the set of bindings.
	 */
	private List<PageComponentEventBinding> rowChangeBindings = Lists.newArrayList();

	public PageEventDescriptor() {
		super();
	}

	/**
	 * rowChangeBindings keeps its empty default here.
	 */
	public PageEventDescriptor(Set<PageComponentEventBinding> bindings) {
		super();
		this.bindings = bindings;
	}

	public PageEventDescriptor(Set<PageComponentEventBinding> bindings,
			List<PageComponentEventBinding> rowChangeBindings) {
		super();
		this.bindings = bindings;
		this.rowChangeBindings = rowChangeBindings;
	}

	public void setBindings(final Set<PageComponentEventBinding> bindings) {
		this.bindings = bindings;
	}


	public Set<PageComponentEventBinding> getBindings() {
		return bindings;
	}


	public List<PageComponentEventBinding> getRowChangeBindings() {
		return rowChangeBindings;
	}

	public void setRowChangeBindings(final List<PageComponentEventBinding> rowChangeBindings) {
		this.rowChangeBindings = rowChangeBindings;
	}

}
