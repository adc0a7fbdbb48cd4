/*
 * Links a thumbnail image, held as raw bytes, to a Long documentId and a business entity
 * descriptor id; the no-argument constructor leaves all three fields null.
 */
package hu.pridatra.webdp.mobile.api.model;

import java.io.Serializable;

public class ThumbnailDTO implements Serializable {
    private Long documentId;
    private String businessEntityDescriptorId;
    private byte[] thumbnailImage;

    public ThumbnailDTO() {
    }

    /**
     * Stores the given array itself rather than a copy, so changing the caller's array afterwards
     * changes what getThumbnailImage returns; a null image is accepted.
     */
    public ThumbnailDTO(Long documentId, String businessEntityDescriptorId, byte[] thumbnailImage) {
        this.documentId = documentId;
        this.businessEntityDescriptorId = businessEntityDescriptorId;
        this.thumbnailImage = thumbnailImage;
    }

    public Long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(Long documentId) {
        this.documentId = documentId;
    }

    public String getBusinessEntityDescriptorId() {
        return businessEntityDescriptorId;
    }

    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
        this.businessEntityDescriptorId = businessEntityDescriptorId;
    }

    public byte[] getThumbnailImage() {
        return thumbnailImage;
    }

    public void setThumbnailImage(byte[] thumbnailImage) {
        this.thumbnailImage = thumbnailImage;
    }
}
