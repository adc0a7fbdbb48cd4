/*
 * Exposes a type's set of history items of type T.
 */
package hu.pridatra.webdp.model.audit;

import hu.pridatra.webdp.model.CommonHistoryIntf;

import java.util.Set;

public interface BusinessHistoryHolder<T extends CommonHistoryIntf> {

    public Set<T> getHistoryItems();

}
