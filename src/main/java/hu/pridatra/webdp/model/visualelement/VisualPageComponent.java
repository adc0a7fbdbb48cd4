/*
 * Leaf visual element that pairs a page component identifier-and-configuration object with a name,
 * caption and description keys and a user expand ratio. It has no children: iteration yields only
 * itself, which ends the depth-first walk that VisualContainer's iterator performs over nested
 * content.
 */
package hu.pridatra.webdp.model.visualelement;

import com.google.common.collect.Iterators;

import hu.pridatra.webdp.model.pagecomponentid.PageComponentIdAndConfig;

import java.math.BigDecimal;
import java.util.Iterator;

public class VisualPageComponent implements VisualElement, UserExpandableLayout {

	private String name;
	private String captionUnivId;
	private String descriptionUnivId;
	private PageComponentIdAndConfig pageComponentIdAndConfig;

	private BigDecimal userExpandRatio;

	public VisualPageComponent(final String name, final String captionUnivId, final String descriptionUnivId,
			final PageComponentIdAndConfig pageComponentIdAndConfig) {

		this.name = name;
		this.captionUnivId = captionUnivId;
		this.descriptionUnivId = descriptionUnivId;
		this.pageComponentIdAndConfig = pageComponentIdAndConfig;
	}

	/**
	 * Leaves all fields null, including the page component config; setters fill them afterwards.
	 */
	public VisualPageComponent() {
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	@Override
	public String getCaptionUnivId() {
		return captionUnivId;
	}

	public void setCaptionUnivId(final String captionUnivId) {
		this.captionUnivId = captionUnivId;
	}

	@Override
	public String getDescriptionUnivId() {
		return descriptionUnivId;
	}

	public void setDescriptionUnivId(final String descriptionUnivId) {
		this.descriptionUnivId = descriptionUnivId;
	}

	public PageComponentIdAndConfig getPageComponentIdAndConfig() {
		return pageComponentIdAndConfig;
	}

	public void setPageComponentIdAndConfig(final PageComponentIdAndConfig pageComponentIdAndConfig) {
		this.pageComponentIdAndConfig = pageComponentIdAndConfig;
	}

	@Override
	public Iterator<VisualElement> iterator() {
		// Returning just this element lets Iterables.concat in a container treat leaves and
		// subcontainers alike, so a container's walk reaches this component exactly once.
		return Iterators.singletonIterator((VisualElement) this);
	}

	@Override
	public BigDecimal getUserExpandRatio() {
		return userExpandRatio;
	}

	@Override
	public void setUserExpandRatio(final BigDecimal value) {
		this.userExpandRatio = value;
	}

}
