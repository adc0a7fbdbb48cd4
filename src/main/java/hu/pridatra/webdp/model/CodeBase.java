/*
 * A JPA entity, audited through Envers, for a code list. It can belong to a business module and
 * holds its elements, field type, search mode, list ordering, flags and comma-separated tags.
 * Persistent columns sit beside transient fields (enumClass, orderedCodeElements, tagsSet) that
 * are neither stored nor written by XStream. Those fields are filled at runtime through their
 * setters, or lazily in the case of tagsSet. When no id is set, generateId builds a
 * "moduleId/referenceName" key, and getStateMachine adds a delete precondition to the inherited
 * state machine.
 */
package hu.pridatra.webdp.model;

import com.google.common.collect.Sets;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import hu.pridatra.webdp.model.annotation.CodeListBasedEnum;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;
import hu.pridatra.webdp.util.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.envers.Audited;

@WebdpModule(defaultLabel = "Kódtár", value = "wdp")
@Entity
@Audited
@Table(name = "WDP_CODE_BASE")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class CodeBase extends ModuleSpecificEntity implements BreadcrumbElement {

    /**
     * Each constant carries the universal-language id that getUniversalLanguageId returns, and the
     * enum itself is tied to the code list id in its annotation.
     */
    @CodeListBasedEnum(univId = "wdp/codeBaseOrderType")
    public enum CodeBaseOrderType implements UniversalLanguageHolder {
        /**
         * orderBase stores these constants by name (EnumType.STRING), so renaming one leaves
         * existing rows unreadable.
         */
        REFERENCE("wdp/orderByReference"), SEQ("wdp/orderBySeq"), UNIV("wdp/orderByUniv");

        private final String univId;

        CodeBaseOrderType(String univId) {
            this.univId = univId;
        }

        @Override
        public String getUniversalLanguageId() {
            return univId;
        }
    }

    @CodeListBasedEnum(univId = "wdp/codeBaseFieldType")
    public enum CodeBaseFieldType implements UniversalLanguageHolder {
        /**
         * Stored by name in the 40-character field_type column, so constant names must stay within
         * 40 characters and must not be renamed once rows exist.
         */
        StringField("wdp/codeBaseFieldType_String"),
        IntegerNumberField("wdp/codeBaseFieldType_Int"),
        NumberField("wdp/codeBaseFieldType_Num"),
        StateField("wdp/codeBaseFieldType_State");

        private final String univId;

        CodeBaseFieldType(String univId) {
            this.univId = univId;
        }

        @Override
        public String getUniversalLanguageId() {
            return univId;
        }
    }

    /**
     * The join column may be null. A null module changes both generateId (reference name only) and
     * getPreviousElement (no breadcrumb parent).
     */
    @ManyToOne
    @JoinColumn(name = "fk_business_module_id")
    private BusinessModuleEntity module;

    /**
     * Inverse side: CodeElement.codeBase owns the foreign key, so adding to this set alone does
     * not link an element in the database.
     */
    @OneToMany(mappedBy = "codeBase")
    private Set<CodeElement> codeElements;

    /**
     * The column is declared non-null, so a CodeBase needs a field type before it is saved.
     */
    @Column(name = "field_type", length = 40, nullable = false)
    @Enumerated(EnumType.STRING)
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Típus")
    private CodeBaseFieldType fieldType;

    /**
     * Defaults to StartsWith so that a new instance already meets the non-null column.
     */
    @Column(name = "search_mode", length = 40, nullable = false)
    @Enumerated(EnumType.STRING)
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Keresés típusa")
    private MultiselectSearchMode searchMode = MultiselectSearchMode.StartsWith;

    /**
     * No nullable=false here, so the ordering may be left unset.
     */
    @Column(name = "orderBase")
    @Enumerated(EnumType.STRING)
    @EntityFieldType(fieldType = "CodeBaseField", defaultLabel = "Lista rendezés alapja")
    private CodeBaseOrderType orderBase;

    /**
     * May come back null from the database, and getFromCommonCodebase reads null as false.
     */
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Common codebase", editable = false)
    @Column(name = "from_common_codebase")
    private Boolean fromCommonCodebase = false;

    /**
     * Not persisted, so after loading this stays null until setEnumClass is called, and
     * isEnumBased then reports false.
     */
    @XStreamOmitField
    @Transient
    private Class<?> enumClass;

    /**
     * Runtime-only list filled through setOrderedCodeElements; getOrderedCodeElements returns null
     * until then.
     */
    @XStreamOmitField
    @Transient
    private List<CodeElement> orderedCodeElements;

	/**
	 * Inverse side owned by MappedCodeBase.codeBase.
	 */
	@OneToMany(mappedBy = "codeBase")
	private Set<MappedCodeBase> mappedCodeBases;

    /**
     * isGlobal reads a null column value as false.
     */
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Globális kódtár", editable =  true)
    @Column(name = "GLOBAL_CODEBASE")
    private Boolean global = Boolean.FALSE;

    /**
     * A comma-separated list of up to 4000 characters, which getTagsSet parses.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Tagek")
    @Column(length = 4000, name = "tags")
    private String tags;

    /**
     * A cache built on the first getTagsSet call and kept from then on.
     */
    @XStreamOmitField
    @Transient
    private Set<String> tagsSet;

    public CodeBase() {
    }

    public CodeBase(String code, String displayNameUniv) {
        this();
        this.setReferenceName(code);
        this.setDisplayNameUniv(displayNameUniv);
    }

    /**
     * The given set is stored as the same reference, not copied.
     */
    public CodeBase(String code, String displayNameUniv, String description, Set<CodeElement> codeElements) {
        this(code, displayNameUniv);
        this.setDescription(description);
        this.codeElements = codeElements;
    }

    public Set<CodeElement> getCodeElements() {
        return codeElements;
    }

    public void setCodeElements(Set<CodeElement> codeElements) {
        this.codeElements = codeElements;
    }

    public BusinessModuleEntity getModule() {
        return module;
    }

    public void setModule(BusinessModuleEntity module) {
        this.module = module;
    }

    /**
     * Depends only on the transient enumClass, so it reflects this instance's runtime state rather
     * than any stored column.
     */
    public Boolean isEnumBased() {
        return this.enumClass != null;
    }

    public Class getEnumClass() {
        return enumClass;
    }

    public void setEnumClass(Class<?> enumClass) {
        this.enumClass = enumClass;
    }

    public CodeBaseFieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(CodeBaseFieldType fieldType) {
        this.fieldType = fieldType;
    }

    public MultiselectSearchMode getSearchMode() {
        return searchMode;
    }

    public void setSearchMode(MultiselectSearchMode searchMode) {
        this.searchMode = searchMode;
    }

    public CodeBaseOrderType getOrderBase() {
        return orderBase;
    }

    public void setOrderBase(CodeBaseOrderType orderBase) {
        this.orderBase = orderBase;
    }

    public Boolean getFromCommonCodebase() {
        return Boolean.TRUE.equals(fromCommonCodebase);
    }

    public void setFromCommonCodebase(Boolean commonCodebase) {
        this.fromCommonCodebase = commonCodebase;
    }

	public Set<MappedCodeBase> getMappedCodeBases() {
		return mappedCodeBases;
	}

	public void setMappedCodeBases(Set<MappedCodeBase> mappedCodeBases) {
		this.mappedCodeBases = mappedCodeBases;
	}

    /**
     * An existing id always wins. Otherwise, module id "wdp" and reference name "colors" give
     * "wdp/colors", and with no module the result is just "colors".
     */
    @Override
    public String generateId() {
        if (this.getId() != null) {
            return this.getId();
        }
        return module == null ? this.getReferenceName() : module.getId() + "/" + this.getReferenceName();
    }

    /**
     * The module is the breadcrumb parent and may be null.
     */
    @Override
    public AuditedEntity<?> getPreviousElement() {
        return module;
    }

    @Override
    public String getBreadcrumbElementUniv() {
        return this.getDisplayNameUniv();
    }

    /**
     * Builds a new delete configuration with precondition id "ruleDeleteCodeBase" on every call
     * and sets it on the inherited "delete" transition. This expects the inherited machine to have
     * a transition named delete.
     */
    @Override
    public StateMachine getStateMachine() {
        StateMachine stateMachine = super.getStateMachine();
        TransitionConfiguration codeBaseDeleteTransitionConfiguration = new TransitionConfiguration();
        codeBaseDeleteTransitionConfiguration.setId("codeBaseDeleteTransitionConfiguration");
        codeBaseDeleteTransitionConfiguration.setPreConditionId("ruleDeleteCodeBase");
        stateMachine.getTransition("delete").setConfiguration(codeBaseDeleteTransitionConfiguration);
        return stateMachine;
    }

    public List<CodeElement> getOrderedCodeElements() {
        return orderedCodeElements;
    }

    public void setOrderedCodeElements(List<CodeElement> orderedCodeElements) {
        this.orderedCodeElements = orderedCodeElements;
    }

    public Boolean isGlobal() {
        return Boolean.TRUE.equals(global);
    }

    public void setGlobal(Boolean global) {
        this.global = global;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String s) {
        this.tags = s;
    }

    /**
     * Splits tags on commas into an insertion-ordered set without trimming: "a,b,a" gives [a, b],
     * while "a, b" gives "a" and " b". Null or empty tags give an empty set. The cached set is
     * returned itself, so changes to it are not written back to tags.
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

    /**
     * Carries the scalar, audit and state fields, and replaces the module with its
     * copyWithoutDescriptors copy. codeElements, mappedCodeBases and orderedCodeElements stay
     * null. Flags pass through their getters, so a null fromCommonCodebase or global becomes false
     * in the copy.
     */
    public CodeBase copyWithoutCodeElements() {
        CodeBase copy = new CodeBase();
        copy.setId(id);
        copy.setEnumClass(getEnumClass());
        copy.setFieldType(getFieldType());
        copy.setSearchMode(getSearchMode());
        copy.setModule(getModule() != null ? getModule().copyWithoutDescriptors() : null);
        copy.setReferenceName(getReferenceName());
        copy.setState(getState());
        copy.setDescription(getDescription());
        copy.setDisplayNameUniv(getDisplayNameUniv());
        copy.setOrderBase(getOrderBase());
        copy.setDeleted(isDeleted());
        copy.setFromCommonCodebase(getFromCommonCodebase());
        copy.setGlobal(isGlobal());
        copy.setTags(getTags());
        copy.setCreateUser(getCreateUser());
        copy.setCreateTime(getCreateTime());
        copy.setLastUser(getLastUser());
        copy.setLastTime(getLastTime());
        return copy;
    }
}
