/*
 * Filters code elements by usability and activity, keeping the currently selected element even
 * when it is inactive.
 */
package hu.pridatra.webdp.api.codelist;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import hu.pridatra.webdp.model.CodeElement;

import java.util.List;

public class CodeBaseUtils {

	public static List<CodeElement> filterCodeElements(List<CodeElement> allCodeElements, boolean onlyUsable,
			boolean onlyActive, String currentCodeElement) {
		List<CodeElement> result = Lists.newArrayList();
		// With both flags off, the caller's own list comes back, not a copy.
		if (!onlyUsable && !onlyActive) {
			return allCodeElements;
		}
		for (CodeElement codeElement : allCodeElements) {
			if (onlyUsable && !codeElement.isUsable()) {
				continue;
			}
			// if onlyActive checked, filtering all code elements are not active
			// and not already selected code element
			if (onlyActive && !codeElement.getActive()
					&& !Objects.equal(codeElement.getId(), currentCodeElement)) {
				// Objects.equal treats two nulls as equal, so with a null currentCodeElement an
				// inactive element with a null id is kept.
				continue;
			}
			result.add(codeElement);
		}
		return result;
	}

}
