package hu.pridatra.webdp.model.businessentity.field;

import hu.pridatra.webdp.model.businessentity.AbstractBusinessEntityItem;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.ItemDescriptor;
import hu.pridatra.webdp.model.component.EditComponentConfigurationItemEntity;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.StringUtils;

import java.io.Serializable;

/**
 * Egy mező megjelenítésének konfigurációja, a következőkből összeállítva:
 * <ol>
 * 	<li>Default meződefiníció: {@link BusinessEntityDescriptorItem}</li>
 * 	<li>Komponens beállítások: {@link ComponentSettingsItem}</li>
 * 	<li>Felhasználói beállítások: {@link EditComponentConfigurationItemEntity}</li>
 * </ol>
 */
public class VisualFieldConfiguration implements Serializable {

	/**
     * Mező neve; ha üres, a mező referencia neve használandó.
     */
    private String fieldName;
    
    /**
     * Megjelenítési név univerzális azonosítója, ha a komponens beállításokban nincs megadva.
     */
    private String fieldUnivName;

    /**
     * Default meződefiníció, sosem null.
     */
    private final BusinessEntityDescriptorItem baseConfig;

    /**
     * Komponens szintű mezőbeállítások, lehet null.
     */
    private final ComponentSettingsItem componentConfig;

    /**
     * Felhasználói mezőbeállítás, lehet null.
     */
    private final EditComponentConfigurationItemEntity userConfig;

    /**
     * Explicit megadott entitás leíró; asszociált mező esetén nem ezt használjuk,
     * hanem a meződefinícióét.
     */
    private BusinessEntityDescriptor businessEntityDescriptor;

    /**
     * Igaz, ha a mező asszociált entitás leíróból származik.
     */
    private boolean associatedField = false;

    /**
     * Igaz esetén, ha a meződefinícióban nincs súgó, az alapértelmezett súgó azonosítót adjuk vissza.
     */
    private boolean useDefaultHint = false;

    /**
     * Előnézet engedélyezett-e.
     */
    private Boolean previewEnabled = Boolean.FALSE;

    /**
     * @param baseConfig Mező default meződefiníciója, nem lehet null
     * @param componentConfig Komponens szintű mezőbeállítások
     * @param userConfig Felhasználói mezőbeállítás
     */
    public VisualFieldConfiguration(BusinessEntityDescriptorItem baseConfig,
            ComponentSettingsItem componentConfig, EditComponentConfigurationItemEntity userConfig) {
        // Most getters dereference baseConfig without checking it, so a null baseConfig is
        // rejected here.
        Assert.notNull(baseConfig, "baseConfig must be not null!");
        this.baseConfig = baseConfig;
        this.componentConfig = componentConfig;
        this.userConfig = userConfig;
    }

    public VisualFieldConfiguration(BusinessEntityDescriptorItem baseConfig,
            ComponentSettingsItem componentConfig, EditComponentConfigurationItemEntity userConfig, String fieldName) {
        this(baseConfig, componentConfig, userConfig);
        this.fieldName = fieldName;
    }

    /**
     * Konfiguráció csak a meződefiníció és a mezőnév alapján.
     * 
     * @param fieldName Mező neve
     */
    public VisualFieldConfiguration(BusinessEntityDescriptorItem baseConfig, String fieldName) {
        this(baseConfig, null, null, fieldName);
    }

    public VisualFieldConfiguration(
            String fieldName,
            boolean mandatory,
            boolean editable,
            String defaultValue,
            String displayNameUniv,
            String hintUniv,
            String fieldType,
            ItemDescriptor descriptor,
            BusinessEntityDescriptor entityDescriptor) {
        // Builds its own base definition from the given values. Without component or user
        // settings, getConfig always yields this item.
        this.baseConfig = new BusinessEntityDescriptorItem(null, fieldName, displayNameUniv,
                editable, null, mandatory, fieldType, null, hintUniv, entityDescriptor
        );
        this.baseConfig.setDefaultValue(defaultValue);
        this.baseConfig.setDescriptor(descriptor);
        this.componentConfig = null;
        this.userConfig = null;
    }

    /**
     * @param fieldName Mező neve, lehet null
     * @param fieldUnivName Megjelenítési név univerzális azonosítója
     * @param baseConfig Default meződefiníció
     * @param componentConfig Komponens szintű mezőbeállítások
     * @param userConfig Felhasználói mezőbeállítás, lehet null
     * @param businessEntityDescriptor Entitás leíró
     * @param associatedField true in case of this field is based on an associated businessentitydescriptor.
     */
    public VisualFieldConfiguration(String fieldName, String fieldUnivName, BusinessEntityDescriptorItem baseConfig, ComponentSettingsItem componentConfig,
            EditComponentConfigurationItemEntity userConfig, BusinessEntityDescriptor businessEntityDescriptor, boolean associatedField) {
        // baseConfig must not be null here either. It is stored without the check that the
        // three-argument constructor makes.
        this.fieldName = fieldName;
        this.fieldUnivName = fieldUnivName;
        this.baseConfig = baseConfig;
        this.componentConfig = componentConfig;
        this.userConfig = userConfig;
        this.businessEntityDescriptor = businessEntityDescriptor;
        this.associatedField = associatedField;
    }

    public boolean isAssociatedField() {
        return this.associatedField;
    }

    public void setAssociatedField(boolean associatedField) {
        this.associatedField = associatedField;
    }
    
    /**
     * Az aktuális mező referencia neve.
     * 
     * @return Referencia név.
     */
    public String getReferenceName(){
        return this.getBaseConfig().getReferenceName();
    }
    
    public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	
    /**
     * Az aktulisan vizsgálandó mező neve.
     * 
     * @return Mező név, üres esetén a mező referencia neve.
     */
	public String getFieldName() {
		// A null or empty fieldName falls back to the base definition's reference name.
		return StringUtils.isEmpty(this.fieldName) ? getReferenceName() : this.fieldName;
	}

	// Sorrend: komponens beállítás, fieldUnivName, meződefiníció
	public String getDisplayNameUniv() {
		// Empty strings count as unset at the first two levels. The base definition's value is
		// returned as it is, even when empty.
		if(componentConfig != null && !StringUtils.isEmpty(componentConfig.getDisplayNameUniv())) {
			return componentConfig.getDisplayNameUniv();
		} else if(!StringUtils.isEmpty(fieldUnivName)){
			return fieldUnivName;
		} else {
			return getBaseConfig().getDisplayNameUniv();
		}
	}

    public String getHintUniv() {
        // A hint in the base definition always wins. Otherwise the derived default id is returned
        // only when useDefaultHint is set, and null otherwise.
        if (this.getBaseConfig().getHintUniv() != null) {
            return this.getBaseConfig().getHintUniv();
        } else {
            return this.useDefaultHint ? this.getDefaultHintUniv() : null;
        }
    }

    /**
     * Mező kötelező e.
     *
     * @return Mező kötelező e.
     */
    private boolean getMandatory() {
        // Read from the user config when one exists, otherwise from the base definition. A null
        // value counts as not mandatory.
        if(this.getConfig().getMandatory() == null){
            return false;
        }
        return this.getConfig().getMandatory();
    }

    /**
     * Mező módosítható e.
     * 
     * @return Módosítható e a mező.
     */
    public boolean getEditable() {
        // Asszociált mező csak ellenőrző mezőként szerkeszthető
        if(this.associatedField && 
				(this.getUserConfig() == null || !this.getUserConfig().isVerifierField()) ||
				this.getConfig().getEditable() == null){
                // Reached for an associated field whose user config is missing or not a verifier
                // field. It is also reached for any field whose effective editable flag is null,
                // because && binds tighter than ||.
                return false;
         }
         // An associated verifier field is still editable only if the effective editable flag is
         // true.
         return this.getConfig().getEditable();
    }

    /**
     * Mező alapértelmezett értéke a meződefiníció alapján.
     */
    public String getDefaultValue() {
        return this.getBaseConfig().getDefaultValue();
    }

    public ItemDescriptor getDescriptor() {
        return this.getBaseConfig().getDescriptor();
    }

    /**
     * Mező típusa.
     *
     * @return A mező típusa
     */
    public String getFieldType() {
        return this.getBaseConfig().getFieldType();
    }

    /**
     * Mező DB szinten kötelező e.
     *
     * @return Kötelező e DB szinten a mező
     */
    private boolean getDbMandatory() {
        // The DB flag always comes from the base definition, never from the user config. Null
        // counts as false.
        if(this.getBaseConfig().getDbMandatory() == null){
            return false;
        }
        return this.getBaseConfig().getDbMandatory();
    }

    /**
     * Látható e a komponensen a mező.
     * 
     * @return Látható e a komponensen a mező, ha nincs felhasználói beállítás, akkor igaz.
     */
    public boolean getVisible() {
        // Without a user config the field is shown. With one, a null visible flag counts as
        // hidden.
        return this.userConfig != null ? Boolean.TRUE.equals(this.userConfig.getVisible()) : true;
    }

    /**
     * Szükséges e a mező felhasználó számára, a mező szükséges ha DB vagy üzleti
     * logika alapján az.
     *
     * @return Szükséges e a mező felhasználó számára
     */
    public boolean getRequired() {
        // A field is required if it is either business-mandatory or DB-mandatory.
        return this.getMandatory() || this.getDbMandatory();
    }

    public AbstractBusinessEntityItem getConfig() {
        // A user config replaces the base definition as a whole for mandatory and editable; there
        // is no per-flag fallback. Type, default value, descriptor and hint always come from the
        // base definition.
        return this.userConfig == null ? this.baseConfig : this.userConfig;
    }

    public BusinessEntityDescriptorItem getBaseConfig() {
        return this.baseConfig;
    }

    public EditComponentConfigurationItemEntity getUserConfig() {
        return this.userConfig;
    }

    public void setBusinessEntityDescriptor(BusinessEntityDescriptor businessEntityDescriptor) {
        this.businessEntityDescriptor = businessEntityDescriptor;
    }

    public BusinessEntityDescriptor getBusinessEntityDescriptor() {
        // For associated fields the explicit descriptor is ignored. The base definition's
        // descriptor is also used when no explicit one was set.
        if (this.businessEntityDescriptor != null && !this.isAssociatedField()) {
            return this.businessEntityDescriptor;
        }
        return this.baseConfig.getBusinessEntityDescriptor();
    }
    
    public String getFieldUnivName() {
		return fieldUnivName;
	}

	public void setFieldUnivName(String fieldUnivName) {
		this.fieldUnivName = fieldUnivName;
	}

	public ComponentSettingsItem getComponentConfig() {
		return componentConfig;
	}

	public boolean isUseDefaultHint() {
		return useDefaultHint;
	}

	public void setUseDefaultHint(boolean useDefaultHint) {
		this.useDefaultHint = useDefaultHint;
	}

	public String getDefaultHintUniv() {
		// For example, a base definition with id "partnerName" gives "partnerName_hint".
		return this.getBaseConfig().getId() + "_hint";
	}

    public Boolean getPreviewEnabled() {
        // A null stored value counts as false, so this never returns null.
        return Boolean.TRUE.equals(previewEnabled);
    }

    public void setPreviewEnabled(Boolean previewEnabled) {
        this.previewEnabled = previewEnabled;
    }
}
