package hu.pridatra.webdp.api.pagetemplatemanagement;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.suggestion.Suggester;
import hu.pridatra.webdp.cache.CachingManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.PageType;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.util.ejb.Cacheable;

import java.util.List;
import java.util.Set;

/**
 * Interface for insert new {@link hu.pridatra.webdp.model.component.PageEntity} processes.
 * <p>
 * {@link org.jboss.errai.bus.server.annotations.Remote}
 * {@link org.jboss.errai.bus.server.annotations.security.RequireAuthentication}
 */
public interface PageTemplateDataManagerRemote extends CachingManager, Suggester {

    /**
     * Get pages for a business entity.
     *
     * @param bed business entity descriptor
     * @return list of the pages
     */
    List<PageEntity> getPagesByBusinessEntity(BusinessEntityDescriptor bed);

    /**
     * Get pages for a business entity by page types.
     *
     * @param bed         business entity descriptor
     * @param pageTypeSet page type
     * @return list of the pages
     */
    List<PageEntity> getPagesByBusinessEntity(BusinessEntityDescriptor bed, Set<PageType> pageTypeSet);

    /**
     * Get page by name.
     *
     * @param bedId the primary key of the business entity descriptor
     * @param pName the name of the page
     * @return the page
     */
    @Cacheable
    PageEntity getPageEntityByName(String bedId, String pName);

    /**
     * Delete a page.
     *
     * @param pe      page
     * @param context Method execution context.
     */
    void deletePageEntity(PageEntity pe, MethodExecutionContext context);

    /**
     * Save a page.
     *
     * @param pe      page entity
     * @param context Method execution context.
     * @return page entity
     */
    PageEntity saveEntity(PageEntity pe, MethodExecutionContext context);

    /**
     * Get page by id.
     *
     * @param pid primary key of page
     * @return page
     */
    PageEntity getPageEntity(String pid);

    /**
     * Get page by  referenceName.
     *
     * @param bed           business entity descriptor
     * @param referenceName the reference name of the page
     * @return page entity
     */
    PageEntity getPageEntityByReferenceName(BusinessEntityDescriptor bed, String referenceName);

    /**
     * Get all pages.
     *
     * @return page entity list
     */
    List<PageEntity> getAllPageEntities();

    /**
     * Delete all pages by business entity descriptor.
     *
     * @param bed     business entity descriptor
     * @param context Method execution context.
     */
    void deletePageEntitiesByDescriptor(BusinessEntityDescriptor bed, MethodExecutionContext context);

    /**
     * Returns default page for a business entity descriptor.
     *
     * @param businessEntityDescriptorId business entity descriptor id
     * @return page
     */
    PageEntity getDefaultPage(String businessEntityDescriptorId);

    /**
     * Returns event default page for a business entity descriptor.
     *
     * @param businessEntityDescriptorId business entity descriptor id
     * @return page
     */
    PageEntity getEventDefaultPage(String businessEntityDescriptorId);

    /**
     * Selector page of the BusinessEntityDescriptor.
     *
     * @param bedId the primary key of the business entity descriptor
     * @return the selector page
     */
    @Cacheable
    PageEntity getSelectorPage(String bedId);

    /**
     * Getting a PageEntity by page name recursively. The method returns the page itself or some of it's child page
     * entities.
     *
     * @param bedId First level of the recursion with BusinessEntityDescriptor identifier.
     * @param name Page name.
     * @return Page entity.
     */
    @Cacheable
    PageEntity getPageEntityRecursively(String bedId, String name);
}
