/*
 * Holds one string key naming the report list page method.
 */
package hu.pridatra.webdp.model.constants;

public class WebdpReportConstant {
    public static final String REPORT_LIST_PAGE_METHOD = "report_list_page_method";
}
