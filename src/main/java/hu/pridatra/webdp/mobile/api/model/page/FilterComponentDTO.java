/*
 * Page component tagged FILTER that lists the FieldDTO entries offered for filtering; the list is
 * null until it is set.
 */
package hu.pridatra.webdp.mobile.api.model.page;

import java.util.List;

public class FilterComponentDTO extends MobilePageComponentDTO {

    private List<FieldDTO> filterFields;

    public FilterComponentDTO() {
        this.type = PageComponentType.FILTER;
    }

    public List<FieldDTO> getFilterFields() {
        return filterFields;
    }

    public void setFilterFields(List<FieldDTO> filterFields) {
        this.filterFields = filterFields;
    }
}
