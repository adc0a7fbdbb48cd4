package hu.pridatra.webdp.util;

import java.io.Serializable;

/**
 * Predicate.
 *
 * @param <T> 1st predicate parameter type.
 */
public interface Predicate<T> extends Serializable {

	/**
     *
	 * @param param The parameter to evaluate the predicate function with.
	 * @return Returns the result of evaluating the predicate function with the predicate parameters.
	 */
	boolean apply(T param);

}
