package hu.pridatra.webdp.model.common;

/**
 * Interfészt implementáló osztály sorrendet megtartva jeleníthető meg.
 */
public interface HasSortOrder {

	/**
	 * @return az objektum sorrendiségét biztosító sorszám
	 */
	public int getSortOrder();

}
