/*
 * Describes a time field as a number field with a TimePrecision added. The precision picks an
 * input mask and which of hour, minute and second are enabled: HOUR allows only hours, MINUTE
 * allows hours and minutes, and SECOND allows all three. copy, equals and hashCode extend the
 * inherited number state with the precision.
 */
package hu.pridatra.webdp.model.businessentity.field.descriptor;

import com.google.common.base.Objects;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

import java.math.BigDecimal;

/**
 * <code>TimeFieldDescriptor</code> egy idő mezőleírót ír le.
 */
public class TimeFieldDescriptor extends NumberFieldDescriptor {

	private TimePrecision precision;

	/**
	 * Input masks with one '#' per position, from hours, minutes and seconds down to hours alone.
	 * Being compile-time constants, they can be passed as arguments to the TimePrecision constants
	 * below.
	 */
	public static final String MASK_TIME_SECOND = "##:##:##";
	public static final String MASK_TIME_MINUTE = "##:##";
	public static final String MASK_TIME_HOUR = "##";

	public TimeFieldDescriptor() {
	}

	public TimeFieldDescriptor(BigDecimal minValue, BigDecimal maxValue, Integer dbLength,
			boolean groupingEnabled, Integer dbScale, Integer displayScale,
			TimePrecision precision) {
		super(minValue, maxValue, dbLength, groupingEnabled, dbScale, displayScale);
		this.precision = precision;
	}

	public TimePrecision getPrecision() {
		return precision;
	}

	public void setPrecision(TimePrecision precision) {
		this.precision = precision;
	}

	public enum TimePrecision implements UniversalLanguageHolder {
		HOUR("wdp/dateresolution_hour", MASK_TIME_HOUR, true, false, false),
		MINUTE("wdp/dateresolution_min", MASK_TIME_MINUTE, true, true, false),
		SECOND("wdp/dateresolution_sec", MASK_TIME_SECOND, true, true, true);

		private final String univId;
		private final String mask;
		private final boolean hourEnabled;
		private final boolean minuteEnabled;
		private final boolean secondEnabled;

		private TimePrecision(String univId, String mask, boolean hourEnabled, boolean minuteEnabled,
				boolean secondEnabled) {
			this.univId = univId;
			this.mask = mask;
			this.hourEnabled = hourEnabled;
			this.minuteEnabled = minuteEnabled;
			this.secondEnabled = secondEnabled;
		}

		@Override
		public String getUniversalLanguageId() {
			return univId;
		}

		public String getMask() {
			return mask;
		}

		public boolean isHourEnabled() {
			return hourEnabled;
		}

		public boolean isMinuteEnabled() {
			return minuteEnabled;
		}

		public boolean isSecondEnabled() {
			return secondEnabled;
		}
	}

	/**
	 * Rebuilds the descriptor through the full constructor from the inherited getters plus
	 * precision, so every number setting that constructor accepts is carried over.
	 */
	@Override public TimeFieldDescriptor copy() {
		return new TimeFieldDescriptor(getMinValue(), getMaxValue(), getDbLength(), isGroupingEnabled(), getDbScale(),
									   getDisplayScale(), precision);
	}

	/**
	 * Requires the same runtime class, then the superclass comparison, then an identity check on
	 * precision. Two descriptors that match in every number setting but hold HOUR and MINUTE are
	 * unequal.
	 */
	@Override public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;
		TimeFieldDescriptor that = (TimeFieldDescriptor) o;
		return precision == that.precision;
	}

	/**
	 * Combines the superclass hash with precision, matching the fields that equals checks.
	 */
	@Override public int hashCode() {
		return Objects.hashCode(super.hashCode(), precision);
	}
}
