package hu.pridatra.webdp.mobile.api.model.page;

import java.io.Serializable;
import java.util.List;

/**
 * The constructor fixes type to LIST. Every other field is null until set.
 */
public class ListComponentDTO extends MobilePageComponentDTO {

    public enum SortDirection {
        ASC, DESC
    }

    /**
     * One sort key: the field name and its direction.
     */
    public static class Sort implements Serializable {

        private String field;
        private SortDirection dir;

        public Sort(String field, SortDirection dir) {
            this.field = field;
            this.dir = dir;
        }

        public String getField() {
            return field;
        }

        public SortDirection getDir() {
            return dir;
        }
    }

    private List<FieldDTO> fields;

    /**
     * Id of the entity filter always applied to the list.
     */
    private String primaryFilter;

    /**
     * Applied in list order, the first being the main key.
     */
    private List<Sort> sorts;

    private Boolean defaultEmpty;

    private String tileStyle;

    public ListComponentDTO() {
        this.type = PageComponentType.LIST;
    }

    public List<FieldDTO> getFields() {
        return fields;
    }

    public void setFields(List<FieldDTO> fields) {
        this.fields = fields;
    }

    public String getPrimaryFilter() {
        return primaryFilter;
    }

    public void setPrimaryFilter(String primaryFilter) {
        this.primaryFilter = primaryFilter;
    }

    public List<Sort> getSorts() {
        return sorts;
    }

    public void setSorts(List<Sort> sorts) {
        this.sorts = sorts;
    }

    public Boolean getDefaultEmpty() {
        return defaultEmpty;
    }

    public void setDefaultEmpty(Boolean defaultEmpty) {
        this.defaultEmpty = defaultEmpty;
    }

    public String getTileStyle() {
        return tileStyle;
    }

    public void setTileStyle(String tileStyle) {
        this.tileStyle = tileStyle;
    }
}
