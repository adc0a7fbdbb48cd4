package hu.pridatra.webdp.model.businessentity.field;

/**
 * Lista mező konfigurációs elemének modellje, ez tartalmazza minden
 * lista mezőre érvényes konfigurációt.
 * Leszármazottja a {@link ComponentSettingsItem}
 */
public class ListComponentSettingsItem extends ComponentSettingsItem {

    /**
     * Uses the ComponentSettingsItem constructor that takes only the field name.
     */
    public ListComponentSettingsItem(String fieldName) {
        super(fieldName);
    }

}
