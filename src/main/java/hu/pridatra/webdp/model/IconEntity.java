/*
 * Audited JPA entity for an icon: a key, flags marking report images and system icons, and the
 * image stored as raw bytes in a LOB. Code elements that use the icon are reached through a
 * non-exported inverse collection. The length, contentType and content fields are transient, so
 * they are neither persisted nor exported and only live on the in-memory object.
 */
package hu.pridatra.webdp.model;

import com.google.common.collect.Sets;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.NonVersionedBaseEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name = "WDP_ICON")
@WebdpModule(value = "wdp", defaultLabel = "Ikon")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class IconEntity
        extends NonVersionedBaseEntity
{

    /**
     * The key is declared not null at the column level, even though its field annotation does not
     * mark it mandatory.
     */
    @Column(name = "icon_key", nullable = false)
    @EntityFieldType(fieldType = "StringField", defaultLabel = "Kulcs")
    private String iconKey;

    /**
     * Defaults to false to satisfy the not-null column when the flag is never set.
     */
    @Column(name = "report_image", nullable = false)
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Riport modul kép")
    private Boolean reportImage = false;

    /**
     * Nullable with no default, and not editable through generic forms, so it stays null unless
     * set in code.
     */
    @Column(name = "system_icon")
    @EntityFieldType(fieldType = "BooleanField", editable = false, defaultLabel = "Rendszer ikon")
    private Boolean systemIcon;

    /**
     * Raw image bytes, stored as a LOB and kept out of generic entity fields through
     * NotEntityItem.
     */
    @Lob
    @NotEntityItem
    @Column(name = "icon")
    private byte[] iconBytes;

    /**
     * This is the inverse side of CodeElement.icon, so changing this set does not change the
     * stored links; it is also skipped on XStream export.
     */
    @XStreamOmitField
    @OneToMany(mappedBy = "icon")
    private Set<CodeElement> codeElements = Sets.newHashSet();

    /**
     * This field and the two that follow are transient and omitted on export, so any values set
     * here are lost when the entity is reloaded.
     */
    @XStreamOmitField
    @Transient
    private Integer length;
    @XStreamOmitField
    @Transient
    private String contentType;
    @XStreamOmitField
    @Transient
    private byte[] content;

    public byte[] getIconBytes() {
        return iconBytes;
    }

    public void setIconBytes(byte[] iconBytes) {
        this.iconBytes = iconBytes;
    }

    public Boolean getReportImage() {
        return reportImage;
    }

    public void setReportImage(Boolean reportImage) {
        this.reportImage = reportImage;
    }

    public Boolean getSystemIcon() {
        return systemIcon;
    }

    public void setSystemIcon(Boolean systemIcon) {
        this.systemIcon = systemIcon;
    }

    /**
     * Alias for the icon key; this getter and setMethodKey read and write the same iconKey field.
     */
    public String getMethodKey() {
        return iconKey;
    }

    public void setMethodKey(String methodKey) {
        this.iconKey = methodKey;
    }

    public String getIconKey() {
        return iconKey;
    }

    public void setIconKey(String iconKey) {
        this.iconKey = iconKey;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Returns the icon key, which may be null before the key has been set.
     */
    @Override
    public String toString(){
        return getIconKey();
    }

    public Set<CodeElement> getCodeElements() {
        return codeElements;
    }

    public void setCodeElements(Set<CodeElement> codeElements) {
        this.codeElements = codeElements;
    }
}
