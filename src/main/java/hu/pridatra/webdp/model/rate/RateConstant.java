/*
 * Fixed string keys for the rate module: request method names, page names and the module name,
 * plus test variants of the list and edit methods.
 */
package hu.pridatra.webdp.model.rate;

public class RateConstant {

    public static final String METHOD_RATE_LIST = "ratelist";
    public static final String METHOD_RATE_EDIT = "rateedit";
    public static final String METHOD_RATE_SAVE = "saverate";

    public static final String PAGE_RATE_LIST = "rateList";
    public static final String PAGE_RATE_EDIT = "rateEdit";

    public static final String MODULENAME = "wdprate";

    public static final String METHOD_TEST_RATE_LIST = "testratelist";
    public static final String METHOD_TEST_RATE_EDIT = "testrateedit";

}
