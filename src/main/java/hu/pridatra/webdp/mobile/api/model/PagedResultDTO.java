/*
 * Wraps one page of results of type T with offset, limit, size and total counts. All four counts
 * are Integer, so any of them may be null, and the accessors do not compute the counts or check
 * them against the list.
 */
package hu.pridatra.webdp.mobile.api.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.List;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class PagedResultDTO<T> implements Serializable {
    /**
     * Serialized through ResultSerializer, which writes each element by its own runtime type; an
     * empty list comes out as [].
     */
    @JsonSerialize(using = ResultSerializer.class)
    private List<T> result;
    private Integer offset;
    private Integer limit;
    private Integer size;
    private Integer total;

    public PagedResultDTO() {
    }

    public PagedResultDTO(List<T> result, Integer offset, Integer limit, Integer size, Integer total) {
        this.result = result;
        this.offset = offset;
        this.limit = limit;
        this.size = size;
        this.total = total;
    }

    public List<T> getResult() {
        return result;
    }

    public Integer getOffset() {
        return offset;
    }

    public Integer getLimit() {
        return limit;
    }

    public Integer getSize() {
        return size;
    }

    public Integer getTotal() {
        return total;
    }

    public void setResult(List<T> result) {
        this.result = result;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }
}
