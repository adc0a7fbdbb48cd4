/*
 * Page component kinds, each mapped to a fixed universal id string read through getUnivId. The ids
 * follow no single pattern, so always take them from the enum and never build them from the
 * constant name.
 */
package hu.pridatra.webdp.model.page;

public enum PageComponentType {
	/**
	 * Holds the same id string as DefaultPageNames.UNIV_LIST.
	 */
	LIST("wdp/1610"),
	EDIT("wdp/1620"),
	CUSTOM("wdp/CustomComponent"),
	STATIC("wdp/1580"),
	CHART("wdp/chartComponent"),
	FILTER("wdp/ScreenCompType_filterComp"),
	HIGHLIGHTER("wdp/highlighterComponent"),
	PIVOT("wdp/ScreenCompType_pivotComp"),
	KANBAN("wdp/ScreenCompType_kanbanComp"),
	CARD_LIST("wdp/ScreenCompType_cardListComp"),
	SUMMARIZED_VALUE_VIEWER("wdp/SummarizedValueViewerComponent"),
	SPREADSHEET("wdp/ScreenCompType_spreadsheetComp");
	
	private final String univId;
	
	private PageComponentType(String univId) {
		this.univId = univId;
	}

	public String getUnivId() {
		return univId;
	}
}
