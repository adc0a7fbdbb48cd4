package hu.pridatra.webdp.model.businessentity.field;

/**
 * Grid komponens mező konfigurációs elemének modellje, ez tartalmazza minden
 * grid komponensre érvényes konfigurációt.
 */
public class GridComponentSettingsItem extends ListComponentSettingsItem {

    /**
     * Grid items, like list items, are built from the field name alone, with no entity descriptor
     * id.
     */
    public GridComponentSettingsItem(String fieldName) {
        super(fieldName);
    }

}
