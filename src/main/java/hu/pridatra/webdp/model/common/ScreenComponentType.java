/*
 * Code-list enum of screen component kinds. Each constant pairs a universal-language id with a
 * descriptor id. The descriptor id uses the same module/simple-name form that
 * getBusinessEntityDescriptorId builds in ModuleSpecificEntity.
 */
package hu.pridatra.webdp.model.common;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;

@CodeListBasedEnum(univId = "1l")
public enum ScreenComponentType implements UniversalLanguageHolder {
    /**
     * EDIT and LIST share their universal-language ids with PageType and PageMethodType.
     */
    EDIT("wdp/1620", "wdp/EditComponentEntity"),
    LIST("wdp/1610", "wdp/ListComponentEntity"),
    GRID("wdp/GridComponent", "wdp/GridComponentEntity"),
    FILTER("wdp/ScreenCompType_filterComp", "wdp/FilterComponentEntity"),
    CHART("wdp/chartComponent", "wdp/ChartComponentEntity"),
    CUSTOM("wdp/CustomComponent", "wdp/CustomComponentEntity"),
    HIGHLIGHTER("wdp/highlighterComponent", "wdp/HighlighterComponentEntity"),
    PIVOT("wdp/ScreenCompType_pivotComp", "wdp/PivotComponentEntity"),
    KANBAN("wdp/ScreenCompType_kanbanComp", "wdp/KanbanComponentEntity"),
    CARD_LIST("wdp/ScreenCompType_cardListComp", "wdp/CardListComponentEntity"),
    SUMMARIZED_VALUE_VIEWER("wdp/SummarizedValueViewerComponent", "wdp/SummarizedValueViewerComponentEntity"),
    SPREADSHEET("wdp/ScreenCompType_spreadSheetComp", "wdp/SpreadsheetComponentEntity");

    private final String univId;
    private final String businessEntityDescriptorId;

    ScreenComponentType(String univId, String businessEntityDescriptorId) {
        this.univId = univId;
        this.businessEntityDescriptorId = businessEntityDescriptorId;
    }

    /**
     * Maps a component kind to its descriptor id; for example, GRID gives
     * "wdp/GridComponentEntity".
     */
    public String getBusinessEntityDescriptorId() {
        return businessEntityDescriptorId;
    }

    public String getUnivId() {
        return univId;
    }

    @Override
    public String getUniversalLanguageId() {
        return univId;
    }
}
