/*
 * Identifies a button on a page that hangs either under a parent component id or under a parent
 * page id; each constructor sets one parent and forces the other to null. Besides the inherited
 * counter it carries the button number, univId, destination type and two Boolean flags. All of
 * these are final, so an instance changes only through the inherited counter setter. equals and
 * hashCode use only the counter, the button number and the two parents. copy picks the constructor
 * that matches whichever parent is set.
 */
package hu.pridatra.webdp.model.pagecomponentid;

import hu.pridatra.webdp.model.page.WebdpPageId;
import hu.pridatra.webdp.model.page.eventbinding.PageMethodEventDestinationType;

public class PageButtonComponentId extends PageComponentId {
    private final int buttonComponentId;
    private final String univId;

    private final PageComponentId parentComponentId;
    private final WebdpPageId parentPageId;
    private final PageMethodEventDestinationType destinationType;
    private final Boolean dataHolderAsBusinessEntity;
    private final Boolean closeOnSuccess;

    /**
     * Attaches the button to a component, so parentPageId is null.
     */
    public PageButtonComponentId(Integer componentCounter, PageComponentId parentComponentId, int buttonComponentId, String univId, PageMethodEventDestinationType destinationType, final Boolean dataHolderAsBusinessEntity, Boolean closeOnSuccess) {
        super(componentCounter);
        this.parentComponentId = parentComponentId;
        this.buttonComponentId = buttonComponentId;
        this.univId = univId;
        this.destinationType = destinationType;
        this.dataHolderAsBusinessEntity = dataHolderAsBusinessEntity;
        this.closeOnSuccess = closeOnSuccess;
        this.parentPageId = null;
    }

    /**
     * Attaches the button to a page, so parentComponentId is null.
     */
    public PageButtonComponentId(Integer componentCounter, WebdpPageId parentPageId, int buttonComponentId, String univId, PageMethodEventDestinationType destinationType, final Boolean dataHolderAsBusinessEntity, Boolean closeOnSuccess) {
        super(componentCounter);
        this.parentPageId = parentPageId;
        this.buttonComponentId = buttonComponentId;
        this.univId = univId;
        this.destinationType = destinationType;
        this.dataHolderAsBusinessEntity = dataHolderAsBusinessEntity;
        this.closeOnSuccess = closeOnSuccess;
        this.parentComponentId = null;
    }

    public int getButtonComponentId() {
        return buttonComponentId;
    }

    public PageComponentId getParentComponentId() {
        return parentComponentId;
    }

    public WebdpPageId getParentPageId() {
        return parentPageId;
    }

    public PageMethodEventDestinationType getDestinationType() {
        return destinationType;
    }

    public Boolean isDataHolderAsBusinessEntity() {
        return dataHolderAsBusinessEntity;
    }

    public String getUnivId() {
        return univId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        final PageButtonComponentId that = (PageButtonComponentId) o;

        // univId, destinationType, dataHolderAsBusinessEntity and closeOnSuccess are not compared,
        // so buttons that differ only in those are equal.
        if (buttonComponentId != that.buttonComponentId) {
            return false;
        }
        if (parentComponentId != null ? !parentComponentId.equals(that.parentComponentId) : that.parentComponentId != null) {
            return false;
        }
        if (parentPageId != null ? !parentPageId.equals(that.parentPageId) : that.parentPageId != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // The int button number is added directly, and both parents are hashed with null as 0,
        // matching the fields equals uses.
        result = 31 * result + buttonComponentId;
        result = 31 * result + (parentComponentId != null ? parentComponentId.hashCode() : 0);
        result = 31 * result + (parentPageId != null ? parentPageId.hashCode() : 0);
        return result;
    }

    @Override
    public PageComponentId copy() {
        // When both parents are null, control falls to the component-parent constructor, which
        // gives a copy with both parents null that still equals the original.
        if (parentPageId != null) {
            return new PageButtonComponentId(getComponentCounter(), parentPageId, buttonComponentId, univId, destinationType, dataHolderAsBusinessEntity, closeOnSuccess);
        }
        return new PageButtonComponentId(getComponentCounter(), parentComponentId, buttonComponentId, univId, destinationType, dataHolderAsBusinessEntity, closeOnSuccess);
    }

    public Boolean getCloseOnSuccess() {
        return closeOnSuccess;
    }

    @Override
    public String toString() {
        // Neither parent nor the counter is printed, so unequal buttons can print identically.
        return "PageButtonComponentId [buttonComponentId=" + buttonComponentId +
               ", univId=" + univId +
               ", destinationType=" + destinationType +
               ", dataHolderAsBusinessEntity=" + dataHolderAsBusinessEntity +
               ", closeOnSuccess=" + closeOnSuccess +
               "]";
    }
}
