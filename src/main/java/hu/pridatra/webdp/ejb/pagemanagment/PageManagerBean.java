/*
 * Stateless bean that saves and loads PageEntity records by handing them to the generic save and
 * find of AbstractManager, and is exposed through both the local and the remote page manager
 * views.
 */
package hu.pridatra.webdp.ejb.pagemanagment;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.component.PageEntity;

import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

@Stateless
@Local({ PageManager.class })
@Remote({ PageManagerRemote.class })
public class PageManagerBean extends AbstractManager implements PageManager {

    @Override
    public void savePage(PageEntity entity, MethodExecutionContext executionContext) {
        super.save(entity, executionContext);
    }

    @Override
    public PageEntity getPageById(String pageId) {
        return find(PageEntity.class, pageId);
    }
}
