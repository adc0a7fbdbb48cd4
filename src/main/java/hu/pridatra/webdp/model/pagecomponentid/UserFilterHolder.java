/*
 * Contract for objects holding a list of user filter ids and, separately, one default filter id.
 */
package hu.pridatra.webdp.model.pagecomponentid;

import java.util.List;

public interface UserFilterHolder {
    public List<String> getUserFilterIds();
    public void setUserFilterIds(List<String> userFilterIds);

    public String getDefaultUserFilterId();
    public void setDefaultUserFilterId(String defaultUserFilterId);
}
