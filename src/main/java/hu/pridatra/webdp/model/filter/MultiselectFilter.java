/*
 * Holds a multi-select criterion (a property id, one or more code element reference names and a
 * filter mode) and cannot evaluate it in memory, because passesFilter always throws. The values
 * are only carried and exposed through the getters. References come either straight from a string
 * array or from each CodeElement's getReferenceName.
 */
package hu.pridatra.webdp.model.filter;

import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.businessentity.field.descriptor.MultiSelectCodeBaseFieldDescriptor;
import hu.pridatra.webdp.util.Assert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiselectFilter implements Filter {

	private final Object propertyId;
	private final List<String> codeElementReferences;
	private final MultiSelectCodeBaseFieldDescriptor.MultiSelectFilterMode filterMode;

	/**
	 * The list wraps the given array through Arrays.asList, so it is fixed-size and stays tied to
	 * the caller's array. A zero-length array is rejected here, while filterMode is not checked
	 * and may be null.
	 */
	public MultiselectFilter(Object propertyId, String[] codeElementReferences, MultiSelectCodeBaseFieldDescriptor.MultiSelectFilterMode filterMode) {
		Assert.notNull(propertyId, "propertyId must be not null!");
		Assert.notNull(codeElementReferences, "codeElementIds must be not null!");
		if (codeElementReferences.length == 0) {
			throw new IllegalArgumentException("codeElementIds has zero length!");
		}
		this.propertyId = propertyId;
		this.codeElementReferences = Arrays.asList(codeElementReferences);
		this.filterMode = filterMode;
	}

	public MultiselectFilter(Object propertyId, List<CodeElement> codeElements, MultiSelectCodeBaseFieldDescriptor.MultiSelectFilterMode filterMode) {
		Assert.notNull(propertyId, "propertyId must be not null!");
		Assert.isNotEmpty(codeElements, "codeElements is null or empty!");
		this.propertyId = propertyId;
		// Reference names are copied in list order, and duplicates are kept, so two elements that
		// share a name give two equal entries.
		this.codeElementReferences = new ArrayList<>(codeElements.size());
		for (CodeElement element : codeElements) {
			codeElementReferences.add(element.getReferenceName());
		}
		this.filterMode = filterMode;
	}

	@Override
	public boolean passesFilter(Object entity) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("FilterStringHolder do not support in-memory filtering!");
	}

	public Object getPropertyId() {
		return propertyId;
	}

	/**
	 * Returns the internal list itself rather than a copy.
	 */
	public List<String> getCodeElementReferences() {
		return codeElementReferences;
	}

	public MultiSelectCodeBaseFieldDescriptor.MultiSelectFilterMode getFilterMode() {
		return filterMode;
	}

}
