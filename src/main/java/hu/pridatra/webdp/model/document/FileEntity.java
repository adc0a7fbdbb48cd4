package hu.pridatra.webdp.model.document;

import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.envers.Audited;

/**
 * The stored bytes of a document. The id, as text, is the storage key the document refers to.
 */
@WebdpModule(value = "wdp", defaultLabel = "Fájl")
@Entity
@Table(name = "WDP_FILE")
@Audited
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class FileEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Lob
    @NotEntityItem
    @Column(name = "file_bytes")
    private byte[] fileBytes;

    /**
     * Null when no thumbnail could be made from the file.
     */
    @Lob
    @NotEntityItem
    @Column(name = "thumbnail")
    private byte[] thumbnail;

    public byte[] getFileBytes() {
        return fileBytes;
    }

    public void setFileBytes(byte[] fileBytes) {
        this.fileBytes = fileBytes;
    }

    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }
}
