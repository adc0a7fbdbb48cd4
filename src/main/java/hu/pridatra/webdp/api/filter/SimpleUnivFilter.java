/*
 * Filters entities by translating a property's value through UniversalLanguageManager into the
 * filter's language, then matching the filter string as a prefix or a substring of that translated
 * text.
 */
package hu.pridatra.webdp.api.filter;

import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.model.filter.FilterUtil;
import hu.pridatra.webdp.model.filter.SimpleStringFilter;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.StringUtils;

public class SimpleUnivFilter extends SimpleStringFilter {

	private static final long serialVersionUID = 1L;
	private String lang;

	public SimpleUnivFilter(Object propertyId, String filterString, boolean ignoreCase, boolean onlyMatchPrefix, String lang) {
		super(propertyId, filterString, ignoreCase, onlyMatchPrefix);
		this.lang = lang;
	}

	@Override
	public boolean passesFilter(Object entity) {
		Object val = FilterUtil.getValue(entity, (String) getPropertyId());
		// A missing property value rejects the entity before any translation lookup is made.
		if (val == null || val.toString() == null) {
			return false;
		}

		UniversalLanguageManager ulm = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
		String univValue = ulm.getValue(val.toString(), this.lang);
		// No translation in this language, or an empty one, also rejects the entity.
		if (StringUtils.isEmpty(univValue)) {
			return false;
		}

		// Only the translated value is lower-cased here; the filter string is compared exactly as
		// getFilterString returns it.
		String value = isIgnoreCase() ? univValue.toLowerCase() : univValue;
		if (isOnlyMatchPrefix()) {
			if (!value.startsWith(getFilterString())){
				return false;
			}
		} else {
			if (!value.contains(getFilterString())){
				return false;
			}
		}

		return true;
	}
}
