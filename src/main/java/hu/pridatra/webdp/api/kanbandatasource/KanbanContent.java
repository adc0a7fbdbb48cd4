package hu.pridatra.webdp.api.kanbandatasource;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Content of a kanban board: the records (one value per requested property) and the category of
 * each record, keyed by its index in the records. Categories is null when no record has one.
 */
public class KanbanContent implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Object[]> records;

    private Map<Integer, Integer> categories;

    public List<Object[]> getRecords() {
        return records;
    }

    public void setRecords(List<Object[]> records) {
        this.records = records;
    }

    public Map<Integer, Integer> getCategories() {
        return categories;
    }

    public void setCategories(Map<Integer, Integer> categories) {
        this.categories = categories;
    }

}
