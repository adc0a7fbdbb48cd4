/*
 * Extends the field rule info for a select whose options come from a code base. A rule can narrow
 * those options by tags or reference names, mark some as removed, or ask that all filters be
 * cleared. Construction sets the base field state plus the code base and two flags, while the
 * collections start empty and are set or filled later. copy builds a new instance through the full
 * constructor, then carries over the collections, the clear flag and the center-editor setting.
 */
package hu.pridatra.webdp.model.rule.uiruleinfo;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.model.component.summarizedvalueviewer.WebdpThemeColor;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UIRuleCodeElementSelectFieldInfo extends UIRuleFieldInfo {
	private String codeBase;
	/**
	 * Starts as an empty list, but setTags stores the caller's collection as given, so after a
	 * setter call it may be null or shared.
	 */
	private Collection<String> tags = Lists.newArrayList();
	private Collection<String> codeElementReferenceNames = Lists.newArrayList();
	
	private Set<String> removedCodeElements = new HashSet<>();
	
	private boolean changeCodeElements;
	private boolean filterCodeElementsByName;
	
	/**
	 * clearAllFilters only moves this to true; setClearAllFilters is the way back to false.
	 */
	private boolean clearAllFilters = false;
	
	/**
	 * Shorter form that leaves changeCodeElements and filterCodeElementsByName false.
	 */
	public UIRuleCodeElementSelectFieldInfo(String name, boolean visible, boolean enabled, boolean required,
			List<String> parentContainerNames, boolean registerChangeListener, String codeBase, WebdpThemeColor color) {
		this(name, visible, enabled, required, parentContainerNames, registerChangeListener, false, false, codeBase, color);
	}

	public UIRuleCodeElementSelectFieldInfo(String name, boolean visible,
			boolean enabled, boolean required, List<String> parentContainerNames, boolean registerChangeListener,
			boolean changeCodeElements, boolean filterCodeElementsByName, String codeBase, WebdpThemeColor color) {
		super(name, visible, enabled, required, parentContainerNames, registerChangeListener, color);
		this.changeCodeElements = changeCodeElements;
		this.filterCodeElementsByName = filterCodeElementsByName;
		this.codeBase = codeBase;
	}

	public Collection<String> getTags() {
		return tags;
	}

	public void setTags(Collection<String> tags) {
		this.tags = tags;
	}

	public Collection<String> getCodeElementReferenceNames() {
		return codeElementReferenceNames;
	}

	public void setCodeElementReferenceNames(
			Collection<String> codeElementReferenceNames) {
		this.codeElementReferenceNames = codeElementReferenceNames;
	}

	public boolean isChangeCodeElements() {
		return changeCodeElements;
	}

	public void setChangeCodeElements(boolean changeCodeElements) {
		this.changeCodeElements = changeCodeElements;
	}

	public boolean isFilterCodeElementsByName() {
		return filterCodeElementsByName;
	}

	public void setFilterCodeElementsByName(boolean filterCodeElementsByName) {
		this.filterCodeElementsByName = filterCodeElementsByName;
	}

	public String getCodeBase() {
		return codeBase;
	}

	public void setCodeBase(String codeBase) {
		this.codeBase = codeBase;
	}

	public Set<String> getRemovedCodeElements() {
		return removedCodeElements;
	}

	public void setRemovedCodeElements(Set<String> removedCodeElements) {
		this.removedCodeElements = removedCodeElements;
	}

	public boolean isClearAllFilters() {
		return clearAllFilters;
	}

	public void setClearAllFilters(boolean clearAllFilters) {
		this.clearAllFilters = clearAllFilters;
	}
	
	/**
	 * Only sets the flag; the tag, name and removed collections are left untouched.
	 */
	public void clearAllFilters() {
		this.clearAllFilters = true;
	}
	
	@Override
	public UIRuleCodeElementSelectFieldInfo copy() {
		UIRuleCodeElementSelectFieldInfo info = new UIRuleCodeElementSelectFieldInfo(getName(), isVisible(), isEnabled(), isRequired(),
				getParentContainerNames(), isRegisterChangeListener(),
				isChangeCodeElements(), isFilterCodeElementsByName(), getCodeBase(), getColor());
		// The tag and name lists are shared, as their setters replace them; the removed set is
		// copied, as removeCodeElements adds to it in place.
		info.setTags(tags);
		info.setCodeElementReferenceNames(codeElementReferenceNames);
		info.setRemovedCodeElements(removedCodeElements == null ? null : new HashSet<>(removedCodeElements));
		info.setClearAllFilters(clearAllFilters);
		// centerEditorOnChange is not a constructor argument and the base constructor sets it
		// false, so without this line the copy would always lose it.
		info.setCenterEditorOnChange(isCenterEditorOnChange());
		return info;
	}
}
