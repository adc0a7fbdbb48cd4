/*
 * Serializable predicate over an entity; implementations may refuse in-memory evaluation by
 * throwing.
 */
package hu.pridatra.webdp.model.filter;

import java.io.Serializable;

public interface Filter extends Serializable {
   
   boolean passesFilter(Object entity) throws UnsupportedOperationException;

}
