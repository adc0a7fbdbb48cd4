package hu.pridatra.webdp.api.time;

import hu.pridatra.webdp.model.businessentity.field.descriptor.TimeFieldDescriptor;
import hu.pridatra.webdp.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Utility class for Time precision management.
 */
public final class TimePrecisionUtil {

	private static final int PRECISION = 15;
	private static final BigDecimal NUM_60 = new BigDecimal("60");
	private static final BigDecimal NUM_24 = new BigDecimal("24");
	private static final BigDecimal NUM_3600 = new BigDecimal("3600");

	/**
	 * Private constructor for static class
	 */
	private TimePrecisionUtil() {
	}

	/**
	 * Get time parts from the day number.
	 *
	 * @param toBeConverted day number
	 * @return time parts: {hours, minutes, seconds}
	 */
	public static BigDecimal[] getTimeParts(BigDecimal toBeConverted) {
		// A null day number yields zero parts, so getTimeString prints zeros, such as "00:00:00",
		// instead of failing.
		if (toBeConverted == null) {
			return new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
		}

		// Rounding to 13 decimals before flooring absorbs division error. For 08:00:00,
		// 0.333333333333333 × 24 = 7.999999999999992 rounds to 8, where flooring directly would
		// give 7.
		BigDecimal temp = toBeConverted.multiply(NUM_24);
		temp = temp.setScale(PRECISION - 2, RoundingMode.HALF_UP);

		BigDecimal hours = temp.setScale(0, RoundingMode.FLOOR);
		temp = temp.subtract(hours).multiply(NUM_60);
		// Each later step keeps two fewer decimals because multiplying by 60 enlarges the leftover
		// error.
		temp = temp.setScale(PRECISION - 4, RoundingMode.HALF_UP);

		BigDecimal minutes = temp.setScale(0, RoundingMode.FLOOR);
		temp = temp.subtract(minutes).multiply(NUM_60);
		temp = temp.setScale(PRECISION - 6, RoundingMode.HALF_UP);

		// Fractions of a second are dropped, not rounded.
		BigDecimal seconds = temp.setScale(0, RoundingMode.FLOOR);
		return new BigDecimal[]{hours, minutes, seconds};
	}

	/**
	 * converts given h:m:s to day number
	 *
	 * @param hours   hours
	 * @param minutes minutes
	 * @param seconds seconds
	 * @return day number
	 */
	public static BigDecimal getDayNumber(BigDecimal hours, BigDecimal minutes, BigDecimal seconds) {
		// All three arguments must be non-null. Only minutes and seconds are converted to hours;
		// 12:30:00 gives (12 + 0.5 + 0) / 24 = 0.520833333333333.
		minutes = minutes.divide(NUM_60, PRECISION, RoundingMode.HALF_UP);
		seconds = seconds.divide(NUM_3600, PRECISION, RoundingMode.HALF_UP);

		return hours.add(minutes).add(seconds).divide(NUM_24, PRECISION, RoundingMode.HALF_UP);
	}

	/**
	 * gets day number from given stringified time
	 *
	 * @param timeString stringified time as hh:mm:ss
	 * @return Day Number
	 */
	public static BigDecimal getDayNumber(String timeString) {
		// Null or empty input returns null, not zero.
		if (StringUtils.isNotEmpty(timeString)) {
			BigDecimal h = BigDecimal.ZERO;
			BigDecimal m = BigDecimal.ZERO;
			BigDecimal s = BigDecimal.ZERO;

			if (timeString.contains(":")) {
				// "hh:mm" leaves seconds at zero, and parts after the third are ignored. A
				// non-numeric part throws NumberFormatException.
				String[] values = timeString.split(":");
				h = new BigDecimal(values[0]);
				m = new BigDecimal(values[1]);
				s = values.length == 3 ? new BigDecimal(values[2]) : BigDecimal.ZERO;
			} else {
				// Without a colon, the whole string is taken as hours, so "6" gives 0.25.
				h = new BigDecimal(timeString);
			}
			return getDayNumber(h, m, s);
		}

		return null;
	}

	/**
	 * Gets a time string version of given daynumber
	 *
	 * @param dayNumber        Daynumber
	 * @param hoursEnabled     Indecates if includes hours
	 * @param minutesEnabled   Indecates if includes minutes
	 * @param secondEnabled    Indecates if includes seconds
	 * @return time string version of day number
	 */
	private static String getTimeString(BigDecimal dayNumber, boolean hoursEnabled, boolean minutesEnabled, boolean secondEnabled) {
		BigDecimal[] timeParts = getTimeParts(dayNumber);

		StringBuffer result = new StringBuffer("");
		// Only the hour part lacks a leading colon; minutes and seconds each bring their own ":"
		// separator.
		if (hoursEnabled) {
			result.append(getHourString(timeParts[0]));
		}

		if (minutesEnabled) {
			result.append(getString(timeParts[1]));
		}

		if (secondEnabled) {
			result.append(getString(timeParts[2]));
		}
		return result.toString();
	}

	/**
	 * Gets a time string version of given daynumber
	 * @param dayNumber     Daynumber
	 * @param timePrecision Time Precision properties
	 * @return time string version of day number
	 */
	public static String getTimeString(BigDecimal dayNumber, TimeFieldDescriptor.TimePrecision timePrecision) {
		return getTimeString(dayNumber, timePrecision.isHourEnabled(), timePrecision.isMinuteEnabled(), timePrecision.isSecondEnabled());
	}


	/**
	 * Check if the number is less than ten <= 9, and pad with a zero
	 *
	 * @param timePart part to be expanded
	 * @return sting represent given time part
	 */
	private static String getString(BigDecimal timePart) {
		// Pads a single digit, so 5 becomes ":05" and 12 stays ":12".
		return timePart.intValue() < 10 ? ":0" + timePart : ":" + timePart;
	}

	/**
	 * Check if the number is less than ten <= 9, and pad with a zero
	 *
	 * @param timePart part to be expanded
	 * @return sting represent given time part
	 */
	private static String getHourString(BigDecimal timePart) {
		// Hours are not wrapped at 24, so a day number of 1.5 prints "36".
		return timePart.intValue() < 10 ? "0" + timePart : timePart.toString();
	}

	/**
	 * get correct time string format base on provided TimePrecision
	 */
	public static String getTimeFormat(TimeFieldDescriptor.TimePrecision timePrecision) {
		// A null precision returns a null format.
		String timeFormat = null;
		if (timePrecision != null) {
			switch (timePrecision) {
				case HOUR:
					timeFormat = "hh";
					break;
				case MINUTE:
					timeFormat = "hh:mm";
					break;
				case SECOND:
					timeFormat = "hh:mm:ss";
					break;
				// Reached only if TimePrecision gains a constant not listed here.
				default:  //not expected to be call
					throw new UnsupportedOperationException("Usupported TimePrecision constant " + timePrecision);
			}
		}
		return timeFormat;
	}
}
