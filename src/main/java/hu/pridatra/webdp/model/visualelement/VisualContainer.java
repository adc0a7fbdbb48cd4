/*
 * Layout node holding an ordered list of child visual elements together with per-layout display
 * settings: label placement, collapse state, preview-label visibility, expand ratio, tab placement
 * and icon, and caption, description and step-title keys. Every constructor with arguments ends in
 * the five-argument String constructor, converting a Class to its name first. Iteration yields the
 * container itself and then each child's own iteration in list order, so nested containers flatten
 * into a depth-first pre-order walk; leaves such as VisualPageComponent yield only themselves.
 */
package hu.pridatra.webdp.model.visualelement;

import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import hu.pridatra.webdp.model.visualelement.field.ColumnDisplayMode;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

/**
 * Contains visual elements. Used as the base class of different layout
 * components.
 * <p>
 * If the container is a UI rule layout (
 * {@link VisualContainer#getNameInUIRule()} is not null), then its
 * {@link VisualContainer#getName()} also have a value, which is the field name.
 */
public class VisualContainer implements VisualElement, CollapsibleUIRuleLayout, TabCapableLayout, Serializable {
	/**
	 * Starts as an empty mutable list; getContent returns this same list, so callers add children
	 * to it directly, and setContent swaps in the caller's list by reference.
	 */
	private List<VisualElement> content = Lists.newArrayList();

	private String name;
	private String nameInUIRule;
	private LabelPosition labelPosition;
	private CollapsibleState collapsible;
	/** By default: true */
	private Boolean showPreviewLabels;
	private BigDecimal userExpandRatio;
	private TabLocation tabLocation;
	private ColumnDisplayMode verticalTabSize;
	private String tabIconKey;
	private String captionUnivId;
	private String descriptionUnivId;
	private String stepTitleUniv;
	private String stepSubtitleUniv;
	private String clazz;

	/**
	 * Leaves every setting null with empty content; values are then supplied through the setters.
	 */
	public VisualContainer() {
	}

	public VisualContainer(final String name, final String captionUnivId, final String descriptionUnivId, final String clazz) {
		this(name, null, captionUnivId, descriptionUnivId, clazz);
	}

	public VisualContainer(final String name, final String captionUnivId, final String descriptionUnivId, final Class<?> clazz) {

		// A null Class stays null rather than failing; otherwise its fully qualified name is
		// stored, e.g. String.class becomes "java.lang.String". nameInUIRule is left null via the
		// four-argument String constructor.
		this(name, captionUnivId, descriptionUnivId, clazz == null ? null : clazz.getName());
	}

	public VisualContainer(final String name, final String nameInUIRule, final String captionUnivId, final String descriptionUnivId, final Class<?> clazz) {

		this(name, nameInUIRule, captionUnivId, descriptionUnivId, clazz == null ? null : clazz.getName());
	}

	/**
	 * Sole constructor that assigns fields; the others delegate here, and settings not passed
	 * remain null.
	 */
	public VisualContainer(final String name, final String nameInUIRule, final String captionUnivId, final String descriptionUnivId, final String clazz) {
		this.name = name;
		this.nameInUIRule = nameInUIRule;
		this.captionUnivId = captionUnivId;
		this.descriptionUnivId = descriptionUnivId;
		this.clazz = clazz;
	}

	public List<VisualElement> getContent() {
		return content;
	}

	public void setContent(final List<VisualElement> content) {
		this.content = content;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getNameInUIRule() {
		return nameInUIRule;
	}

	@Override
	public String getCaptionUnivId() {
		return captionUnivId;
	}

	@Override
	public String getDescriptionUnivId() {
		return descriptionUnivId;
	}

	public void setName(final String name) {
		this.name = name;
	}

	@Override
	public void setNameInUIRule(final String nameInUIRule) {
		this.nameInUIRule = nameInUIRule;
	}

	public void setCaptionUnivId(final String captionUnivId) {
		this.captionUnivId = captionUnivId;
	}

	public void setDescriptionUnivId(final String descriptionUnivId) {
		this.descriptionUnivId = descriptionUnivId;
	}

	public String getClazz() {
		return clazz;
	}

	public void setClazz(final String clazz) {
		this.clazz = clazz;
	}

	public void setClazz(final Class<?> clazz) {
		this.clazz = clazz == null ? null : clazz.getName();
	}

	@Override
	public Iterator<VisualElement> iterator() {
		// Iterables.concat flattens the children by calling each child's own iterator, so the
		// recursion unfolds lazily per child. Example: container A holding page component B and
		// container C, where C holds D, yields A, B, C, D. The live content list is read, not a
		// copy.
		return Iterators.concat(Iterators.singletonIterator((VisualElement) this), Iterables.concat(content).iterator());
	}

	@Override
	public CollapsibleState getCollapsible() {
		return collapsible;
	}

	@Override
	public void setCollapsible(final CollapsibleState collapsible) {
		this.collapsible = collapsible;
	}

	public TabLocation getTabLocation() {
		return tabLocation;
	}

	public void setTabLocation(final TabLocation tabLocation) {
		this.tabLocation = tabLocation;
	}

	public ColumnDisplayMode getVerticalTabSize() {
		return verticalTabSize;
	}

	public void setVerticalTabSize(final ColumnDisplayMode verticalTabSize) {
		this.verticalTabSize = verticalTabSize;
	}

	@Override
	public String getTabIconKey() {
		return tabIconKey;
	}

	@Override
	public void setTabIconKey(final String tabIconKey) {
		this.tabIconKey = tabIconKey;
	}

	@Override
	public BigDecimal getUserExpandRatio() {
		return userExpandRatio;
	}

	@Override
	public void setUserExpandRatio(final BigDecimal value) {
		this.userExpandRatio = value;
	}

	public LabelPosition getLabelPosition() {
		return labelPosition;
	}

	public void setLabelPosition(final LabelPosition labelPosition) {
		this.labelPosition = labelPosition;
	}

	@Override
	public Boolean getShowPreviewLabels() {

		// Only an explicit FALSE hides preview labels: null (never set) and TRUE both give true,
		// so the getter never returns null even though the field is nullable.
		@SuppressWarnings("PMD.SimplifyBooleanExpressions")
		boolean result = !(Boolean.FALSE.equals(showPreviewLabels));
		return result;
	}

	@Override
	public void setShowPreviewLabels(final Boolean showPreviewLabels) {
		this.showPreviewLabels = showPreviewLabels;
	}

	public String getStepTitleUniv() {
		return stepTitleUniv;
	}

	public void setStepTitleUniv(final String stepTitleUniv) {
		this.stepTitleUniv = stepTitleUniv;
	}

	public String getStepSubtitleUniv() {
		return stepSubtitleUniv;
	}

	public void setStepSubtitleUniv(final String stepSubtitleUniv) {
		this.stepSubtitleUniv = stepSubtitleUniv;
	}
}
