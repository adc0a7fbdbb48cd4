package hu.pridatra.webdp.ejb.listcontentexport;

import hu.pridatra.webdp.api.data.valueconverter.NumberValueConverter;

import java.math.BigDecimal;

/**
 * Excel exporttal kapcsolatos segéd osztály.
 */
public final class XlsxExportUtil {

	private XlsxExportUtil() {
		// empty
	}

	/**
	 * Vissza adja, hogy a cella hozzáadása formátumozottan történjen-e.<br>
	 * A szám pontossága legfeljebb 15 számjegy lehet.
	 * 
	 * @param value a szám
	 * @return használató {@code true} nem használható {@code false}
	 */
	public static boolean canUseNumberFormattedCell(Long value) {
		// The cast selects the private Number overload; without it this call would resolve to
		// itself.
		return canUseNumberFormattedCell((Number) value);
	}

	/**
	 * Vissza adja, hogy a cella hozzáadása formátumozottan történjen-e.<br>
	 * A szám pontossága legfeljebb 15 számjegy lehet.
	 * 
	 * @param value a szám
	 * @return használató {@code true} nem használható {@code false}
	 */
	public static boolean canUseNumberFormattedCell(BigDecimal value) {
		return canUseNumberFormattedCell((Number) value);
	}

	/**
	 * Vissza adja, hogy a cella hozzáadása formátumozottan történjen-e.<br>
	 * A szám pontossága legfeljebb 15 számjegy lehet.
	 * 
	 * @param value a szám
	 * @return használató {@code true} nem használható {@code false}
	 */
	private static boolean canUseNumberFormattedCell(Number value) {
		// Excel stores numbers as doubles with about 15 significant digits. A value with more
		// digits returns false.
		return NumberValueConverter.getNumberValuePrecision(value) <= 15;
	}
}
