/*
 * One pivot row: a row field value that also serves as the row's identity, plus a map of further
 * values keyed by Serializable ids.
 */
package hu.pridatra.webdp.api.pivotdatasource;

import hu.pridatra.webdp.model.Identifiable;

import java.io.Serializable;
import java.util.HashMap;

public class PivotRow implements Identifiable<Serializable> {

	/**
	 * Holds the same text as the name of the rowFieldValue field below.
	 */
	public static final String rowFieldValueColumnName = "rowFieldValue";

	private Serializable rowFieldValue;

	/**
	 * The constructor creates no map, so getFieldValues returns null until setFieldValues is
	 * called.
	 */
	private HashMap<Serializable, Serializable> fieldValues;

	public PivotRow() {

	}

	public Serializable getRowFieldValue() {

		return rowFieldValue;

	}

	public void setRowFieldValue(Serializable rowFieldValue) {

		this.rowFieldValue = rowFieldValue;

	}

	public HashMap<Serializable, Serializable> getFieldValues() {

		return fieldValues;

	}

	public void setFieldValues(HashMap<Serializable, Serializable> fieldValues) {

		this.fieldValues = fieldValues;

	}

	/**
	 * getId and setId only alias rowFieldValue, so changing either changes the row's identity.
	 */
	@Override
	public Serializable getId() {

		return getRowFieldValue();

	}
	
	public void setId(Serializable id) {
		
		setRowFieldValue(id);
		
	}

	/**
	 * Only rowFieldValue counts here, so two rows with equal row values but different fieldValues
	 * are equal and collide in hash sets; a null value gives 31*1+0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((rowFieldValue == null) ? 0 : rowFieldValue.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof PivotRow)) {
			return false;
		}
		PivotRow other = (PivotRow) obj;
		if (rowFieldValue == null) {
			if (other.rowFieldValue != null) {
				return false;
			}
		} else if (!rowFieldValue.equals(other.rowFieldValue)) {
			return false;
		}
		return true;
	}

		
	@Override
	public String toString() {
	
		return getClass().getName() + " [rowFieldValue=" + getRowFieldValue() + ", fieldValues=" + getFieldValues()
				+ "]";
		
	}
		
	
}
