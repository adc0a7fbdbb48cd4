package hu.pridatra.webdp.api.pagetemplatemanagement;

/**
 * Page template data manager.
 * <p>
 */
public interface PageTemplateDataManager extends PageTemplateDataManagerRemote {
}
