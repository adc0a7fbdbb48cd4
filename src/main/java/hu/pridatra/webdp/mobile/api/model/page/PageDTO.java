/*
 * Abstract root of the page descriptions. It holds the page id, a title key and a page type, which
 * is set only by subclass constructors (LIST, EDIT, CHART), since no setter exists. Jackson's
 * "@class" property records the concrete page class so the right subclass is rebuilt.
 */
package hu.pridatra.webdp.mobile.api.model.page;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(
    use = JsonTypeInfo.Id.MINIMAL_CLASS,
    include = JsonTypeInfo.As.PROPERTY,
    property = "@class")
public abstract class PageDTO implements Serializable {

    public enum PageType {
        LIST,
        EDIT,
        CHART,
        WIZARD
    }

    protected PageType pageType;

    private String id;

    private String titleUniv;

    public PageType getPageType() {
        return pageType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitleUniv() {
        return titleUniv;
    }

    public void setTitleUniv(String titleUniv) {
        this.titleUniv = titleUniv;
    }
}
