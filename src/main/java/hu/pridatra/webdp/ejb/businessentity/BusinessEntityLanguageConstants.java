/*
 * Maps each validation message constant to a numeric universal language id set at declaration.
 */
package hu.pridatra.webdp.ejb.businessentity;

public enum BusinessEntityLanguageConstants {
	EXPRESSION_REQUIRED(115L),
	MISSING_CATEGORY(116L),
	FIELDTYPE_NAME_MUST_BE_NOT_EMPTY(117L),
	FIELDTYPE_UNIV_MUST_BE_NOT_EMPTY(118L),
	LDS_NAME_RESERVED(121L),
	CODEBASE_NOT_EXISTS(119L),
	INVALID_EMAIL_ADDRESS(120L);
		
	private long universalLanguageId;
	
	private BusinessEntityLanguageConstants(long universalLanguageId) {
		this.universalLanguageId = universalLanguageId;		
	}
	
	public long getUniversalLanguageId() {
		return universalLanguageId;
	}

	/**
	 * The setter replaces the id held by the single enum constant, so every later
	 * getUniversalLanguageId call anywhere in the JVM sees the new value.
	 */
	public void setValidationMessageUniversalLanguageId(
			long validationMessageUniversalLanguageId) {
		this.universalLanguageId = validationMessageUniversalLanguageId;
	}
	
	
}
