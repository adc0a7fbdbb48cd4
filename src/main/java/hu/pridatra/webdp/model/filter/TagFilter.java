/*
 * Tests whether a comma-separated tag string held by an entity property contains one exact tag.
 * passesFilter reads the property, splits it into a set and looks the filter string up in it.
 */
package hu.pridatra.webdp.model.filter;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.util.Set;

public class TagFilter implements Filter {

	private String propertyId;
	private String filterString;

	public TagFilter(String propertyId, String filterSting) {
		this.propertyId = propertyId;
		this.filterString = filterSting;
	}

	public String getPropertyId() {
		return propertyId;
	}

	public String getFilterString() {
		return filterString;
	}

	@Override
	public boolean passesFilter(Object entity) throws UnsupportedOperationException {
		// A non-string or empty property yields null, so the entity fails. The match is exact and
		// case-sensitive.
		final Set<String> values = this.getValue(entity);
		if (CollectionUtils.isNotEmpty(values)) {
			return values.contains(this.getFilterString());
		} else {
			return false;
		}
	}

	protected Set<String> getValue(Object entity) {
		final Object value = FilterUtil.getValue(entity, getPropertyId());
		if (!(value instanceof String)) {
			return null;
		}
		String propertyValue = (String) value;
		// Parts are trimmed but empty parts are kept. For example, "a, b ,,c" gives {a, b, "", c},
		// so the filter string "b" passes.
		return StringUtils.isEmpty(propertyValue) ? null : Sets.newLinkedHashSet(Splitter.on(",").trimResults().split(propertyValue));
	}

}
