/*
 * Remote contract for saving a page within an execution context and fetching one by its id.
 */
package hu.pridatra.webdp.ejb.pagemanagment;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.model.component.PageEntity;

public interface PageManagerRemote {

    void savePage(PageEntity entity, MethodExecutionContext executionContext);

    PageEntity getPageById(String pageId);
}
