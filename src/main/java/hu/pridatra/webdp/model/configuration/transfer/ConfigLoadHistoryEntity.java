/*
 * A JPA entity, audited by Envers, that records one configuration package load: the package name,
 * when it was loaded, whether configuration was deleted first, and a description. Each
 * @EntityFieldType gives a field its UI field kind and default label. The breadcrumb methods place
 * every record under the "wdp" business module.
 */
package hu.pridatra.webdp.model.configuration.transfer;

import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.breadcrumb.BreadcrumbElement;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name = "WDP_CONFIG_LOAD_HISTORY")
@WebdpModule(value = "wdp",
        defaultLabel = "Konfiguráció módosítás")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class ConfigLoadHistoryEntity extends BaseEntity implements BreadcrumbElement {
    
    @EntityFieldType(fieldType = "StringField",
            defaultLabel = "Betöltött csomag neve")
    private String packageName;
    
    @EntityFieldType(fieldType = "DateField",
            defaultLabel = "Konfiguráció módosítás időpontja")
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "load_time")
    protected Date loadTime;
    
    @EntityFieldType(fieldType = "BooleanField",
            defaultLabel = "Feltöltés előtt konfiguráció törlése (projekt függő elemek)")
    @Column(name = "delete_before_load")
    private Boolean deleteBeforeLoad = false;
    
    @Lob
    @Column(name = "description")
    @EntityFieldType(fieldType = "TextAreaField",
            defaultLabel = "Leírás")
    private String description;
    
    public ConfigLoadHistoryEntity() {
        super();
    }
    
    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Date getLoadTime() {
        return loadTime;
    }

    public void setLoadTime(Date loadTime) {
        this.loadTime = loadTime;
    }

    public Boolean getDeleteBeforeLoad() {
        return deleteBeforeLoad;
    }

    public void setDeleteBeforeLoad(Boolean deleteBeforeLoad) {
        this.deleteBeforeLoad = deleteBeforeLoad;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public AuditedEntity<?> getPreviousElement() {
        // Only the id is set on a new, unsaved module object, and "wdp" matches the @WebdpModule
        // value on this class.
        BusinessModuleEntity module = new BusinessModuleEntity();
        module.setId("wdp");
        return module;
    }

    @Override
    public String getBreadcrumbElementUniv() {
        // The value is the module key "wdp", a slash, then the simple class name.
        return "wdp/ConfigLoadHistoryEntity";
    }
}
