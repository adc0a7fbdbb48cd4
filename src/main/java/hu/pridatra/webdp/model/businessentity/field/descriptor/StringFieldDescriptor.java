/*
 * Describes a text field: its length limits, default value, display size and row count, plus the
 * suggestion settings required by SuggestionCapable. Values are stored as given, except that two
 * getters normalize nulls: getFieldSize writes NORMAL into the field on first read, and
 * getDynamicSize maps null to false. copy rebuilds the descriptor through the three-argument
 * constructor plus setters, and equals and hashCode cover the same ten fields.
 */
package hu.pridatra.webdp.model.businessentity.field.descriptor;

import com.google.common.base.Objects;

import hu.pridatra.webdp.model.DynamicEntityMapping;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

/**
 * <code>StringFieldDescriptor</code> egy karaktersorozatot ír le, tipikusan <code>String</code> típussal rendelkeznek.
 */
public class StringFieldDescriptor extends ItemDescriptor implements SuggestionCapable {

	protected Integer length;
	protected Integer dbLength;
	protected String defaultValue;
	private StringFieldSize fieldSize;
	/**
	 * Boxed so it can be left unset. getDynamicSize reports null as false, but equals and copy use
	 * the raw value, so a null and a FALSE descriptor are not equal.
	 */
	private Boolean dynamicSize;
	private Integer maxRows;
	/**
	 * Suggestions stay off until setShowSuggestions(true) is called.
	 */
	private boolean showSuggestions = false;
	private SuggestionValue suggestionValue;
	private DynamicEntityMapping dynamicEntityMapping;
	private BusinessEntityDescriptorItem dynamicEntityMappingItem;

	public StringFieldDescriptor() {
	}

	/**
	 * Leaves dbLength null. The argument order differs from the three-argument form, where
	 * dbLength comes before length.
	 */
	public StringFieldDescriptor(String defaultValue, Integer length) {
		this(defaultValue, null, length);
	}

	public StringFieldDescriptor(String defaultValue, Integer dbLength, Integer length) {
		this.defaultValue = defaultValue;
		this.dbLength = dbLength;
		this.length = length;
	}

	public Integer getDbLength() {
		return dbLength;
	}

	public void setDbLength(Integer dbLength) {
		this.dbLength = dbLength;
	}

	public Integer getLength() {
		return length;
	}

	public void setLength(Integer length) {
		this.length = length;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * Replaces a null size with NORMAL and stores it, so this getter changes the descriptor.
	 * Before the first call, a null size and NORMAL compare unequal in equals; afterwards they
	 * match.
	 */
	public StringFieldSize getFieldSize() {
		if (fieldSize == null) {
			fieldSize = StringFieldSize.NORMAL;
		}
		return fieldSize;
	}

	public void setFieldSize(StringFieldSize fieldSize) {
		this.fieldSize = fieldSize;
	}

	/**
	 * Never returns null: true only when TRUE is stored.
	 */
	public Boolean getDynamicSize() {
		return Boolean.TRUE.equals(dynamicSize);
	}

	public void setDynamicSize(Boolean dynamicSize) {
		this.dynamicSize = dynamicSize;
	}

	public Integer getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(Integer maxRows) {
		this.maxRows = maxRows;
	}

	@Override public boolean getShowSuggestions() {
		return showSuggestions;
	}

	@Override public void setShowSuggestions(boolean showSuggestions) {
		this.showSuggestions = showSuggestions;
	}

	@Override public SuggestionValue getSuggestionValues() {
		return suggestionValue;
	}

	@Override public void setSuggestionValues(SuggestionValue suggestionValue) {
		this.suggestionValue = suggestionValue;
	}

	@Override public DynamicEntityMapping getDynamicEntityMapping() {
		return dynamicEntityMapping;
	}

	@Override public void setDynamicEntityMapping(DynamicEntityMapping dynamicEntityMapping) {
		this.dynamicEntityMapping = dynamicEntityMapping;
	}

	@Override public BusinessEntityDescriptorItem getDynamicEntityMappingItem() {
		return dynamicEntityMappingItem;
	}

	@Override public void setDynamicEntityMappingItem(BusinessEntityDescriptorItem dynamicEntityMappingItem) {
		this.dynamicEntityMappingItem = dynamicEntityMappingItem;
	}

	public enum StringFieldSize implements UniversalLanguageHolder {
		NORMAL("wdp/fieldSizeNormal"), DOUBLE("wdp/fieldSizeDouble");

		private final String univId;

		private StringFieldSize(String univId) {
			this.univId = univId;
		}

		@Override
		public String getUniversalLanguageId() {
			return univId;
		}
	}

	/**
	 * Reads fieldSize and dynamicSize from the fields rather than through the getters, so nulls
	 * stay null in the copy. The dynamic entity mapping and its item are passed by reference, so
	 * the copy and the original share those objects.
	 */
	@Override public StringFieldDescriptor copy() {
		StringFieldDescriptor desc = new StringFieldDescriptor(defaultValue, dbLength, length);
		desc.setDynamicSize(dynamicSize);
		desc.setMaxRows(maxRows);
		desc.setFieldSize(fieldSize);
		desc.setShowSuggestions(showSuggestions);
		desc.setSuggestionValues(suggestionValue);
		desc.setDynamicEntityMapping(dynamicEntityMapping);
		desc.setDynamicEntityMappingItem(dynamicEntityMappingItem);

		return desc;
	}

	/**
	 * Checks for the same runtime class first, then compares the ten fields declared here: the
	 * boolean and the size enum by ==, the rest through Guava's null-safe Objects.equal.
	 */
	@Override public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		StringFieldDescriptor that = (StringFieldDescriptor) o;
		return showSuggestions == that.showSuggestions
				&& Objects.equal(suggestionValue, that.suggestionValue)
				&& Objects.equal(dynamicEntityMapping, that.dynamicEntityMapping)
				&& Objects.equal(dynamicEntityMappingItem, that.dynamicEntityMappingItem)
				&& Objects.equal(length, that.length)
				&& Objects.equal(dbLength, that.dbLength)
				&& Objects.equal(defaultValue, that.defaultValue)
				&& fieldSize == that.fieldSize
				&& Objects.equal(dynamicSize, that.dynamicSize)
				&& Objects.equal(maxRows, that.maxRows);
	}

	/**
	 * Hashes exactly the fields that equals compares, which keeps the two consistent.
	 */
	@Override public int hashCode() {
		return Objects.hashCode(length, dbLength, defaultValue, fieldSize, dynamicSize, maxRows, showSuggestions,
								suggestionValue, dynamicEntityMapping, dynamicEntityMappingItem);
	}
}
