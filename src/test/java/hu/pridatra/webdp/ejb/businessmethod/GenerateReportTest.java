/*
 * Checks that the generateReport business method of the User entity prints a report saved for that
 * entity. saveReport stores a Report through CrudManager as the system user. The test then looks
 * up the method by its full URL and runs it through the business method executor as admin, with
 * the report id as a parameter. Finally it decodes the printed bytes and checks them. saveReport
 * is public and static, so other tests can create reports the same way.
 */
package hu.pridatra.webdp.ejb.businessmethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.user.UserManagerRemote;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethodExecutorRemote;
import hu.pridatra.webdp.api.webdpbusinessmethod.WebdpBusinessMethodManagerRemote;
import hu.pridatra.webdp.ejb.core.CrudManagerRemote;
import hu.pridatra.webdp.model.annotation.ModuleUtils;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.report.PrintedReport;
import hu.pridatra.webdp.model.report.Report;
import hu.pridatra.webdp.model.user.User;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class GenerateReportTest {

    /** A report of the descriptor, saved through CrudManager as the report job does before it prints. */
    public static Report saveReport(String referenceName, BusinessEntityDescriptor descriptor, MethodExecutionContext context) throws Exception {
        // The report is built already in state CREATED and tied to the given descriptor. Its
        // display name univ id is "wdpreport/" plus the reference name, the same string the test
        // later passes as reportId.
        Report report = new Report();
        report.setReferenceName(referenceName);
        report.setDisplayNameUniv("wdpreport/" + referenceName);
        report.setState("CREATED");
        report.setBusinessEntityDescriptor(descriptor);
        return WebdpContainer.<CrudManagerRemote> remote("CrudManagerBean").save(report, context);
    }

    @Test
    public void generateReportPrintsTheNamedReportOfTheEntity() throws Exception {
        WebdpContainer.initialized();
        BusinessEntityDescriptor userDescriptor = WebdpContainer.<BusinessEntityManagerRemote> remote("BusinessEntityManagerBean")
                .getBusinessEntityById("wdp/User");
        // This one context saves the report as the system user and is then reused for the method
        // call once its parameters are set. The executing user for that call comes from the
        // separate admin argument.
        MethodExecutionContext context = new MethodExecutionContext(User.SYSTEM_USER);

        saveReport("userCard", userDescriptor, context);

        User admin = WebdpContainer.<UserManagerRemote> remote("UserManagerBean").findUserByLoginName("admin");
        // The parameter map is an immutable singleton holding only reportId, e.g.
        // "wdpreport/userCard".
        context.setMethodExecutionParameters(Collections.singletonMap("reportId", "wdpreport/userCard"));
        WebdpBusinessMethodManagerRemote methods = WebdpContainer.remote("WebdpBusinessMethodManagerBean");
        // The method is found by the full URL built from the User descriptor and the name
        // generateReport. Its result is typed as a list of PrintedReport, and the test expects
        // exactly one element.
        List<PrintedReport> printed = WebdpContainer.<WebdpBusinessMethodExecutorRemote> remote("WebdpBusinessMethodExecutorBean").executeMethod(
                admin, context, methods.<java.util.ArrayList<PrintedReport>, User> getBusinessMethodByFullUrl(
                        ModuleUtils.getFullUrlForBusinessEntity(userDescriptor, "generateReport")));

        assertEquals(1, printed.size());
        String text = new String(printed.get(0).getPrintedReport(), StandardCharsets.UTF_8);
        // The printed bytes are decoded as UTF-8. The text is passed as the assertion message so a
        // failure shows the whole output.
        assertTrue(text, text.startsWith("report userCard") && text.contains("main"));
    }
}
