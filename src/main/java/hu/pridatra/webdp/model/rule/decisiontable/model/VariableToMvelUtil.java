/*
 * Turns a decision-table variable's value into expression source text, choosing the form from the
 * variable's declared Java class. Strings and code-element names become single-quoted literals
 * with backslashes and quotes escaped, and enums become their quoted constant name. Dates become a
 * wdp.toDate call over text formatted at the variable's resolution, and BigDecimals are written
 * without an exponent; anything else falls back to toString.
 */
package hu.pridatra.webdp.model.rule.decisiontable.model;

import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.businessentity.field.descriptor.DateResolution;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VariableToMvelUtil {
	private VariableToMvelUtil(){}
	
	/**
	 * The declared class is checked first and the value's runtime type second, and a null value
	 * yields null rather than a literal. A CodeElement-class variable whose value is neither
	 * String, CodeElement nor Enum drops through to toString. For a BigDecimal-class variable the
	 * value must itself be a BigDecimal, or the cast throws.
	 */
	public static String convertValueToMvel(Variable variable, Object variableValue) {
		if(variableValue == null) {
			return null;
		}
		
		
		if(String.class.equals(variable.getJavaClass())) {
			return toMvelStringLiteral(variableValue);
		} else if(Enum.class.isAssignableFrom(variable.getJavaClass()) && variableValue instanceof Enum) {
			return "'"+((Enum<?>)(variableValue)).name()+"'";
		} else if(Date.class.equals(variable.getJavaClass()) && variable instanceof DateBusinessEntityDescriptorItemVariable) {
			DateResolution resolution;
			DateBusinessEntityDescriptorItemVariable dateVar = (DateBusinessEntityDescriptorItemVariable) variable;
			if(dateVar.getResolution() != null)
				resolution = dateVar.getResolution();
			else
				resolution = DateResolution.SEC; // default resolution is second
			SimpleDateFormat sdf = new SimpleDateFormat(resolution.getDefaultDateFormat());
			return "wdp.toDate('"+sdf.format(variableValue)+"')";
		} else if(CodeElement.class.isAssignableFrom(variable.getJavaClass())) {
			if(variableValue instanceof String) {
				return toMvelStringLiteral(variableValue);
			} else if(variableValue instanceof CodeElement) {
				return toMvelStringLiteral(((CodeElement)variableValue).getReferenceName());
			} else if(variableValue instanceof Enum<?>) {
				return "'"+((Enum<?>)variableValue).name()+"'";
			}
		} else if(BigDecimal.class.isAssignableFrom(variable.getJavaClass())) {
			// plain notation, without exponent
			return ((BigDecimal)variableValue).toPlainString();
		}
		return variableValue.toString();
	}

	private static String toMvelStringLiteral(Object value) {
		String text = String.valueOf(value);
		// Backslashes are doubled before quotes are escaped, so the backslash added before a quote
		// is not doubled again: a\'b becomes a\\'b, then a\\\'b, and is returned as 'a\\\'b'.
		return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}
}
