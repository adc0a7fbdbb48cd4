/*
 * Describes where a navigation should go: an entity descriptor id, a view id, a parameter map and
 * flags for admin view, entity view mode and breadcrumb cleanup. Both constructors are private, so
 * instances come only from the static factories. The view factories set entityViewMode to false
 * and keep the given page reference name as the view id. The entity factory sets it to true and
 * stores the string form of the entity id as the view id. Every setter returns this, so callers
 * can chain further changes onto a factory result.
 */
package hu.pridatra.webdp.model.statemachine.transexecution;

import hu.pridatra.webdp.util.Assert;

import java.io.Serializable;
import java.util.Map;

public class NavigationRequest implements Serializable {
    private boolean adminView;
    private boolean entityViewMode;
    private String entityDescriptorId;
    /**
     * Holds a page reference name when entityViewMode is false, or the string form of an entity id
     * when it is true.
     */
    private String viewId;
    private Map<String, String> parameters;

    /** Should the breadcrumb elements with deleted entities be removed upon this navigation */
    private boolean removeBreadcrumbElementsOfDeletedEntities = false;

    /**
     * Defaults to a non-admin request in entity view mode; only createEntityNavigationRequest uses
     * this constructor.
     */
    private NavigationRequest(String entityDescriptorId, String viewId,
            Map<String, String> parameters) {
        this(entityDescriptorId, viewId, parameters, false, true);
    }

    /**
     * The two ids pass through their setters, so they go through the same Assert.notNull checks as
     * later setter calls do.
     */
    private NavigationRequest(String entityDescriptorId, String viewId,
            Map<String, String> parameters, boolean adminView, boolean entityViewMode) {
        this.setEntityDescriptorId(entityDescriptorId);
        this.setViewId(viewId);
        this.setParameters(parameters);
        this.setAdminView(adminView);
        this.setEntityViewMode(entityViewMode);
    }

    /**
     * @return the adminView
     */
    public boolean isAdminView() {
        return adminView;
    }

    /**
     * @param adminView the adminView to set
     */
    public NavigationRequest setAdminView(boolean adminView) {
        this.adminView = adminView;
        return this;
    }

    /**
     * @return the entityViewMode
     */
    public boolean isEntityViewMode() {
        return entityViewMode;
    }

    /**
     * @param entityViewMode the entityViewMode to set
     */
    public NavigationRequest setEntityViewMode(boolean entityViewMode) {
        this.entityViewMode = entityViewMode;
        return this;
    }

    /**
     * @return the entityDescriptorId
     */
    public String getEntityDescriptorId() {
        return entityDescriptorId;
    }

    /**
     * @param entityDescriptorId the entityDescriptorId to set
     */
    public NavigationRequest setEntityDescriptorId(String entityDescriptorId) {
        Assert.notNull(entityDescriptorId, "entityDescriptorId must be not null!");
        this.entityDescriptorId = entityDescriptorId;
        return this;
    }

    /**
     * @return the viewId
     */
    public String getViewId() {
        return viewId;
    }

    /**
     * @param viewId the viewId to set
     */
    public NavigationRequest setViewId(String viewId) {
        Assert.notNull(viewId, "viewId must be not null!");
        this.viewId = viewId;
        return this;
    }

    /**
     * @return the parameters
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    /**
     * @param parameters the parameters to set
     */
    public NavigationRequest setParameters(Map<String, String> parameters) {
        // Unlike the id setters, this makes no null check, and it keeps the caller's map reference
        // rather than a copy, so later changes to that map show here.
        this.parameters = parameters;
        return this;
    }

    public boolean isRemoveBreadcrumbElementsOfDeletedEntities() {
        return removeBreadcrumbElementsOfDeletedEntities;
    }

    /**
     * No constructor or factory sets this flag, so it stays false unless a caller sets it on the
     * returned request.
     */
    public NavigationRequest setRemoveBreadcrumbElementsOfDeletedEntities(boolean removeBreadcrumbElementsOfDeletedEntities) {
        this.removeBreadcrumbElementsOfDeletedEntities = removeBreadcrumbElementsOfDeletedEntities;
        return this;
    }

    public static NavigationRequest createViewNavigationRequest(String entityDescriptorId,
            String pageReferenceName, Map<String, String> parameters) {
        // Defaults adminView to false and keeps entityViewMode false through the four-argument
        // variant.
        return NavigationRequest
                .createViewNavigationRequest(entityDescriptorId, pageReferenceName, parameters,
                        false);
    }

    public static NavigationRequest createViewNavigationRequest(String entityDescriptorId,
            String pageReferenceName, Map<String, String> parameters, boolean adminView) {
        return new NavigationRequest(entityDescriptorId, pageReferenceName, parameters, adminView,
                false);
    }

    /**
     * Reuses the view id slot for the entity id: a Long 42 becomes view id "42", with
     * entityViewMode true and adminView false.
     */
    public static NavigationRequest createEntityNavigationRequest(String entityDescriptorId,
            Serializable entityId, Map<String, String> parameters) {
        return new NavigationRequest(entityDescriptorId, entityId == null ? null : entityId
                .toString(), parameters);
    }

}
