package hu.pridatra.webdp.model.businessentity.field;

/**
 * Szűrő mező konfigurációs elemének modellje, ez tartalmazza minden
 * szűrő mezőre érvényes konfigurációt.
 */
public class FilterComponentSettingsItem extends EditComponentSettingsItem {

    /**
     * Only passes the descriptor id and field name upward. It adds nothing to the inherited edit
     * settings.
     */
    public FilterComponentSettingsItem(String entityDescriptorId, String fieldName) {
        super(entityDescriptorId, fieldName);
    }

}
