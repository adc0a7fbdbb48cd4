/*
 * An audited entity for a dashboard that can belong to a business module. The module serves both
 * as its breadcrumb parent and as the prefix of its generated id.
 */
package hu.pridatra.webdp.model;

import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

@WebdpModule(defaultLabel = "Dashboard", value = "wdp")
@Entity
@Audited
@Table(name = "wdp_dashboard")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class Dashboard extends ModuleSpecificEntity implements BreadcrumbElement {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "fk_business_module_id")
    private BusinessModuleEntity module;

    public BusinessModuleEntity getModule() {
        return module;
    }

    public void setModule(BusinessModuleEntity module) {
        this.module = module;
    }

    /**
     * An existing id wins. Otherwise, module id "wdp" and reference name "main" give "wdp/main",
     * and with no module the result is "main".
     */
    @Override
    public String generateId() {
        if (getId() != null) {
            return getId();
        }
        return module == null ? getReferenceName() : module.getId() + "/" + getReferenceName();
    }

    /**
     * Returns null when no module is set.
     */
    @Override
    public AuditedEntity<?> getPreviousElement() {
        return getModule();
    }

    @Override
    public String getBreadcrumbElementUniv() {
        return getDisplayNameUniv();
    }
}
