/*
 * Adds no members to ReportManagerRemote; the annotation ties its lookup to the report-ejb module.
 */
package hu.pridatra.webdp.api.report;

import hu.pridatra.webdp.util.annotation.CustomEJBLookup;

@CustomEJBLookup(ejbModule = "report-ejb")
public interface ReportManager extends ReportManagerRemote {
}
