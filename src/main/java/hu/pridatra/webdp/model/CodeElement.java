/*
 * An audited entity for one entry of a CodeBase. It holds an eagerly loaded link to its code base,
 * a sort order, optional integer and decimal values, an icon, an active flag, custom info,
 * comma-separated tags and cascaded mapping children. Equality and hashing rest on the reference
 * name within the code base, ordering rests on sortOrder, and generated ids look like
 * "codeBaseId/referenceName". The transient customEnum, usable and tagsSet fields live only at
 * runtime.
 */
package hu.pridatra.webdp.model;

import com.google.common.collect.Sets;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.configuration.transfer.AuditedEntityConverter;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;
import hu.pridatra.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name = "wdp_code_element")
@WebdpModule(defaultLabel = "Kódtár elem", value = "wdp")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class CodeElement extends ModuleSpecificEntity implements Comparable<CodeElement>, BreadcrumbElement {

    /**
     * Eagerly fetched owning side of CodeBase.codeElements; the non-null join column means an
     * element must have a code base before it is saved.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "FK_CODE_BASE_ID", nullable = false)
    private CodeBase codeBase;

    /**
     * May be null; compareTo then treats it as -1000.
     */
    @Column(name = "SORT_ORDER")
    @EntityFieldType(fieldType = "IntegerNumberField", defaultLabel = "Sorszám")
    private Integer sortOrder;

    @Column(name = "INT_VALUE")
    @EntityFieldType(fieldType = "IntegerNumberField", defaultLabel = "Egész szám érték")
    private Integer integerValue;

    /**
     * Precision 24 with scale 6 allows up to 18 integer digits and 6 fraction digits.
     */
    @Column(name = "NUMBER_VALUE", precision = 24, scale = 6)
    @EntityFieldType(fieldType = "NumberField", defaultLabel = "Valós szám érték")
    private BigDecimal numberValue;

    /**
     * Serialized by XStream through AuditedEntityConverter instead of being written inline.
     */
    @ManyToOne
    @JoinColumn(name = "FK_ICON_ID")
    @XStreamConverter(value = AuditedEntityConverter.class)
    private IconEntity icon;

    @XStreamOmitField
    @Transient
    private Enum<?> customEnum;

    /**
     * Runtime-only flag, not persisted, and true for every new instance.
     */
    @XStreamOmitField
    @Transient
    private boolean usable = true;

    /**
     * getActive reads null as true; only an explicit false marks the element inactive.
     */
    @Column(name = "is_active")
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Aktív")
    private Boolean active = true;

    @Column(name = "custom_info", length = 800)
    @EntityFieldType(fieldType = "TextAreaField", defaultLabel = "Egyedi információk")
    private String customInfo;

    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Common codebase", editable = false)
    @Column(name = "from_common_codebase")
    private Boolean fromCommonCodebase = false;

	/**
	 * CascadeType.ALL passes persist, merge and remove of this element on to its mapped elements.
	 */
	@OneToMany(mappedBy = "codeElement", cascade = CascadeType.ALL)
	private Set<MappedCodeElement> mappedCodeElements;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Tagek")
    @Column(length = 4000, name = "tags")
    private String tags;

    /**
     * Lazily built by getTagsSet or replaced through setTagsSet. Neither path updates the tags
     * column.
     */
    @XStreamOmitField
    @Transient
    private Set<String> tagsSet;

    public CodeElement() {
    }

    public CodeElement(String displayNameUniv, CodeBase codeBase, String code) {
        this();
        this.setDisplayNameUniv(displayNameUniv);
        this.codeBase = codeBase;
        this.setReferenceName(code);
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String ts) {
        this.tags = ts;
    }

    /**
     * Same parsing as CodeBase: "x,y,x" gives [x, y] in insertion order, spaces are not trimmed,
     * and null or empty tags give an empty set.
     */
    public Set<String> getTagsSet() {
        if(this.tagsSet == null) {
            if (StringUtils.isEmpty(tags)) {
                this.tagsSet = Sets.newLinkedHashSet();
            } else {
                this.tagsSet = Sets.newLinkedHashSet(Arrays.asList(tags.split(",")));
            }
        }
        return tagsSet;
    }

    public void setTagsSet(Set<String> ts) {
        this.tagsSet = ts;
    }

    public CodeBase getCodeBase() {
        return codeBase;
    }

    public void setCodeBase(CodeBase codeBase) {
        this.codeBase = codeBase;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Integer getIntegerValue() {
        return integerValue;
    }

    public void setIntegerValue(Integer integerValue) {
        this.integerValue = integerValue;
    }

    public BigDecimal getNumberValue() {
        return numberValue;
    }

    public void setNumberValue(BigDecimal numberValue) {
        this.numberValue = numberValue;
    }

    public Enum<?> getCustomEnum() {
        return customEnum;
    }

    public void setCustomEnum(Enum<?> customEnum) {
        this.customEnum = customEnum;
    }

    public boolean isUsable() {
        return usable;
    }

    public void setUsable(boolean usable) {
        this.usable = usable;
    }

    public String getCustomInfo() {
        return customInfo;
    }

    public void setCustomInfo(String customInfo) {
        this.customInfo = customInfo;
    }

    public Boolean getFromCommonCodebase() {
        return Boolean.TRUE.equals(fromCommonCodebase);
    }

    public void setFromCommonCodebase(Boolean commonCodebase) {
        this.fromCommonCodebase = commonCodebase;
    }

	public Set<MappedCodeElement> getMappedCodeElements() {
		return mappedCodeElements;
	}

	public void setMappedCodeElements(Set<MappedCodeElement> mappedCodeElements) {
		this.mappedCodeElements = mappedCodeElements;
	}

	/**
	 * Hashes only the reference name, so elements equal through the name branch of equals share a
	 * hash; a null reference name gives 31 * 1 + 0 = 31.
	 */
	@Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getReferenceName() == null) ? 0 : getReferenceName().hashCode());
        return result;
    }

    /**
     * Two elements are equal when the superclass says so or when both have the same non-null
     * reference name in the same code base. A null reference name never matches on its own.
     */
    @Override
    public boolean equals(Object obj) {
        boolean superRet = super.equals(obj);
        if (superRet) {
            return true;
        }
        if (obj != null && obj instanceof CodeElement) {
            CodeElement codeElement = (CodeElement) obj;
            if (getReferenceName() != null && getReferenceName().equals(codeElement.getReferenceName())
                    && Objects.equals(codeBase, codeElement.getCodeBase()))
                return true;
        }
        return false;
    }

    /**
     * An existing id wins. Without a code base the literal string "null" is returned. Otherwise
     * code base id "wdp/colors" and reference name "red" give "wdp/colors/red".
     */
    @Override
    public String generateId() {
        if (this.id != null) {
            return this.id;
        }
        return this.codeBase == null ? "null" : this.codeBase.getId() + "/" + this.getReferenceName();
    }

    /**
     * Compares by subtracting sort orders, with null counted as -1000. For example, 5 against null
     * gives 5 - (-1000) = 1005, so elements without a sort order come before those with one.
     */
    @Override
    public int compareTo(CodeElement codeElement) {

        int thisSortOrder = getSortOrder() == null ? -1000 : getSortOrder();
        int otherSortOrder = codeElement.getSortOrder() == null ? -1000 : codeElement.getSortOrder();

        return thisSortOrder - otherSortOrder;
    }

    /**
     * Skips the code base itself and returns the code base's own parent, which is its module, or
     * null when there is no code base.
     */
    @Override
    public AuditedEntity<?> getPreviousElement() {
        if (codeBase != null) {
            return codeBase.getPreviousElement();
        }
        return null;
    }

    @Override
    public String getBreadcrumbElementUniv() {
        return this.getDisplayNameUniv();
    }

    public IconEntity getIcon() {
        return icon;
    }

    public void setIcon(IconEntity icon) {
        this.icon = icon;
    }

    public Boolean getActive() {
        return !Boolean.FALSE.equals(active);
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * Like CodeBase, builds a fresh delete configuration with precondition
     * "ruleDeleteStateCodeElement" and sets it on the inherited "delete" transition on each call.
     */
    @Override
    public StateMachine getStateMachine() {
        StateMachine stateMachine = super.getStateMachine();
        TransitionConfiguration deleteStateCodeElementConfig = new TransitionConfiguration();
        deleteStateCodeElementConfig.setId("deleteStateCodeElementConfig");
        deleteStateCodeElementConfig.setPreConditionId("ruleDeleteStateCodeElement");
        stateMachine.getTransition("delete").setConfiguration(deleteStateCodeElementConfig);
        return stateMachine;
    }
}
