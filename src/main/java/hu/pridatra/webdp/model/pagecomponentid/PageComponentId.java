/*
 * Serves as the abstract, serializable base for page component identifiers and keeps a nullable
 * counter that takes part in equality. Each subclass shown calls super.equals, starts its hashCode
 * from super.hashCode and supplies copy.
 */
package hu.pridatra.webdp.model.pagecomponentid;

import java.io.Serializable;

public abstract class PageComponentId implements Serializable {
    private Integer componentCounter;

    public PageComponentId() {
    }

    public PageComponentId(final Integer componentCounter) {
        this.componentCounter = componentCounter;
    }

    public Integer getComponentCounter() {
        return componentCounter;
    }

    /**
     * Changing the counter changes equals and hashCode, so an id already used as a hash key will
     * no longer be found after this call.
     */
    public void setComponentCounter(final Integer componentCounter) {
        this.componentCounter = componentCounter;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Requires an exact class match, so instances of different subclasses are never equal,
        // even with the same counter.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final PageComponentId that = (PageComponentId) o;

        if (componentCounter != null ? !componentCounter.equals(that.componentCounter) : that.componentCounter != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // A null counter hashes to 0.
        return componentCounter != null ? componentCounter.hashCode() : 0;
    }

    public abstract PageComponentId copy();
}
