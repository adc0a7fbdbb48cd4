package hu.pridatra.webdp.model.common;

/**
 * Implemented by types that build their own new child from a parent.
 */
public interface CustomChildCreationHolder<T> {

	/**
	 * Egyedi gyerek létrehozás metódus
	 * 
	 * @param parent szülő
	 * @return szülő új entitás gyereke
	 */
	public T onCustomChildCreation(T parent);

}
