package hu.pridatra.webdp.api.cardlistdatasource;

import java.io.Serializable;
import java.util.List;

/**
 * Content of a card list: the loaded records (one value per requested property) and the number of
 * all matching entities, which may exceed the number of records.
 */
public class CardListContent implements Serializable {

    private static final long serialVersionUID = 1L;

    private int count;

    private List<Object[]> records;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<Object[]> getRecords() {
        return records;
    }

    public void setRecords(List<Object[]> records) {
        this.records = records;
    }

}
