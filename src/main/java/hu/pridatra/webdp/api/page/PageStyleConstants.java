package hu.pridatra.webdp.api.page;

/**
 * Constants those are used to place style information in styled components.
 */
public class PageStyleConstants {

    public static final Integer DEFAULT_FIXED_WIDTH = 1345;
    /**
     * Derived from the integer, giving "1345px"; change only DEFAULT_FIXED_WIDTH.
     */
    public static final String DEFAULT_FIXED_WIDTH_PX = DEFAULT_FIXED_WIDTH.toString() + "px";

    private PageStyleConstants() {
    }

}
