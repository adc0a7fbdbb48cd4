/*
 * Stores one translatable text as twelve language columns, plus an optional owning business module
 * and a text type. Equality and hashing combine the superclass result with the twelve language
 * strings only, so module, type and manualId never affect them. convertToMap copies the texts into
 * a map keyed by lowercase language code. The module decides both the id prefix and the breadcrumb
 * predecessor.
 */
package hu.pridatra.webdp.model;

import com.google.common.collect.Maps;
import com.thoughtworks.xstream.annotations.XStreamConverter;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.ModuleSpecificEntityWithGenId;
import hu.pridatra.webdp.model.configuration.transfer.AuditedEntityConverter;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.envers.Audited;

@Entity
@Table(name = "wdp_univ")
@WebdpModule(value = "wdp", defaultLabel = "Nyelvi elem")
@Audited
@StaticViewConfigurations(list = "staticList", edit =
        "staticEdit", view =
        "staticEdit", selector = "staticList")
public class UniversalLanguage extends ModuleSpecificEntityWithGenId implements BreadcrumbElement {
    /**
     * Not persisted, so it is lost on reload, and it takes no part in equals or hashCode.
     */
    @Transient
    private String manualId;

    /**
     * Each language column holds up to 4000 characters and may be null; equals treats two nulls as
     * the same text.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Magyar")
    @Column(name = "HU", length = 4000)
    private String hu;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Angol")
    @Column(name = "EN", length = 4000)
    private String en;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Német")
    @Column(name = "DE", length = 4000)
    private String de;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Orosz")
    @Column(name = "RU", length = 4000)
    private String ru;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Cseh")
    @Column(name = "CZ", length = 4000)
    private String cz;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Horvát")
    @Column(name = "HR", length = 4000)
    private String hr;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Román")
    @Column(name = "RO", length = 4000)
    private String ro;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Szerb")
    @Column(name = "SR", length = 4000)
    private String sr;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Szlovén")
    @Column(name = "SL", length = 4000)
    private String sl;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Szlovák")
    @Column(name = "SK", length = 4000)
    private String sk;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Ukrán")
    @Column(name = "UA", length = 4000)
    private String ua;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Bosnyák")
    @Column(name = "BS", length = 4000)
    private String bs;

    /**
     * Optional and loaded lazily; the XStream converter decides how the module is written when
     * this entity is serialized with XStream.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fk_business_module_id")
    @XStreamConverter(AuditedEntityConverter.class)
    private BusinessModuleEntity module;

    /**
     * Stored as the enum name and may be null.
     */
    @Enumerated(EnumType.STRING)
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Típus")
    private UnivType type;

    public String getHu() {
        return hu;
    }

    public void setHu(String hu) {
        this.hu = hu;
    }

    public String getEn() {
        return en;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public String getDe() {
        return de;
    }

    public void setDe(String de) {
        this.de = de;
    }

    public String getRu() {
        return ru;
    }

    public void setRu(String ru) {
        this.ru = ru;
    }

    public String getCz() {
        return cz;
    }

    public void setCz(String cz) {
        this.cz = cz;
    }

    public String getRo() {
        return ro;
    }

    public void setRo(String ro) {
        this.ro = ro;
    }

    public String getHr() {
        return hr;
    }

    public void setHr(String hr) {
        this.hr = hr;
    }

    public String getSr() {
        return sr;
    }

    public void setSr(String sr) {
        this.sr = sr;
    }

    public String getSl() {
        return sl;
    }

    public void setSl(String sl) {
        this.sl = sl;
    }

    public String getSk() {
        return sk;
    }

    public void setSk(String sk) {
        this.sk = sk;
    }

    public String getUa() {
        return ua;
    }

    public void setUa(String ua) {
        this.ua = ua;
    }

    public String getBs() {
        return bs;
    }

    public void setBs(String bs) {
        this.bs = bs;
    }

    @Override
    public int hashCode() {
        // Starts from the superclass hash and folds in each language string in alphabetical field
        // order as result = 31 * result + field hash, with null adding 0; two entries that differ
        // only in module or type therefore hash alike, matching equals.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((bs == null) ? 0 : bs.hashCode());
        result = prime * result + ((cz == null) ? 0 : cz.hashCode());
        result = prime * result + ((de == null) ? 0 : de.hashCode());
        result = prime * result + ((en == null) ? 0 : en.hashCode());
        result = prime * result + ((hr == null) ? 0 : hr.hashCode());
        result = prime * result + ((hu == null) ? 0 : hu.hashCode());
        result = prime * result + ((ro == null) ? 0 : ro.hashCode());
        result = prime * result + ((ru == null) ? 0 : ru.hashCode());
        result = prime * result + ((sk == null) ? 0 : sk.hashCode());
        result = prime * result + ((sl == null) ? 0 : sl.hashCode());
        result = prime * result + ((sr == null) ? 0 : sr.hashCode());
        result = prime * result + ((ua == null) ? 0 : ua.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires superclass equality and exactly the same runtime class, so a subclass instance
        // never equals a UniversalLanguage; after that every language string must match.
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        UniversalLanguage other = (UniversalLanguage) obj;
        if (bs == null) {
            if (other.bs != null) return false;
        } else if (!bs.equals(other.bs)) return false;
        if (cz == null) {
            if (other.cz != null) return false;
        } else if (!cz.equals(other.cz)) return false;
        if (de == null) {
            if (other.de != null) return false;
        } else if (!de.equals(other.de)) return false;
        if (en == null) {
            if (other.en != null) return false;
        } else if (!en.equals(other.en)) return false;
        if (hr == null) {
            if (other.hr != null) return false;
        } else if (!hr.equals(other.hr)) return false;
        if (hu == null) {
            if (other.hu != null) return false;
        } else if (!hu.equals(other.hu)) return false;
        if (ro == null) {
            if (other.ro != null) return false;
        } else if (!ro.equals(other.ro)) return false;
        if (ru == null) {
            if (other.ru != null) return false;
        } else if (!ru.equals(other.ru)) return false;
        if (sk == null) {
            if (other.sk != null) return false;
        } else if (!sk.equals(other.sk)) return false;
        if (sl == null) {
            if (other.sl != null) return false;
        } else if (!sl.equals(other.sl)) return false;
        if (sr == null) {
            if (other.sr != null) return false;
        } else if (!sr.equals(other.sr)) return false;
        if (ua == null) {
            if (other.ua != null) return false;
        } else if (!ua.equals(other.ua)) return false;
        return true;
    }

    /**
     * @return the businessModule
     */
    public BusinessModuleEntity getModule() {
        return module;
    }

    /**
     * @param businessModule the businessModule to set
     */
    public void setModule(BusinessModuleEntity businessModule) {
        // Changing the module also changes what getModulePrefix and getPreviousElement return.
        this.module = businessModule;
    }

    public UnivType getType() {
        return type;
    }

    public void setType(UnivType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Lists the twelve texts in column order from hu to bs; a null text prints as null.
        return String.format("%s, %s, %s, %s, %s, %s %s, %s, %s, %s, %s %s", hu, en, de, ru, cz, hr, ro, sr, sl, sk,
                ua, bs);
    }

    public Map<String, String> convertToMap() {
        // Builds a new HashMap on each call, keyed by the twelve lowercase codes. Null texts stay
        // in the map as null values, and edits to the map do not reach the entity.
        Map<String, String> univs = Maps.newHashMap();
        univs.put("hu", hu);
        univs.put("en", en);
        univs.put("de", de);
        univs.put("ru", ru);
        univs.put("cz", cz);
        univs.put("hr", hr);
        univs.put("ro", ro);
        univs.put("sr", sr);
        univs.put("sl", sl);
        univs.put("sk", sk);
        univs.put("ua", ua);
        univs.put("bs", bs);
        return univs;
    }

    @Override
    public String generateId() {
        throw new IllegalStateException("Implement the ID generation");
    }

    @Override
    public String getModulePrefix() {
        // Uses the module's id as the prefix, or the fixed prefix univ when no module is set.
        return module != null ? (String) EntityModelUtils.getIdFromEntity(module) : "univ";
    }

    @Override
    public AuditedEntity<?> getPreviousElement() {
        // Returns null without a module. Otherwise it returns a new BusinessModuleEntity with only
        // the module's id set, not the lazily loaded module itself.
        if (getModule() == null) {
            return null;
        } else {
            BusinessModuleEntity m = new BusinessModuleEntity();
            m.setId((String) EntityModelUtils.getIdFromEntity(module));
            return m;
        }
    }

    /*
     * ********************* Breadcrumb methods ********************* */
    @Override
    public String getBreadcrumbElementUniv() {
        // The id itself serves as the breadcrumb's universal-language key.
        return getId();
    }

    public String getManualId() {
        return manualId;
    }

    public void setManualId(String manualId) {
        this.manualId = manualId;
    }
}
