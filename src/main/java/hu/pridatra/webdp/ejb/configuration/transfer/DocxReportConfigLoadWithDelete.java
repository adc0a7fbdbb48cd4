/*
 * Before a configuration load, deletes every stored DocxReport whatever new entities or load
 * context are passed in. The annotation names DocxReport as the config entity this delete step
 * belongs to.
 */
package hu.pridatra.webdp.ejb.configuration.transfer;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigLoadWithDelete;
import hu.pridatra.webdp.api.configuration.transfer.ConfigLoadWithDeleteSupport;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.report.DocxReport;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EJBHelper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

@ConfigLoadWithDeleteSupport(configEntity = DocxReport.class)
public class DocxReportConfigLoadWithDelete implements ConfigLoadWithDelete {

    @Override
    public void deleteBeforeLoad(Map<Class<?>, Collection<Object>> newEntities, ConfigurationLoadContext loadContext, MethodExecutionContext executionContext) {
        CrudManager crudManager = EJBHelper.getInstance().getEjb(CrudManager.class);

        // Loads all reports through JPQL and removes them with deleteBatch under the caller's
        // execution context, rather than issuing a native table delete.
        List<DocxReport> docxReportEntities = crudManager.runJPQLQuery("select docx from DocxReport docx", DocxReport.class);

        // When the query finds no reports, deleteBatch is not called.
        if (CollectionUtils.isNotEmpty(docxReportEntities)) {
            crudManager.deleteBatch(docxReportEntities, executionContext);
        }
    }
}
