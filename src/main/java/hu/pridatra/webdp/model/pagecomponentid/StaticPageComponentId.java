/*
 * Identifies a page component by a fixed class-name string plus the inherited counter. The
 * Class-based constructor stores the class's name, so an id built from a Class equals one built
 * from the same name string with the same counter. Equality and hash cover the counter and the
 * name.
 */
package hu.pridatra.webdp.model.pagecomponentid;

public class StaticPageComponentId extends PageComponentId {
    /**
     * Kept as a name string rather than a Class, so ids can be built from names alone.
     */
    private final String pageComponentClass;

    public StaticPageComponentId(Integer componentCounter, Class<?> pageComponentClass) {
        // Passes null through instead of calling getName on it.
        this(componentCounter, pageComponentClass == null ? null : pageComponentClass.getName());
    }

    public StaticPageComponentId(final Integer componentCounter, final String pageComponentClass) {
        super(componentCounter);
        this.pageComponentClass = pageComponentClass;
    }

    public String getPageComponentClass() {
        return pageComponentClass;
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

        final StaticPageComponentId that = (StaticPageComponentId) o;

        if (pageComponentClass != null ? !pageComponentClass.equals(that.pageComponentClass) : that.pageComponentClass != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (pageComponentClass != null ? pageComponentClass.hashCode() : 0);
        return result;
    }

    @Override
    public PageComponentId copy() {
        // Passes the same counter and name, so the copy equals this id.
        return new StaticPageComponentId(getComponentCounter(), getPageComponentClass());
    }

    @Override
    public String toString() {
        // The counter is left out, so ids that differ only in counter print the same.
        final StringBuilder sb = new StringBuilder();
        sb.append("StaticPageComponentId");
        sb.append("{pageComponentClass=").append(pageComponentClass);
        sb.append('}');
        return sb.toString();
    }
}
