package hu.pridatra.webdp.model.breadcrumb;

import hu.pridatra.webdp.model.common.AuditedEntity;

/**
 * Egy breadcrumb elemet leíró interfész.
 */
public interface BreadcrumbElement {

    /**
     * Visszaadja a breadcrumb elem előző elemét.
     */
    AuditedEntity<?> getPreviousElement();

    /**
     * Returns a plain String; the interface states no rule on null or format.
     */
    String getBreadcrumbElementUniv();

}
