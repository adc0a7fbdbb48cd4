/*
 * An entity that stores an uploaded code-base resource file as a LOB, together with the uploader
 * login, upload time, file name and the owning module id as a plain string. The id comes from an
 * id generator through the superclass, so generateId deliberately throws. getModulePrefix exposes
 * the module id string.
 */
package hu.pridatra.webdp.model;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.ModuleSpecificEntityWithGenId;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "wdp_code_base_file")
@WebdpModule(defaultLabel = "Kódtár állomány", value = "wdp")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class CodeBaseFile extends ModuleSpecificEntityWithGenId {

    /**
     * Stores only the module id, not a relation. The module constructor copies module.getId()
     * here.
     */
    @Column(name = "fk_business_module_id")
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Modul", editable = false)
    private String module;

    /**
     * Marked for lazy fetch so that listing rows need not load the file bytes with them.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @NotEntityItem
    @Column(name = "resource_file")
    private byte[] resourceBytes;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Feltöltött fájl neve", editable = false)
    @Column(name = "resource_file_name", nullable = true)
    private String resourceFileName;

    /**
     * TIMESTAMP keeps the time of day as well as the date.
     */
    @EntityFieldType(fieldType = "DateField", defaultLabel = "Feltöltés ideje", editable = false)
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "resource_file_upload_time", nullable = true)
    private Date resourceFileUploadTime;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Feltöltő felhasználó", editable = false)
    @Column(name = "resource_file_uploader_user", nullable = true)
    private String resourceFileUploaderUserLoginName;

    public CodeBaseFile() {
    }

    /**
     * Needs a non-null module, because module.getId() is called directly.
     */
    public CodeBaseFile(BusinessModuleEntity module) {
        this.setModule(module.getId());
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public byte[] getResourceBytes() {
        return resourceBytes;
    }

    public void setResourceBytes(byte[] resourceBytes) {
        this.resourceBytes = resourceBytes;
    }

    public String getResourceFileName() {
        return resourceFileName;
    }

    public void setResourceFileName(String resourceFileName) {
        this.resourceFileName = resourceFileName;
    }

    public Date getResourceFileUploadTime() {
        return resourceFileUploadTime;
    }

    public void setResourceFileUploadTime(Date resourceFileUploadTime) {
        this.resourceFileUploadTime = resourceFileUploadTime;
    }

    public String getResourceFileUploaderUserLoginName() {
        return resourceFileUploaderUserLoginName;
    }

    public void setResourceFileUploaderUserLoginName(String resourceFileUploaderUserLoginName) {
        this.resourceFileUploaderUserLoginName = resourceFileUploaderUserLoginName;
    }

    /**
     * Returns the stored module id, or null when none is set.
     */
    @Override
    public String getModulePrefix() {
        if (module != null) {
            return module;
        }

        return null;
    }

    /**
     * Always throws, because ids for this entity come only from the id generator.
     */
    @Override
    public String generateId() {
        throw new IllegalStateException("Id is generated based with id generator. Do not call this method!");
    }
}
