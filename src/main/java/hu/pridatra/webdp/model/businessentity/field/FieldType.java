package hu.pridatra.webdp.model.businessentity.field;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;
import hu.pridatra.webdp.model.common.Useable;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A mező típusát leíró enum: univerzális azonosító, a mező értékének Java típusa,
 * valamint hogy a típus publikusan vagy csak belsőleg használt.
 */
@CodeListBasedEnum(univId = "wdp/FieldTypeEnum")
public enum FieldType implements UniversalLanguageHolder, Useable {
    
	/**
	 * FieldType.fromName resolves entries through valueOf, so constant names are part of the
	 * contract and must match the strings in FieldTypeNames. Entries with false as the third
	 * argument are internal and not offered as usable types.
	 */
	IdentityField        					("wdp/590", Long.class, false),
	StringIdentityField        		("wdp/591", String.class, false),
	KeyField                    	("wdp/keyField", String.class, false),
	UnivField               			("wdp/580", String.class, true),
	UnivLongField                    ("wdp/1820", String.class, true),
	BusinessEntityField             ("wdp/720", String.class, false),
    BooleanField         	  ("wdp/570", Boolean.class),
    NumberField                     ("wdp/500", BigDecimal.class),
    IntegerNumberField              ("wdp/503", Integer.class),
    PercentageField                 ("wdp/percentageField", BigDecimal.class),
    CalculatedField                 ("wdp/400", String.class, false),
    DateField               		("wdp/390", Date.class),
    TimeField          				("wdp/timeField", BigDecimal.class),
    LinkField                       ("wdp/linkField", String.class),
    StringField              	  ("wdp/textField", String.class),
    TextAreaField                   ("wdp/830", String.class),
    ExpandingTextAreaField          ("wdp/8300", String.class),
    PasswordField                   ("wdp/passwordFieldFieldType", String.class),
    EmailField               		("wdp/430", String.class),
    CodeBaseField                   ("wdp/420", String.class),
    MultiselectCodeBaseField        ("wdp/multiselectFieldType", String.class),
    StateField                       ("wdp/stateField", String.class),
    TransitionField                 ("wdp/transitionField", String.class, false),
    MaskedField                     ("wdp/461", String.class),
    HungarianBankAccountNumberField ("wdp/470", String.class),
    HungarianTaxNumberField         ("wdp/460", String.class),
    HungarianTaxIdentificationNumberField      ("wdp/462", String.class),
    IbanField          ("wdp/ibanField", String.class),
    RelationField             ("wdp/association", BusinessEntityHolder.class),
    CoordinateField 							("wdp/coordinateField", String.class),
    UsernameField                              ("wdp/usernameField", String.class);

    // a rendszer számára ismert univerzális azonosítója a típusnak
    private String universalLanguageId;
    // ezzel a mezőtípussal hozható létre új mező a szoftvereben.
    private boolean publicFieldType = true;
    // a mező értékének Java típusa
    private Class<?> javaType;

    /**
     * The two-argument form leaves publicFieldType at its initial true, so these types are public.
     */
    FieldType(String universalLanguageId, Class<?> javaType) {
        this.universalLanguageId = universalLanguageId;
        this.javaType = javaType;
    }
    
    FieldType(String universalLanguageId, Class<?> javaType, boolean publicFieldType) {
    	this.universalLanguageId = universalLanguageId;
    	this.javaType = javaType;
    	this.publicFieldType = publicFieldType;
    }
    
    @Override
    public String getUniversalLanguageId() {
        return this.universalLanguageId;
    }

    public Class<?> getJavaType() {
        return javaType;
    }
    
    /**
     * Publikus mezőtípus, azaz a szoftvert használó felhasználó el tudja ezt érni a szoftveren.
     */
    public boolean isPublicFieldType() {
    	return publicFieldType;
    }
	
	/**
	 * This reports the same flag as isPublicFieldType, so every non-public type is also not
	 * usable.
	 */
	@Override
	public boolean isUseable() {
		return publicFieldType;
	}
	
	/**
	 * Visszaadja a megnevezéshez tartozó típust.
	 * @param name Pl.: StringField
	 * @return A típus, vagy null, ha nincs ilyen nevű típus
	 */
	public static FieldType fromName(String name) {
		// valueOf matches the exact, case-sensitive constant name. It throws for an unknown name
		// and for null, and both cases are turned into a null result.
		try {
			return valueOf(name);
		} catch (Exception e) {
			return null;
		}
	}
    
}
