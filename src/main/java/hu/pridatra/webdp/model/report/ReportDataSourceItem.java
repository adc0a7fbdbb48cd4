/*
 * Empty class with no fields or methods.
 */
package hu.pridatra.webdp.model.report;

public class ReportDataSourceItem {

}
