/*
 * Column widths and style names for a field's display, each tagged with a language id. Single and
 * multi-line modes share widths 350, 500 and 750 and differ only by style. isMultiline tests the
 * current style, and isVerticalTabSize tests the current width. Both read mutable state, so
 * setStyleName and setWidth change their results.
 */
package hu.pridatra.webdp.model.visualelement.field;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

public enum ColumnDisplayMode implements UniversalLanguageHolder {

	WIDTH_40("", "webdp-column-single", 40),
	WIDTH_80("", "webdp-column-single", 80),
	WIDTH_120("", "webdp-column-single", 120),
	WIDTH_160("", "webdp-column-single", 160),
	WIDTH_200("", "webdp-column-single", 200),
	WIDTH_240("", "webdp-column-single", 240),
	WIDTH_280("", "webdp-column-single", 280),
	WIDTH_350("", "webdp-column-single", 350),
	WIDTH_500("", "webdp-column-single", 500),
	WIDTH_750("", "webdp-column-single", 750),
	// MULTI
	WIDTH_350_MULTI("wdp/columnDisplay350_multi", "webdp-column-multi", 350),
	WIDTH_500_MULTI("wdp/columnDisplay500_multi", "webdp-column-multi", 500),
	WIDTH_750_MULTI("wdp/columnDisplay750_multi", "webdp-column-multi", 750);

	/**
	 * Enum constants are single shared instances, so a setter here changes the value every user of
	 * that constant sees.
	 */
	private String styleName;
	private final String univId;
	private int width;

	private ColumnDisplayMode(String univId, String styleName, int width) {
		this.univId = univId;
		this.styleName = styleName;
		this.width = width;
	}

	@Override
	public String getUniversalLanguageId() {
		return this.univId;
	}

	public String getStyleName() {
		return styleName;
	}

	public void setStyleName(String styleName) {
		this.styleName = styleName;
	}

	/**
	 * Depends only on the style name, so setStyleName can switch a constant between single and
	 * multi-line.
	 */
	public boolean isMultiline() {
		return "webdp-column-multi".equals(this.getStyleName());
	}

	/**
	 * Bounds are exclusive: WIDTH_120 to WIDTH_280 give true, while WIDTH_80 and WIDTH_350 give
	 * false.
	 */
	public boolean isVerticalTabSize() {
		return this.width > 80 && this.width < 350;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}
}
